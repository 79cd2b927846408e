/*
 * Runs a chat screen with a sales contact, backed by a local chat log and a remote chat service
 * reached through JSONQuery. Three worker threads share one set of flags. HistoryThread fetches
 * the newest page each time historyloopflag is raised. SendThread sends text or an uploaded image
 * each time the send button raises sendflag. MonitorThread polls the service and re-raises
 * historyloopflag or restarts HistoryThread. All threads report back through MyHandler on the main
 * thread. Picking an image must come first: onActivityResult fills pathuri and sets hashBitmap,
 * which SendThread reads on the next send.
 */
package com.dorbero.car4s;

import android.app.Activity;
import android.app.ActivityManager;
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
import com.dorbero.util.ImageAndTextListAdapter;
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

public class CXiaoshouActivity extends Activity {
	public static String uri;
	private String clientId;
	private String carid;
	/**
	 * Latest page returned by queryChat, written by the worker threads. The UI-thread runnables
	 * read it again when they run. Index 0 above zero means success, index 5 holds the row count
	 * and index 6 holds the rows.
	 */
	private JSONArray jsonTalk;
	private JSONArray jsonSend;
	private JSONArray jsonGet;
	private Uri uriPath;
	private ListView talkView;
	private View loadMoreView;
	private ProgressBar progressBar;// 加载spinner
	private Button back;
	private Button call;
	private Button picture;
	private Button send;
	private EditText edit;
	/**
	 * Set only when the camera is chosen while storage is mounted; TAKE_PHOTO joins it to dir to
	 * find the shot.
	 */
	private String photoFileName;
	private Bitmap bitmap;
	private boolean linkwin;
	private String number;
	/**
	 * Taken from index 2 of the first history page.
	 */
	private int pagemax;
	/**
	 * Row count of the last pull-to-refresh page, handed to onRefreshComplete.
	 */
	private int position;
	private String uploardpath;
	private String path;
	/**
	 * Path of the file SendThread uploads, either a scaled copy in tempdir or the original. An
	 * empty string or "error" means no image is ready.
	 */
	private String pathuri;
	/**
	 * True until the first REFRESHTIME message, which then scrolls to the newest row and dismisses
	 * the loading dialog.
	 */
	private boolean firstin;
	private HistoryThread historyThread;
	private SendThread sendThread;
	private MonitorThread monitorThread;
	/**
	 * True means the next history page is the first load and is prepended whole; false means it is
	 * merged by timestamp.
	 */
	private boolean historyflag;
	/**
	 * One-shot trigger: HistoryThread fetches once when it is true, then clears it; MonitorThread
	 * raises it again.
	 */
	private boolean historyloopflag;
	/**
	 * One-shot trigger for SendThread, set by the send button and cleared after every send
	 * attempt.
	 */
	private boolean sendflag;
	/**
	 * MonitorThread only queries while this is true; the send button clears it and send completion
	 * or failure sets it again.
	 */
	private boolean monitorflag;
	private String selectedPath;
	private int SELECT_PICTURE=0;
	private int TAKE_PHOTO=1;
	private int pickDialogId=2;
	public static String xsname;
	/**
	 * True once a picked image is ready; SendThread then uploads pathuri instead of sending the
	 * edit text, and clears it.
	 */
	private boolean hashBitmap = false;
	private ProgressDialog progressDialog;
	private MyHandler handler = new MyHandler();
	/**
	 * Gates the text-send error toasts so each shows at most once until the send button re-arms
	 * it; the next field does the same for picture sends.
	 */
	private boolean refreshsendtag = true;
	private boolean refreshsendtagt = true;
	/**
	 * With suspendtag, chooses which failure SendThread's catch reports. sendsuspendtag is true
	 * while querySend is pending. suspendtag is true after a successful send, while the page is
	 * fetched again.
	 */
	private boolean sendsuspendtag = true;
	private boolean refreshmototag = true;
	/**
	 * Gates the history error toasts; the send button and onDestroy clear it.
	 */
	private boolean refreshtag = true;
	private boolean suspendtag = true;
	private boolean resumed;
	/**
	 * MonitorThread's check interval and elapsed counter, both in milliseconds.
	 */
	private int timeflag;
	private int tempflag;
	/**
	 * Next page for pull-to-refresh; it starts at 2 because HistoryThread always loads page 1.
	 */
	private int pagenum = 2;
	/**
	 * Adapter count taken just before a merge; REFRESHTIME compares it with the last visible item.
	 */
	private int lastposition;
	private int kindpage;
	private int firstitem;
	/**
	 * Rows shown by the adapter, oldest at the front; changes are made inside
	 * synchronized(listHistory).
	 */
	private LinkedList<JSONArray> listHistory = null;
	private ImageAndTextListAdapter adapter;
	/**
	 * Timestamps (row index 6) copied from listHistory before each merge, used to skip rows
	 * already listed.
	 */
	private LinkedList<String> timelist = null;
	private SharedPreferences caridsharepreferences;
	private ConfigurationFiles configurationFiles;
	private int chatItem;
	private int foregroundState;
	public File sdcardDir = Environment.getExternalStorageDirectory();
	/**
	 * Same directory as sdcardDir, rebuilt as parent plus name.
	 */
	public String localpath=sdcardDir.getParent()+"/"+sdcardDir.getName();
	//拍照
	public String dir=localpath+File.separator+"DCIM/Camera/";
	//临时路径
	public String tempdir=localpath+File.separator+"DCIM/Camera/CarClientTemp";

