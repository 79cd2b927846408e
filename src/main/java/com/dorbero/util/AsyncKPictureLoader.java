/*
 * Loads a picture for a URL from a soft-reference memory cache, else from the ImageK folder in the
 * app's files directory, else by downloading it on a new thread. loadDrawable returns a bitmap at
 * once when memory or disk supplies one, and null when a download starts; that result later
 * reaches PictureCallback.pictureLoaded on the calling thread. Each successful download deletes
 * the other files in the folder, so disk copies last only until the next download.
 */
package com.dorbero.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.dorbero.car4s.c0403.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncKPictureLoader {
	private Map<String, SoftReference<Bitmap>> imageCache;
	private Context context;
	/**
	 * mkdir creates only the ImageK level, inside the directory that getFilesDir returns.
	 */
	public AsyncKPictureLoader(Context context){
		this.context = context;
		imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
		
		
		File fileimg = new File(getImgPath());
		if (!fileimg.exists()) {
			fileimg.mkdir();
		}
		
	}
	/**
	 * The Handler below takes the calling thread's Looper, so this must be called on a thread that
	 * has one, normally the main thread.
	 */
	public Bitmap loadDrawable(final String imageUrl, final PictureCallback pictureCallback) {
    	Bitmap returnbitmap;
    	File fileimg = new File(getImgPath()+ "/" + convertUrlToFileName(imageUrl)); //图片在本地的存储地址
        if (imageCache.containsKey(imageUrl)) { //判断缓存中是否已经有该地址的图片
            SoftReference<Bitmap> softReference = imageCache.get(imageUrl); //图片是否已经被回收
            returnbitmap = softReference.get();
            if (returnbitmap == null) { //已被回收的情况下，判断图片文件是否存在
                softReference.clear();  //清除已失效的软引用
                if (fileimg.exists()) {
                    Bitmap bm =BitmapFactory.decodeFile(fileimg.getAbsolutePath());
                    returnbitmap = ImageZoom.extractThumbnail(bm,45,45); //图片压缩
                }
                else {       
                    // When the cached bitmap has been collected and there is no file, the default
                    // drawable is returned and the key dropped, so the next load downloads again.
                    returnbitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.c_ip_kkh03); //图片不存在，使用默认图片
                    imageCache.remove(imageUrl);
                    
                }
            }
            return returnbitmap;
        }
        else if (fileimg.exists()) {    //图片存在，但是没有加载到我们内存中，就加载进来
        	// A file that is on disk but not in memory is decoded and cached, so later calls are
        	// served from memory until the bitmap is collected.
        	Bitmap bitmap =BitmapFactory.decodeFile(fileimg.getAbsolutePath());
        	returnbitmap = ImageZoom.extractThumbnail(bitmap,45,45); //图片压缩
        	imageCache.put(imageUrl, new SoftReference<Bitmap>(returnbitmap));
            return returnbitmap;
        }
        //如果软引用不存在，而且图片也不存在，那么就开启线程，去下载图片并缓存
        
        //只是通过下载地址在服务器上找到对应图片，用文字地址来命名显示
        
        
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
               
            	// message.obj is null when the download or decoding failed, so callbacks must
            	// accept a null bitmap.
            	pictureCallback.pictureLoaded((Bitmap) message.obj, imageUrl);
            	
            }
        };
        
        new Thread() {
			@Override
            public void run() {
            	Bitmap bitmap = null;
                // The download and its decoding hold the lock, so another download's cleanup
                // cannot delete this file in between.
                synchronized (AsyncKPictureLoader.class) {
                // The lock is the class itself, so downloads from all AsyncKPictureLoader
                // instances run one at a time.
                String fileaddress = saveBmpToFile(imageUrl);
                if (null != fileaddress){

                File f = new File(getImgPath()+ "/" + convertUrlToFileName(imageUrl)); 
            	bitmap =BitmapFactory.decodeFile(f.getAbsolutePath());
            	bitmap = ImageZoom.extractThumbnail(bitmap,45,45); //图片压缩
                
                }
                }
                // Only a decoded bitmap is cached, so a failed download is tried again next time.
                if (bitmap != null) {
                	imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
                }

                Message message = handler.obtainMessage(0, bitmap);   //将图片发送给主线程
                handler.sendMessage(message);                       //这个图片是下载回来的
            }
        }.start();
        return null;
    }

	public interface PictureCallback {
		void pictureLoaded(Bitmap bitmap, String filenameurl);
	}
	
	/**
	 * Equals the files directory path plus /ImageK; a files directory of /x/files gives
	 * /x/files/ImageK.
	 */
	private String getImgPath(){
		File fileimg = context.getFilesDir();
		String path = fileimg.getParent() + File.separator
				+ fileimg.getName() + "/ImageK";
		return path;
	}
	
	/**
	 * Returns the saved path, or null on failure. It does network I/O on the calling thread, so
	 * within this class it runs only on loadDrawable's worker thread.
	 */
	public String saveBmpToFile(final String url){
		String filename = convertUrlToFileName(url);
		String image_path = getImgPath();
		 File localfile = new File(image_path + "/" + filename);
			
		try {
			// createNewFile does nothing if the file exists; the stream below truncates it, so a
			// picture with the same name is overwritten.
			localfile.createNewFile();
			URL imageUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(20000);
			InputStream inStream = conn.getInputStream();
			FileOutputStream os = new FileOutputStream(localfile);
			// The body is copied in 1024-byte chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inStream.read(buffer)) != -1) {
				os.write(buffer, 0, len);
				}
			os.flush();
			inStream.close();
			os.close();
			
			// Leaves only the new picture on disk; other URLs must download again unless their
			// bitmaps are still in memory.
			File cashfilefolder = new File(image_path);
			File[] listFiles = cashfilefolder.listFiles();
			for (int i = 0; i < listFiles.length; i++){
				if (!listFiles[i].getName().equals(filename)){
					listFiles[i].delete();
				}
			}
			
			return image_path + "/" + filename;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null on any failure; the file made by createNewFile goes, so it does not count as
		// existing later.
		localfile.delete();
		return null;
	}
	
  
    private String convertUrlToFileName(String url) {
		String[] strs =  url.split("/");
		String namestr = strs[strs.length-1];
		return namestr;
	}
}
