/*
 * Shows a grid of entries taken from the fifth function group (index 4) held by the MyApp
 * application object, and opens a web screen for some of them. The grid stays empty until a
 * broadcast with the "action_service" action arrives. The receiver then builds the image key list
 * from the screen width, fills the parallel arrays title, url, buttonnum and infotype through
 * initArray, and installs a new ImageAdapter. A tap on an item whose infotype is "1" fills that
 * item's button arrays and starts A_webActivity. The back key asks for confirmation before
 * finishing, and the receiver is unregistered either in that dialog or in onDestroy.
 */
package com.dorbero.car4s.consultation;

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
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

public class A_ConsultationActivity extends Activity {
				
	public static final int MESSAGETYPE_01= 1;
	public static final int MESSAGETYPE_02= 2;
	
	/**
	 * Set from the "hasupdate" extra of each broadcast and handed to every AnSyncViewTask that the
	 * adapter starts.
	 */
	private boolean ifupdate=false;
	/* const */
	private static final String ACTION_SERVICE = "action_service";
	private GridView gridview;
	private TextView textview_title;
	private MyServiceBroadcastReceive servicebroadcastreceive;

	/**
	 * Twelve drawable ids, passed whole together with the item position to each AnSyncViewTask.
	 */
	private int[] images = {R.drawable.neiwenkuaidi, R.drawable.zazhi,
			R.drawable.zhishiku, R.drawable.diaochashengji,
			R.drawable.tousubaoyuan, R.drawable.jingyanku, R.drawable.food,
			R.drawable.yanxian, R.drawable.youxian, R.drawable.shishang,
			R.drawable.china, R.drawable.zhinan };

	private MyApp myApp;

	/**
	 * buttonnum, title, url and infotype are parallel: index p in each describes entry p of the
	 * group's function list.
	 */
	private String[] buttonnum;
	/**
	 * buttonname and forwardfuncid hold the buttons of the most recently tapped item only, because
	 * initbuttons replaces both on each tap.
	 */
	private String[] buttonname;

	private String[] forwardfuncid;

	private String[] title;

	private String[] url;

	private imageCache cache;
	private ArrayList<Bitmap> bitmaplist;

	private int index;

	private String[] infotype;
	
