/*
 * Picks a background Drawable for one View on a worker thread and applies it on the UI thread. The
 * View passed to execute is kept in boundView by doInBackground so that onPostExecute can set it.
 * The constructor's ifupdate flag chooses the route. When it is true, the View's tag is the cache
 * key and, if it is an http URL, the download source. When it is false, imagename is the cache key
 * and only the saved file and the resource are tried. Each failed step falls through to the saved
 * file in the files dir's "imagecache" folder, then to images[position].
 */
package com.dorbero.car4s.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Loads a view's background image off the main thread, trying in order the memory cache, an HTTP
 * download saved to the internal "imagecache" folder, that saved file, and finally the resource
 * images[position].
 */
public class AnSyncViewTask extends AsyncTask<View, Void, Drawable> {
	private View boundView;
	private Context context;
	private String imagename;
	private boolean ifupdate;
	private int[] images;
	private int position;
	private imageCache cache;

	public AnSyncViewTask(Context context,  String imagename,  boolean ifupdate,int[] images,int position,imageCache cache) {
		super();
		this.context = context;

		this.imagename = imagename;
		this.ifupdate = ifupdate;
		this.images=images;
		this.position=position;
		this.cache=cache;
	}

	protected void onPreExecute(View... params) {
		super.onPreExecute();
	}
	
	@Override
	protected Drawable doInBackground(View... params) {
		// Only the first View is used; boundView hands it to onPostExecute, which runs after this
		// method returns.
		View view = params[0];
		boundView = view;
		Drawable drawable = null;
		// With ifupdate true and no tag on the View, none of the branches below run and null is
		// returned, so the background is left as it is.
		if (ifupdate) {
			if(view.getTag()!=null){
				// In this mode the memory cache is keyed by the tag text, while the ifupdate false
				// branch keys it by imagename, so the two share entries only when those strings
				// are equal.
				if(cache.HasDrawable(view.getTag().toString())){
					
					drawable = cache.getDrawableFromCache(view.getTag().toString());
					if(drawable!=null){
						Log.i("imageCache", "缓冲中找到");
						return drawable;	
					}
					}
		
				try {
					// A tag that is not an http URL, such as a plain name, skips the network and
					// goes to the else branch below.
					if (URLUtil.isHttpUrl(view.getTag().toString())) {
						Log.i(view.getTag().toString(), "开始下载");
						URL url = new URL(view.getTag().toString());
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setDoInput(true);
						// A read that stalls longer than 5000 ms throws an IOException, and the
						// IOException catch below then loads the saved file instead.
						conn.setReadTimeout(5000);
						conn.connect();
						InputStream is = conn.getInputStream();
						
						File imagefile = new File(context.getFilesDir()
								.getAbsolutePath()
								+ "/" + "imagecache", imagename);
						// The old file is deleted so that the saved copy holds only the newly
						// downloaded bytes.
						if (imagefile.exists()) {
							imagefile.delete();
						}
						OperateInnerFile.savepicture(is, imagefile);
						Log.i(view.getTag().toString(), "放入本地文件");
						// The Drawable is decoded back from the file just written rather than from
						// the stream, so the cached image matches the saved one.
						drawable = OperateInnerFile.getDrawable(imagename,context
								.getFilesDir().getAbsolutePath()
								+ "/" + "imagecache");
						if(drawable!=null){
							Log.i(view.getTag().toString(), "下载成功");
							cache.putDrawableToCache(view.getTag().toString(), drawable);
							Log.i(view.getTag().toString(), "放入缓存");
							return drawable;
						}else{
							Log.i(view.getTag().toString(), "下载失败");
								try {
									drawable = OperateInnerFile.getDrawable(imagename,
											context.getFilesDir()
											.getAbsolutePath()
											+ "/" + "imagecache");
									
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
								if (drawable != null) {
									return drawable;
								}
								if (drawable == null) {
									Log.i("Ansyncviewtask", imagename + "本地加载失败,从资源文件加载");
									// Guards the fallback index; a position past the end of images
									// leaves the result null, so the background is left unchanged.
									if(position<=images.length-1){
									
										drawable=new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(),images[position]));
									}
								}
		
							
						}
					} else {
							// Non-http tags load only the saved file, and unlike the download
							// path, a result found here is not put in the memory cache.
							try {
								drawable = OperateInnerFile.getDrawable(imagename,context
								.getFilesDir().getAbsolutePath()
								+ "/" + "imagecache");
						
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							if (drawable != null) {
								return drawable;
							}
							if (drawable == null) {
								Log.i("Ansyncviewtask", imagename + "本地加载失败,从资源文件加载");
								if(position<=images.length-1){
									
									drawable=new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(),images[position]));
								}
							}
		
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
					// Both network failures fall back the same way, saved file first and then the
					// resource, and neither result is cached.
					try {
						drawable = OperateInnerFile.getDrawable(imagename,context
								.getFilesDir().getAbsolutePath()
								+ "/" + "imagecache");
				
					} catch (FileNotFoundException notFound) {
						notFound.printStackTrace();
					}
					if (drawable == null) {
						Log.i("Ansyncviewtask", imagename + "本地加载失败,从资源文件加载");
						if(position<=images.length-1){
							
							drawable=new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(),images[position]));
						}
					}

				} catch (IOException e) {
					e.printStackTrace();
					try {
						drawable = OperateInnerFile.getDrawable(imagename,context
								.getFilesDir().getAbsolutePath()
								+ "/" + "imagecache");
						
					} catch (FileNotFoundException notFound) {
						notFound.printStackTrace();
					}
					if (drawable == null) {
						Log.i("Ansyncviewtask", imagename + "本地加载失败,从资源文件加载");
						if(position<=images.length-1){
							
							drawable=new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(),images[position]));
						}
					}

				}
			}
		} else {
			System.out.println("没有更新，从本地加载");
			if(cache.HasDrawable(imagename)){
				drawable = cache.getDrawableFromCache(imagename);
				if(drawable!=null){
					Log.i("imageCache", "缓冲中找到");
					return drawable;	
				}
				
				}
			try {
				drawable = OperateInnerFile.getDrawable(imagename,context
						.getFilesDir().getAbsolutePath()
						+ "/" + "imagecache");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (drawable != null) {
				// Caching the file's Drawable under imagename lets the next call with ifupdate
				// false return at the cache check above.
				cache.putDrawableToCache(imagename, drawable);
				return drawable;
			}
			if (drawable == null) {
				Log.i("Ansyncviewtask", imagename + "本地加载失败,从资源文件加载");
				if(position<=images.length-1){
					
					drawable=new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(),images[position]));
				}
			}
		}
		return drawable;
	}
	@Override
	protected void onPostExecute(Drawable result) {
		
		// A null result leaves the View untouched and boundView still set; otherwise the reference
		// is dropped after use.
		if (result != null) {
			boundView.setBackgroundDrawable(result);
			boundView = null;
		}
		
		
	}

}
