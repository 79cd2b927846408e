/*
 * Static helpers for files in the app's private storage, an update flag kept in shared
 * preferences, comparing timestamp strings, and fetching images over HTTP. Downloaded images come
 * back as Bitmaps from downbitmap or loadRmoteImage, or go straight to a File through downpicture.
 * savebitmap and savepicture write images to disk, and getbitmap, getDrawable and
 * pictureFileToBitmaplist read them back from a directory. temporaryFileTofinalFile copies each
 * entry of one directory into another, and Rawtoinnerfile copies a raw resource into the files
 * directory. The methods share no state besides the two log tags, and writeTag and readTag meet
 * only through the "update" key of the "CARUPDATETAG" preferences.
 */
package com.dorbero.car4s.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class OperateInnerFile {
    /**
     * Log tag used only by getbitmap; every other logging call in the class uses TAG or a literal
     * string.
     */
    private static final String Tag = "NAME";
    private static String TAG = "OperateInnerFile";

    // 在应用文件夹中创建文件
    public static File createFile(Context context, String filename) {
        // The name is appended to getFilesDir() after a slash, so a filename holding slashes
        // resolves to a nested path under the app's files directory.
        File file = new File(context.getFilesDir() + "/" + filename);
        // mkdirs creates the whole path, last segment included, as directories; when the path
        // already exists it returns false without throwing, and that result is not checked.
        file.mkdirs();
        return file;
    }

    // 类里面有两个都是string的日期，前者是新日期，后者是旧日期，如果前者比后者大，就返回true，否则返回false
    @SuppressLint("SimpleDateFormat")
    public static boolean compareTime(String newtime, String oldtime) {

        // Stays false when either string fails to parse, so unparseable input reads as not newer.
        boolean iftrueornot = false;

        Date newdate = null;
        Date olddate = null;
        try {
            // Both strings must follow yyyy-MM-dd HH:mm:ss; if newtime fails to parse, oldtime is
            // never parsed and both dates stay null.
            newdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .parse(newtime);
            olddate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .parse(oldtime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (newdate != null && olddate != null) {
            long newDate = newdate.getTime();
            long oldDate = olddate.getTime();
            // Strictly greater: equal timestamps return false, while a newtime one second later
            // than oldtime returns true.
            if (newDate > oldDate) {
                iftrueornot = true;
            } else {
                iftrueornot = false;
            }
        }
        return iftrueornot;
    }

    // 写入更新标视，刷新本地数据库 传入参数值 0/1
    public static void writeTag(Context context, String value) {
        SharedPreferences share = context.getSharedPreferences(
                "CARUPDATETAG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        System.out.println("写入tag");
        System.out.println("获取写入的tag-->" + share.getString("update", null));
        // Any string is stored, but readTag treats only "1" as set; commit writes synchronously
        // before returning.
        editor.putString("update", value);
        editor.commit();
    }

    // 读取更新标示
    public static boolean readTag(Context context) {
        SharedPreferences share = context.getSharedPreferences(
                "CARUPDATETAG", Context.MODE_PRIVATE);
        // A missing key defaults to "0", so before writeTag has run this returns false, as it does
        // for any value other than "1".
        String tag = share.getString("update", "0");
        if (tag.equals("1")) {
            return true;
        } else {
            return false;
        }

    }


    /**
     * Copies each entry of the temporaryfilepath directory into finalfilepath under the same name
     * and overwrites any file already there. A path that is not a directory does nothing, and the
     * source files are left in place.
     */
    public static void temporaryFileTofinalFile(String temporaryfilepath,
                                                String finalfilepath) {
        File f = new File(temporaryfilepath);
        BufferedInputStream bufIn = null;
        BufferedOutputStream bufOut = null;

        if (f.isDirectory()) {
            File[] imagefiles = f.listFiles();
            if (imagefiles != null) {
                for (File file : imagefiles) {
                    // Each entry gets its own try, so one failed copy is logged and the loop moves
                    // on; a subdirectory entry cannot be opened as a FileInputStream and ends up
                    // in the catch as well.
                    try {
                        bufIn = new BufferedInputStream(new FileInputStream(
                                file.getAbsolutePath()));
                        // The target directory is not created here, so if finalfilepath does not
                        // exist every copy fails in the catch.
                        File gfile = new File(finalfilepath, file.getName());
                        // An existing target is deleted and recreated empty before the output
                        // stream opens it.
                        if (gfile.exists()) {
                            gfile.delete();
                            gfile.createNewFile();
                        }
                        bufOut = new BufferedOutputStream(new FileOutputStream(
                                gfile));
                        byte[] buf = new byte[1024];
                        int len = 0;
                        // Copies in 1024-byte chunks until read returns -1 at end of file.
                        while ((len = bufIn.read(buf)) != -1) {
                            bufOut.write(buf, 0, len);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(TAG, "转移失败");
                    } finally {
                        if (bufIn != null) {
                            try {
                                bufIn.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (bufOut != null) {
                            try {
                                bufOut.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

    }

    // 传入文件路径，将文件转为bitmap型放到list里，前后是文件名称和bitmap,后面要用到每一个bitmap的时候，需要通过name来判断
    @SuppressWarnings("unchecked")
    public static ArrayList<HashMap<String, Bitmap>> pictureFileToBitmaplist(
            String loadPicAddress) {
        // Returns null when loadPicAddress is not a directory, but an empty list when it is a
        // directory with no decodable images, so callers must handle both.
        ArrayList<HashMap<String, Bitmap>> self_car_condition_bitmaplist = new ArrayList<HashMap<String, Bitmap>>();
        File file = new File(loadPicAddress);
        if (file.isDirectory()) {
            // Only entries accepted by ImageFilter are decoded.
            File imagefiles[] = file.listFiles(new ImageFilter());
            if (imagefiles != null) {
                for (File f : imagefiles) {
                    // Each list element is a one-entry map from file name to bitmap, so a lookup
                    // by name has to scan the list.
                    HashMap<String, Bitmap> aloop = new HashMap<String, Bitmap>();
                    boolean ifjumpout = false;
                    Bitmap bitmap = null;

                    try {
                        bitmap = BitmapFactory
                                .decodeFile(f.getAbsolutePath());
                        // decodeFile returns null rather than throwing for files it cannot decode,
                        // so the flag keeps those files out of the list.
                        if (bitmap != null) {
                            ifjumpout = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(TAG, "图片解析失败");
                    } finally {
                        if (ifjumpout) {
                            aloop.put(f.getName(), bitmap);
                            self_car_condition_bitmaplist.add(aloop);
                        }
                    }
                }
            }
        }

        else {
            self_car_condition_bitmaplist = null;
        }
        return self_car_condition_bitmaplist;
    }

    /**
     * Copies a raw resource into the files directory as picturename and replaces any existing
     * file; failures are only printed.
     */
    public static void Rawtoinnerfile(Context context, int picturesource,
                                      String picturename) {
        OutputStream output = null;
        InputStream input = null;
        try {
            input = context.getResources().openRawResource(picturesource);
            File path = context.getFilesDir();
            File file = new File(path, picturename);
            output = new FileOutputStream(file);
            // The buffer is sized from available() and filled with a single read call, then
            // written out whole.
            byte buffer[] = new byte[input.available()];
            input.read(buffer);
            output.write(buffer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 得到图片像素值
    public static Bitmap getbitmap(String imageName, String address)
            throws FileNotFoundException {
        // 从应用程序的内部存储中的指定目录下提取文件到Bitmap
        File file = new File(address, imageName);
        // decodeFile returns null when the file is missing or is not an image.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        Log.i(Tag, file.getAbsolutePath());
        System.out.println("得到map图片");

        return bitmap;
    }

    public static Drawable getDrawable(String imageName, String address)
            throws FileNotFoundException {
        // 从应用程序的内部存储中的指定目录下提取文件到Drawable
        File file = new File(address, imageName);
        // createFromPath returns null when the path cannot be decoded.
        Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());
        return drawable;
    }

    // 在线下载图片
    public static Bitmap downbitmap(String Imgaddress) {
        // Stays null when the URL is malformed, the connection or read fails, or the body is not a
        // decodable image.
        Bitmap bm = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(Imgaddress);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            // Only the connect phase is bounded, at 5000 ms; no read timeout is set.
            conn.setConnectTimeout(5000);
            conn.connect();
            is = conn.getInputStream();
            bm = BitmapFactory.decodeStream(is);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failure while closing also discards a bitmap that had already decoded.
                bm = null;
            }
        }
        return bm;
    }

    /**
     * Unlike downbitmap, this buffers the body into a byte array capped at Content-Length before
     * decoding it, and returns null when the server sends no length.
     */
    public static Bitmap loadRmoteImage(String imgUrl) {

        Bitmap bitmap = null;
        URL fileURL = null;

        try {
            fileURL = new URL(imgUrl);
        } catch (MalformedURLException err) {
            err.printStackTrace();
        }
        if (fileURL == null) {
            return null;
        }
        try {

            HttpURLConnection conn = (HttpURLConnection) fileURL.openConnection();
            conn.setDoInput(true);
            conn.setConnectTimeout(8000);
            conn.connect();
            InputStream is = conn.getInputStream();
            int length = conn.getContentLength();

            // getContentLength returns -1 when the length is unknown, and the bitmap then stays
            // null.
            if (length != -1) {
                ByteArrayOutputStream imgStream = new ByteArrayOutputStream();
                byte[] temp = new byte[512];
                int readLen;
                int desPos = 0;
                // Stops at the declared length or at end of stream, whichever comes first.
                while (desPos < length && (readLen = is.read(temp)) > 0) {
                    // Caps the last chunk: with length 1300 and reads that fill the buffer, the
                    // copies are 512, 512 and then min(512, 276) = 276 bytes.
                    int count = Math.min(readLen, length - desPos);
                    imgStream.write(temp, 0, count);
                    desPos += count;
                }
                byte[] imgData = imgStream.toByteArray();

                bitmap = BitmapFactory
                        .decodeByteArray(imgData, 0, imgData.length);
            }
            is.close();
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("bitmap" + imgUrl, "下载失败");
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Writes bmp as a JPEG at quality 100 to dir/filename, replacing any existing file. All errors
     * are logged and swallowed, so the caller cannot tell whether the save worked.
     */
    public static void savebitmap(Bitmap bmp, String dir, String filename) {

        if (bmp == null) {
            Log.w(TAG, " trying to save null bitmap");
            return;
        }

        try {

            File imagefile = new File(dir, filename);
            // An existing file is only logged; the stream below truncates and overwrites it.
            if (imagefile.exists()) {
                Log.i("tag", "图片已存在");
            }
            FileOutputStream bos = new FileOutputStream(imagefile);

            // compress returns false when encoding fails; the stream is still flushed and closed
            // afterwards.
            boolean success = bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            if (success) {
                Log.i("tag", "图片保存成功");
            }
            bos.flush();
            bos.close();
            Log.i(TAG, "Image saved to sd");
        } catch (FileNotFoundException e) {

            Log.w(TAG, "FileNotFoundException");
            Log.i("tag", "图片保存失败");
        } catch (IOException e) {
            Log.w(TAG, "IOException");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Downloads into memory in full, then writes the file, which is opened only once the download
     * is complete. On a read error the input stream is not closed.
     */
    public static void downpicture(String path, File file) throws IOException {

        // A malformed path throws MalformedURLException, a subclass of IOException, so URL errors
        // reach the caller along with connection and read errors.
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(5000);

        // getInputStream opens the connection itself, so no separate connect call is needed.
        InputStream inStream = conn.getInputStream();
        // 创建一个Buffer字符串
        byte[] buffer = new byte[1024];
        // 每次读取的字符串长度，如果为-1，代表全部读取完毕
        int len = 0;
        // 使用一个输出流把buffer里的数据收集起来
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();

        while ((len = inStream.read(buffer)) != -1) {
            outSteam.write(buffer, 0, len);
        }
        // 关闭流
        outSteam.close();
        inStream.close();
        conn.disconnect();
        // Any existing file at this path is truncated and replaced.
        FileOutputStream fos = new FileOutputStream(file);
        // 写入数据
        fos.write(outSteam.toByteArray());
        fos.flush();
        fos.close();

    }

    /**
     * Unlike downpicture, this opens the file before reading, so the file is created or truncated
     * even if reading then fails. The caller's stream is closed here.
     */
    public static void savepicture(InputStream inputstream, File file) throws IOException {

        InputStream inStream = inputstream;
        FileOutputStream fos = new FileOutputStream(file);
        // 创建一个Buffer字符串
        byte[] buffer = new byte[1024];
        // 每次读取的字符串长度，如果为-1，代表全部读取完毕
        int len = 0;
        // 使用一个输出流把buffer里的数据收集起来
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();

        while ((len = inStream.read(buffer)) != -1) {
            outSteam.write(buffer, 0, len);
        }
        // 关闭流
        outSteam.close();
        inStream.close();
        // 写入数据
        fos.write(outSteam.toByteArray());
        fos.flush();
        fos.close();

    }
}
