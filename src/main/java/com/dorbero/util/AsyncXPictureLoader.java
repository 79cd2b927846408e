/*
 * Fetches the bitmap for a URL in three tiers: a map of soft references keyed by the full URL, a
 * file named after the URL's last segment in the ImageX folder, and finally a download on a new
 * thread. Only the first two tiers give a bitmap back from loadDrawable; a download makes it
 * return null and later hands the bitmap, or null on failure, to PictureCallback.pictureLoaded
 * through a Handler. saveBmpToFile keeps only the newest download in the folder.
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

public class AsyncXPictureLoader {
	
	private Map<String, SoftReference<Bitmap>> imageCache;
	private Context context;
	/**
	 * Makes the ImageX folder, which loadDrawable and saveBmpToFile read and write.
	 */
	public AsyncXPictureLoader(Context context){
		this.context = context;
		imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
		
		
		File fileimg = new File(getImgPath());
		if (!fileimg.exists()) {
			fileimg.mkdir();
		}
		
	}
	public Bitmap loadDrawable(final String imageUrl, final PictureCallback pictureCallback) {
    	Bitmap returnbitmap;
    	File fileimg = new File(getImgPath()+ "/" + convertUrlToFileName(imageUrl)); 
    	
    	// A hit whose bitmap was collected is rebuilt from the file if it is still on disk; the
    	// rebuilt bitmap is returned without being cached again, so each such call decodes the
    	// file anew.
    	if (imageCache.containsKey(imageUrl)) { 
            SoftReference<Bitmap> softReference = imageCache.get(imageUrl); 
            returnbitmap = softReference.get();
            if (returnbitmap == null) { 
                softReference.clear();  
                if (fileimg.exists()) {
                    Bitmap bm =BitmapFactory.decodeFile(fileimg.getAbsolutePath());
                    returnbitmap = ImageZoom.extractThumbnail(bm,45,45); //图片压缩
                }
                else {       
                    // Collected entry with no file: the default drawable is returned and the key
                    // dropped, so the next load downloads again.
                    returnbitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.c_ip_kkh03); //图片不存在，使用默认图片
                    imageCache.remove(imageUrl);
                    
                }
            }
            return returnbitmap;
        }
    	
        else if (fileimg.exists()) {   
        	Bitmap bitmap =BitmapFactory.decodeFile(fileimg.getAbsolutePath());
        	returnbitmap = ImageZoom.extractThumbnail(bitmap,45,45); //图片压缩
        	imageCache.put(imageUrl, new SoftReference<Bitmap>(returnbitmap));
            return returnbitmap;
        }
        
        
        
        // Created on the calling thread, so handleMessage and the callback run there; that thread
        // needs a Looper.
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
                synchronized (AsyncXPictureLoader.class) {
                // Every AsyncXPictureLoader instance shares this class lock, so downloads run one
                // at a time.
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

                Message message = handler.obtainMessage(0, bitmap);
                handler.sendMessage(message);
            }
        }.start();
        // Null tells the caller to wait for pictureLoaded.
        return null;
    }

	public interface PictureCallback {
		void pictureLoaded(Bitmap bitmap, String filenameurl);
	}
	
	/**
	 * Rebuilds the files directory path from its parent and name, then appends /ImageX.
	 */
	private String getImgPath(){
		File fileimg = context.getFilesDir();
		String path = fileimg.getParent() + File.separator
				+ fileimg.getName() + "/ImageX";
		return path;
	}
	
	/**
	 * Returns image_path/filename on success and null on any caught exception. It blocks on
	 * network I/O, so it belongs off the main thread, as in loadDrawable's worker.
	 */
	public String saveBmpToFile(final String url){
		String filename = convertUrlToFileName(url);
		String image_path = getImgPath();
		 File localfile = new File(image_path + "/" + filename);
			
		try {
			// If the file exists this does nothing, and the FileOutputStream truncates it before
			// writing.
			localfile.createNewFile();
			URL imageUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(20000);
			InputStream inStream = conn.getInputStream();
			FileOutputStream os = new FileOutputStream(localfile);
			// 开始读取
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inStream.read(buffer)) != -1) {
				os.write(buffer, 0, len);
				}
			os.flush();
			inStream.close();
			os.close();
			
			// Each file whose name differs from filename is deleted, so a second URL's download
			// removes the first URL's file.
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
		// Any failure returns null and removes the file made by createNewFile.
		localfile.delete();
		return null;
	}
	
    private String convertUrlToFileName(String url) {
		String[] strs =  url.split("/");
		String namestr = strs[strs.length-1];
		return namestr;
	}
}
