/*
 * Hosts five tab screens as child activities inside one ViewFlipper, and switches between them
 * with five buttons that slide the new screen in from the left or right depending on tab index.
 * onCreate starts the children and launches three background tasks. Each task compares a server
 * timestamp with one kept in the current_update_time preferences and, when
 * OperateInnerFile.compareTime returns true, fetches car-model, maintenance or configuration data.
 * The button artwork comes either from image files under wimageFile (getDrawbles with
 * bindListener1) or from packaged resources (bindListener), chosen by the update extra. The
 * configuration task saves and parses the XML into the shared MyApp, builds image URL lists with
 * getUrl and downloads each image, with results reported through broadcasts and preferences.
 */
package com.dorbero.car4s.c0403;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.ViewFlipper;

import com.dorbero.car4s.check.A_CheckActivity;
import com.dorbero.car4s.consultation.A_ConsultationActivity;
import com.dorbero.car4s.service.A_ServiceActivity;
import com.dorbero.car4s.util.OperateInnerFile;
import com.dorbero.util.HttpUtil;
import com.raldedex.FuncsGroup;
import com.raldedex.MyApp;
import com.raldedex.PullParseService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * ActivityGroup is deprecated, hence the suppression; the LocalActivityManager it supplies is what
 * lets whole activities be embedded as views in the flipper.
 */
@SuppressWarnings("deprecation")
public class DGroupActivity extends ActivityGroup {
	
	/**
	 * Container of the five buttons; its background is the bar image, either back_img from file or
	 * the packaged diph_cdb02.
	 */
	private TableLayout table_group;
	private Button tixing;
	private Button fuwu;
	private Button jinji;
	private Button chaxun;
	private Button zixun;
	private ViewFlipper viewFlipper;
	/**
	 * drawble1 to drawble5 are the unselected looks of tixing, fuwu, jinji, chaxun and zixun in
	 * that order; the selected button instead gets the matching drawble_down image.
	 */
	private BitmapDrawable drawble1;
	private BitmapDrawable drawble2;
	private BitmapDrawable drawble3;
	private BitmapDrawable drawble4;
	private BitmapDrawable drawble5;
	private LocalActivityManager localActivityManager;
	/**
	 * Selected-state counterparts of drawble1 to drawble5, same button order, filled by
	 * getDrawbles.
	 */
	private BitmapDrawable drawble_down1;
	private BitmapDrawable drawble_down2;
	private BitmapDrawable drawble_down3;
	private BitmapDrawable drawble_down4;
	private BitmapDrawable drawble_down5;
	private BitmapDrawable drawble_back;
	private LinearLayout linear_home;
	private GestureDetector gestureDetector;
	/**
	 * Raw bitmaps behind the drawables; group0..group4 and group_iconbut0..group_iconbut4 are also
	 * the file names getDrawbles reads, matching the keys getUrl produces.
	 */
	private Bitmap back_img;
	private Bitmap group0;
	private Bitmap group1;
	private Bitmap group2;
	private Bitmap group3;
	private Bitmap group4;
	private Bitmap group_iconbut0;
	private Bitmap group_iconbut1;
	private Bitmap group_iconbut2;
	private Bitmap group_iconbut3;
	private Bitmap group_iconbut4;
	
	/**
	 * Both are assigned only in the tasks' onPostExecute, and the single editor field is reused by
	 * both tasks.
	 */
	SharedPreferences carmodelperferences;
	SharedPreferences maintainmodelperferences;
	SharedPreferences.Editor editor;
	
	private static int TOUCH_MIN_DISTANCE = 100;//触摸的最小距离
	private static int TOUCH_MIN_VELOCITY = 200; //触摸的最小速度
	
