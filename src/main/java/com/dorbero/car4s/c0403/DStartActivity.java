/*
 * Runs the startup screen: it loads the app configuration into MyApp, sets the background and,
 * after five seconds or a button tap, moves on to DGroupActivity. The stored "update" preference
 * picks the source: wconfig.xml in the files directory when it exists and the flag is "1" or "0",
 * otherwise the bundled raw config. With "1" the zimageFile path is first handed to
 * temporaryFileTofinalFile with wimageFile as target, and the flag is then stored as "0". The
 * timed path checks the connection and, for the 3gwap and ctwap access point types, shows a dialog
 * offering network settings instead of continuing.
 */
package com.dorbero.car4s.c0403;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbero.car4s.util.OperateInnerFile;
import com.raldedex.MyApp;
import com.raldedex.PullParseService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class DStartActivity extends Activity {
	private static final String INTENAL_ACTION = "com.xiuyi.net.cn";
	private static final String FILE_NAME = "update.xml";
	private static final String IMAGE_NAME ="images";
	private static final String IMAGE_NAMES ="bitmaps";
	private static final String TAG_UPDATE_1 = "1";
	private static final String TAG_UPDATE_0 = "0";
	/**
	 * Name of the preferences file holding the "update" flag read in onCreate.
	 */
	private static final String UPDATE_TAG = "KKK";
	
	SharedPreferences perferences;// 实例化
	
	SharedPreferences.Editor editor;
	
	Button Dbt01;
	String update = null;//标志读xml
	String update1 = null;
	String img_url = null;
	String content = null;
	final String FILE_NAME1 = "parse.xml";
	TimerTask task;
	Timer timer;
	String TAG = "readxml";
	RelativeLayout relative;
	private MyApp myApp;
	private String CTWAP = "ctwap";
	private String CMWAP = "cmwap";
	private String WAP_3G = "3gwap";
	private String UNIWAP = "uniwap";
	//分别标记
	private int GWAP_3 = 3;
	/**
	 * With GWAP_3 above, these are the return codes of checkNetworkType; only GWAP_3 and
	 * TYPE_CT_WAP stop startup, the other two both continue.
	 */
	private int TYPE_CM_CU_WAP = 4;
	private int TYPE_CT_WAP = 5;
	private int TYPE_OTHER_NET = 6; 
	/**
	 * Preferred APN row, queried in checkNetworkType for its user and proxy columns.
	 */
	private Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn"); 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		myApp = (MyApp) getApplication();
		OperateInnerFile.createFile(this, "imagecache");
		
		relative = (RelativeLayout)this.findViewById(R.id.relative_background);
		perferences = getSharedPreferences(UPDATE_TAG, MODE_PRIVATE);//实例化	
		// null on first launch, which takes the bundled-config branch at the end.
		update = perferences.getString("update", null);
		editor = perferences.edit();
		
		if(update != null){
			System.out.println("查看是否需要更新"+update);
			// Whether this downloaded config exists decides between it and the bundled raw config
			// in the branches below.
			File configfile = new File(getFilesDir().getAbsolutePath()+"/"+"wconfig.xml");
			
			if(update.equals(TAG_UPDATE_1)&& configfile.exists()){
				File wimageFile = new File(getFilesDir(), "wimageFile");
				if(!wimageFile.exists()){
					wimageFile = OperateInnerFile.createFile(this, "wimageFile");
					Log.i("wimageFile","wimageFile不存在");
				}
				// Runs before the start image is read, so the image comes from wimageFile after
				// this step.
				OperateInnerFile.temporaryFileTofinalFile(getFilesDir().getAbsolutePath()+"/"+"zimageFile",wimageFile.getAbsolutePath());
			//开始解析wconfig
				File xmlfile = new File(getFilesDir().getAbsolutePath()+"/"+"wconfig.xml");
				BufferedInputStream buf = null;
				// If opening fails buf stays null and is still passed on; pullparsexml logs any
				// parse exception and still initialises MyApp.
				try {
					buf = new BufferedInputStream(new FileInputStream(xmlfile));
				} catch (FileNotFoundException e1) {
					Log.i("FileInputStream","xmlfile-->wconfig不存在");
					e1.printStackTrace();
				}
				pullparsexml( myApp, buf );
				/*显示图片*/
				try {
					Bitmap start_img = OperateInnerFile.getbitmap("start_img",getFilesDir().getAbsolutePath()+"/"+"wimageFile");
					BitmapDrawable start_drawble = new BitmapDrawable(start_img);/*此对象是一个可以绘制在画布上的Drawable类。*/
					relative.setBackgroundDrawable(start_drawble);/*给对象添加背景*/
				} catch (FileNotFoundException e) {
					
					// Falls back to the bundled background when start_img is missing; the "0"
					// branch has no such fallback and keeps the layout's own background.
					relative.setBackgroundResource(R.drawable.dip_cgd02);
					e.printStackTrace();
				}
				/*解析完了从新把标志改为0*/
				
				editor.putString("update", "0");
				// Stored only after parsing and image setup, so the next launch takes the "0"
				// branch and skips the image step.
				editor.commit();
				
			}else if(update.equals(TAG_UPDATE_0)&& configfile.exists()){
				//开始解析wconfig
				File xmlfile = new File(getFilesDir().getAbsolutePath()+"/"+"wconfig.xml");
				BufferedInputStream buf = null;
				try {
					buf = new BufferedInputStream(new FileInputStream(xmlfile));
				} catch (FileNotFoundException e1) {
					Log.i("FileInputStream","wconfig.xml不存在");
					e1.printStackTrace();
				}
				pullparsexml( myApp, buf );
				try {
					Bitmap start_img = OperateInnerFile.getbitmap("start_img",getFilesDir().getAbsolutePath()+"/"+"wimageFile");
					BitmapDrawable start_drawble = new BitmapDrawable(start_img);/*此对象是一个可以绘制在画布上的Drawable类。*/
					relative.setBackgroundDrawable(start_drawble);/*给对象添加背景*/
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}else if(!configfile.exists()){
				//getting xmlfile 配置文件
				InputStream is = getResources().openRawResource(R.raw.config);
				// Without wconfig.xml the bundled config and background are used whatever the flag
				// holds; a flag other than "1" or "0" with wconfig.xml present matches no branch
				// and loads no configuration.
				relative.setBackgroundResource(R.drawable.dip_cgd02);
				pullparsexml( myApp, is );
			}
		}else{
			//getting xmlfile 配置文件
			InputStream is = getResources().openRawResource(R.raw.config);
			relative.setBackgroundResource(R.drawable.dip_cgd02);
			pullparsexml( myApp, is);
		}

		// 实例化myApplication
		myApp = (MyApp) getApplication();
		
		Dbt01 = (Button) findViewById(R.id.Dbt01);
		Dbt01.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Cancelling the timer stops the 5 second auto-navigation so DGroupActivity is not
				// started twice, and ends the timer's thread.
				task.cancel();
				timer.cancel();
				Intent intent = new Intent(DStartActivity.this,
						DGroupActivity.class);
				// Unlike the timed path, this carries no update extra.
				intent.putExtra("phone_tag", "phone");// 网络判断
				DStartActivity.this.startActivity(intent);
				DStartActivity.this.finish();
			}
		});

		// Created on the UI thread, so messages sent from the timer thread are handled there,
		// where starting activities and showing dialogs is allowed.
		final Handler myHandler = new Handler() {

			public void handleMessage(Message msg) {
				// 291 is the only code sent, by the timer task below.
				if (msg.what == 291) {
					ConnectivityManager cManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo info = cManager.getActiveNetworkInfo();

					if (info != null && info.isAvailable()) {// 网络可用
						
						// The 3gwap and ctwap APN modes stop startup with a dialog instead of
						// continuing.
						if (checkNetworkType(DStartActivity.this) == GWAP_3) {
							 // checkNetworkType runs once per test, so a second query is made when
							 // the first result is not GWAP_3.
							 showDialogW( DStartActivity.this,"抱歉，我们暂时不支持3gwap接入点模式，请您将“移动网络”改为3gnet接入点模式，然后重新启动应用程序");
						} else if (checkNetworkType(DStartActivity.this) == TYPE_CT_WAP) {
							 showDialogW( DStartActivity.this,"抱歉，我们暂时不支持ctwap接入点模式，请您将“移动网络”改为ctnet接入点模式，然后重新启动应用程序");
						} else {
							// TYPE_CM_CU_WAP and TYPE_OTHER_NET both reach this branch and
							// continue with the update extra.
							Intent intent = new Intent(DStartActivity.this,DGroupActivity.class);
							intent.putExtra("update", update);
							DStartActivity.this.startActivity(intent);
							DStartActivity.this.finish();
						}
					} else {
						
							// Without a usable connection startup still continues, adding
							// phone_tag "phone".
							Intent intent = new Intent(DStartActivity.this,
									DGroupActivity.class);
							intent.putExtra("update", update);
							intent.putExtra("phone_tag", "phone");// 网络判断
							DStartActivity.this.startActivity(intent);
							DStartActivity.this.finish();
							
					}// if--else

				}
			}
		};
		// One-shot timer: after 5000 ms its task posts message 291 to myHandler.
		timer = new Timer();
		task = new TimerTask() {
			public void run() {
				Message msg = new Message();
				msg.what = 291;
				myHandler.sendMessage(msg);
				// Cancelling after the send ends the timer thread once its single task has fired.
				timer.cancel();
			}
		};

		// 延迟5秒执行
		timer.schedule(task, 5000L);
		
	}//onCreate

	
	

	/**
	 * 解析xml文件，对myapp初始化
	 * 
	 * @param myapplication
	 * @param inputstream
	 */
	public void pullparsexml(MyApp myapplication,InputStream inputstream){
		// 动态解析XML文件
		PullParseService pullparse = new PullParseService(this,
				myApp);
		// The parser is built with the myApp field; each caller here passes that same object as
		// myapplication.
		try {
			pullparse.parseDateSource(inputstream);

		} catch (Exception e) {
			Log.i("start_pull", "解析失败" + e.getMessage());
			e.printStackTrace();
		}
		// Runs even when parsing threw, so MyApp is initialised from whatever the parser holds.
		pullparse.initmyapp();
	}
	/**
	 * 检测当前是wap模式还是net模式
	 * 
	 * @param mContext
	 * @return
	 */
	private int checkNetworkType(Context mContext) {
		// Returns TYPE_OTHER_NET (6) for no network, wifi, any unmatched mobile APN and any
		// exception; for example an extra info of "CMWAP" lowercases to "cmwap" and returns
		// TYPE_CM_CU_WAP (4).
		try {
			final ConnectivityManager connectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfoActivity = connectivityManager
					.getActiveNetworkInfo();
			if (mobNetInfoActivity == null || !mobNetInfoActivity.isAvailable()) {
				Log.i("", "=====================>无网络");
				return TYPE_OTHER_NET;
			} else {
				// NetworkInfo不为null开始判断是网络类型
				int netType = mobNetInfoActivity.getType();
				if (netType == ConnectivityManager.TYPE_WIFI) {
					Log.i("", "=====================>wifi网络");
					return TYPE_OTHER_NET;
				} else if (netType == ConnectivityManager.TYPE_MOBILE) {
					// The ctwap result takes priority: it returns before the APN name from
					// getExtraInfo is examined, and the cursor is closed on both paths.
					final Cursor c = mContext.getContentResolver().query(
							PREFERRED_APN_URI, null, null, null, null);
					// The ctwap test reads the preferred APN's "user" column.
					if (c != null) {// 固定得到代理
						c.moveToFirst();
						final String user = c.getString(c
								.getColumnIndex("user"));
						if (!TextUtils.isEmpty(user)) {
							Log.i("", "=====================>代理："
									+ c.getString(c.getColumnIndex("proxy")));
							if (user.startsWith(CTWAP)) {// ctwap
								Log.i("", "=====================>电信wap网络");
								c.close();
								return TYPE_CT_WAP;
							} 
						} // end if
						c.close();
					}
					// 接入网络为net
					String netMode = mobNetInfoActivity.getExtraInfo();
					Log.i("", "netMode ================== " + netMode);
					if (netMode != null) {
						// 通过apn名称判断是否是联通和移动wap
						netMode = netMode.toLowerCase();
						if (netMode.equals(CMWAP) || netMode.equals(UNIWAP)) {
							Log.i("", "=====================>移动联通wap网络");
							return TYPE_CM_CU_WAP;
						} else if (netMode.equals(WAP_3G)) {
							return GWAP_3;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return TYPE_OTHER_NET;
		}
		return TYPE_OTHER_NET;
	}

	/**
	 * 此函数读取本地文件中的xml数据，返回字符串类型
	 * 
	 * @param filepath
	 * @return
	 */
	private String readFile(String filepath) {
		// Returns the file's text, or null if opening or reading throws; the stream is closed in
		// every case.
		StringBuffer res = new StringBuffer();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filepath);
			byte[] buf = new byte[1024];
			int len = 0;
			/* 据此方法从该输入流读取buf.length个字节到数组buf中，返回读取的字节数量 */
			while ((len = fis.read(buf)) != -1) {

				/* 按UTF-8解码 */
				res.append(new String(buf, 0, len, "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res == null ? null : res.toString();
	}

	// ----------------------------------------------------------------------wap弹出对话框
		public void showDialogW(final Context ctx,String text){
			
			// Non-cancelable, so the user must choose: the positive button opens wireless settings
			// and closes ctx, the negative continues to DGroupActivity as the normal path does,
			// then closes ctx.
			AlertDialog.Builder builders = new AlertDialog.Builder(ctx);
			LayoutInflater layoutinflater=((Activity)ctx).getLayoutInflater();
			LinearLayout linearLayout=(LinearLayout)layoutinflater.inflate(R.layout.dialog, null);
	        
			builders.setView(linearLayout).setCancelable(false);  
	        
	        TextView textView=(TextView)linearLayout.findViewById(R.id.dia_textView1);
	        textView.setText(text);
	        
	        builders.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	            	 @Override

	                public void onClick(DialogInterface dialog, int which) { 
	                	// Settings open before ctx finishes, so the app ends and is restarted
	                	// after the APN change the message asks for.
	                	ctx.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));  
						if(dialog!=null){
	        				dialog.dismiss();
	        			}
						((Activity)ctx).finish();
	                } });
	        builders.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
                @Override  
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Builds the intent from DStartActivity.this while finishing ctx; every caller
                	// passes this activity, so both are the same object.
                	Intent intent = new Intent(DStartActivity.this,DGroupActivity.class);
    				intent.putExtra("update",update);
    				intent.putExtra("phone_tag", "phone");
    				DStartActivity.this.startActivity(intent);
    				if(dialog!=null){
        				dialog.dismiss();
        			}
                	((Activity)ctx).finish();
					
                }  
            }); 
			builders.show();
		}

}
