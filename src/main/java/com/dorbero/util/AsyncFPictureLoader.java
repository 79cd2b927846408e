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

/**
 * Loads a 45x45 thumbnail for a URL from a soft-reference memory cache, then from a file under
 * ImageF, and otherwise downloads it on a background thread and delivers it to a PictureCallback.
 */
public class AsyncFPictureLoader {
	
	/**
	 * Keyed by the full URL, while files on disk are keyed only by the last path segment, so two
	 * URLs with the same file name share one file.
	 */
	private Map<String, SoftReference<Bitmap>> imageCache;
	private Context context;
	public AsyncFPictureLoader(Context context){
		this.context = context;
		// Written by the download threads and read on the caller's thread.
		imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
		
		
		// mkdir creates only the last directory level; the files directory is its parent, so it is
		// expected to exist already.
		File fileimg = new File(getImgPath());
		if (!fileimg.exists()) {
			fileimg.mkdir();
		}
		
	}
	/**
	 * Returns a bitmap at once when one is cached or on disk; returns null when a download is
	 * started, and the result then arrives through pictureCallback.
	 */
	public Bitmap loadDrawable(final String imageUrl, final PictureCallback pictureCallback) {
    	Bitmap returnbitmap;
    	File fileimg = new File(getImgPath()+ "/" + convertUrlToFileName(imageUrl)); 
    	
    	// A key stays in the map after its bitmap is collected, so this branch also covers entries
    	// whose soft reference has been cleared.
    	if (imageCache.containsKey(imageUrl)) { //判断下图片的软引用是否存在
            SoftReference<Bitmap> softReference = imageCache.get(imageUrl); //图片是否被回收
            returnbitmap = softReference.get();
            if (returnbitmap == null) { //已被回收的情况下，判断图片文件是否存在
                softReference.clear();  //清除已失效的软引用
                if (fileimg.exists()) {
                    Bitmap bitmap =BitmapFactory.decodeFile(fileimg.getAbsolutePath());
                	returnbitmap = ImageZoom.extractThumbnail(bitmap,45,45); //图片压缩
                }
                else {
                    // With no file on disk, this branch returns the default drawable and drops the
                    // key, so the next load downloads the picture again.
                    returnbitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.c_ip_kkh03); //图片不存在，使用默认图片
                    imageCache.remove(imageUrl);
                    
                }
            }
            return returnbitmap;
        }
    	
        else if (fileimg.exists()) {    //图片存在，但是没有加载到我们内存中，就加载进来，代码和上面是一样的
        	//返回bitmap图片
        	Bitmap bitmap =BitmapFactory.decodeFile(fileimg.getAbsolutePath());
        	returnbitmap = ImageZoom.extractThumbnail(bitmap,45,45); //图片压缩
        	
        	// Only the file-backed path adds a cache entry; the reloaded bitmap in the branch
        	// above is returned without being put back into the map.
        	imageCache.put(imageUrl, new SoftReference<Bitmap>(returnbitmap));
            
            return returnbitmap;
        }
        //如果软引用不存在，而且图片也不存在，那么就开启线程，去下载图片并缓存
        
        //只是通过下载地址在服务器上找到对应图片，用文字地址来命名显示
        
        
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
               
            	pictureCallback.pictureLoaded((Bitmap) message.obj, imageUrl);
            	
            }
        };
        
        new Thread() {
			@Override
            public void run() {
            	Bitmap bitmap = null;
                // The download and its decoding hold the lock, so another download's cleanup
                // cannot delete this file in between.
                synchronized (AsyncFPictureLoader.class) {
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

                // message.obj may be null, and the callback receives null when the download fails.
                Message message = handler.obtainMessage(0, bitmap);   //将图片发送给主线程
                handler.sendMessage(message);                       //这个图片是下载回来的
            }
        }.start();
        // The caller gets null here and must wait for pictureLoaded.
        return null;
    }

    /**
     * 回调接口，每个调用AsyncFPictureLoader的地方都需要实现接口中的pictureLoaded方法
     *
     */
	public interface PictureCallback {
		/**
		 * 加载到图片后，需要设计者完成接下来的操作
		 * 
		 * @param bitmap
		 *            获取到的图片
		 * @param filenameurl
		 *            对该图片请求的URL
		 */
		void pictureLoaded(Bitmap bitmap, String filenameurl);
	}
	
	/*
	 * 图片在软件目录下的保存路径
	 */
	private String getImgPath(){
		File fileimg = context.getFilesDir();
		// Builds the path of an ImageF directory inside the app's files directory.
		String path = fileimg.getParent() + File.separator
				+ fileimg.getName() + "/ImageF";
		return path;
	}
	
	/*
	 * 将图片下载保存到本地
	 * 1.同名文件存在时直接覆盖
	 * 2.下载完成后删除目录中的其他图片，并返回保存地址
	 * 3.失败时返回null
	 */
	public String saveBmpToFile(final String url){
		String filename = convertUrlToFileName(url);
		String image_path = getImgPath();
		 // The name is the part of the URL after its last slash, and no query string is removed.
		 File localfile = new File(image_path + "/" + filename);
			
		try {
			localfile.createNewFile();
			// 开始下载文件
			URL imageUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
			conn.setRequestMethod("GET");
			// Only the connect time is limited to 20 seconds; reads have no timeout set here.
			conn.setConnectTimeout(20000);
			InputStream inStream = conn.getInputStream();
			FileOutputStream os = new FileOutputStream(localfile);
			// 写文件
			// 开始读取
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inStream.read(buffer)) != -1) {
				os.write(buffer, 0, len);
				}
			os.flush();
			inStream.close();
			os.close();
			
			// After a successful download every other file in the folder is deleted, so at most
			// one image stays on disk per loader.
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
		// Reached on any I/O failure; the file made by createNewFile is removed, so it is not
		// treated as present on the next load.
		localfile.delete();
		return null;
	}
	
    /*
     * 将url地址转化为对应的文件名
     */
    private String convertUrlToFileName(String url) {
		// A URL ending in "/" yields a name from the segment before it, because split drops
		// trailing empty strings.
		String[] strs =  url.split("/");
		String namestr = strs[strs.length-1];
		return namestr;
	}
}
