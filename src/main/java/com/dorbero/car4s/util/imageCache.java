/*
 * Two-level in-memory cache of Drawables keyed by URL. New entries go into a per-instance,
 * access-ordered LinkedHashMap. Once that map holds more than HARD_CACHE_CAPACITY / 2 entries (40
 * by default), its least recently used entry moves into a static map of SoftReferences, which the
 * garbage collector may clear under memory pressure. Lookups try the hard map first, then the soft
 * map, and drop soft entries whose referent has been cleared. Because the soft map is static,
 * every instance shares it, and clearcache empties it for all of them.
 */
package com.dorbero.car4s.util;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class imageCache {
	/**
	 * 硬引用缓存区容量, 已满情况下最老的值 将进入软引用缓存区
	 */
	public static int HARD_CACHE_CAPACITY = 80;
	/**
	 * 软引用缓存 对象在内存不足时会被GC掉
	 */
	private static final ConcurrentHashMap<String, SoftReference<Drawable>> mSoftDrawableCache = new ConcurrentHashMap<String, SoftReference<Drawable>>(
			HARD_CACHE_CAPACITY / 2) {


	};
	/**
	 * 硬引用缓存 最常用的值将放入该缓存 当该缓存已满情况下 最老的值将进入软引用缓存区
	 * 
	 * 要覆写LinkedHashMap<String, Drawable> 的 removeEldestEntry方法
	 */
	public HashMap<String, Drawable> mHardDrawableCache = new LinkedHashMap<String, Drawable>(
			HARD_CACHE_CAPACITY / 2, 0.75f, true) {
		/*
		 * (non-Javadoc)
		 * @see java.util.LinkedHashMap#removeEldestEntry(java.util.Map$Entry)
		 */
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Drawable> eldest) {
			boolean ifRemove = false;
			// With the default capacity of 80, the 41st distinct put makes the size 41, which is
			// more than 40, so the eldest entry moves to the soft map and the hard map stays at
			// 40. HARD_CACHE_CAPACITY is read on every insert, so changing it moves the threshold
			// at run time.
			if (size() > HARD_CACHE_CAPACITY / 2) {
				mSoftDrawableCache.put(eldest.getKey(),
						new SoftReference<Drawable>(eldest.getValue()));
				ifRemove = true;
				Log.i("size>40", "把最近不常用的key放到mSoftBitmapCache中");
			}
			return ifRemove;
		}
	};

	/**
	 * 从缓存中获取图片
	 */
	public Drawable getDrawableFromCache(String url) {
		Drawable drawable = null;
		synchronized (mHardDrawableCache) {
			drawable = mHardDrawableCache.get(url);

			if (drawable != null) {
				// Re-inserting moves the entry to the most recently used end. With access ordering
				// the get has already done this, and the remove and put leave the same order.
				mHardDrawableCache.remove(url);// 新的插入位置不同
				mHardDrawableCache.put(url, drawable);

				Log.i("mHardDrawableCache", "从mHardDrawableCache中找到");
				return drawable;
			}
		}
		// 如果硬引用缓存区间中读取不到图片, 则查询软引用缓存区间
		Log.i("mSoftDrawableCache", "mHardDrawableCache中没有，从mSoftDrawableCache中找");
		// The soft map is read outside the lock, and a soft hit is returned without being promoted
		// back into the hard map.
		SoftReference<Drawable> mSoftReference = mSoftDrawableCache.get(url);
		if (mSoftReference != null) {
			drawable = mSoftReference.get();
			if (drawable != null) {
				Log.i("mSoftDrawableCache", "从mSoftDrawableCache中找到");
				return drawable;
			} else {
				// 由于内存吃紧，软引用已经被释放，注意从map中移除掉key
				mSoftDrawableCache.remove(url);
			}

		}

		return null;
	}

	/**
	 * Inserting or replacing a URL makes it the most recently used entry and may push the eldest
	 * entry into the soft map.
	 */
	public void putDrawableToCache(String url, Drawable drawable) {
		mHardDrawableCache.put(url, drawable);
		Log.i("mHardDrawableCache", "放入mHardDrawableCache" + mHardDrawableCache.size());
	}

	public Boolean HasDrawable(String url) {
		// A true result only means the key is present: a soft entry whose Drawable was already
		// collected still counts, and getDrawableFromCache will then return null.
		if (mHardDrawableCache.containsKey(url)
				|| mSoftDrawableCache.containsKey(url)) {
			return true;
		} else {
			return false;
		}
	}
	
	public void clearcache(){
		Log.i("清除前mHardDrawableCache",String.valueOf(mHardDrawableCache.size()));
		mHardDrawableCache.clear();
		Log.i("清除后mHardDrawableCache",String.valueOf(mHardDrawableCache.size()));
		Log.i("清除前mSoftDrawableCache",String.valueOf(mSoftDrawableCache.size()));
		mSoftDrawableCache.clear();
		Log.i("清除后mSoftDrawableCache",String.valueOf(mSoftDrawableCache.size()));
		
		
	}
}