	/**
	 * Reads the upload path, stored carid (null if never saved), device id and phone number. It
	 * then fills the list from the local log if one exists, otherwise from the network.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marketing_advice);
		MyApp myapp = (MyApp) getApplication();
		if (myapp.getImagpath() != null) {
			uploardpath = myapp.getImagpath().getSerpath();
		}
		caridsharepreferences = getSharedPreferences("carid", Context.MODE_PRIVATE);
		if (caridsharepreferences != null) {
			carid = caridsharepreferences.getString("carid", null);
		}
		// 获取设备唯一标识
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// The device id is the clientId sent with every query.
		clientId = tm.getDeviceId();
		number = myapp.phonex;
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		talkView = (ListView) findViewById(R.id.list);
		back = (Button) findViewById(R.id.back);
		call = (Button) findViewById(R.id.call);
		picture = (Button) findViewById(R.id.picture);
		send = (Button) findViewById(R.id.send);
		edit = (EditText) findViewById(R.id.edit_content);
		progressBar = (ProgressBar) findViewById(R.id.mar_progressBar);
		firstin = true;
		// 历史记录列表
		listHistory = new LinkedList<JSONArray>();
		timelist = new LinkedList<String>();
		configurationFiles = new ConfigurationFiles(CXiaoshouActivity.this, "ChatLog_XiaoShou.txt");
		File fileChat = CXiaoshouActivity.this.getFilesDir();
		// Looks for the log under the app's files directory, by the same name handed to
		// ConfigurationFiles.
		File chatfile =  new File(fileChat.getParent()+File.separator+fileChat.getName()+"/ChatLog_XiaoShou.txt");
		
		// No log yet: start with an empty list and a loading dialog. HistoryThread is started with
		// historyflag true, so its first page is prepended whole.
		if (chatfile.exists()!=true) {
			adapter = new ImageAndTextListAdapter(CXiaoshouActivity.this, listHistory, talkView);
			talkView.setAdapter(adapter);
			talkView.setSelection(adapter.getCount());
			// 展开对话框
			progressDialog = ProgressDialog.show(CXiaoshouActivity.this,
					null, "正在加载,请稍候！");
			// 聊天记录循环
			historyThread = new HistoryThread();
			historyloopflag = true;
			historyflag = true;
			historyThread.setFlag(true);
			historyThread.start();
			
		} else {
			// 已有本地聊天记录,不启动聊天记录循环
			historyflag = false;
			try {
				jsonTalk = new JSONArray(configurationFiles.read());
				for (int i = 0; i < jsonTalk.optInt(5); i++) {
					// addFirst reverses the saved rows: rows r0, r1, r2 become the list r2, r1,
					// r0.
					listHistory.addFirst(jsonTalk.optJSONArray(6).optJSONArray(i));
				}
				adapter = new ImageAndTextListAdapter(CXiaoshouActivity.this, listHistory, talkView);
				talkView.setAdapter(adapter);
				talkView.setSelection(adapter.getCount());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		((PullToRefreshListView) talkView).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// After a 2-second delay, fetches page pagenum. The Runnable runs on the main
				// thread because the handler is created along with the activity.
				handler.postDelayed(new Runnable() {
					public void run() {
						try {
							JSONArray jsay = JSONQuery.queryChat(clientId, carid,"销售", pagenum+"");
							if (jsay.optInt(0) > 0) {
								position = jsay.optInt(5);
								synchronized (listHistory) {
									for (int i = 0; i < jsay.optInt(5); i++) {
										listHistory.addFirst(jsay.optJSONArray(6).optJSONArray(i));
									}
									adapter.sendList(listHistory);
								}
								// Advances only after a page that had rows, so an empty or failed
								// page is asked for again on the next pull.
								pagenum++;
								adapter.notifyDataSetChanged();
								((PullToRefreshListView) talkView).onRefreshComplete(position);
							} else {
								((PullToRefreshListView) talkView).onRefreshComplete(1);
							}
						} catch (Exception e) {
							e.printStackTrace();
							((PullToRefreshListView) talkView).onRefreshComplete(1);
						}
					}
				}, 2000);
			}

		});
		monitorThread = new MonitorThread();
		monitorflag = true;
		monitorThread.setFlag(true);
		// MonitorThread runs for the whole life of the activity, whichever branch filled the list.
		monitorThread.start();

		back.setOnClickListener(new MyListener());
		call.setOnClickListener(new MyListener());
		picture.setOnClickListener(new MyListener());
		send.setOnClickListener(new MyListener());
	}

	protected void onResume() {
		super.onResume();
		// TUNUSUAL shows its failure toast only while this is true.
		resumed = true;
		
	}

	protected void onPause() {
		super.onPause();
		resumed = false;

	}

	protected void onDestroy() {
		super.onDestroy();
		// Clearing the toast gates keeps late messages from the worker threads silent after the
		// screen closes.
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
		// Not interrupted, so the monitor loop ends only after its current 10-second sleep.
		monitorThread.setFlag(false);
		monitorThread = null;
		// The scaled copies made for upload are in tempdir.
		if (selectedPath != null && !selectedPath.equals("")) {
			deletempfiles(tempdir);
		}
	}

	/**
	 * Builds the picker only for pickDialogId and returns null for any other id.
	 */
	public   Dialog onCreateDialog(int id){
		Dialog alertDialog=null;
		if (id==pickDialogId) {
			final String[] choiceitems={"打开图库","打开照相机"};
			AlertDialog.Builder b=new AlertDialog.Builder(this);
			b.setTitle("选择您的方式");
			b.setSingleChoiceItems(choiceitems, 0, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both choices close the dialog first, so it can be shown again through the
					// same id.
					if (which==0) {
						//打开图库
						dialog.dismiss();
						//创建文件路径
						// Both choices create DCIM, DCIM/Camera and CarClientTemp one level at a
						// time with mkdir. This order is needed because mkdir does not create
						// missing parent directories.
						String path=localpath+"/DCIM";
						File ljp=new File(path);
						if(!ljp.exists()){
							ljp.mkdir();
						}
						String path1=localpath+"/DCIM/Camera";
						File ljp1=new File(path1);
						if(!ljp1.exists()){
							ljp1.mkdir();
						}
						String path2=localpath+"/DCIM/Camera/CarClientTemp";
						File ljp2=new File(path2);
						if(!ljp2.exists()){
							ljp2.mkdir();
						}
						//打开图库，在相册选择图片
						Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						// Asks the picker to return the image as a "data" extra, which
						// onActivityResult reads when no URI comes back.
						intent.putExtra("return-data", true);
						startActivityForResult(Intent.createChooser(intent, "选择图片"), SELECT_PICTURE);
						
					}
					if (which==1) {
						//打开照相机
						dialog.dismiss();
						String path=localpath+"/DCIM";
						File ljp=new File(path);
						if(!ljp.exists()){
							ljp.mkdir();
						}
						String path1=localpath+"/DCIM/Camera";
						File ljp1=new File(path1);
						if(!ljp1.exists()){
							ljp1.mkdir();
						}
						String path2=localpath+"/DCIM/Camera/CarClientTemp";
						File ljp2=new File(path2);
						if(!ljp2.exists()){
							ljp2.mkdir();
						}
						//照相
						Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
						// EXTRA_OUTPUT is set only while storage is mounted. Otherwise the camera
						// result must arrive through data, which the else branch of TAKE_PHOTO
						// handles.
						if (sdisAvailable()) {
							// A name stamped with milliseconds, so each shot gets its own file in
							// dir.
							photoFileName=String.valueOf(System.currentTimeMillis())+".jpg";
							getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(dir,photoFileName)));
						}
						startActivityForResult(getImageByCamera, TAKE_PHOTO);
					}
				}
			});
			alertDialog=b.create();
		}
		return alertDialog;
	}

	/**
	 * Every path ends the same way: a usable pathuri sets hashBitmap and puts a prompt in the edit
	 * box. resultCode is not read; any exception, such as null data, ends in the catch with
	 * nothing marked ready.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==SELECT_PICTURE) {
			try {
				Uri originalAlbumUri=data.getData();
				if (originalAlbumUri!=null) {
					String[] proj = {MediaStore.Images.Media.DATA};
					//managedQuery是 Activity中的一个方法，调用它需要传递些参数，用法Activity.managedQuery()...效果与ContenProvider中的query()方法相同。
					//是 Activity代理了底层的细节，应用程序管理了 cursor的生命周期。
					Cursor cursorAlbum = managedQuery(originalAlbumUri, proj, null, null, null);
					int column_index = cursorAlbum.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursorAlbum.moveToFirst();
					// Takes the file path from the DATA column of the first row.
					selectedPath=cursorAlbum.getString(column_index);
					//将图片变小,并且保存到指定位置
					// 加判断sdisAvailable,在发送图片的时候，先做缩小图片处理，并且将图片保存到指定路径
					if (sdisAvailable()) {
						// upfilepath scales wide images down into tempdir before upload.
						pathuri = upfilepath(selectedPath);
					} else {
						// sd卡不可用时，直接使用原始路径
						pathuri = selectedPath;
					}
					// The cursor is closed by hand only below API 14.
					if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						cursorAlbum.close();
					}
					// 拿到图片的数据，准备发送
					if (!pathuri.equals("") && !pathuri.trim().equals("error")) {
						hashBitmap = true;
						edit.setText("图片已经加载，请点击发送！");
					}
				} else {
					// No URI: the image may come back as a bitmap under the "data" extra. It is
					// saved as a PNG in dir and then goes through the same scaling.
					Bitmap bm = data.getParcelableExtra("data");
					if (bm != null) {
						pathuri = "";
						String imagepath = savebitmap(bm, dir,String.valueOf(System.currentTimeMillis()) + ".png");
						if (!imagepath.equals("")) {
							selectedPath = imagepath;
							if (sdisAvailable()) {
								pathuri = upfilepath(selectedPath);
							} else {
								// sd卡不可用时，直接使用原始路径
								pathuri = selectedPath;
							}
						}
						// 拿到图片的数据，准备发送
						if (!pathuri.equals("") && !pathuri.trim().equals("error")) {
							hashBitmap = true;
							edit.setText("图片已经加载，请点击发送！");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
		} else if (requestCode==TAKE_PHOTO) {
			//拍照
			try {
				// Storage mounted means EXTRA_OUTPUT was given, so the shot is at dir plus
				// photoFileName.
				if (sdisAvailable()) {
					selectedPath=dir+photoFileName;
					// 加判断sdisAvailable,在发送图片的时候，先做缩小图片处理，并且将图片保存到指定路径
					if (sdisAvailable()) {
						pathuri = upfilepath(selectedPath);
					} else {
						// sd卡不可用时，直接使用原始路径
						pathuri = selectedPath;
					}
					// 拿到图片的数据，准备发送
					if (!pathuri.equals("") && !pathuri.trim().equals("error")) {
						hashBitmap = true;
						edit.setText("图片已经加载，请点击发送！");
					}
				} else {
					//拍照成功
					Uri originalPhotoUri=data.getData();
					if (originalPhotoUri!=null) {
						String[] proj = {MediaStore.Images.Media.DATA};
						//managedQuery是 Activity中的一个方法，调用它需要传递些参数，用法Activity.managedQuery()...效果与ContenProvider中的query()方法相同。
						//是 Activity代理了底层的细节，应用程序管理了 cursor的生命周期。
						Cursor cursorPhoto = managedQuery(originalPhotoUri, proj, null, null, null);
						int column_index = cursorPhoto.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursorPhoto.moveToFirst();
						selectedPath=cursorPhoto.getString(column_index);
						//将图片变小,并且保存到指定位置
						// 加判断sdisAvailable,在发送图片的时候，先做缩小图片处理，并且将图片保存到指定路径
						if (sdisAvailable()) {
							pathuri = upfilepath(selectedPath);
						} else {
							// sd卡不可用时，直接使用原始路径
							pathuri = selectedPath;
						}
						if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							cursorPhoto.close();
						}
						// 拿到图片的数据，准备发送
						if (!pathuri.equals("") && !pathuri.trim().equals("error")) {
							hashBitmap = true;
							edit.setText("图片已经加载，请点击发送！");
						}
					} else {
						Bitmap bm = data.getParcelableExtra("data");
						if (bm != null) {
							pathuri = "";
							String imagepath = savebitmap(bm, dir,String.valueOf(System.currentTimeMillis()) + ".png");
							if (!imagepath.equals("")) {
								selectedPath = imagepath;
								if (sdisAvailable()) {
									pathuri = upfilepath(selectedPath);
								} else {
									// sd卡不可用时，直接使用原始路径
									pathuri = selectedPath;
								}
							}
							// 拿到图片的数据，准备发送
							if (!pathuri.equals("") && !pathuri.trim().equals("error")) {
								hashBitmap = true;
								edit.setText("图片已经加载，请点击发送！");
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

	/**
	 * Writes bm as PNG into dir/filename. It returns the absolute path on success. It returns ""
	 * if compression fails, the write throws, or storage is unmounted; the last case also shows a
	 * toast.
	 */
	public String savebitmap(Bitmap bm, String dir, String filename) {
		if (sdisAvailable()) {
			try {
				File imagefile = new File(dir, filename);
				imagefile.exists();
				FileOutputStream bos = new FileOutputStream(imagefile);
				// The PNG format ignores the quality argument of 100.
				boolean bool = bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
				if (bool) {
					bos.close();
					return imagefile.getAbsolutePath();
				} else {
					if (bos != null) {
						bos.flush();
						bos.close();
					}
					return "";
				}
			} catch (FileNotFoundException e) {
				Log.i("tag", "图片保存失败");
			} catch (IOException e) {
				Log.w("A_scratch", "IOException");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			//如果sd卡不可用，toast一下
			Toast.makeText(this, "sd卡不可用", Toast.LENGTH_SHORT).show();
		}
		return "";
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount returns false.
	 */
	public Boolean sdisAvailable() {
		String sdStatus = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
			return true;
		}
		return false;
	}

	/**
	 * True only when a running process with this package name has foreground importance; a null
	 * process list gives false. MonitorThread uses it to choose its interval.
	 */
	private boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Built on the main thread, so all UI changes from the worker threads pass through here. Codes
	 * starting with T are the picture variants; they also put the picture button back if it was
	 * hidden.
	 */
	public class MyHandler extends Handler {
		// EMPORT 发送内容为空 DATA 数据获取失败 UNUSUAL 网络异常 SEND 发送数据失败 REFRESH 更新数据
		// REFRESHUNUSUAL 数据更新异常 REFRESHDATA 数据获取失败 REFRESHPICTURE 图片获取失败
		// REFRESHTIME 更新列表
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

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EMPORT:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(CXiaoshouActivity.this, "发送内容不能为空", Toast.LENGTH_SHORT).show();
				break;
			case DATA:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (refreshsendtag) {
					Toast.makeText(CXiaoshouActivity.this, "数据获取失败", Toast.LENGTH_SHORT).show();
					refreshsendtag = false;
				}
				break;
			case TDATA:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// A hidden picture button means the upload was moved to the background, with
				// progressBar shown in its place; restore the button.
				if (picture.isShown() != true) {
					progressBar.setVisibility(View.GONE);
					picture.setVisibility(View.VISIBLE);
				}
				if (refreshsendtagt) {
					Toast.makeText(CXiaoshouActivity.this, "图片数据获取失败", Toast.LENGTH_SHORT).show();
					refreshsendtagt = false;
				}
				break;
			case REFRESH:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Always-scroll mode brings the newly sent row into view.
				talkView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				adapter.notifyDataSetChanged();
				edit.setText("");
				break;
			case TREFRESH:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (picture.isShown() != true) {
					// A success toast appears only for a background upload, since a foreground
					// send already had the dialog.
					Toast.makeText(CXiaoshouActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
					progressBar.setVisibility(View.GONE);
					picture.setVisibility(View.VISIBLE);
				}
				talkView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				adapter.notifyDataSetChanged();
				edit.setText("");
				break;
			case SEND:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (refreshsendtag) {
					Toast.makeText(CXiaoshouActivity.this, "发送数据失败", Toast.LENGTH_SHORT).show();
					refreshsendtag = false;
				}
				break;
			case TSEND:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (picture.isShown() != true) {
					progressBar.setVisibility(View.GONE);
					picture.setVisibility(View.VISIBLE);
				}
				if (refreshsendtagt) {
					Toast.makeText(CXiaoshouActivity.this, "发送数据失败", Toast.LENGTH_SHORT).show();
					refreshsendtagt = false;
				}
				break;
			case CONTNETPIC:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (picture.isShown() != true) {
					progressBar.setVisibility(View.GONE);
					picture.setVisibility(View.VISIBLE);
				}
				if (refreshsendtagt) {
					Toast.makeText(CXiaoshouActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
					refreshsendtagt = false;
				}
				break;
			case TUNUSUAL:
				// Re-enables the monitor and drops the send thread, so the next send button press
				// starts a fresh one.
				monitorflag =  true;
				if (sendThread != null) {
					sendThread.setFlag(false);
					sendThread = null;
				}
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
					Toast.makeText(CXiaoshouActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
				}
				if (resumed && picture.isShown() != true) {
					Toast.makeText(CXiaoshouActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
					progressBar.setVisibility(View.GONE);
					picture.setVisibility(View.VISIBLE);
				}
				break;
			case UNUSUAL:
				monitorflag =  true;
				if (sendThread != null) {
					sendThread.setFlag(false);
					sendThread = null;
				}
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (refreshsendtag) {
					Toast.makeText(CXiaoshouActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
					refreshsendtag = false;
				}
				break;
			case TSENDUNUSUAL:
				monitorflag =  true;
				if (sendThread != null) {
					sendThread.setFlag(false);
					sendThread = null;
				}
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
					Toast.makeText(CXiaoshouActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
				}
				if (picture.isShown() != true) {
					Toast.makeText(CXiaoshouActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
					progressBar.setVisibility(View.GONE);
					picture.setVisibility(View.VISIBLE);
				}							
				break;
			case SENDUNUSUAL:
				monitorflag =  true;
				if (sendThread != null) {
					sendThread.setFlag(false);
					sendThread = null;
				}
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (refreshsendtag) {
					Toast.makeText(CXiaoshouActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
					refreshsendtag = false;
				}
				break;
			case REFRESHTIME:
				// Transcript scrolling is turned off so a merge does not jump the list. The view
				// moves to the bottom only when the user was on the old last row: with
				// lastposition 20 and lastVisibleItem 20, setSelection(count) follows.
				talkView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				if (!firstin
						&& PullToRefreshListView.lastVisibleItem == lastposition) {
					adapter.notifyDataSetChanged();
					// 强制获取焦点，显示最底部
					talkView.setSelection(adapter.getCount());
				} else {
					adapter.notifyDataSetChanged();
				}
				// The first load always scrolls to the newest row and dismisses the loading
				// dialog.
				if (firstin) {
					talkView.setSelection(adapter.getCount());
					// 让第一次登录的选着最新数据
					if (progressDialog != null
							&& progressDialog.isShowing()) {
						progressDialog.dismiss();
						talkView.setSelection(adapter.getCount());
					}
					firstin = false;
				}
				break;
			case REFRESHUNUSUAL:
				historyThread.setFlag(false);
				// With historyThread null, MonitorThread builds a new one on its next positive
				// check.
				historyThread = null;
				// A first load that failed takes its loading dialog away too.
				if (firstin && progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (refreshtag) {
					Toast.makeText(CXiaoshouActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}
				break;
			case REFRESHDATA:
				if (refreshtag) {
					Toast.makeText(CXiaoshouActivity.this, "数据获取失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case REFRESHPICTURE:
				if (refreshtag) {
					Toast.makeText(CXiaoshouActivity.this, "图片获取失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case MONITORUNUSUAL:
				if (refreshmototag) {
					Toast.makeText(CXiaoshouActivity.this, "网络中断请检查网络，等待自动连接", Toast.LENGTH_SHORT).show();
					// Remembers the outage, so the next successful check shows the reconnect toast
					// once.
					linkwin = true;
				}
				break;
			case LINKWIN:
				if (linkwin) {
					Toast.makeText(CXiaoshouActivity.this, "网络连接成功", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}
	// 历史数据循环
	private class HistoryThread extends Thread {
		/**
		 * Wakes every 500 ms but queries only when historyloopflag is raised. Any exception ends
		 * the thread and posts REFRESHUNUSUAL.
		 */
		private boolean flag = true;
		public void run() {
			try {
				while (flag) {
					if (historyloopflag) {
						// Page "1" is always requested here.
						jsonTalk = JSONQuery.queryChat(clientId, carid,"销售", "1");
						if (jsonTalk.optInt(0) > 0) {
							// 更新List数据
							configurationFiles.write(jsonTalk.toString());
							// After the first load, rows are merged rather than prepended. Any row
							// whose timestamp is already listed is skipped, so the same page can
							// be fetched again without making copies.
							// The rows change on the UI thread, where the list reads them.
							runOnUiThread(new Runnable() {
								public void run() {
							if (!historyflag) {
								// Merge example: if the listed timestamps are t1 and t2 and the
								// page holds t3 at index 0 and t2 at index 1, walking from i = 1
								// down skips t2 and appends t3 at the end.
								lastposition = adapter.getCount();
								synchronized (listHistory) {
									for (int j = 0; j < listHistory
											.size(); j++) {
										timelist.add(listHistory
												.get(j)
												.optString(6));
									}
									// 倒序循环jsonarray，防止颠倒现象
									for (int i = jsonTalk.optInt(5) - 1; i >= 0; i--) {
										// 当新的数据的时间在之前的时间里不包含时，添加到数据中
										if (timelist.contains(jsonTalk.optJSONArray(6).optJSONArray(i).optString(6)) != true) {
											listHistory.addLast(jsonTalk.optJSONArray(6).optJSONArray(i));
										}
									}
								}
							} else {
								// 页最大数
								pagemax = jsonTalk.optInt(2);
								synchronized (listHistory) {
									for (int i = 0; i < jsonTalk.optInt(5); i++) {
										listHistory.addFirst(jsonTalk.optJSONArray(6).optJSONArray(i));
									}
								}
								historyflag = false;
							}
								}
							});
						} else {
							// 发送数据获取失败Handler
							handler.sendEmptyMessage(MyHandler.REFRESHDATA);
						}
						// 设置数据或更新数据
						runOnUiThread(new Runnable() {
							public void run() {
						adapter.sendList(listHistory);
						((PullToRefreshListView) talkView).setLocationing(adapter.getCount());
							}
						});
						// 设置更新UI
						handler.sendEmptyMessage(MyHandler.REFRESHTIME);
						// Cleared whether or not the fetch had rows, so one trigger means one
						// fetch.
						historyloopflag = false;
					}
					// 500一循环
					Thread.sleep(500);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(MyHandler.REFRESHUNUSUAL);
			}
		}

		public void setFlag(boolean flag) {
			this.flag = flag;
		}
	}

	// 发送数据
	class SendThread extends Thread {
		private boolean flag = true;
		public void run() {
			String contenttype = "";
			try {
				while (flag) {
					if (sendflag) {
						String content;
						if (hashBitmap) {
							contenttype = "图片";
							System.gc();
							// 上传文件返回一个路径，该路径就是内容
							content = JSONQuery.uploadFile(pathuri,uploardpath);
							System.out.println("content = " + content);
							hashBitmap = false;
						} else {
							contenttype = "文字";
							content = edit.getText().toString();
						}
						if (content == null || content.equals("error")
								|| content.trim().equals("")) {
							// == works here because contenttype only ever holds these same string
							// literals, which Java interns.
							if (contenttype == "图片") {
								handler.sendEmptyMessage(MyHandler.CONTNETPIC);
							} else if (contenttype == "文字") {
								handler.sendEmptyMessage(MyHandler.EMPORT);
							}
						} else {
							suspendtag = false;
							sendsuspendtag = true;
							// 发送数据
							jsonSend = JSONQuery.querySend(clientId,"销售", contenttype, content);
							// 发送数据成功
							if (jsonSend.optInt(0) > 0) {
								sendsuspendtag = false;
								suspendtag = true;
								jsonTalk = JSONQuery.queryChat(clientId, carid,"销售", "1");
								if (jsonTalk.optInt(0) > 0) {
									// 更新数据
									configurationFiles.write(jsonTalk.toString());
									// The rows change on the UI thread, where the list reads them.
									runOnUiThread(new Runnable() {
										public void run() {
									// Same timestamp merge as HistoryThread, so rows it already
									// added are not appended twice.
									synchronized (listHistory) {
										for (int j = 0; j < listHistory.size(); j++) {
											timelist.add(listHistory.get(j).optString(6));
										}
										// 倒序循环jsonarray，防止颠倒现象
										for (int i = jsonTalk.optInt(5) - 1; i >= 0; i--) {
											// 当新发送的数据的时间在之前的时间里不包含时，添加到数据中
											if (timelist.contains(jsonTalk.optJSONArray(6).optJSONArray(i).optString(6)) != true) {
												listHistory.addLast(jsonTalk.optJSONArray(6).optJSONArray(i));
											}
										}
									}
										}
									});
								} else {
									if (contenttype == "图片") {
										handler.sendEmptyMessage(MyHandler.TDATA);
									} else if (contenttype == "文字") {
										handler.sendEmptyMessage(MyHandler.DATA);
									}
								}
								// Hands the list to the adapter before REFRESH or TREFRESH asks it
								// to redraw.
								adapter.sendList(listHistory);
								if (contenttype == "图片") {
									handler.sendEmptyMessage(MyHandler.TREFRESH);
								} else if (contenttype == "文字") {
									handler.sendEmptyMessage(MyHandler.REFRESH);
								}
							} else {
								// 发送数据失败
								if (contenttype == "图片") {
									handler.sendEmptyMessage(MyHandler.TSEND);
								} else if (contenttype == "文字") {
									handler.sendEmptyMessage(MyHandler.SEND);
								}
							}
						}
						// Cleared after every attempt, so one press sends at most once, and the
						// monitor is turned back on.
						sendflag = false;
						monitorflag = true;
					}
					Thread.sleep(500);
				}
			} catch (Exception e) {
				e.printStackTrace();
				hashBitmap=false;
				// A failure during querySend reports a send error. A failure after a successful
				// send, while the page is fetched again, reports a network error.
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

	// 定时确认网络畅通：前台每10秒，后台每3分钟
	private class MonitorThread extends Thread {
		private boolean flag = true;
		private JSONArray monitorJsonArray;

		public void run() {
			while (flag) {
				// 当前程序在后台，设置间隔长一点；在前台，设置间隔短一点
				if (isAppOnForeground()) {
					timeflag = 10000;
					if (tempflag >= timeflag) {
						tempflag = 0;
					}
				} else {
					timeflag = 180000;
					if (tempflag >= timeflag) {
						tempflag = 0;
					}
				}
				tempflag = tempflag + 10000;
				if (tempflag == timeflag) {
					tempflag = 0;
					try {
						if (monitorflag) {
							monitorJsonArray = JSONQuery.queryCheck(clientId);
							if (monitorJsonArray.optInt(0) > 0) {
								if (linkwin) {
									handler.sendEmptyMessage(MyHandler.LINKWIN);
									linkwin = false;
								}
								// 如果返回的第4项大于0，那么循环获取聊天记录
								if (monitorJsonArray.optInt(4) > 0) {
									if (historyThread == null) {
										// 重启聊天循环（断线重连）
										historyThread = new HistoryThread();
										historyloopflag = true;
										historyflag = false;
										historyThread.setFlag(true);
										historyThread.start();
									} else {
										// 重启聊天循环（断线重连）
										historyloopflag = true;
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(MyHandler.MONITORUNUSUAL);
					}
				}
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
	/**
	 * Back closes the screen, call dials number with ACTION_CALL, picture opens the source picker
	 * and send starts a send.
	 */
	class MyListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				CXiaoshouActivity.this.finish();
				break;
			case R.id.call:
				Intent intent=new Intent();
				intent.setAction(android.content.Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:"+number));
				startActivity(intent);
				break;
			case R.id.picture:
				showDialog(pickDialogId);
				break;
			case R.id.send:
				// 停止刷新
				refreshtag = false;
				// 启动数据获取失败
				refreshsendtag = true;
				// 启动图片获取失败
				refreshsendtagt = true;
				// 停止网络异常
				monitorflag = false;
				progressDialog = ProgressDialog.show(
						CXiaoshouActivity.this, null, "正在加载,请稍候！");
				// 设置ProgressDialog 的外部点击事件无效否则用户可以发送两次
				progressDialog.setCanceledOnTouchOutside(false);
				// For picture sends the dialog can be cancelled. Back interrupts and detaches the
				// send thread, hides the picture button behind progressBar and re-enables the
				// monitor. The detached thread's later T-message puts the button back.
				if (hashBitmap) {
					progressDialog.setCancelable(true);
					progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK
									&& event.getRepeatCount() == 0) {
								// 停止发送线程，图片上传转入后台
								if (sendThread != null
										&& !sendThread.isInterrupted()) {
									sendThread.interrupt();
									Toast.makeText(
											CXiaoshouActivity.this,
											"图片上传已转入后台执行",
											Toast.LENGTH_SHORT).show();
									picture.setVisibility(View.GONE);
									progressBar
											.setVisibility(View.VISIBLE);
									monitorflag = true;
									sendThread.setFlag(false);
									sendThread = null;
									sendflag = false;
									hashBitmap = false;
									edit.setText("");
								}
							}
							// Returning false leaves the back key to the dialog, which cancels
							// itself.
							return false;
						}
					});
				} else {
					progressDialog.setCancelable(false);
				}
				// 发送按钮
				sendflag = true;
				// 发送数据
				if (sendThread == null) {
					sendThread = new SendThread();
					sendThread.setFlag(true);
					sendThread.start();
				}
				break;
			}
		}
	}
	//缩小图片尺寸，宽度超过800时按比例缩小
		private String upfilepath(String srcpath) {
			double upfilewidth = 800;
			double upfileheight;
			double srcwidth;
			double srcheight;
			String upfilepath;
			Bitmap bitmap;

			try {
				// 分析原始图片宽高
				bitmap = BitmapFactory.decodeFile(srcpath);
			} catch (OutOfMemoryError e) {
				Toast.makeText(CXiaoshouActivity.this, "抱歉，内存不足,这一张图片选择失败了，请重试", Toast.LENGTH_SHORT).show();
				return "";
			}
			srcwidth = bitmap.getWidth();
			srcheight = bitmap.getHeight();
			if (srcwidth > upfilewidth) {
				double beb = (upfilewidth / srcwidth);
				upfileheight = (beb * srcheight);
				// 高宽重采样
				Bitmap upbitmap = Bitmap.createScaledBitmap(bitmap,(int) upfilewidth, (int) upfileheight, true);
				bitmap.recycle();
				upfilepath = savebitmap(upbitmap, tempdir,String.valueOf(System.currentTimeMillis()) + ".jpg");
			} else {
				// 不需要缩小
				upfilepath = srcpath;
			}
			return upfilepath;
		}
		/**
		 * Deletes each entry directly inside path but not path itself; a non-empty subdirectory
		 * stays, since File.delete only removes empty ones.
		 */
		private void deletempfiles(String path){
			File file = new File(path);  
			if (file.isDirectory()) {  
				File[] f = file.listFiles();  
				for (File fa : f) {  
					fa.delete(); 
				}
			}
		}
}
