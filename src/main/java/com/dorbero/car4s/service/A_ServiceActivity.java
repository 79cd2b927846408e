/*
 * Shows a grid of service entries built from the app's function-group data, filled in only when a
 * broadcast with action "action_service" arrives. onCreate registers the receiver and the click
 * listener; the receiver picks image URLs by screen width through getUrl, fills the parallel
 * arrays through initArray, sets the heading and installs a new ImageAdapter. A click routes by
 * the entry's infotype: "1" gathers that entry's buttons through initbuttons and opens
 * A_webActivity, "0" matches the entry id against "215", "219" and "214" to open a specific
 * activity. Every lookup reads element 1 of the group list, so at least two groups must exist.
 */
package com.dorbero.car4s.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbero.car4s.c0403.R;
import com.dorbero.car4s.util.AnSyncViewTask;
import com.dorbero.car4s.util.imageCache;
import com.raldedex.Buttons;
import com.raldedex.FuncsByWeb;
import com.raldedex.FuncsGroup;
import com.raldedex.MyApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;

public class A_ServiceActivity extends Activity {

	/**
	 * Parallel arrays indexed by grid position, sized and filled by initArray; they stay null
	 * until the first broadcast finds data.
	 */
	private String title[] ;
	private String buttonnum[];
	private String url[];
	private String infotype[];
	
	/**
	 * Rebuilt by initbuttons for the clicked entry just before they are handed to A_webActivity,
	 * so they hold only the last clicked entry's buttons.
	 */
	private String buttonname[];
	private String[] forwardfuncid;
	private int index = 0;
	
	private MyServiceBroadcastReceive servicebroadcastreceive;
	private TextView textview_title;
	private ArrayList<Bitmap> bitmaplist;
	private ProgressDialog dialog;
	private MyApp myApp;
	private GridView gridview;
	private final static String ACTION_SERVICE = "action_service" ;
	private imageCache cache;
	public final static int MESSAGETYPE_01 = 1;
	public final static int MESSAGETYPE_02 = 2;
	 /**
	  * One single-entry map per entry, key "funcbyweb1_" plus the position and value the image
	  * URL; set by getUrl on each broadcast and may be null.
	  */
	 ArrayList<HashMap<String, String>> url_list;
	/**
	 * Drawable ids handed to every AnSyncViewTask together with the grid position.
	 */
	private int[] images = new int[] { R.drawable.shichengshijia,
									R.drawable.qichejinrong, R.drawable.goubaoxian, 
									R.drawable.yuyueweixiu, R.drawable.xiaoguaceng, 
									R.drawable.zuche, R.drawable.ershouche, 
									R.drawable.jiuhoudaijia, R.drawable.xinshoupeilian,
									R.drawable.nianjian, R.drawable.xiaoweizhang, 
									R.drawable.jingpintuijian };
			