	private static final String INTENAL_ACTION="action.internal.example";
	private static final String ACTION_PROGESS= "action_progess";
	private static final String IMAGE_NAMES="bitmaps";
	private static final String IMAGE_NAME="images";
	private static final String UPDATE_TAG="KKK";
	/**
	 * Sent from onDestroy with the extra stop set to "1".
	 */
	private static final String ACTION_UPDATE="update_check";
	/**
	 * Sent after parsing (with hasupdate true on success) and from updatetask.onPostExecute when
	 * no configuration was fetched, so listeners hear back in either case.
	 */
	private static final String ACTION_SERVICE="action_service";
	/**
	 * Broadcast whenever the first tab is reselected from another tab.
	 */
	private static final String ACTION_SCORLLTOTOP="scorlltotop";//滚动到顶部的广播
	/**
	 * Set by pullparsexml; the download loop writes wconfig.xml only when this is true.
	 */
	private boolean ifparsesuccess=false;
	private MyApp myApp;
	FuncsGroup content=null;
	private String update = null;
	/**
	 * Holds the last accepted server time per module under lastupdatetime_carpar,
	 * lastupdatetime_maintain and lastupdatetime_config; written only after a download succeeds.
	 */
	private SharedPreferences current_updatetimeperfenences;
	private SharedPreferences.Editor current_updatetimeperfenences_editor;//编辑器
	
	
	/**
	 * Order matters: the children must be in the flipper before setDisplayedChild and the
	 * listeners run, because every handler uses the flipper index 0 to 4 as the tab identity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.group);
		
		myApp = (MyApp) getApplication();	
		
		// The editor is kept as a field and shared by all three tasks, which each commit their own
		// key.
		current_updatetimeperfenences = getSharedPreferences("current_update_time", Context.MODE_PRIVATE);
		current_updatetimeperfenences_editor = current_updatetimeperfenences.edit();
		
	
		viewFlipper=(ViewFlipper) findViewById(R.id.viewFlipper1);
		
		table_group=(TableLayout) findViewById(R.id.table_group);
	
		tixing=(Button) findViewById(R.id.tixing);
		
		fuwu=(Button) findViewById(R.id.fuwu);
		
		jinji=(Button) findViewById(R.id.jinji);
		
		chaxun=(Button) findViewById(R.id.chaxun);
		
		zixun=(Button) findViewById(R.id.zixun);
		
		// Each child is started under ids "0" to "4" and its decor view is added at the same
		// index, so id, index and button position stay aligned.
		localActivityManager=getLocalActivityManager();//得到他的实例对象
		
		//每个Activity对应的窗口的装饰视图加到ViewFlipper中
		viewFlipper.addView(localActivityManager.startActivity("0", new Intent(this,HomeActivity.class)).getDecorView(),0);
		viewFlipper.addView(localActivityManager.startActivity("1", new Intent(this, A_ServiceActivity.class)).getDecorView(),1); // 第二个Activity
		viewFlipper.addView(localActivityManager.startActivity("2", new Intent(this, PhoneActivity.class)).getDecorView(),2); // 第三个Activity	
		viewFlipper.addView(localActivityManager.startActivity("3", new Intent(this, A_CheckActivity.class)).getDecorView(),3); // 第四个Activity
		viewFlipper.addView(localActivityManager.startActivity("4", new Intent(this, A_ConsultationActivity.class)).getDecorView(),4); // 第五个Activity
		
		// Started once the tabs have registered for action_service, which the update broadcasts.
		new carmodeltask(this).execute();
		
		// The three tasks run independently; none waits for the others, and each reads and writes
		// its own timestamp key.
		new maintainmodeltask(this).execute();
		
		// Receives MyApp so the parsed configuration lands in the application-wide object that
		// getUrl later reads.
		new updatetask(this, myApp).execute();
		
		// Any non-null update extra selects the file-based artwork path; the local shadows the
		// field of the same name.
		String update = getIntent().getStringExtra("update");
		
		String phone=getIntent().getStringExtra("phone_tag");
		// Same layout choices as the else branch, but with bitmaps loaded from storage and
		// bindListener1, whose handlers swap between those drawables.
		if (update!=null) {
			
			System.out.println("得到更新标签"+update);
			getDrawbles();//获取存放在手机中的btn图片
			table_group.setBackgroundDrawable(drawble_back);
			fuwu.setBackgroundDrawable(drawble2);
			chaxun.setBackgroundDrawable(drawble4);
			zixun.setBackgroundDrawable(drawble5);
			// A phone_tag of "phone" opens on the third tab (index 2) with jinji highlighted; a
			// missing tag opens on the first tab with tixing highlighted.
			if (phone!=null&&phone.equals("phone")) {
				
				tixing.setBackgroundDrawable(drawble1);
				jinji.setBackgroundDrawable(drawble_down3);
				viewFlipper.setDisplayedChild(2);
				viewFlipper.setLongClickable(true);
				bindListener1();
			}
			if (phone==null) {
				tixing.setBackgroundDrawable(drawble_down1);
				jinji.setBackgroundDrawable(drawble3);
				viewFlipper.setDisplayedChild(0);
				viewFlipper.setLongClickable(true);
				bindListener1();
			}
			
			
		}
		else {
			System.out.println("不用更新");
			// Packaged images: the plain name is the selected look and the _0 variant the
			// unselected one, the same pairing bindListener uses.
			table_group.setBackgroundResource(R.drawable.diph_cdb02);
			fuwu.setBackgroundResource(R.drawable.dip_cz02_0);
			chaxun.setBackgroundResource(R.drawable.dip_cz04_0);
			zixun.setBackgroundResource(R.drawable.dip_cz01_0);
		    if (phone!=null&&phone.equals("phone")) {
			tixing.setBackgroundResource(R.drawable.dip_cz05_0);
			jinji.setBackgroundResource(R.drawable.dip_cz03);
			viewFlipper.setDisplayedChild(2);
			viewFlipper.setLongClickable(true);
			bindListener();
		    }
		    if (phone==null) {
		    tixing.setBackgroundResource(R.drawable.dip_cz05);
			jinji.setBackgroundResource(R.drawable.dip_cz03_0);
			viewFlipper.setDisplayedChild(0);
			viewFlipper.setLongClickable(true);
			bindListener();
			}
			
		}
		 
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
	}
	
	
	//获取BitmapDrawable
		public void getDrawbles() {
			
			// Reads each image by name from the wimageFile folder under the app's private files
			// directory.
			String imagepath = getFilesDir() + "/wimageFile";
			try {
				// A FileNotFoundException at any read skips every later read in this block,
				// leaving those fields for the null checks below.
				back_img = OperateInnerFile.getbitmap("back_img", imagepath);
				drawble_back = new BitmapDrawable(back_img);

				group0 = OperateInnerFile.getbitmap("group0", imagepath);
				drawble1 = new BitmapDrawable(group0);

				group_iconbut0 = OperateInnerFile.getbitmap("group_iconbut0",
						imagepath);
				drawble_down1 = new BitmapDrawable(group_iconbut0);

				group1 = OperateInnerFile.getbitmap("group1", imagepath);
				drawble2 = new BitmapDrawable(group1);

				group_iconbut1 = OperateInnerFile.getbitmap("group_iconbut1",
						imagepath);
				drawble_down2 = new BitmapDrawable(group_iconbut1);

				group2 = OperateInnerFile.getbitmap("group2", imagepath);
				drawble3 = new BitmapDrawable(group2);

				group_iconbut2 = OperateInnerFile.getbitmap("group_iconbut2",
						imagepath);
				drawble_down3 = new BitmapDrawable(group_iconbut2);

				group3 = OperateInnerFile.getbitmap("group3", imagepath);
				drawble4 = new BitmapDrawable(group3);

				group_iconbut3 = OperateInnerFile.getbitmap("group_iconbut3",
						imagepath);
				drawble_down4 = new BitmapDrawable(group_iconbut3);

				group4 = OperateInnerFile.getbitmap("group4", imagepath);
				drawble5 = new BitmapDrawable(group4);

				group_iconbut4 = OperateInnerFile.getbitmap("group_iconbut4",
						imagepath);
				drawble_down5 = new BitmapDrawable(group_iconbut4);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			// Each missing drawable falls back to the packaged resource that the resource path
			// uses for the same button state, so both paths show matching layouts.
			if (drawble_back == null) {

				back_img = BitmapFactory.decodeResource(
						DGroupActivity.this.getResources(),
						R.drawable.diph_cdb02);
				drawble_back = new BitmapDrawable(back_img);

			}
			if (drawble1 == null) {

				group0 = BitmapFactory.decodeResource(
						DGroupActivity.this.getResources(),
						R.drawable.dip_cz05_0);
				drawble1 = new BitmapDrawable(group0);

			}
			if (drawble_down1 == null) {

				group_iconbut0 = BitmapFactory.decodeResource(
						DGroupActivity.this.getResources(), R.drawable.dip_cz05);
				drawble_down1 = new BitmapDrawable(group_iconbut0);

			}
			if (drawble2 == null) {

				group1 = BitmapFactory.decodeResource(
						DGroupActivity.this.getResources(),
						R.drawable.dip_cz02_0);
				drawble2 = new BitmapDrawable(group1);

			}
			if (drawble_down2 == null) {

				group_iconbut1 = BitmapFactory.decodeResource(
						DGroupActivity.this.getResources(), R.drawable.dip_cz02);
				drawble_down2 = new BitmapDrawable(group_iconbut1);

			}
			if (drawble3 == null) {

				group2 = BitmapFactory.decodeResource(
						DGroupActivity.this.getResources(),
						R.drawable.dip_cz03_0);
				drawble3 = new BitmapDrawable(group2);

			}
			if (drawble_down3 == null) {

				group_iconbut2 = BitmapFactory.decodeResource(
						DGroupActivity.this.getResources(), R.drawable.dip_cz03);
				drawble_down3 = new BitmapDrawable(group_iconbut2);

			}
			if (drawble4 == null) {

				group3 = BitmapFactory.decodeResource(
						DGroupActivity.this.getResources(),
						R.drawable.dip_cz04_0);
				drawble4 = new BitmapDrawable(group3);

			}

			if (drawble_down4 == null) {

				group_iconbut3 = BitmapFactory.decodeResource(
						DGroupActivity.this.getResources(), R.drawable.dip_cz04);
				drawble_down4 = new BitmapDrawable(group_iconbut3);

			}
			if (drawble5 == null) {

				group4 = BitmapFactory.decodeResource(
						DGroupActivity.this.getResources(),
						R.drawable.dip_cz01_0);
				drawble5 = new BitmapDrawable(group4);

			}
			if (drawble_down5 == null) {

				group_iconbut4 = BitmapFactory.decodeResource(
						DGroupActivity.this.getResources(), R.drawable.dip_cz01);
				drawble_down5 = new BitmapDrawable(group_iconbut4);

			}

		}
		
		//响应按钮
		public void bindListener1() {
			
			
	
	  //提醒
	  tixing.setOnClickListener(new View.OnClickListener() {
	
	     @Override
		 public void onClick(View v) {
		
		  // Reselecting the current tab does nothing, which also keeps the scroll-to-top broadcast
		  // from firing on repeated taps.
		  if (viewFlipper.getDisplayedChild()==0) {
		 		  		   
		     return;
		 }
		 else {
			 
			 // Tells the home tab to scroll back to its top each time the user returns to it.
			 Intent intent=new Intent(ACTION_SCORLLTOTOP);
			 DGroupActivity.this.sendBroadcast(intent);
			 tixing.setBackgroundDrawable(drawble_down1);
			 fuwu.setBackgroundDrawable(drawble2);
			 jinji.setBackgroundDrawable(drawble3);
			 chaxun.setBackgroundDrawable(drawble4);
			 zixun.setBackgroundDrawable(drawble5);
			
			 // Index 0 is the leftmost tab, so arriving from any other tab always slides in from
			 // the left.
			 viewFlipper.setInAnimation(InFromLeftAnimation());
			 viewFlipper.setOutAnimation(OutToRightAnimation());
			 viewFlipper.setDisplayedChild(0);
			
			
		 }
	 }
			
	});
		
	
	//服务
	fuwu.setOnClickListener(new View.OnClickListener() {
				
	 @Override
	 public void onClick(View v) {
		
	  // Handlers follow one pattern: highlight this button, reset the other four, pick a direction
	  // from the current index, then switch.
	  if (viewFlipper.getDisplayedChild()==1) {
			   
	     return;
		}
		else {
			
		  	tixing.setBackgroundDrawable(drawble1);
		     fuwu.setBackgroundDrawable(drawble_down2);
			 jinji.setBackgroundDrawable(drawble3);
			 chaxun.setBackgroundDrawable(drawble4);
			 zixun.setBackgroundDrawable(drawble5);
			 // Direction rule: moving to a higher index slides in from the right, to a lower index
			 // from the left; for example from tab 3 to tab 1 the new view enters from the left
			 // and the old one leaves to the right.
			 switch (viewFlipper.getDisplayedChild()) {
			case 0:
				 viewFlipper.setInAnimation(InFromRightAnimation());
				 viewFlipper.setOutAnimation(OutToLeftAnimation());
				break;
			case 2:
				 viewFlipper.setInAnimation(InFromLeftAnimation());
				 viewFlipper.setOutAnimation(OutToRightAnimation());
				break;
			case 3:
				 viewFlipper.setInAnimation(InFromLeftAnimation());
				 viewFlipper.setOutAnimation(OutToRightAnimation());
				break;
			case 4:
				 viewFlipper.setInAnimation(InFromLeftAnimation());
				 viewFlipper.setOutAnimation(OutToRightAnimation());
				break;

			default:
				break;
			}
			 // setDisplayedChild runs after the animations are set, so the new pair applies to
			 // this change.
			 viewFlipper.setDisplayedChild(1);
	  }	
	   
     }
    });
	//紧急救援
	jinji.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    if (viewFlipper.getDisplayedChild()==2) {

		        
				return;
			}
			else {
			tixing.setBackgroundDrawable(drawble1);
		    fuwu.setBackgroundDrawable(drawble2);
			jinji.setBackgroundDrawable(drawble_down3);
			chaxun.setBackgroundDrawable(drawble4);
			zixun.setBackgroundDrawable(drawble5);
			// From tabs 0 or 1 the target index 2 is higher, so the view comes from the right;
			// from 3 or 4 it comes from the left.
			switch (viewFlipper.getDisplayedChild()) {
			case 0:
				 viewFlipper.setInAnimation(InFromRightAnimation());
				 viewFlipper.setOutAnimation(OutToLeftAnimation());
				break;
			case 1:
				 viewFlipper.setInAnimation(InFromRightAnimation());
				 viewFlipper.setOutAnimation(OutToLeftAnimation());
				break;
			case 3:
				 viewFlipper.setInAnimation(InFromLeftAnimation());
				 viewFlipper.setOutAnimation(OutToRightAnimation());
				break;
			case 4:
				 viewFlipper.setInAnimation(InFromLeftAnimation());
				 viewFlipper.setOutAnimation(OutToRightAnimation());
				break;

			default:
				break;
			}
			 
			viewFlipper.setDisplayedChild(2);
			}
		}
	});
	//查询
	chaxun.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (viewFlipper.getDisplayedChild()==3) {
				
				return;
			}
			else {
				tixing.setBackgroundDrawable(drawble1);
		    fuwu.setBackgroundDrawable(drawble2);
			jinji.setBackgroundDrawable(drawble3);
			chaxun.setBackgroundDrawable(drawble_down4);
			zixun.setBackgroundDrawable(drawble5);
			// Only tab 4 lies to the right of index 3, so it is the only case that slides in from
			// the left.
			switch (viewFlipper.getDisplayedChild()) {
			case 0:
				 viewFlipper.setInAnimation(InFromRightAnimation());
				 viewFlipper.setOutAnimation(OutToLeftAnimation());
				break;
			case 1:
				 viewFlipper.setInAnimation(InFromRightAnimation());
				 viewFlipper.setOutAnimation(OutToLeftAnimation());
				break;
			case 2:
				 viewFlipper.setInAnimation(InFromRightAnimation());
				 viewFlipper.setOutAnimation(OutToLeftAnimation());
				break;
			case 4:
				 viewFlipper.setInAnimation(InFromLeftAnimation());
				 viewFlipper.setOutAnimation(OutToRightAnimation());
				break;

			default:
				break;
			}

			viewFlipper.setDisplayedChild(3);
			}
			
			
		}
	});
	//咨询
	zixun.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (viewFlipper.getDisplayedChild()==4) {
				
				return;
			}
			else {
			tixing.setBackgroundDrawable(drawble1);
		    fuwu.setBackgroundDrawable(drawble2);
			jinji.setBackgroundDrawable(drawble3);
			chaxun.setBackgroundDrawable(drawble4);
			zixun.setBackgroundDrawable(drawble_down5);
			// Index 4 is the rightmost tab, so arriving from any other tab always slides in from
			// the right; no switch is needed.
			viewFlipper.setInAnimation(InFromRightAnimation());
			viewFlipper.setOutAnimation(OutToLeftAnimation());
			
			viewFlipper.setDisplayedChild(4);
			}
			
		}
	});
		}
		
		//响应按钮
		public void bindListener() {
		
		  //提醒
		  tixing.setOnClickListener(new View.OnClickListener() {
		
		     @Override
			 public void onClick(View v) {
			
			  // Same behaviour as bindListener1, but the backgrounds are set from packaged
			  // resources instead of the loaded drawables.
			  if (viewFlipper.getDisplayedChild()==0) {
			 		  		   
			     return;
			 }
			 else {
				 
				 Intent intent=new Intent(ACTION_SCORLLTOTOP);
				 DGroupActivity.this.sendBroadcast(intent);
				 // The selected button gets the plain resource and the other four their _0
				 // variants.
				 tixing.setBackgroundResource(R.drawable.dip_cz05);
				 fuwu.setBackgroundResource(R.drawable.dip_cz02_0);
				 jinji.setBackgroundResource(R.drawable.dip_cz03_0);
				 chaxun.setBackgroundResource(R.drawable.dip_cz04_0);
				 zixun.setBackgroundResource(R.drawable.dip_cz01_0);
				 viewFlipper.setInAnimation(InFromLeftAnimation());
				 viewFlipper.setOutAnimation(OutToRightAnimation());
				 viewFlipper.setDisplayedChild(0);
				
				
			 }
		 }
				
		});
			
		
		//服务
		fuwu.setOnClickListener(new View.OnClickListener() {
					
		 @Override
		 public void onClick(View v) {
			
		  if (viewFlipper.getDisplayedChild()==1) {
				   
		     return;
			}
			else {
				
				 tixing.setBackgroundResource(R.drawable.dip_cz05_0);
			     fuwu.setBackgroundResource(R.drawable.dip_cz02);
				 jinji.setBackgroundResource(R.drawable.dip_cz03_0);
				 chaxun.setBackgroundResource(R.drawable.dip_cz04_0);
				 zixun.setBackgroundResource(R.drawable.dip_cz01_0);
				 // Direction follows the same index comparison as in bindListener1.
				 switch (viewFlipper.getDisplayedChild()) {
				case 0:
					 viewFlipper.setInAnimation(InFromRightAnimation());
					 viewFlipper.setOutAnimation(OutToLeftAnimation());
					break;
				case 2:
					 viewFlipper.setInAnimation(InFromLeftAnimation());
					 viewFlipper.setOutAnimation(OutToRightAnimation());
					break;
				case 3:
					 viewFlipper.setInAnimation(InFromLeftAnimation());
					 viewFlipper.setOutAnimation(OutToRightAnimation());
					break;
				case 4:
					 viewFlipper.setInAnimation(InFromLeftAnimation());
					 viewFlipper.setOutAnimation(OutToRightAnimation());
					break;

				default:
					break;
				}
				 viewFlipper.setDisplayedChild(1);
		  }	
		   
	     }
	    });
		//紧急救援
		jinji.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    if (viewFlipper.getDisplayedChild()==2) {
	
			        
					return;
				}
				else {
				tixing.setBackgroundResource(R.drawable.dip_cz05_0);
			    fuwu.setBackgroundResource(R.drawable.dip_cz02_0);
				jinji.setBackgroundResource(R.drawable.dip_cz03);
				chaxun.setBackgroundResource(R.drawable.dip_cz04_0);
				zixun.setBackgroundResource(R.drawable.dip_cz01_0);
				switch (viewFlipper.getDisplayedChild()) {
				case 0:
					 viewFlipper.setInAnimation(InFromRightAnimation());
					 viewFlipper.setOutAnimation(OutToLeftAnimation());
					break;
				case 1:
					 viewFlipper.setInAnimation(InFromRightAnimation());
					 viewFlipper.setOutAnimation(OutToLeftAnimation());
					break;
				case 3:
					 viewFlipper.setInAnimation(InFromLeftAnimation());
					 viewFlipper.setOutAnimation(OutToRightAnimation());
					break;
				case 4:
					 viewFlipper.setInAnimation(InFromLeftAnimation());
					 viewFlipper.setOutAnimation(OutToRightAnimation());
					break;

				default:
					break;
				}
				 
				viewFlipper.setDisplayedChild(2);
				}
			}
		});
		//查询
		chaxun.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (viewFlipper.getDisplayedChild()==3) {
					
					return;
				}
				else {
				tixing.setBackgroundResource(R.drawable.dip_cz05_0);
			    fuwu.setBackgroundResource(R.drawable.dip_cz02_0);
				jinji.setBackgroundResource(R.drawable.dip_cz03_0);
				chaxun.setBackgroundResource(R.drawable.dip_cz04);
				zixun.setBackgroundResource(R.drawable.dip_cz01_0);
				switch (viewFlipper.getDisplayedChild()) {
				case 0:
					 viewFlipper.setInAnimation(InFromRightAnimation());
					 viewFlipper.setOutAnimation(OutToLeftAnimation());
					break;
				case 1:
					 viewFlipper.setInAnimation(InFromRightAnimation());
					 viewFlipper.setOutAnimation(OutToLeftAnimation());
					break;
				case 2:
					 viewFlipper.setInAnimation(InFromRightAnimation());
					 viewFlipper.setOutAnimation(OutToLeftAnimation());
					break;
				case 4:
					 viewFlipper.setInAnimation(InFromLeftAnimation());
					 viewFlipper.setOutAnimation(OutToRightAnimation());
					break;

				default:
					break;
				}
	
				viewFlipper.setDisplayedChild(3);
				}
				
				
			}
		});
		//咨询
		zixun.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (viewFlipper.getDisplayedChild()==4) {
					
					return;
				}
				else {
				tixing.setBackgroundResource(R.drawable.dip_cz05_0);
			    fuwu.setBackgroundResource(R.drawable.dip_cz02_0);
				jinji.setBackgroundResource(R.drawable.dip_cz03_0);
				chaxun.setBackgroundResource(R.drawable.dip_cz04_0);
				zixun.setBackgroundResource(R.drawable.dip_cz01);
				// Rightmost tab, so the slide always comes from the right.
				viewFlipper.setInAnimation(InFromRightAnimation());
				viewFlipper.setOutAnimation(OutToLeftAnimation());

				viewFlipper.setDisplayedChild(4);
				}
				
			}
		});
			}
		
		/**
		 * Moves the incoming view from one full parent width to the right (1.0) to its normal
		 * place (0.0) over 300 ms; vertical offsets stay 0.
		 */
		public Animation InFromRightAnimation() {
			Animation infromright = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 1.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f);
			// All four slides share the 300 ms duration and accelerate toward the end, so paired
			// in/out animations stay in step.
			infromright.setDuration(300);
			infromright.setInterpolator(new AccelerateInterpolator());
			return infromright;
		}

		/**
		 * Moves the outgoing view from its place to one parent width to the right.
		 */
		public Animation OutToRightAnimation() {
			Animation outtoright = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 1.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f);
			outtoright.setDuration(300);
			outtoright.setInterpolator(new AccelerateInterpolator());
			return outtoright;
		}

		/**
		 * Starts one parent width to the left (-1.0) and ends in place.
		 */
		public Animation InFromLeftAnimation() {
			Animation infromleft = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, -1.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f);
			infromleft.setDuration(300);
			infromleft.setInterpolator(new AccelerateInterpolator());
			return infromleft;
		}

		/**
		 * Pushes the outgoing view one parent width to the left.
		 */
		public Animation OutToLeftAnimation() {
			Animation outtoleft = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, -1.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f);
			outtoleft.setDuration(300);
			outtoleft.setInterpolator(new AccelerateInterpolator());
			return outtoleft;
		}
		

		
		
		//重写onKeyDown()方法
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			
			boolean tag;
			// Back is always intercepted: the dialog appears and the activity closes only when the
			// positive button calls finish().
			if (keyCode==KeyEvent.KEYCODE_BACK) {
				AlertDialog.Builder builder=new AlertDialog.Builder(this);
				builder.setMessage("您确定要退出吗?");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {

				     	finish();
						
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.create().show();
				// Returning true consumes the key, so the default back handling does not also
				// close the activity.
				tag=true;
			}
			else {
				// Every other key keeps its default handling.
				tag=super.onKeyDown(keyCode, event);
			}
			return tag;
		}
		
		
		
		//使用List<map<string,string>>，其中包括图片存储的文件名和图片的url。
		public ArrayList<HashMap<String, String>> getUrl(String state) {

			// Each entry is a map with exactly one pair of file name to image URL, so the download
			// loop can read the first key and first value as a matching pair.
			ArrayList<HashMap<String, String>> urls = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> map;
			HashMap<String, String> map1;

			String state_320 = "320";
			String state_480 = "480";

			// Returns null when any of the three parsed parts is missing in MyApp; a state other
			// than "320" or "480" yields an empty list.
			if (myApp.getBar_backimg1() != null
					&& myApp.getFuncsgroup1() != null
					&& myApp.getStartupimage1() != null) {
				// The "320" state still uses the 480-sized URLs, and "480" uses the 800-sized
				// ones.
				if (state.equals(state_320)) {
					map = new HashMap<String, String>();
					map1 = new HashMap<String, String>();
					String imgurl_480 = myApp.getStartupimage1().getImgurl480();
					String bar_480 = myApp.getBar_backimg1().getImg_url480();
					map.put("start_img", imgurl_480);
					map1.put("back_img", bar_480);
					urls.add(map);
					urls.add(map1);

					// Size is 2 + 2 x group count: with five groups that is start_img, back_img,
					// then group0/group_iconbut0 through group4/group_iconbut4, 12 entries in all.
					int group = myApp.getFuncsgroup1().size();
					for (int i = 0; i < group; i++) {
						HashMap<String, String> map2 = new HashMap<String, String>();
						HashMap<String, String> map3 = new HashMap<String, String>();

						map2.put("group" + i, myApp.getFuncsgroup1().get(i)
								.getIcon480());
						map3.put("group_iconbut" + i, myApp.getFuncsgroup1()
								.get(i).getIconbut480());
						urls.add(map2);
						urls.add(map3);
					}

				}

				if (state.equals(state_480)) {
					map = new HashMap<String, String>();
					map1 = new HashMap<String, String>();
					String imgurl_800 = myApp.getStartupimage1().getImgurl800();
					String bar_800 = myApp.getBar_backimg1().getImg_url800();
					map.put("start_img", imgurl_800);
					map1.put("back_img", bar_800);
					urls.add(map);
					urls.add(map1);

					int group = myApp.getFuncsgroup1().size();
					for (int i = 0; i < group; i++) {
						HashMap<String, String> map2 = new HashMap<String, String>();
						HashMap<String, String> map3 = new HashMap<String, String>();
						map2.put("group" + i, myApp.getFuncsgroup1().get(i)
								.getIcon800());
						map3.put("group_iconbut" + i, myApp.getFuncsgroup1()
								.get(i).getIconbut800());
						urls.add(map2);
						urls.add(map3);
					}

				}

			} else {
				// Null tells updatetask to skip image downloading altogether.
				return null;
			}

			return urls;

		}
		
		//文件写入
		public void write(String content,String filename) {
					   
				   // Writes text into a private app file, replacing any earlier contents with the
				   // given string.
				   OutputStreamWriter osw=null;
		           FileOutputStream fos=null;
		         	           
				   try {
					// openFileOutput in MODE_PRIVATE creates the file if needed and truncates an
					// existing one.
					fos=openFileOutput(filename, MODE_PRIVATE);
					
					try {
						// UTF-8 is fixed here, so readers of zconfig.xml and wconfig.xml must
						// decode it the same way.
						osw = new OutputStreamWriter(fos,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						System.out.println("写入失败");
						e.printStackTrace();
					}
				   
				  try {
					// close() also closes the underlying FileOutputStream.
					osw.write(content);
					osw.flush();
					osw.close();
					
				} catch (IOException e) {
					System.out.println("写入失败");
					e.printStackTrace();
				}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					System.out.println("写入失败");
				}
				   
			   }
		
		//xml解析
		public void pullparsexml(MyApp app,InputStream inputstream) {
			
			// The parser is bound to the myApp field; the data it reads ends up in that shared
			// application object.
			PullParseService pullparse=new PullParseService(this, myApp);
			
			try {
				// Parse, fill MyApp and print; any exception in this sequence is treated as a
				// failed parse.
				pullparse.parseDateSource(inputstream);
				pullparse.initmyapp1();
				pullparse.printout();
				// Success is recorded before the broadcast so the download loop later sees it when
				// deciding whether to write wconfig.xml.
				ifparsesuccess=true;
				Intent intent=new Intent(ACTION_SERVICE);
				intent.putExtra("hasupdate", true);
				sendBroadcast(intent);
				
			} catch (Exception e) {
				Log.i("home_pull", "解析失败");
				e.printStackTrace();
				// The failure broadcast carries no hasupdate extra, which is how listeners tell it
				// apart from success.
				ifparsesuccess=false;
				Intent intent=new Intent(ACTION_SERVICE);
				sendBroadcast(intent);
			}
		}
		
		@Override
		protected void onResume() {
			Log.i("group", "onResume");
			super.onResume();
		}
		
		@Override
		protected void onStop() {
			Log.i("group", "onStop");
			super.onStop();
		}
			
		@Override
		protected void onDestroy() {
			// Clears the app cache, then tells listeners of update_check to stop.
			myApp.getCache().clearcache();
			Intent intent=new Intent(ACTION_UPDATE);
			intent.putExtra("stop", "1");
			sendBroadcast(intent);
			
			System.out.println("groupActivity中的 onDestroy()方法执行");
			
			// Exits the whole process, so anything after this line, including super.onDestroy,
			// does not get to run.
			System.exit(0);//结束虚拟机进程
			super.onDestroy();
			
		}
		
		/**
		 * Checks the carpar module's server time and, when OperateInnerFile.compareTime returns
		 * true, downloads the car-model data and stores it in the carmodel preferences.
		 */
		public class carmodeltask extends AsyncTask<String, Integer, String> {

			private Context context;

			public carmodeltask(Context context) {
				this.context = context;
			}

			@Override
			protected String doInBackground(String... urls) {

				// result stays null unless the second request returns data; any failure earlier
				// leaves it null and onPostExecute stores nothing.
				String result = null;
				String response_carpartime = null;
				String responsecarmodel = null;

				HashMap<String, String> map3 = new HashMap<String, String>();

				// The module parameter selects which timestamp the check endpoint returns.
				map3.put("module", "carpar");
				try {
					String url = "http://update-server.example:8880/com/u0403/hv1checkconfig.txt";
					response_carpartime = HttpUtil.postRequest(url, map3);
				} catch (Exception e1) {
					Log.i("response_carpar,", "请求失败");
					e1.printStackTrace();
				}

				if (response_carpartime != null) {

					try {
						JSONArray json1 = new JSONArray(response_carpartime);
						// The server time is read from index 1 of the returned JSON array; a
						// response with fewer than two elements raises JSONException and ends the
						// task with null.
						String updatetime = json1.get(1).toString();
						System.out.println("汽车类型获取新时间--->" + updatetime);

						if (updatetime == null) {

							return result;
						}

						// The saved time takes priority; MyApp.getUpdate() serves only as a
						// starting value when none was saved, and with neither the task stops.
						String oldtime = current_updatetimeperfenences
								.getString("lastupdatetime_carpar", null);
						if (oldtime == null) {
							oldtime = myApp.getUpdate();
						}
						if (oldtime == null) {

							return result;
						}

						System.out.println("汽车类型获取老时间--->" + oldtime);
						// Only when compareTime returns true for the new and stored times is the
						// data fetched; otherwise result stays null.
						if (OperateInnerFile.compareTime(updatetime, oldtime)) {

							System.out.println("汽车类型进行时间的比较");

							HashMap<String, String> map4 = new HashMap<String, String>();

							// The fetch uses "carPar" as its module value, unlike the "carpar"
							// used for the time check.
							map4.put("module", "carPar");
							System.out.println("获取汽车类型文件");
							try {
								String url = "http://update-server.example:8880/com/u0403/hv1getconfig.txt";
								responsecarmodel = HttpUtil
										.postRequest(url, map4);
							} catch (Exception e1) {
								Log.i("汽车类型", "获取汽车类型文件失败");
								e1.printStackTrace();
							}
							// The new time is kept only once its file arrived, so a failed download is tried again.
							if (responsecarmodel != null) {
								current_updatetimeperfenences_editor.putString(
										"lastupdatetime_carpar", updatetime);
								current_updatetimeperfenences_editor.commit();
							}

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				// Null unless the fetch above succeeded, so a skipped or failed fetch leaves the
				// stored data untouched.
				result = responsecarmodel;

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs on the UI thread; empty and null results are both ignored.
				if (result != null && !result.equals("")) {

					carmodelperferences = context.getSharedPreferences(
							"carmodel", Context.MODE_PRIVATE);
					if (carmodelperferences != null) {
						editor = carmodelperferences.edit();
						System.out.println("carmodel写入首选项之前--->" + result);
						editor.putString("carmodeldata", result);
						// Flag set beside the data, written in the same commit.
						editor.putBoolean("carmodeldata_boolean", true);
						editor.commit();
					}
				}

				super.onPostExecute(result);
			}

		}
		
		
		/**
		 * Same time-check-then-fetch pattern as carmodeltask, for the order module, with its own
		 * timestamp key and the mainmodel preferences as the target.
		 */
		public class maintainmodeltask extends AsyncTask<String, Integer, String>{

			private Context context;
			
			
			public maintainmodeltask(Context context) {
				this.context=context;
			}

			

			@Override
			protected String doInBackground(String... urls) {

				String result=null;
				String response_maintaintime = null;
                String responsemainmodel=null;
               
            	HashMap<String, String> map = new HashMap<String, String>();
            	
            	// The order module is used both for the time check and for the fetch.
            	map.put("module","order");
            	try {
                	 String url = "http://update-server.example:8880/com/u0403/hv1checkconfig.txt";
                  	 response_maintaintime = HttpUtil.postRequest(url, map);
				} catch (Exception e1) {
					Log.i("response_order,", "请求失败");
					e1.printStackTrace();
				}
            	
            	if (response_maintaintime!=null) {
            		
            		try {
						JSONArray json1 = new JSONArray(response_maintaintime);
	                	String updatetime1 = json1.get(1).toString();
	                
	                	
	                	
	                	System.out.println("维修类型获取新时间--->" + updatetime1);
                           
	                	if (updatetime1==null) {
	                	
	                		return result;
	                	}
	                	
	                	 // The stored time is looked up first; MyApp.getUpdate() is used only when
	                	 // none was saved.
	                	 String oldtimemaintain = current_updatetimeperfenences.getString("lastupdatetime_maintain", null);
							
	                	System.out.println("维修类型获取老时间--->" + oldtimemaintain);	

	                	if (oldtimemaintain==null) {
							 oldtimemaintain = myApp.getUpdate();
						}
						if (oldtimemaintain==null) {
							return result;
						}
						
						// The data is fetched only when compareTime returns true; the new time is
						// saved only if that fetch returned something.
						if (OperateInnerFile.compareTime(updatetime1, oldtimemaintain)) {
							System.out.println("维修类型进行时间的比较");
							
							HashMap<String, String> map4 = new HashMap<String, String>();
							map4.put("module","order");
							System.out.println("获取维修类型文件");
							try {
								String url = "http://update-server.example:8880/com/u0403/hv1getconfig.txt";
								responsemainmodel = HttpUtil.postRequest(url, map4);
							} catch (Exception e1) {
								Log.i("维修类型", "获取维修类型文件失败");
								e1.printStackTrace();
							}
							if (responsemainmodel != null) {
								current_updatetimeperfenences_editor.putString("lastupdatetime_maintain", updatetime1);//放入修改过后的时间
								current_updatetimeperfenences_editor.commit();//像文件中提交数据
							}
							
							
							
							
						}
						
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
            	}
            	// Null when nothing was fetched, leaving mainmodeldata unchanged.
            	result=responsemainmodel;
				return result;
			}
			
			
			@Override
			protected void onPostExecute(String result) {
				// Stores only the raw text; unlike the car-model task, no boolean flag is written.
				if (result!=null&&!result.equals("")) {
					
					maintainmodelperferences=context.getSharedPreferences("mainmodel", Context.MODE_PRIVATE);
					if (maintainmodelperferences!=null) {
					 editor=maintainmodelperferences.edit();
					 System.out.println("mainmodel写入首选项之前--->"+result);
					 editor.putString("mainmodeldata", result);
					 editor.commit();
					}
				}
				
				super.onPostExecute(result);
			}


		}
		
		
		/**
		 * Checks the config module's time and, when compareTime returns true, downloads the XML,
		 * saves it as zconfig.xml, parses it into MyApp, then downloads every image listed by
		 * getUrl into zimageFile.
		 */
		public class updatetask extends AsyncTask<String, Integer, String>{

			private Context context;
			private MyApp myapp;
			

		

			public updatetask(Context context,MyApp myapp) {
                 this.context=context;
                 this.myapp=myapp;

			}

			@Override
			protected void onPreExecute() {
				
				super.onPreExecute();
				}
			@Override
			protected String doInBackground(String... urls) {
               
                HashMap<String, String> map3 = new HashMap<String, String>();
                
            	// Both requests use the config module: one for the time, one for the file.
            	map3.put("module","config");
            	String response_update = null;
            	String response2=null;
            	
               	try {
            		   String url = "http://update-server.example:8880/com/u0403/hv1checkconfig.txt";
                       response_update = HttpUtil.postRequest(url, map3);
					
				} catch (Exception e1) {
					Log.i("response_update", "请求失败");
					e1.printStackTrace();
				}

	            	
	            	try {
	            		
	            		// A null check response skips everything and returns null, which makes
	            		// onPostExecute send the plain ACTION_SERVICE broadcast.
	            		if (response_update!=null) {
	            		
		            	JSONArray json1 = new JSONArray(response_update);
		            	// As in the other tasks, index 1 of the JSON array holds the server time.
		            	String updatetime = json1.get(1).toString();
		   			
		   			System.out.println("获取新时间--->"+updatetime);

								
		   			if (updatetime==null) {
		   				
				       return response2;
								
						}
						
		   			
				       // Stored time first, MyApp.getUpdate() as a fallback, and no work at all
				       // when both are null.
				       String oldtime = current_updatetimeperfenences.getString("lastupdatetime_config", null);
				
				       System.out.println("获取老时间--->"+oldtime);	

								 
				       if (oldtime==null) {
							 oldtime = myApp.getUpdate();
						}
				       
				       
						System.out.println("获取老时间--->"+oldtime);
						
						if (oldtime==null) {
							return response2;
						}
						
					   
					   
						// Everything below runs only when compareTime returns true for the new and
						// stored times.
						if (OperateInnerFile.compareTime(updatetime, oldtime)) {
							System.out.println("进行时间的比较");
								
						HashMap<String, String> map4 = new HashMap<String, String>();
								
								map4.put("module","config");
							
				         try {
					      String url = "http://update-server.example:8880/com/u0403/hv1getconfig.txt";
					      
				          response2 = HttpUtil.postRequest(url, map4);
				          
			          } catch (Exception e1) {
					    Log.i("配置文件", "配置文件获取失败");
					    e1.printStackTrace();
			             }
									
				       // Null and empty downloads both return before the time is saved, so the
				       // next run checks again.
				       if (response2==null||response2.equals("")) {
						
					     return response2;
					}
						// The new time is committed before parsing and image downloads, so a later
						// failure in those steps is not retried on the time check alone.
						current_updatetimeperfenences_editor.putString("lastupdatetime_config", updatetime);//放入修改过后的时间
						current_updatetimeperfenences_editor.commit();//像文件中提交数据
					
				 // Every '+' becomes a space before saving; the same converted text is later
				 // copied to wconfig.xml.
				 String response3 = response2.replace("+", " ");
			       write(response3, "zconfig.xml");//将数据存入文件中
			       
				
				   // Reads back the file just written so the parser works from the saved copy.
				   File xmlfile=new File(context.getFilesDir().getAbsolutePath()+"/"+"zconfig.xml");
			       BufferedInputStream buf=null;
				 try {
					buf=new BufferedInputStream(new FileInputStream(xmlfile));
				} catch (FileNotFoundException e1) {
					Log.i("FileInputStream", "xmlfile-->zconfig.xml不存在");
					e1.printStackTrace();
				}
				
				 // Sets ifparsesuccess and sends ACTION_SERVICE before any image is fetched, so
				 // listeners are told the outcome of parsing first.
				 pullparsexml(myApp, buf);
				 
				 // The screen width chooses which URL set getUrl returns.
				 DisplayMetrics dm=new DisplayMetrics();
				 getWindowManager().getDefaultDisplay().getMetrics(dm);
				 
				 int nowWidth=dm.widthPixels;
				 // Narrower screens take the 480 images, all others the 800 ones.
				 String now_width=nowWidth<480?"320":"480";
				 
				 //接下来是根据xml文件中的各种url来下载图片。
				 ArrayList<HashMap<String, String>> url_list = getUrl(now_width);
				 // Null means MyApp lacks parsed data, so no images are fetched and no completion
				 // tag is written.
				 if (url_list != null) {
						int numbers = url_list.size();
						// Counts only downloads that finished without IOException; failed items
						// still advance the loop.
						int downloadedCount = 0;
						SharedPreferences sp = context.getSharedPreferences(
								UPDATE_TAG, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();

						// Images go into the zimageFile folder, each named by its map key such as
						// group0 or back_img.
						File zimageFile = OperateInnerFile.createFile(context,
								"zimageFile");

						for (int i = 0; i < numbers; i++) {

							HashMap<String, String> map = url_list.get(i);
							Collection<String> values = map.values();// 图片的url
							Iterator<String> iterator_value = values.iterator();
							Set<String> keyset = map.keySet();
							Iterator<String> iterator_key = keyset.iterator();// 获取图片的名称，作为参数传递的下载器
							// Each map holds one entry, so the first value and first key describe
							// the same image.
							if (iterator_value.hasNext() && iterator_key.hasNext()) {

								String url = iterator_value.next();
								String name = iterator_key.next();

								File file = new File(zimageFile, name);

								// An existing file is deleted and recreated empty, so each
								// download starts from a fresh file.
								if (file.exists()) {// 删除已存在的文件

									file.delete();
									try {
										file.createNewFile();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}

								try {

									// An IOException here skips the pause and the counter
									// increment for this image.
									OperateInnerFile.downpicture(url, file);

									try {
										// Waits 500 ms after each successful download before
										// moving on.
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									downloadedCount = downloadedCount + 1;
								} catch (IOException e) {
									Log.i(url, "下载失败");
									e.printStackTrace();
								}

								System.out.println("正在下载图片 ---->"
										+ downloadedCount);
								// downloadedCount equals numbers only on the last item and only if
								// every item succeeded; with 12 entries and one failure the count
								// stops at 11 and no tag is written.
								if (downloadedCount == numbers) {
									System.out.println("下载完成");
									// wconfig.xml is written only when both parsing and every
									// image download succeeded.
									if (ifparsesuccess == true) {
										write(response3, "wconfig.xml");
									}
									// Marks in the KKK preferences that the image set is complete.
									editor.putString("update", "1");
									System.out.println("写入tag---->");
									editor.commit();
								}

								if (downloadedCount != numbers) {
									System.out.println("未下载完成");
								}

							}
						}

					}

				}
							
						}
							 
					} catch (JSONException e) {
						e.printStackTrace();
					}

				// Null or empty if nothing was fetched; otherwise the raw configuration text.
				return response2;
			}

			@Override
			protected void onPostExecute(String result) {
				// Only a null result sends this bare broadcast; when a file was fetched and
				// parsed, pullparsexml already broadcast.
				if (result == null) {
					Intent intent = new Intent(ACTION_SERVICE);
					sendBroadcast(intent);
				}
				super.onPostExecute(result);
			}
	
		}
	
}
