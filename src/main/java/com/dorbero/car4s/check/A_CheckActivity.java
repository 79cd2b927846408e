/*
 * Shows a grid of function entries and sends each tap to a web page screen or to the odometer
 * input screen. Nothing is shown until a broadcast with action_service arrives. Its receiver reads
 * the screen width, builds url_list with getUrl, fills the parallel title/url/buttonnum/infotype
 * arrays with initArray, and only then attaches an ImageAdapter. The adapter reads those fields
 * plus ifupdate, which each broadcast overwrites, and starts one AnSyncViewTask per cell to load
 * its image. A tap reads the arrays by grid position, so they must stay aligned with the adapter's
 * count.
 */
package com.dorbero.car4s.check;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.dorbero.car4s.service.A_webActivity;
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

/**
 * 爱车检查界面
 */
public class A_CheckActivity extends Activity {

	/**
	 * Only broadcasts with this action reach the receiver registered in onCreate, and onReceive
	 * checks it again before rebuilding the grid.
	 */
	private static final String ACTION_SERVICE = "action_service";
	
	private GridView gridview;
	
	private TextView textview_title;
	
	/**
	 * Drawable ids handed to every AnSyncViewTask together with the cell position; the shown code
	 * never indexes this array itself.
	 */
	private int images[] = {
			R.drawable.xinchexinxi,
			R.drawable.xiaoshouhuodong,
			R.drawable.fuwuhuodong,
			R.drawable.weizhang,
			R.drawable.gaosuluchaxun,
			R.drawable.diaoyutixing,
			R.drawable.chekuang,
			R.drawable.cheyouhuodong,
			R.drawable.peijianfuwu,
			R.drawable.baoan};
	
	private ArrayList<Bitmap> bitmaplist;
	
	/**
	 * title, url, buttonnum and infotype are parallel arrays indexed by grid position, all filled
	 * by initArray from the same entry list; title.length is the adapter's count.
	 */
	private String title[];
	
	private String buttonnum[]; 	//菜单总数
	private String buttonname[]; 	//菜单名
	/**
	 * buttonname and forwardfuncid are rebuilt on each tap by initbuttons for the tapped entry and
	 * passed whole to the web screen.
	 */
	private String forwardfuncid[];
	private String infotype[];
	
	private String url[];
	
	public static final int MESSAGETYPE_01 = 1;
	public static final int MESSAGETYPE_02 = 2;
	
	private imageCache cache; 	//缓存
	private MyApp myApp;
	
	private MyServiceBroadcastReceive servicebroadcastreceive; 	//广播接收者
	
	private boolean ifupdate = false; 	//是否更新
	/**
	 * One single-entry map per grid cell, mapping the key funcbyweb3_<index> to an image address;
	 * null when the primary group list is not loaded.
	 */
	ArrayList<HashMap<String,String>> url_list;
	
	//抓取中间图的地址
	public ArrayList<HashMap<String, String>> getUrl(String state)
	{
		// Only the width string 320 picks the img480 address; any other width picks img800. For
		// example, a 720-pixel display gives state "720", so each entry k of group 3 becomes
		// {funcbyweb3_k: img800}.
		ArrayList<HashMap<String,String>> urls = new ArrayList<HashMap<String,String>>();
		String state_320 ="320";
	
		// Returns null rather than an empty list, and the adapter then builds its cache keys from
		// the position alone.
		if (myApp.getFuncsgroup1() == null || myApp.getFuncsgroup1().size() <= 0) {
			return null;
		}
		if (state.equals(state_320))
		{
				// For width 320 with no entries, this block is skipped and the empty list is
				// returned at the end.
				if(myApp.getFuncsgroup1().get(3).getFuncsbyweb_list().size() !=0)
				{
					for(int k=0;k<myApp.getFuncsgroup1().get(3).getFuncsbyweb_list().size();k++)
					{
						HashMap<String,String> map4 = new HashMap<String,String>();
						map4.put("funcbyweb3_"+k, myApp.getFuncsgroup1().get(3).getFuncsbyweb_list().get(k)
								.getImg480());
						urls.add(map4);
					}
					return urls;
				}
		}
		else
		{
				if(myApp.getFuncsgroup1().get(3).getFuncsbyweb_list().size() !=0)
				{
					for(int k=0;k<myApp.getFuncsgroup1().get(3).getFuncsbyweb_list().size();k++)
					{
						HashMap<String,String> map4 = new HashMap<String,String>();
						map4.put("funcbyweb3_"+k, myApp.getFuncsgroup1().get(3).getFuncsbyweb_list().get(k)
								.getImg800());
						urls.add(map4);
					}
				}
		}
		return urls;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.softcategory);
		
		servicebroadcastreceive = new MyServiceBroadcastReceive();
		