	/**
	 * Copied from the "hasupdate" extra of each received broadcast and passed to every image task
	 * the adapter starts.
	 */
	private boolean ifupdate = false;	private boolean flag = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.softcategory);
		
		servicebroadcastreceive = new MyServiceBroadcastReceive();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_SERVICE);
		// The grid gets no adapter until this receiver runs, so clicks and the arrays they read
		// are only reachable after a broadcast has filled them.
		registerReceiver(servicebroadcastreceive, intentFilter);
		
		textview_title = (TextView)findViewById(R.id.sofecategory_textView1);
		gridview = (GridView) findViewById(R.id.sofecategory_gridView1);
		
		Log.i("A_ServiceActivity——oncreate", "注册监听");
		myApp = (MyApp) this.getApplication();
		cache = myApp.getCache();
		dialog = new ProgressDialog(this);
		dialog.setTitle("正在加载");
		dialog.setMessage("请稍后");
		dialog.setCancelable(false);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Log.i("arg2", String.valueOf(position));
				Intent intent = new Intent();
				// An infotype that is neither "1" nor "0", or a "0" entry whose id matches none of
				// the three checks, starts nothing.
				if (infotype[position].equals("1")) {
					
					// Must run before the extras are added, because buttonname and forwardfuncid
					// are replaced here with this entry's buttons.
					initbuttons(position);
					intent.setClass(A_ServiceActivity.this, A_webActivity.class);
					intent.putExtra("index", position) ;
					intent.putExtra("title", title[position]);
					intent.putExtra("url", url[position]);
					intent.putExtra("buttonnum", buttonnum[position]);
					intent.putExtra("buttonname", buttonname);
					intent.putExtra("forwardfuncid", forwardfuncid);
					
					A_ServiceActivity.this.startActivity(intent);
				} else if (infotype[position].equals("0")) {
					// Checks run in order against the entry id at this position; an entry with id
					// "214" fails the first two and opens A_MaintainActivity.
					if (hasDataFromXml(position,"215")) {
						//试乘试驾
						intent.setClass(A_ServiceActivity.this, A_TestdrivesActivity.class);
						intent.putExtra("index", position);
						intent.putExtra("title", title[position]);
						A_ServiceActivity.this.startActivity(intent);
						
					} else if (hasDataFromXml(position,"219")) {
						//刮刮层
						intent.setClass(A_ServiceActivity.this, A_ScratchActivity.class);
						intent.putExtra("index", position);
						intent.putExtra("title", title[position]);
						A_ServiceActivity.this.startActivity(intent);
						
					} else if (hasDataFromXml(position,"214")) {
						//在线预约维修
						intent.setClass(A_ServiceActivity.this, A_MaintainActivity.class);
						intent.putExtra("index", position);
						intent.putExtra("title", title[position]);
						A_ServiceActivity.this.startActivity(intent);
						
						
					}

				}

			}

		});

	}	
	
	/**
	 * A state of exactly "320" selects each entry's 480 image, any other width the 800 one, e.g.
	 * "720" gives getImg800. Returns an empty list when group 1 has no entries and null when
	 * getFuncsgroup1 is null or empty; unlike the methods below it does not fall back to
	 * getFuncsgroup.
	 */
	public  ArrayList<HashMap<String, String>>  getUrl(String state){
		
		ArrayList<HashMap<String, String>> urls = new ArrayList<HashMap<String, String>>();
		String state_320 = "320";
		if(myApp.getFuncsgroup1() != null && myApp.getFuncsgroup1().size() > 0){
				if (state.equals(state_320)) {
					if (myApp.getFuncsgroup1().get(1).getFuncsbyweb_list().size() != 0) {
	
						for (int k = 0; k < myApp.getFuncsgroup1().get(1)
								.getFuncsbyweb_list().size(); k++) {
							HashMap<String, String> map4 = new HashMap<String, String>();
							map4.put(
									"funcbyweb1_" + k,
									myApp.getFuncsgroup1().get(1)
											.getFuncsbyweb_list().get(k).getImg480());
	
							urls.add(map4);
						}
					}
	
				}
				else {
					if (myApp.getFuncsgroup1().get(1).getFuncsbyweb_list().size() != 0) {
	
						for (int k = 0; k < myApp.getFuncsgroup1().get(1)
								.getFuncsbyweb_list().size(); k++) {
							HashMap<String, String> map4 = new HashMap<String, String>();
							map4.put(
									"funcbyweb1_" + k,
									myApp.getFuncsgroup1().get(1)
											.getFuncsbyweb_list().get(k).getImg800());
	
							urls.add(map4);
						}
					}
						
				}
		}else{
			urls = null;
		}
		
		return urls;
	}
	
	/**
	 * True only when the entry at position id has exactly the id _id; false when no data is found.
	 * The fallback to getFuncsgroup is taken only when getFuncsgroup1 is null or empty, not when
	 * its group 1 list is empty. id must be below the entry count.
	 */
	private boolean hasDataFromXml(int id,String _id){
		/********************************************************************************
		 * @描述：判断从xml中得到的数据是否符合
		 * @param id
		 * @param _id
		 * @return
		 ********************************************************************************
		 */
		boolean state = false;
		  if(myApp != null){
			  ArrayList<FuncsGroup> funcsgrouplist = myApp.getFuncsgroup1();
			  ArrayList<FuncsByWeb> funcsbyweblist;
			  if(funcsgrouplist != null && funcsgrouplist.size() != 0){
				  funcsbyweblist = funcsgrouplist.get(1).getFuncsbyweb_list();
				  if(funcsbyweblist != null && funcsbyweblist.size() != 0){
					  if(funcsbyweblist.get(id).getId().equals(_id)){
						  state = true;
					  }
				  }
			  }else {
				  funcsgrouplist = myApp.getFuncsgroup();
				  if(funcsgrouplist != null && funcsgrouplist.size() != 0){
					  funcsbyweblist = funcsgrouplist.get(1).getFuncsbyweb_list();
					  if(funcsbyweblist != null && funcsbyweblist.size() != 0){
						  if(funcsbyweblist.get(id).getId().equals(_id)){
							  state = true;
						  }
					  }
				  }
			  }
		  }
		  return state;
	}
	
	/**
	 * Sizes all four arrays to the entry count and copies each entry's fields in order; when no
	 * data is found the arrays keep their earlier contents, or stay null.
	 */
	private void initArray(){
		/********************************************************************************
		 * @描述：初始化XML 中的数据
		 ********************************************************************************
		 */
		if(myApp != null){
			  ArrayList<FuncsGroup> funcsgrouplist = myApp.getFuncsgroup1();
			  ArrayList<FuncsByWeb> funcsbyweblist;
			  if(funcsgrouplist != null && funcsgrouplist.size() != 0){
				  funcsbyweblist = funcsgrouplist.get(1).getFuncsbyweb_list();
				  if(funcsbyweblist != null && funcsbyweblist.size() != 0){
					  
					  buttonnum = new String[funcsbyweblist.size()];
					  title = new String[funcsbyweblist.size()];
					  url = new String[funcsbyweblist.size()];
					  infotype = new String[funcsbyweblist.size()];
					  
					  for(int p = 0;p < funcsbyweblist.size();p++){
						  FuncsByWeb funcsbyweb = funcsbyweblist.get(p);
						  buttonnum[p] = funcsbyweb.getButtonnum();
						  title[p] = funcsbyweb.getTitle();
						  url[p] = funcsbyweb.getUrl();
						  infotype[p] = funcsbyweblist.get(p).getInfotype();
					  }  
				  }
			  }else {
				  funcsgrouplist = myApp.getFuncsgroup();
				  if(funcsgrouplist != null && funcsgrouplist.size() != 0){
					  funcsbyweblist = funcsgrouplist.get(1).getFuncsbyweb_list();
					  if(funcsbyweblist != null && funcsbyweblist.size() != 0){
						  buttonnum = new String[funcsbyweblist.size()];
						  title = new String[funcsbyweblist.size()];
						  url = new String[funcsbyweblist.size()];
						  infotype = new String[funcsbyweblist.size()];
						  for(int p = 0;p < funcsbyweblist.size();p++){
							  FuncsByWeb funcsbyweb = funcsbyweblist.get(p);
							  buttonnum[p] = funcsbyweb.getButtonnum();
							  title[p] = funcsbyweb.getTitle();
							  url[p] = funcsbyweb.getUrl();
							  infotype[p] = funcsbyweblist.get(p).getInfotype();
						  }
					  }
				  }
			  }
		  }
		
	}
	
	/**
	 * Copies the clicked entry's button names and target ids into two arrays of equal length; with
	 * no data found both keep their earlier contents.
	 */
	private void initbuttons(int index){
		/********************************************************************************
		 * @描述：初始化按钮数据
		 * @param index
		 ********************************************************************************
		 */
		if(myApp != null){
			  ArrayList<FuncsGroup> funcsgrouplist = myApp.getFuncsgroup1();
			  ArrayList<FuncsByWeb> funcsbyweblist;
			  if(funcsgrouplist != null && funcsgrouplist.size() != 0){
				  funcsbyweblist = funcsgrouplist.get(1).getFuncsbyweb_list();
				  if(funcsbyweblist != null && funcsbyweblist.size() != 0){
					  
					  buttonname = new String[funcsbyweblist.get(index).getButtons_list().size()];
					  forwardfuncid = new String[funcsbyweblist.get(index).getButtons_list().size()];
					  
					  for(int k = 0; k < funcsbyweblist.get(index).getButtons_list().size();k++){
						  Buttons buttons = funcsbyweblist.get(index).getButtons_list().get(k);
						  buttonname[k] = buttons.getName();
						  forwardfuncid[k] = buttons.getForwardfuncid();
					  }
				  }
			  }else {
				  funcsgrouplist = myApp.getFuncsgroup();
				  if(funcsgrouplist != null && funcsgrouplist.size() != 0){
					  funcsbyweblist = funcsgrouplist.get(1).getFuncsbyweb_list();
					  if(funcsbyweblist != null && funcsbyweblist.size() != 0){
						  buttonname = new String[funcsbyweblist.get(index).getButtons_list().size()];
						  forwardfuncid = new String[funcsbyweblist.get(index).getButtons_list().size()];
						  for(int k = 0; k < funcsbyweblist.get(index).getButtons_list().size();k++){
							  Buttons buttons = funcsbyweblist.get(index).getButtons_list().get(k);
							  buttonname[k] = buttons.getName();
							  forwardfuncid[k] = buttons.getForwardfuncid();
						  }
					  }
				  }
			  }
		  }
		
	}
	
	/**
	 * 在线服务适配器
	 * 
	 */
	
	public class ImageAdapter extends BaseAdapter {
		
		private Context context;
		public ImageAdapter(Context context) {
			this.context = context;

		}
		
		/**
		 * The count follows title, so url_list must hold at least as many maps as there are titles
		 * for url_list.get(position) in getView.
		 */
		public int getCount() {

			return title.length;
		}

		public Object getItem(int position) {
			return title[position];
		}
			
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row through its ViewHolder tag, so the two child lookups happen only
		 * when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
		
			ViewHolder viewHolder;
			if(convertView == null){
				
				 viewHolder = new ViewHolder();
				 convertView  = LayoutInflater.from(context).inflate(R.layout.softcategory_item, null);
				 viewHolder.image = (ImageView)convertView.findViewById(R.id.softcategory_item_image);
				 viewHolder.text = (TextView)convertView.findViewById(R.id.softcategory_item_text);
				  convertView.setTag(viewHolder);
			}
			else{
				
				 viewHolder = (ViewHolder)convertView.getTag();
			}
			String name = null;
			if(url_list != null && url_list.size() > 0){
				HashMap<String, String> map = url_list.get(position);
				// Each map holds one entry, so the first key and first value are that entry's
				// cache name and URL; the URL is kept as the image view's tag.
				Iterator<String> values = map.values().iterator();
				Iterator<String> keys = map.keySet().iterator();
				if(values.hasNext() && keys.hasNext()){
					String url = (values.next());
					name = (keys.next());
					viewHolder.image.setTag(url);
				}
				
			}else{
				
				// Builds the same key pattern getUrl uses, so the image task gets a matching cache
				// name even without URLs.
				name = "funcbyweb1_" + position;
			}
			
			try {
				// Starts a new image load for every call; if the executor rejects the task the
				// exception is printed and the image view keeps what it showed.
				new AnSyncViewTask(context,name,ifupdate,images,position, cache).execute(viewHolder.image);
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			}
			
			viewHolder.text.setText(title[position]);
			
			viewHolder.image.setAdjustViewBounds(true);
			viewHolder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			viewHolder.text.setPadding(5, 0, 5, 0);
			return convertView;
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// Skipped when the exit dialog already unregistered and cleared the receiver, since
		// unregistering the same receiver twice throws.
		if (servicebroadcastreceive != null) {
			unregisterReceiver(servicebroadcastreceive);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the activity finishes only through the dialog's
		// positive button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("您确定要退出吗?");
			// The receiver is unregistered here when exit is confirmed, or else in onDestroy.
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							A_ServiceActivity.this.finish();
							unregisterReceiver(servicebroadcastreceive);
							servicebroadcastreceive = null;
						}
					});
			builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}

			});
			builder.create().show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
	//接受广播
    private class MyServiceBroadcastReceive extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			// Read before the action check, so any intent delivered here updates ifupdate.
			ifupdate = intent.getBooleanExtra("hasupdate", false);
			if (action.equals(ACTION_SERVICE)) {
				
				//判断设备分辨率
				
				 DisplayMetrics dm = new DisplayMetrics();     
				 // Width in pixels of the default display; only the exact value 320 changes which
				 // images getUrl picks.
				 getWindowManager().getDefaultDisplay().getMetrics(dm);
				 
				 int nowWidth = dm.widthPixels;    
				 
				//取出UrlList
				 String now_width = String.valueOf(nowWidth);
				 
				 // Set before initArray, so the URLs and the arrays describe the entries of the
				 // same broadcast when both come from getFuncsgroup1.
				 url_list = getUrl(now_width);
				
				  //		实例化xml中的值
				 initArray();
				//myApp 不为空
				 if(myApp != null && myApp.getFuncsgroup1() != null && myApp.getFuncsgroup1().size() != 0 && myApp.getFuncsgroup1().get(1).getName() != null){
					//增值服务的由后台决定
					 textview_title.setText("在线" + myApp.getFuncsgroup1().get(1).getName()) ;
				}else if(myApp != null && myApp.getFuncsgroup() != null && myApp.getFuncsgroup().size() != 0 && myApp.getFuncsgroup().get(1).getName() != null){
					 textview_title.setText("在线" + myApp.getFuncsgroup().get(1).getName()) ;
				}
				 // A null title means initArray found no data, so the grid stays empty; otherwise
				 // each broadcast installs a fresh adapter and rebuilds every row.
				 if (title!=null) {
			            gridview.setAdapter(new ImageAdapter(context));  
			            
			     }
			}
		}	
    }

	/**
	 * Holds a row's two child views as the row's tag so getView can reuse them.
	 */
	static class ViewHolder{
		ImageView image;
		TextView text;
	}
    
}