	/**
	 * One single-entry map per grid item, mapping "funcbyweb4_k" to that item's image url. It is
	 * null when getFuncsgroup1 is null or empty.
	 */
	ArrayList<HashMap<String, String>> url_list;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.softcategory);
		servicebroadcastreceive = new MyServiceBroadcastReceive();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_SERVICE);
		// The receiver is registered only here, so broadcasts sent before onCreate runs are not
		// seen and the grid stays empty until the next one.
		registerReceiver(servicebroadcastreceive, filter);
		textview_title = (TextView) findViewById(R.id.sofecategory_textView1);
		gridview = (GridView) findViewById(R.id.sofecategory_gridView1);
		myApp = (MyApp) getApplication();
		cache = myApp.getCache();
		textview_title.setText("车友互动");
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.i("arg2", String.valueOf(position));
				Intent intent = new Intent();
				// Positions match the infotype indexes because the adapter's count is
				// title.length, and initArray sizes both arrays from the same list. The "0" branch
				// does nothing.
				if (infotype[position].equals("1")) {
					intent.setClass(A_ConsultationActivity.this,
							A_webActivity.class);
					// This has to run before the extras are added, since it allocates the
					// buttonname and forwardfuncid arrays sent just below.
					initbuttons(position);
					intent.putExtra("index", position);

					intent.putExtra("title", title[position]);
					intent.putExtra("url", url[position]);
					intent.putExtra("buttonnum", buttonnum[position]);
					intent.putExtra("buttonname", buttonname);
					intent.putExtra("forwardfuncid", forwardfuncid);
					startActivity(intent);
				} else if (infotype[position].equals("0")) {
				
				}

			}

		});

	}

	/**
	 * Builds a one-element list whose only map holds "noupdate" under the key "noupdate".
	 */
	public ArrayList<HashMap<String, String>> putunknowUrl(){
		ArrayList<HashMap<String, String>> urls=new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("noupdate", "noupdate");
		urls.add(map);
		return urls;
	}
	
	/**
	 * state is the screen width in pixels as a string. For example, "320" selects each entry's
	 * getImg480, and any other width such as "720" selects getImg800. The result is null when
	 * getFuncsgroup1 is null or empty. Because get(4) is called, the group list must hold at least
	 * five groups.
	 */
	public ArrayList<HashMap<String, String>> getUrl(String state){
		ArrayList<HashMap<String, String>> urls=new ArrayList<HashMap<String, String>>();
		if(myApp.getFuncsgroup1()!=null&&myApp.getFuncsgroup1().size()>0){
			if(state.equals("320")){
				if(myApp.getFuncsgroup1().get(4).getFuncsbyweb_list().size()!=0){
					
					for(int k=0;k<myApp.getFuncsgroup1().get(4).getFuncsbyweb_list().size();k++){
						HashMap<String, String> map=new HashMap<String, String>();
						map.put("funcbyweb4_"+k,myApp.getFuncsgroup1().get(4).getFuncsbyweb_list().get(k).getImg480());
						urls.add(map);
					}
				}
						
			}else{
				if(myApp.getFuncsgroup1().get(4).getFuncsbyweb_list().size()!=0){
					
					for(int k=0;k<myApp.getFuncsgroup1().get(4).getFuncsbyweb_list().size();k++){
						HashMap<String, String> map=new HashMap<String, String>();
						map.put("funcbyweb4_"+k,myApp.getFuncsgroup1().get(4).getFuncsbyweb_list().get(k).getImg800());
						urls.add(map);
					}
				}
						
			}
		}else{
			urls=null;
		}
		
		return urls;
	}
	/*
	 * 判断啊Xml中是否已经存在了数据
	 */
	private boolean hasDataFromXml(int id,String _id){
		if(myApp!=null){
			if(myApp.getFuncsgroup1()!=null&&myApp.getFuncsgroup1().size()!=0){
				ArrayList<FuncsByWeb> listfuncs=myApp.getFuncsgroup1().get(4).getFuncsbyweb_list();
				if(listfuncs!=null&&listfuncs.size()!=0){
					String appid=listfuncs.get(id).getId();
					if(appid.equals(_id)){
						return true;
					}
				}
			}else{
				if(myApp.getFuncsgroup()!=null&&myApp.getFuncsgroup().size()!=0){
					ArrayList<FuncsByWeb> listfuncs=myApp.getFuncsgroup().get(4).getFuncsbyweb_list();
					if(listfuncs!=null&&listfuncs.size()!=0){
						String appid=listfuncs.get(id).getId();
						if(appid.equals(_id)){
							return true;
						}
					}
				}
			}	
		}
		return false;
	}
	/*
	 * 从第5组的功能列表填充按钮数、标题、地址和信息类型数组
	 */
	private void initArray() {
		// If both group lists are null or empty, the arrays keep their earlier values, which are
		// null before the first fill. That is why the receiver checks title before building an
		// adapter.
		if (myApp != null) {
			if (myApp.getFuncsgroup1() != null&& myApp.getFuncsgroup1().size() != 0) {
				ArrayList<FuncsByWeb> listfuncs = myApp.getFuncsgroup1().get(4)
						.getFuncsbyweb_list();
				if (listfuncs != null && listfuncs.size() != 0) {
					buttonnum = new String[listfuncs.size()];
					title = new String[listfuncs.size()];
					url = new String[listfuncs.size()];
					infotype = new String[listfuncs.size()];
					for (int p = 0; p < listfuncs.size(); p++) {
						FuncsByWeb funcs = listfuncs.get(p);
						buttonnum[p] = funcs.getButtonnum();
						title[p] = funcs.getTitle();
						url[p] = funcs.getUrl();
						infotype[p] = listfuncs.get(p).getInfotype();
					}
				}
			} else {
				if (myApp.getFuncsgroup() != null && myApp.getFuncsgroup().size() != 0) {
					ArrayList<FuncsByWeb> listfuncs = myApp.getFuncsgroup()
							.get(4).getFuncsbyweb_list();
					if (listfuncs != null && listfuncs.size() != 0) {
						buttonnum = new String[listfuncs.size()];
						title = new String[listfuncs.size()];
						url = new String[listfuncs.size()];
						infotype = new String[listfuncs.size()];
						for (int p = 0; p < listfuncs.size(); p++) {
							FuncsByWeb funcs = listfuncs.get(p);
							buttonnum[p] = funcs.getButtonnum();
							title[p] = funcs.getTitle();
							url[p] = funcs.getUrl();
							infotype[p] = listfuncs.get(p).getInfotype();
						}
					}
				}
			}
		}
	}

	/**
	 * index is the tapped grid position. The source list is chosen the same way as in initArray,
	 * so index points at the same entry as the one whose title was shown. If no list is usable,
	 * the arrays from an earlier tap are kept.
	 */
	private void initbuttons(int index) {
		if (myApp != null) {
			if (myApp.getFuncsgroup1() != null&& myApp.getFuncsgroup1().size() != 0) {
				ArrayList<FuncsByWeb> listfuncs = myApp.getFuncsgroup1().get(4)
						.getFuncsbyweb_list();
				if (listfuncs != null && listfuncs.size() != 0) {
					buttonname = new String[listfuncs.get(index)
							.getButtons_list().size()];
					forwardfuncid = new String[listfuncs.get(index)
							.getButtons_list().size()];
					for (int k = 0; k < listfuncs.get(index).getButtons_list()
							.size(); k++) {
						Buttons btn = listfuncs.get(index).getButtons_list()
								.get(k);
						buttonname[k] = btn.getName();
						forwardfuncid[k] = btn.getForwardfuncid();
					}
				}
			} else {
				if (myApp.getFuncsgroup() != null && myApp.getFuncsgroup().size() != 0) {
					ArrayList<FuncsByWeb> listfuncs = myApp.getFuncsgroup()
							.get(4).getFuncsbyweb_list();
					if (listfuncs != null && listfuncs.size() != 0) {
						buttonname = new String[listfuncs.get(index)
								.getButtons_list().size()];
						forwardfuncid = new String[listfuncs.get(index)
								.getButtons_list().size()];
						for (int k = 0; k < listfuncs.get(index)
								.getButtons_list().size(); k++) {
							Buttons btn = listfuncs.get(index)
									.getButtons_list().get(k);
							buttonname[k] = btn.getName();
							forwardfuncid[k] = btn.getForwardfuncid();
						}
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The exit dialog's confirm button unregisters first; every other way out does it here.
		if (servicebroadcastreceive != null) {
			unregisterReceiver(servicebroadcastreceive);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					A_ConsultationActivity.this);
			builder.setMessage("您确定要退出吗?");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							A_ConsultationActivity.this.finish();
							// Setting the field to null after unregistering makes onDestroy skip a
							// second unregisterReceiver, which would throw
							// IllegalArgumentException.
							unregisterReceiver(servicebroadcastreceive);
							servicebroadcastreceive = null;
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			builder.create().show();
			// Returning true consumes the back key, so the activity finishes only when the
			// positive button is pressed.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	public class ImageAdapter extends BaseAdapter {
		private Context context;

		public ImageAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// This adapter is only created after title has been filled, so title is non-null here.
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
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.softcategory_item, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.softcategory_item_image);
				holder.text = (TextView) convertView
						.findViewById(R.id.softcategory_item_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String theurl=null;
			String key=null;
			// Each map in url_list has a single entry, so the first value and the first key are
			// the image url and its "funcbyweb4_k" key. The url is stored as the image view's tag.
			if(url_list!=null&&url_list.size()>0){
				HashMap<String, String> map=url_list.get(position);
				Collection<String> c=map.values();
				Iterator<String> it=c.iterator();
				
				Set<String> key_=map.keySet();
				Iterator<String> it_=key_.iterator();
				if(it.hasNext()&&it_.hasNext()){
					theurl=it.next();
					key=it_.next();	
					holder.image.setTag(theurl);
				}
			}else{
				// Without a url list the key is still derived from the position. For example,
				// position 2 gives "funcbyweb4_2".
				key="funcbyweb4_"+position;	
			}
			
			// A recycled row starts a new task on its image view each time it is bound.
			try {
				new AnSyncViewTask(context, key, ifupdate, images, position, cache)
						.execute(holder.image);
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			}
			holder.text.setText(title[position]);
			holder.image.setAdjustViewBounds(true);
			holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.text.setPadding(5, 0, 5, 0);
			return convertView;
		}

	}

	/**
	 * Created once per inflated row and kept as the row view's tag, so recycled rows skip the
	 * findViewById calls.
	 */
	static class ViewHolder {
		ImageView image;
		TextView text;
	}

	private class MyServiceBroadcastReceive extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Read before the action is checked, so any broadcast reaching this receiver updates
			// the flag.
			ifupdate=intent.getBooleanExtra("hasupdate", false);
			if (action.equals(ACTION_SERVICE)) {
				DisplayMetrics dm = new DisplayMetrics();
				// The pixel width chooses between the 480 and 800 image urls in getUrl.
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int now_width = dm.widthPixels;
				String now_width_ = String.valueOf(now_width);
				// url_list and the arrays must both be ready before the adapter is set, because
				// getView reads url_list, title and position-based keys.
				url_list=getUrl(now_width_);
				initArray();
				if (title != null) {
					// A fresh adapter on every broadcast rebuilds the whole grid, starting new
					// image tasks as the rows are bound.
					gridview.setAdapter(new ImageAdapter(context));
				}

			}

		}

	}

}