		IntentFilter intentfiler = new IntentFilter();
		intentfiler.addAction(ACTION_SERVICE);
		// Unregistered by the exit dialog's confirm button, or else in onDestroy.
		registerReceiver(servicebroadcastreceive, intentfiler);
		
		textview_title = (TextView)findViewById(R.id.sofecategory_textView1);
		gridview = (GridView)findViewById(R.id.sofecategory_gridView1);
		
		myApp = (MyApp)getApplication();
		cache = myApp.getCache();
		
		textview_title.setText("\u6700\u65b0\u8d44\u8baf");

		// position indexes the parallel arrays directly, so they must be the arrays the current
		// adapter was built from.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				Log.i("arg2", String.valueOf(position));
				Intent intent = new Intent();
				
				// Only infotype "1" opens the web screen, and only "0" can open odometer input,
				// and that only when the entry's function id is 411; any other value does nothing.
				if(infotype[position].equals("1"))
				{
					// Must run before the extras below, because it replaces buttonname and
					// forwardfuncid with the tapped entry's buttons.
					initbuttons(position);
					intent.setClass(A_CheckActivity.this, A_webActivity.class);
					intent.putExtra("index", position);
					intent.putExtra("title", title[position]);
					intent.putExtra("url", url[position]);
					intent.putExtra("buttonnum", buttonnum[position]);
					intent.putExtra("buttonname", buttonname);
					intent.putExtra("forwardfuncid", forwardfuncid);
					startActivity(intent);
				}
				else if(infotype[position].equals("0"))
				{
					if(hasDataFromXml(position,"411"))
					{
						intent.setClass(A_CheckActivity.this, A_InputKilometerActivity.class);
						intent.putExtra("index", position);
						startActivity(intent);
					}
				}
			} 
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a confirm dialog and returns true, so default back handling does not finish
		// the activity; other keys get the default handling.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u5417?");
			builder.setPositiveButton("\u786e\u5b9a", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							A_CheckActivity.this.finish();
							// Nulling the field after unregistering keeps onDestroy from
							// unregistering the same receiver a second time.
							unregisterReceiver(servicebroadcastreceive);
							servicebroadcastreceive = null;
						}
					});
			builder.setNegativeButton("\u53d6\u6d88", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});
			builder.create().show();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	@Override
	protected void onDestroy() {
		if (servicebroadcastreceive != null) {
			unregisterReceiver(servicebroadcastreceive);
		}
		super.onDestroy();
	}
	/**
	 * imageview + textview 适配器
	 *
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context context;
		
		public ImageAdapter(Context c){
			context = c;
		}
		
		@Override
		public int getCount() {
			// title is filled by initArray, and the receiver checks it for null before creating
			// this adapter.
			return title.length;
		}

		@Override
		public Object getItem(int position) {
			return title[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			
			if(convertView == null){
				
				holder = new ViewHolder();
				
				convertView = LayoutInflater.from(context).inflate(R.layout.softcategory_item, null);
				holder.image=(ImageView)convertView.findViewById(R.id.softcategory_item_image);
				holder.text=(TextView)convertView.findViewById(R.id.softcategory_item_text);					
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
				String url_index = null;
				
				
					// With url_list present, the cell's one-entry map gives both the image
					// address, stored as the ImageView tag, and the cache key. Without it, the key
					// is built from the position in the same funcbyweb3_<index> form.
					if(url_list!=null&&url_list.size()>0)
					{
						// Requires url_list to hold an entry for every position below
						// title.length.
						HashMap<String,String> map = url_list.get(position);
						Iterator<String> i_url = map.values().iterator();
						Iterator<String> i_url_index = map.keySet().iterator();
						if(i_url.hasNext()&&i_url_index.hasNext())
						{
							String str_url = i_url.next();
							url_index = i_url_index.next();
							holder.image.setTag(str_url);
						}
					}
					else
					{
						url_index = "funcbyweb3_" + position;
					}
				// Every getView call starts a new task, recycled cells included; a rejected
				// submission is only logged, and the cell keeps whatever image it already showed.
				try {
					
					new AnSyncViewTask(context,url_index,ifupdate, images, position, cache)
						.execute(holder.image);
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				}
			
				holder.text.setText(title[position]);
				holder.image.setAdjustViewBounds(true);
				holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				//设置水平内边距 
				holder.text.setPadding(5, 0, 5, 0);
				
			return convertView;
		}
		
	}

	static class ViewHolder {
		ImageView image;
		TextView text;
	}
	/**
	 * 判断XML标签数据中第id项的功能id是否为_id
	 */
	private boolean hasDataFromXml(int id, String _id)
	{
		ArrayList<FuncsGroup> funcsgrouplist = null;
		// Uses the primary group list, falling back to getFuncsgroup when it is null or empty; in
		// both cases group index 3 holds the entries. Returns false whenever no entries are
		// available.
		if (myApp == null) return false;
		funcsgrouplist = myApp.getFuncsgroup1();
		ArrayList<FuncsByWeb> funcsbyweblist = null;
		if (funcsgrouplist == null || funcsgrouplist.size() == 0) //没有加载到XML标签数据，接着从后台获取功能表
			{
				funcsgrouplist = myApp.getFuncsgroup();
				if (funcsgrouplist == null || funcsgrouplist.size() == 0) return false;
			}
			funcsbyweblist = funcsgrouplist.get(3).getFuncsbyweb_list();
			if (funcsbyweblist == null || funcsbyweblist.size() == 0) //此标签下无下一级活动标签
				return false;
			// id must be a valid entry index; for example, position 2 whose entry id is "411"
			// returns true for _id "411".
			return funcsbyweblist.get(id).getId().equals(_id);
	}
	/**
	 * Uses the same lookup as hasDataFromXml. When data is missing it returns early and leaves the
	 * arrays as they were, which is null before the first successful call.
	 */
	private void initArray(){
		ArrayList<FuncsGroup> funcsgrouplist = null;
		if (myApp == null) return;
		funcsgrouplist = myApp.getFuncsgroup1();
		ArrayList<FuncsByWeb> funcsbyweblist = null;
		if (funcsgrouplist == null || funcsgrouplist.size() == 0) //没有加载到XML标签数据，接着从后台获取功能表
			{
				funcsgrouplist = myApp.getFuncsgroup();
				if (funcsgrouplist == null || funcsgrouplist.size() == 0) return;
			}
			funcsbyweblist = funcsgrouplist.get(3).getFuncsbyweb_list();
			if (funcsbyweblist == null || funcsbyweblist.size() == 0) //此标签下无下一级活动标签
				return;
	  // All four arrays are sized to the entry count, so index p names the same entry in each.
	  buttonnum = new String[funcsbyweblist.size()];
	  title = new String[funcsbyweblist.size()];
	  url = new String[funcsbyweblist.size()];
	  infotype = new String[funcsbyweblist.size()];
	  for (int p = 0; p < funcsbyweblist.size(); p++) {
			FuncsByWeb funcsbyweb = funcsbyweblist.get(p);
			 buttonnum[p] = funcsbyweb.getButtonnum();
			 title[p] = funcsbyweb.getTitle();
			 url[p] = funcsbyweb.getUrl();
			 infotype[p] = funcsbyweblist.get(p).getInfotype();
	  }
	}
	/**
	 * Rebuilds buttonname and forwardfuncid from the buttons of entry index, one slot per button;
	 * an early return leaves the previous entry's arrays in place.
	 */
	private void initbuttons(int index){
		ArrayList<FuncsGroup> funcsgrouplist = null;
		if (myApp == null) return;
		funcsgrouplist = myApp.getFuncsgroup1();
		ArrayList<FuncsByWeb> funcsbyweblist = null;
		if (funcsgrouplist == null || funcsgrouplist.size() == 0) //没有加载到XML标签数据，接着从后台获取功能表
			{
				funcsgrouplist = myApp.getFuncsgroup();
				if (funcsgrouplist == null || funcsgrouplist.size() == 0) return;
			}
			funcsbyweblist = funcsgrouplist.get(3).getFuncsbyweb_list();
			if (funcsbyweblist == null || funcsbyweblist.size() == 0) //此标签下无下一级活动标签
				return;
	  buttonname = new String[funcsbyweblist.get(index).getButtons_list().size()];
	  forwardfuncid = new String[funcsbyweblist.get(index).getButtons_list().size()];
		for (int k = 0; k < funcsbyweblist.get(index).getButtons_list().size(); k++) {
			Buttons buttons = funcsbyweblist.get(index).getButtons_list().get(k);
			buttonname[k] = buttons.getName();
			forwardfuncid[k] = buttons.getForwardfuncid();
		}
	}
	
	
	/**
	 * 广播接收者
	 *
	 */
	private class MyServiceBroadcastReceive extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			
			// Set from the hasupdate extra, false when absent, before the action check;
			// AnSyncViewTasks created afterwards read this value.
			ifupdate = intent.getBooleanExtra("hasupdate", false);
			
			if(action.equals(ACTION_SERVICE))
			{
				// The width in pixels, turned into a string, chooses the image size in getUrl.
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int nowWidth = dm.widthPixels;
				String now_width = String.valueOf(nowWidth);
				url_list = getUrl(now_width);
				initArray();
				// title stays null when no entries are loaded, so the grid is left without an
				// adapter instead of one that would read title.length.
				if (title != null) {
					gridview.setAdapter(new ImageAdapter(context));
				}
			}
		}
	}
}
