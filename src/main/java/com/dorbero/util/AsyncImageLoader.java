package com.dorbero.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * Loads the full picture of a chat message by URL: from a soft-reference memory cache, or else
 * downloaded on a background thread and handed to an ImageCallback on the caller's thread.
 */
public class AsyncImageLoader {
	private HashMap<String, SoftReference<Bitmap>> imageCache;

	public AsyncImageLoader() {
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
	}

	/**
	 * Returns the cached bitmap at once, or null when a download is started; the result, which
	 * may be null, then arrives through imageCallback.
	 */
	public Bitmap loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		if (imageCache.containsKey(imageUrl)) {
			// The bitmap may have been cleared under memory pressure, and then it is downloaded
			// again.
			Bitmap bitmap = imageCache.get(imageUrl).get();
			if (bitmap != null) {
				return bitmap;
			}
		}
		// The handler is bound to the calling thread's looper, so callers must be on a looper
		// thread such as the UI thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj, imageUrl);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream is = new URL(imageUrl).openStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only a decoded picture is kept, so a failed download is tried again next time.
				if (bitmap != null) {
					synchronized (imageCache) {
						imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
					}
				}
				// This is sent even on failure, with a null bitmap, so the callback always runs
				// once.
				handler.sendMessage(handler.obtainMessage(0, bitmap));
			}
		}.start();
		return null;
	}

	public interface ImageCallback {
		void imageLoaded(Bitmap bitmap, String imageUrl);
	}
}
