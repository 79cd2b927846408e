/*
 * Runs a customer-service chat screen on the "服务" channel. It fills the list from the saved
 * ChatLog_FuWu.txt page or, when that file is absent, from the server through HistoryThread.
 * MonitorThread polls the server and wakes HistoryThread when index 3 of its reply is positive.
 * SendThread uploads a picture or takes the typed text, sends it, then refetches page 1 and merges
 * the new rows. The threads talk to the UI through MyHandler messages and runOnUiThread, and
 * coordinate through shared flags (sendflag, monitorflag, historyloopflag, historyflag,
 * hashBitmap). A picture must be chosen in onActivityResult, which sets pathuri and hashBitmap,
 * before the send button is pressed.
 */
package com.dorbero.car4s;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorbero.car4s.c0403.R;
import com.dorbero.util.ConfigurationFiles;
import com.dorbero.util.ImageAndTextListAdapterFu;
import com.dorbero.util.JSONQuery;
import com.raldedex.MyApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Chat screen for the "服务" channel. Three background threads (send, monitor, history) share
 * listHistory and several flags with the UI thread; listHistory itself is only edited on the UI
 * thread, where the list reads it.
 */
public class CFuwuActivity extends Activity {
	
	public static String fwname;
	public static String uri;
	/**
	 * Reply of querySend; index 0 greater than 0 counts as a successful send.
	 */
	private JSONArray jsonSend;
	private JSONArray jsonGet;
	/**
	 * Latest chat page, read from the local file or fetched by the send and history threads. Index
	 * 0 is the success count, 2 the maximum page count, 5 the number of rows and 6 the row array.
	 * Each row's index 6 serves as its duplicate key.
	 */
	private JSONArray jsonTalk;
	private EditText edit;
	private Button picture,back,call,send;
	private ListView talkView;
	private HistoryThread historyThread;
	/**
	 * carid comes from the "carid" preferences. number is the phone number the call button dials.
	 */
	private String carid,number;
	/**监听线程*/
	private MonitorThread monitorThread;
	/**发送监听线程循环标志位*/
	private boolean monitorflag;
	private Bitmap bitmap;
	private SendThread sendThread;
	/**
	 * Raised by the send button. SendThread handles one send per raise and then lowers it.
	 */
	private boolean sendflag;
	private ImageAndTextListAdapterFu adapter;
	private int fg;
	/**
	 * Each of these gates an error toast. A send re-arms refreshsendtag and refreshsendtagt, so
	 * each send shows at most one such toast. onDestroy lowers them so late messages stay silent.
	 */
	private boolean refreshtag =true,refreshsendtag = true,refreshsendtagt = true, sendsuspendtag = true, refreshmototag = true;
	private SharedPreferences caridsharepreferences;
	/**
	 * Shown in place of the picture button while a picture send continues after the back key.
	 * T-prefixed handler messages swap the two back.
	 */
	private ProgressBar progressBar;
	/**中断发送提示键标志位*/
	private boolean suspendtag = true,linkwin;;
	/**
	 * TAKE_PHOTO and SELECT_PICTURE are request codes read back in onActivityResult. pickDialogId
	 * is passed to showDialog and matched in onCreateDialog.
	 */
	private int 
	// 照相机拍照得到的图片
    TAKE_PHOTO = 1, 
    // 从相册中选择图片
    SELECT_PICTURE = 0,
    pickDialogId = 2;
	/**
	 * True while pathuri holds a picture ready to upload. SendThread uses it to choose between a
	 * picture send and a text send.
	 */
	private boolean hashBitmap = false;
	/**
	 * Created during field initialisation, which runs on the UI thread, so handleMessage runs on
	 * the UI thread.
	 */
	private MyHandler handler = new MyHandler();
	private ProgressDialog progressDialog;
	/**
	 * Device ID from TelephonyManager, passed as the client identifier in every JSONQuery call.
	 */
	private String clientId;
	/**本地时间标志*/
	private int timeflag,tempflag;
	private View loadMoreView;
	/**上拉刷新时本地存储对话记录变量*/
	private int pagenum = 2,pagemax;
	/**拍照图片路径*/
	private Uri uriPath;
	/**
	 * Rows in display order. Older pages are added at the front and new messages at the end. The
	 * adapter is given this same list.
	 */
	private LinkedList<JSONArray> listHistory = null;
	/**
	 * Number of rows the last pull-to-refresh prepended, handed to onRefreshComplete.
	 */
	private int position,chatItem;
	/**对话记录配置文件*/
	private ConfigurationFiles configurationFiles;
	/**
	 * When historyflag is true, the next history result is the first load and the whole page is
	 * prepended without duplicate checks. When false, new rows are merged at the end.
	 * historyloopflag asks HistoryThread for one fetch and is cleared after it.
	 */
	private boolean historyflag,historyloopflag;
	/**
	 * True until the first REFRESHTIME, which jumps to the bottom and closes the loading dialog.
	 */
	private boolean firstin;
	/**
	 * lastposition is the adapter count taken just before a merge. REFRESHTIME compares it with
	 * the last visible item to decide whether to follow new rows.
	 */
	private int firstitem,lastposition;
	/**
	 * Keys (row index 6) of rows already shown. A fetched row whose key is already here is not
	 * appended again.
	 */
	private LinkedList<String> timelist = null;
	private String response_phone = "";
	/**
	 * File actually uploaded: either the scaled copy in tempdir or the original picture.
	 */
	private String pathuri;
	/**
	 * uploardpath comes from MyApp and is the second argument of uploadFile. selectedPath is the
	 * picture's original file.
	 */
	private String uploardpath,selectedPath;
	public File sdcardDir = Environment.getExternalStorageDirectory();
	/**
	 * Parent plus name rebuilds the external storage path itself. dir receives camera and saved
	 * bitmaps, and tempdir receives the scaled upload copies.
	 */
	public  String localpath = sdcardDir.getParent()+"/"+sdcardDir.getName();
	public String dir=localpath+File.separator+"DCIM/Camera/";
	public String tempdir=localpath+File.separator+"DCIM/Camera/CarClientTemp";
	/**
	 * Kept by onResume and onPause. TUNUSUAL only restores the picture button while the screen is
	 * visible.
	 */
	private boolean pageVisible;
	/**
	 * photoFileName is a timestamp name given to the camera, used again to find the photo in
	 * onActivityResult.
	 */
	private String photoFileName,path;
	/**
	 * Builds the views and chooses the first data source. It always starts MonitorThread, and
	 * installs the pull-to-refresh handler that loads older pages.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_encounters);
		MyApp myapp = (MyApp) getApplication();
		if (myapp.getImagpath() != null) {
			uploardpath = myapp.getImagpath().getSerpath();
		}
		caridsharepreferences = getSharedPreferences("carid", Context.MODE_PRIVATE);
		if (caridsharepreferences != null) {
			carid = caridsharepreferences.getString("carid", null);
		}
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		clientId = tm.getDeviceId();
		/**电话号码*/
		number = myapp.phonef; 
		/**上拉刷新变量*/
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		// Cast to PullToRefreshListView below, so the layout's list must be of that type.
		talkView = (ListView)findViewById(R.id.list);
		back=(Button)findViewById(R.id.back);
		call=(Button)findViewById(R.id.call);
		picture=(Button)findViewById(R.id.picture);
		send=(Button)findViewById(R.id.send);
		edit=(EditText)findViewById(R.id.edit_content);
		progressBar = (ProgressBar) findViewById(R.id.ser_progressBar);
		firstin = true;
		/**对话记录*/
		listHistory = new LinkedList<JSONArray>();
		/**防止本地记录重复*/
		timelist = new LinkedList<String>();
		/**本地对话记录文件*/
		configurationFiles = new ConfigurationFiles(this, "ChatLog_FuWu.txt");
		File root = getFilesDir();//获取根目录
		// Whether this file exists in the app files directory decides between a local load and a
		// server load.
		File chatfile = new File(root.getParent() + File.separator + root.getName() + "/ChatLog_FuWu.txt");
		/** 本地没有对话记录时从服务器加载*/
		if (!chatfile.exists()) {
			adapter = new ImageAndTextListAdapterFu(CFuwuActivity.this, listHistory,talkView);
			talkView.setAdapter(adapter);
			talkView.setSelection(adapter.getCount());
			progressDialog = ProgressDialog.show(this, null, "正在加载,请稍候！");
			historyThread = new HistoryThread();
			historyloopflag = true;
			historyflag = true;
			historyThread.setFlag(true);
			historyThread.start();
		}
		/**历史记录读取*/
		else {
			// The local page is already shown, so every later fetch is merged at the end.
			historyflag = false;
			try {
				String str = configurationFiles.read();
				jsonTalk = new JSONArray(str);
				 // addFirst reverses the stored order. Rows [A,B,C] at index 6 end up in the list
				 // as C,B,A.
				 for(int i=0;i<jsonTalk.optInt(5);i++){
					listHistory.addFirst(jsonTalk.optJSONArray(6).optJSONArray(i));
				 }
				adapter = new ImageAndTextListAdapterFu(CFuwuActivity.this, listHistory,talkView);
				talkView.setAdapter(adapter);
				talkView.setSelection(adapter.getCount());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		((PullToRefreshListView)talkView).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				/** 异步上拉刷新*/
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							JSONArray jsonId = JSONQuery.queryChat(clientId, carid, "服务", pagenum + "");
							// Index 0 is used as the success count. Only on success is the page
							// prepended and pagenum advanced; on failure the header goes back to
							// rest.
							if(jsonId.optInt(0)>0){
								// Rows are prepended with addFirst, the same way as in the initial
								// load. position remembers how many were added so the header can
								// keep the view in place.
								position = jsonId.optInt(5);
								synchronized (listHistory) {
								 for(int i=0;i<jsonId.optInt(5);i++){
									 listHistory.addFirst(jsonId.optJSONArray(6).optJSONArray(i));
								}
								adapter.sendList(listHistory);
							}
								// Advanced only after a successful page, so a failed pull retries
								// the same page.
								pagenum++;
								adapter.notifyDataSetChanged();
								((PullToRefreshListView)talkView).onRefreshComplete(position);
						    } else {
								((PullToRefreshListView)talkView).onRefreshComplete(1);
							}
						} catch (Exception e) {
							e.printStackTrace();
							((PullToRefreshListView)talkView).onRefreshComplete(1);
						} 
					}
				}, 2000);
			}
		});
							
		/**监听*/
		monitorThread =  new MonitorThread();
		monitorflag = true;
		monitorThread.setFlag(true);
		monitorThread.start();
		/**点击事件监听*/
		back.setOnClickListener(new MyListener());
		call.setOnClickListener(new MyListener());
		picture.setOnClickListener(new MyListener());
		send.setOnClickListener(new MyListener());
	}
	
	
	protected void onResume() {
		super.onResume();
		pageVisible = true;
	}


	protected void onPause() {
		super.onPause();
		pageVisible = false;
	}


	protected void onDestroy() {
		// Each background thread gets its loop flag cleared. Interrupting a sleeping SendThread or
		// HistoryThread throws into its outer catch and ends it. MonitorThread catches the
		// interrupt itself, so it is only flagged and stops after its current sleep of up to 10 s.
		super. onDestroy();
		refreshtag = false;
		refreshsendtag = false;
		refreshsendtagt = false;
		if (sendThread != null) {
			sendThread.setFlag(false);
			sendThread.interrupt();
		}
		if (historyThread != null) {
			historyThread.setFlag(false);
			historyThread.interrupt();
		}
		monitorThread.setFlag(false);
		monitorThread = null;
		// The scaled copies made for upload are in tempdir.
		if (selectedPath != null && !selectedPath.equals("")) {
			deletempfiles(tempdir);
		}
	}
	
	
	/** 选择图片控件 */
	public Dialog onCreateDialog(int id) {
		// Returns null for any id other than pickDialogId.
		Dialog dialog = null;
		/** 判断调用的是哪一个Dialog */
		if (id == pickDialogId) {
			String[] choiceitems = new String[] { "打开图库", "打开照相机" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("选择您的方式");
			builder.setSingleChoiceItems(choiceitems, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							if (which == 0) {
								dialog.dismiss();
								// mkdir creates a single level, so DCIM, DCIM/Camera and
								// CarClientTemp are made one after another, parent first.
								File fpicturesdir = new File(localpath + "/DCIM");
								if (!fpicturesdir.exists()) {
									fpicturesdir.mkdir();
								}
								File fcameradir = new File(localpath + "/DCIM/Camera");
								if (!fcameradir.exists()) {
									fcameradir.mkdir();
								}
								File ftempdir = new File(localpath + "/DCIM/Camera/CarClientTemp");
								if (!ftempdir.exists()) {
									ftempdir.mkdir();
								}
								/** 从相册中选择图片 */
								Intent intent = new Intent(
										Intent.ACTION_GET_CONTENT);
								intent.setType("image/*");
								// Asks the picker to put a bitmap in the result's "data" extra,
								// which onActivityResult uses when no Uri comes back.
								intent.putExtra("return-data", true);
								startActivityForResult(Intent.createChooser(
										intent, "选择图片"), SELECT_PICTURE);
							}
							if (which == 1) {
								dialog.dismiss();
								File fpicturesdir = new File(localpath + "/DCIM");
								if (!fpicturesdir.exists()) {
									fpicturesdir.mkdir();
								}
								File fcameradir = new File(localpath + "/DCIM/Camera");
								if (!fcameradir.exists()) {
									fcameradir.mkdir();
								}
								File ftempdir = new File(localpath + "/DCIM/Camera/CarClientTemp");
								if (!ftempdir.exists()) {
									ftempdir.mkdir();
								}
								Intent getImageByCamera = new Intent(
										"android.media.action.IMAGE_CAPTURE");
						        // When storage is mounted the camera writes the full photo to
						        // dir/photoFileName. Otherwise no output file is given and the
						        // result carries the image instead.
						        if (sdisAvailable()) {
						        	photoFileName =  System.currentTimeMillis()+".jpg";
						        	getImageByCamera.putExtra (MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dir,photoFileName )));  
						        }
								startActivityForResult(getImageByCamera, TAKE_PHOTO);
							}
						}
					});
			dialog = builder.create();
			return dialog;
		}
		return dialog;
	}
	
	
	
	/** 判断是否调用了图库或者照相机 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each source ends the same way. It gets a file path, scales it through upfilepath when
		// storage is mounted, and marks a picture ready only when pathuri is neither empty nor
		// "error". resultCode is not checked.
		if (requestCode == SELECT_PICTURE) {
			try {
				Uri originalAlbumUri = data.getData();
				if (originalAlbumUri != null) {
					// Resolves the content Uri to a file path through the MediaStore DATA column.
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursorAlbum = managedQuery(originalAlbumUri, proj,
							null, null, null);
					int column_index = cursorAlbum
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursorAlbum.moveToFirst();
					selectedPath = cursorAlbum.getString(column_index);
					if (sdisAvailable()) {
						pathuri = upfilepath(selectedPath);
					} else {
						pathuri = selectedPath;
					}
					if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						cursorAlbum.close();// 4.0以下调用close方法
					}
					if (!pathuri.equals("") && !pathuri.trim().equals("error")) {
						hashBitmap = true;
						edit.setText("图片已加载，请点击发送");
					}
				} else {
					// With no Uri, the returned bitmap is first saved as a PNG in dir so it can be
					// uploaded from a file.
					Bitmap b = (Bitmap) data.getParcelableExtra("data");
					if (b != null) {
						pathuri = "";
						String filename=savebitmap(b,dir, System.currentTimeMillis()+".png");
						if(!filename.equals("")){
							selectedPath=filename;
							if (sdisAvailable()) {
								pathuri = upfilepath(selectedPath);
							} else {
								pathuri = selectedPath;
							}
						}
						// If savebitmap returned "", pathuri stays empty and no picture is ready.
						if (!pathuri.equals("") && !pathuri.trim().equals("error")) {
							hashBitmap = true;
							edit.setText("图片已加载，请点击发送");
						}
					}
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == TAKE_PHOTO) {
			try {
				// With storage mounted, the photo is at the file the capture intent was given.
				if (sdisAvailable()) {
					selectedPath = dir+photoFileName;
					if (sdisAvailable()) {
					pathuri = upfilepath(selectedPath);
					} else {
						pathuri = selectedPath;
					}
					if (!pathuri.equals("") && !pathuri.trim().equals("error")) {
						hashBitmap = true;
						edit.setText("图片已经加载，请点击发送！");
					}
				} else {
					// Without storage, the photo is located the same way as a gallery pick.
					Uri originalPhotoUri = data.getData();
					if (originalPhotoUri != null) {
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursorPhotoUri = managedQuery(originalPhotoUri,
								proj, null, null, null);
						int column_index = cursorPhotoUri
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursorPhotoUri.moveToFirst();
						selectedPath = cursorPhotoUri.getString(column_index);
						if (sdisAvailable()) {
							pathuri = upfilepath(selectedPath);
						} else {
							pathuri = selectedPath;
						}
						if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							cursorPhotoUri.close();
						} // 4.0以下调用close方法
						if (!pathuri.equals("") && !pathuri.trim().equals("error")) {
							hashBitmap = true;
							edit.setText("图片已经加载，请点击发送！");
						}
					} else {
						Bitmap b = (Bitmap) data.getParcelableExtra("data");
						if (b != null) {
						pathuri = "";
						String filename = savebitmap(b,dir,System.currentTimeMillis()+".png");
						if(!filename.equals("")){
							selectedPath= filename;
							if (sdisAvailable()) {
								pathuri = upfilepath(selectedPath);
							} else {
								pathuri = selectedPath;
							}
						}
							if (!pathuri.equals("") && !pathuri.trim().equals("error")) {
								hashBitmap = true;
								edit.setText("图片已加载，请点击发送");
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	

		/**生成bitmap文件*/
		public String savebitmap(Bitmap bitmap,String dir,String name){
			// Returns the absolute path after a successful PNG compress. It returns "" when
			// compress fails, on an exception, or when storage is not mounted (with a toast). PNG
			// ignores the quality value, and the file content is PNG whatever extension the name
			// carries.
			String strpath = "";
			if (sdisAvailable()){
			try{						
				File file = new File(dir, name);
				if(!file.exists()){
				}
				FileOutputStream out = new FileOutputStream(file);
				boolean have=bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				if(have){									
				strpath=file.getAbsolutePath();
				out.close();
				}else{							
					out.flush();
					out.close();
				}
				return strpath;
						        
			} catch (FileNotFoundException e) {
				 Log.i("tag", "图片保存失败");
			} catch (IOException e) {
				Log.w("A_scratch", "IOException");
			} catch (Exception e) {
				e.printStackTrace();
			}
			}else{
				Toast.makeText(this, "sd卡不可用", Toast.LENGTH_SHORT).show();
			}
			return strpath;		
		}
		
		/**
		 * 判断是否有SD卡
		 * 
		 * @return
		 */
		public Boolean sdisAvailable() {
			// True only for MEDIA_MOUNTED. A read-only mount counts as unavailable.
			String satus = Environment.getExternalStorageState();
			Boolean sdStatus = false;
			if (satus.equals(Environment.MEDIA_MOUNTED)) {
				sdStatus = true;
			}
			return sdStatus;
		}

							
			/**判断app是否在前台*/
			private boolean isAppOnForeground() {  
		        // Returns a list of application processes that are running on the  
		        // device  
			      	boolean isOnForeground = false;
		        // Foreground means this package's process has importance IMPORTANCE_FOREGROUND. A
		        // null process list gives false.
		        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);  
		        String packageName = getPackageName();  
		        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();  
		        if (appProcesses == null)  
		            return isOnForeground;  
		        for (RunningAppProcessInfo appProcess : appProcesses) {  
		            // The name of the process that this object is associated with.  
		            if (appProcess.processName.equals(packageName)  
		                    && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {  
		            	isOnForeground = true;
		                break;  
		            }  
		        }  
		        return isOnForeground;  
		    } 
		
		/**压缩待上传的图片*/
		private String upfilepath(String path){
			// Returns "" on OutOfMemoryError, and callers then leave hashBitmap unchanged.
			String uploadpath = "";
			Bitmap bit = null;
			try {
				bit = BitmapFactory.decodeFile(path);
			} catch (OutOfMemoryError e) {
				Toast.makeText(CFuwuActivity.this, "抱歉，内存不足,这一张图片选择失败了，请重试", Toast.LENGTH_SHORT).show();
				return uploadpath;
			}
			double srcwidth = bit.getWidth();
			double srcheight = bit.getHeight();
			final double upfilewidth = 800;
			// Pictures wider than 800 px are scaled to width 800 and saved in tempdir. For
			// example, 1600x1200 gives promul 0.5 and an 800x600 copy. Narrower pictures are
			// uploaded from their own path.
			if (srcwidth > upfilewidth) {
				double promul = (upfilewidth / srcwidth);
				double upfileheight = (promul * srcheight);
				Bitmap upfile = Bitmap.createScaledBitmap(bit,
						(int) upfilewidth, (int) upfileheight, true);
				bit.recycle();
				uploadpath = savebitmap(upfile, tempdir, System.currentTimeMillis()+".jpg");
			} else {
				uploadpath = path;
			}
			return uploadpath;
        }
		
		/**删除压缩文件*/
		private void deletempfiles(String path) {
			// Deletes only the files directly inside the directory, with no recursion.
			File f = new File(path);
			if (f.isDirectory()) {
				File[] list = f.listFiles();
				 for (File z : list) {
					z.delete();
				} 
			}
		}
		/** 发送内容线程 */
		class SendThread extends Thread {
			/**
			 * Loops every 500 ms. Any exception, including the interrupt from the back key or
			 * onDestroy, ends the loop through the outer catch.
			 */
			private boolean flag = true;
			/** 发送内容. */
			public void run() {
				String contenttype = "";
				try {
				while (flag) {
					if (sendflag) {
						String content = "";
						// The upload returns the content string that is sent as the message.
						// hashBitmap is cleared so the next send is text unless a new picture is
						// picked.
						if (hashBitmap) {
							contenttype = "图片";
							System.gc();
							content = JSONQuery.uploadFile(pathuri,uploardpath);
							System.out.println("content = "+content);
							hashBitmap = false;
						} else {
							contenttype = "文字";
							content = edit.getText().toString();
						}
						// A null, blank or "error" content string sends nothing and reports EMPORT
						// for text or CONTNETPIC for a picture.
						if(content != null && !content.equals("error") && !content.trim().equals("")){
							// 发送内容
							suspendtag = false;
							sendsuspendtag = true;
							jsonSend = JSONQuery.querySend(clientId,"服务", contenttype, content);
							if (jsonSend.optInt(0) > 0) {// 发送成功时的jsonSend,查询对话记录
								sendsuspendtag = false;
								suspendtag = true;
							// Page 1 is refetched so the sent message appears, and it is saved so
							// the next launch can load it locally.
							jsonTalk = JSONQuery.queryChat(clientId, carid, "服务", "1");
							    if (jsonTalk.optInt(0) > 0) {// 对话记录查询成功
							    	configurationFiles.write(jsonTalk.toString());
										// The rows change on the UI thread, where the list reads them.
										runOnUiThread(new Runnable() {
											public void run() {
										synchronized (listHistory) {
									for (int j = 0; j < listHistory.size(); j++) {
										timelist.add(listHistory.get(j).optString(6));
									}
									// Walking the page from its last row to its first keeps the
									// order the initial addFirst load produced. With keys t1,t2
									// shown and a page [t4,t3,t2], t2 is skipped and t3 then t4
									// are appended.
									for (int i =  jsonTalk.optInt(5)-1; i >= 0; i--) {
										if (timelist.contains(jsonTalk.optJSONArray(6).optJSONArray(i).optString(6)) == false) {
											listHistory.addLast(jsonTalk.optJSONArray(6).optJSONArray(i));
										}
									}
									}
											}
										});
							    	} else {
										// 对话记录查询失败
										if (contenttype == "图片") {
											handler.sendEmptyMessage(MyHandler.TDATA);
										} else if (contenttype == "文字") {
											handler.sendEmptyMessage(MyHandler.DATA);
										}
									}
									adapter.sendList(listHistory);
									if (contenttype == "图片") {
										handler.sendEmptyMessage(MyHandler.TREFRESH);
									} else if (contenttype == "文字") {
										handler.sendEmptyMessage(MyHandler.REFRESH);
									}
								} else {// 发送失败时的jsonSend
									if (contenttype == "图片") {
										handler.sendEmptyMessage(MyHandler.TSEND);
									} else if (contenttype == "文字") {
										handler.sendEmptyMessage(MyHandler.SEND);
									}
								}
						}else{// 内容为空或图片上传失败
							if (contenttype == "图片") {
								handler.sendEmptyMessage(MyHandler.CONTNETPIC);
							} else if (contenttype == "文字") {
								handler.sendEmptyMessage(MyHandler.EMPORT);
							}
						}
						// The send button paused polling through monitorflag, so polling resumes
						// once this send is finished.
						sendflag = false;
						monitorflag = true;
					}
					Thread.sleep(500);
					}
				} catch (Exception e) {
					e.printStackTrace();
					hashBitmap = false;
					if (sendsuspendtag) {
						if (contenttype == "图片") {
							handler.sendEmptyMessage(MyHandler.TSENDUNUSUAL);
						} else if (contenttype == "文字") {
							handler.sendEmptyMessage(MyHandler.SENDUNUSUAL);
						}
						sendsuspendtag = false;
					} else if (suspendtag) {
						if (contenttype == "图片") {
							handler.sendEmptyMessage(MyHandler.TUNUSUAL);
						} else if (contenttype == "文字") {
							handler.sendEmptyMessage(MyHandler.UNUSUAL);
						}
						suspendtag = false;
					}
				}
			}

			public void setFlag(boolean flag) {
				this.flag = flag;
			}
		}
	
		
		/**计时线程*/
		private class MonitorThread extends Thread {
			private boolean flag = true;
			private JSONArray monitorJsonArray;
			/** 循环检查是否有新消息. */
			public void run() {
				// Wakes every 10 s. In the foreground timeflag is 10000, so it polls on every
				// pass. In the background it is 180000, so it polls on every 18th pass. Resetting
				// tempflag when it is at or past timeflag lets it match again after a switch. For
				// example, 170000 on return to the foreground becomes 0, then 10000, and it polls
				// at once.
				while (flag) {
					if (isAppOnForeground()) {
						timeflag = 10000;
						if (tempflag >= 10000) {
							tempflag = 0;
						}
					}else {
						timeflag = 180000;
						if (tempflag >= 180000) {
							tempflag = 0;
						}
					}
					tempflag = tempflag + 10000;
					if (tempflag == timeflag) {
						tempflag = 0;
						try {
							// Lowered by the send button, so checks pause while a send is in
							// progress.
							if (monitorflag) {
								monitorJsonArray = JSONQuery.queryCheck(clientId);
								if (monitorJsonArray.optInt(0) > 0) {
									if (linkwin == true) {
										handler.sendEmptyMessage(MyHandler.LINKWIN);
										linkwin = false;
									}
									// A positive index 3 asks for a history fetch. If
									// REFRESHUNUSUAL dropped the previous thread, a new one is
									// created. Otherwise the existing thread's loop flag is
									// raised.
									if (monitorJsonArray.optInt(3)>0) {
										if (historyThread == null) {
											historyThread = new HistoryThread();
											historyloopflag = true;
											historyflag = false;
											historyThread.setFlag(true);
											historyThread.start();
										} else {
											historyloopflag = true;
										}
									}
								}
							}
						} catch (Exception e) {
							// A failed check reports MONITORUNUSUAL and the loop keeps going, so a
							// later success can announce the reconnection.
							e.printStackTrace();
							handler.sendEmptyMessage(MyHandler.MONITORUNUSUAL);
						}
					}
					// The interrupt is swallowed here, so only setFlag(false) stops this thread.
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			public void setFlag(boolean flag) {
				this.flag = flag;
			}
		}
		
		/** 历史记录. */
			private class HistoryThread extends Thread {
				/**
				 * Loops every 500 ms and fetches page 1 once each time historyloopflag is raised.
				 * It writes the page to the local log and merges it into the list on the UI
				 * thread.
				 */
				private boolean flag = true;

				/** 循环查询对话记录. */
				public void run() {
					try {
						while (flag) {
							if (historyloopflag) {
								jsonTalk = JSONQuery.queryChat(clientId, carid, "服务", "1");
								 if (jsonTalk.optInt(0) > 0) {//对话记录查询成功
									 configurationFiles.write(jsonTalk.toString());
										// The rows change on the UI thread, where the list reads them.
										runOnUiThread(new Runnable() {
											public void run() {
										// Merge mode appends unseen rows, the same way SendThread
										// does.
										if (!historyflag) {
											/**最后一条保存记住*/
											lastposition = adapter.getCount();
										synchronized (listHistory) {
												for (int j = 0; j < listHistory.size(); j++) {
													timelist.add(listHistory.get(j).optString(6));
												}
											for (int i =  jsonTalk.optInt(5)-1; i >= 0; i--) {
												if (timelist.contains(jsonTalk.optJSONArray(6).optJSONArray(i).optString(6)) == false) {
													/**当第一次进入或对方发送文字时*/
												        listHistory.addLast(jsonTalk.optJSONArray(6).optJSONArray(i));			
												}
											}
										}
										} else {
											/**最大页数*/
											pagemax = jsonTalk.optInt(2);
											synchronized (listHistory) {
											for (int i = 0; i<  jsonTalk.optInt(5); i++) {
												 listHistory.addFirst(jsonTalk.optJSONArray(6).optJSONArray(i));
											}
											}
											historyflag = false;
										}
											}
										});
								} else {//对话记录查询失败
										handler.sendEmptyMessage(MyHandler.REFRESHDATA);
								}
								 // runOnUiThread from this thread posts to the main queue in
								 // order. The adapter update therefore runs after the merge posted
								 // above, and REFRESHTIME after both.
								 runOnUiThread(new Runnable() {
								 	public void run() {
								 adapter.sendList(listHistory);
								 ((PullToRefreshListView)talkView).setLocationing(adapter.getCount());
								 	}
								 });
								 handler.sendEmptyMessage(MyHandler.REFRESHTIME);
								 // Cleared after every attempt, so the next fetch waits for
								 // MonitorThread.
								 historyloopflag = false;
				            }
				        Thread.sleep(500);
					 }
				  } catch (Exception e) {
						e.printStackTrace();
						// After an exception the thread exits. The REFRESHUNUSUAL handler drops
						// historyThread so the monitor can create a new one.
						handler.sendEmptyMessage(MyHandler.REFRESHUNUSUAL);
					}
				}
				public void setFlag(boolean flag) {
					this.flag = flag;
				 }
				}
		
		
		/**
		 * 线程消息处理
		 * 
		 */
		public class MyHandler extends Handler {
			/**
			 * Codes prefixed with T are the picture-send counterparts of the text codes. They also
			 * swap progressBar back to the picture button.
			 */
			public static final int EMPORT = 0;
			public static final int DATA = 2;
			public static final int UNUSUAL = 3;
			public static final int SEND = 4;
			public static final int REFRESH = 5;
			public static final int REFRESHTIME = 6;
			public static final int REFRESHUNUSUAL = 7;
			public static final int REFRESHPICTURE = 8;
			public static final int REFRESHDATA = 9;
			public static final int CONTNETPIC = 11;
			public static final int SENDUNUSUAL = 12;
			public static final int MONITORUNUSUAL = 13;
			public static final int LINKWIN = 14;
			public static final int TDATA = 15;
			public static final int TUNUSUAL = 16;
			public static final int TSEND = 17;
			public static final int TREFRESH = 18;
			public static final int TSENDUNUSUAL = 19;

			@Override
			public void handleMessage(Message info) {
				switch (info.what) {
				case EMPORT:
					if (progressDialog.isShowing())
						progressDialog.dismiss();
						Toast.makeText(CFuwuActivity.this, "发送内容不能为空", Toast.LENGTH_SHORT).show();
					break;
				case TDATA:
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					if (!picture.isShown()) {
					progressBar.setVisibility(View.GONE);
					picture.setVisibility(View.VISIBLE);
					}
					// refreshsendtagt is re-armed by each send, so a failing picture send toasts
					// once.
					if (refreshsendtagt) {
						Toast.makeText(CFuwuActivity.this, "图片数据获取失败", Toast.LENGTH_SHORT).show();
						refreshsendtagt = false;
					}
					break;
				case CONTNETPIC:
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					if (!picture.isShown()) {
						progressBar.setVisibility(View.GONE);
						picture.setVisibility(View.VISIBLE);
					}
					if (refreshsendtagt) {
						Toast.makeText(CFuwuActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
						refreshsendtagt = false;
					}
					break;
				case DATA:
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					if (refreshsendtag) {
						Toast.makeText(CFuwuActivity.this, "数据获取失败", Toast.LENGTH_SHORT).show();
						refreshsendtag = false;
					}
					break;
				case TUNUSUAL:
					// Dropping sendThread makes the next send create a new thread, because this
					// one has already left its loop.
					monitorflag = true;
					if (sendThread != null) {
						sendThread.setFlag(false);
						sendThread = null;
					}
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
						Toast.makeText(CFuwuActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
					}
					if (pageVisible) {
						if (!picture.isShown()) {
									Toast.makeText(CFuwuActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
										progressBar.setVisibility(View.GONE);
										picture.setVisibility(View.VISIBLE);
						}
					}
                    break;
				case TSENDUNUSUAL:
					monitorflag = true;
					if (sendThread != null) {
						sendThread.setFlag(false);
						sendThread = null;
					}
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
						Toast.makeText(CFuwuActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
					}
					if (!picture.isShown()) {
						Toast.makeText(CFuwuActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
						progressBar.setVisibility(View.GONE);
						picture.setVisibility(View.VISIBLE);
					}
					break;
				case TREFRESH:
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					if (!picture.isShown()) {
						Toast.makeText(CFuwuActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
						progressBar.setVisibility(View.GONE);
						picture.setVisibility(View.VISIBLE);
					}
					// Always-scroll mode brings the list to the newly sent row.
					talkView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					adapter.notifyDataSetChanged();
					edit.setText("");
					break;
				case TSEND:
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					if (!picture.isShown()) {
						progressBar.setVisibility(View.GONE);
						picture.setVisibility(View.VISIBLE);
					}
					if (refreshsendtagt == true) {
						Toast.makeText(CFuwuActivity.this, "发送数据失败", Toast.LENGTH_SHORT).show();
						refreshsendtagt = false;
					}
					break;
				case REFRESH:
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					talkView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					adapter.notifyDataSetChanged();
					edit.setText("");
					break;
				case REFRESHPICTURE:
					if (refreshtag) {
						Toast.makeText(CFuwuActivity.this, "图片获取失败", Toast.LENGTH_SHORT).show();
					}
					break;
				case REFRESHDATA:
					if (refreshtag) {
						Toast.makeText(CFuwuActivity.this, "数据获取失败", Toast.LENGTH_SHORT).show();
					}
					break;
				case SEND:
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					if (refreshsendtag) {
						Toast.makeText(CFuwuActivity.this, "发送数据失败", Toast.LENGTH_SHORT).show();
						refreshsendtag = false;
					}
					break;
				case REFRESHTIME:
					/**加载最新消息，停留在底部时滚动到最后一条*/
					talkView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
					// Transcript scrolling is off for polled updates. The list follows new rows
					// only if the last visible item was the last row before the merge.
					if (!firstin && PullToRefreshListView.lastVisibleItem == lastposition) {
						adapter.notifyDataSetChanged();
						talkView.setSelection(adapter.getCount());
					} else {
						adapter.notifyDataSetChanged();
					 }
					// First load: jump to the bottom and close the loading dialog if it is still
					// up.
					if (firstin) {
						talkView.setSelection(adapter.getCount());
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							talkView.setSelection(adapter.getCount());
						}
						firstin = false;
					}
					break;
				case REFRESHUNUSUAL:
					historyThread.setFlag(false);
					historyThread = null;
					// A first load that failed takes its loading dialog away too.
					if (firstin && progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (refreshtag) {
						Toast.makeText(CFuwuActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
					}
					break;
				case SENDUNUSUAL:
					monitorflag = true;
					if (sendThread != null) {
						sendThread.setFlag(false);
						sendThread = null;
					}
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					if (refreshsendtag) {
						Toast.makeText(CFuwuActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						refreshsendtag = false;
					}
					break;
				case UNUSUAL:
					monitorflag = true;
					if (sendThread != null) {
						sendThread.setFlag(false);
						sendThread = null;
					}
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					if (refreshsendtag) {
						Toast.makeText(CFuwuActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						refreshsendtag = false;
					}
					break;
				case MONITORUNUSUAL:
					// Marks the link as lost so the next successful monitor check posts LINKWIN.
					if (refreshmototag) {
						Toast.makeText(CFuwuActivity.this, "网络中断请检查网络，等待自动连接" , Toast.LENGTH_SHORT).show();
						linkwin = true;
					}
					break;
				case LINKWIN:
					if (linkwin == true) {
						Toast.makeText(CFuwuActivity.this, "网络连接成功" , Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		}
		
		
		/** 实现各个按键的监听器*/
		class MyListener implements View.OnClickListener {
			/**
			 * One handler serves all four buttons and dispatches on the view id.
			 */
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				/**返回按钮事件*/
				case R.id.back:
					finish();
					break;
				/**拨打电话按钮事件*/
				case R.id.call:
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_CALL);
					// ACTION_CALL dials directly and needs the CALL_PHONE permission.
					intent.setData(Uri.parse("tel:"+number));
					startActivity(intent);
					break;
			  /**选择图片按钮*/
				case R.id.picture:
					showDialog(pickDialogId);
					break;
				/**发送信息按钮事件*/	
				case R.id.send:
					// refreshtag is lowered so history failures stop toasting. The per-send toast
					// gates are re-armed, and polling pauses until the send finishes.
					refreshtag = false;
					refreshsendtag = true;
					refreshsendtagt = true;
					monitorflag = false;
					/**实例化进度条控件*/
					progressDialog = ProgressDialog.show(CFuwuActivity.this, null, "正在加载,请稍候！");
					progressDialog.setCanceledOnTouchOutside(false);
					// Picture sends can be cancelled with the back key. The key interrupts the
					// thread and drops it, clears sendflag, hashBitmap and the text, and shows
					// progressBar until a T-prefixed message restores the picture button.
					// Returning false lets the cancelable dialog close itself.
					if (hashBitmap == true) {
						progressDialog.setCancelable(true);
					progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
						if (sendThread != null && !sendThread.isInterrupted()) {
							sendThread.interrupt();
									Toast.makeText(CFuwuActivity.this, "图片上传已转入后台执行", Toast.LENGTH_SHORT).show();
									picture.setVisibility(View.GONE);
									progressBar.setVisibility(View.VISIBLE);
											monitorflag = true;
											sendThread.setFlag(false);
											sendThread = null;
											sendflag = false;
										hashBitmap = false;
											edit.setText("");
										}
					}
							return false;
						}
						});
						} else {
							// Text sends cannot be cancelled; the dialog stays until a handler
							// message dismisses it.
							progressDialog.setCancelable(false);
				}
					// An existing SendThread sees sendflag within 500 ms. A new one is started
					// only when none is held, for example after a failure handler set the field to
					// null.
					sendflag = true;
					if (sendThread == null) {
						sendThread = new SendThread();
						sendThread.setFlag(true);
						sendThread.start();
					}
					break;
				}
			}
		}
		
}
