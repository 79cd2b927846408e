/*
 * Shows one car's service condition. Each time the activity returns to the foreground it posts the
 * device id to the server on a background thread and parses the reply as a JSON array. Element 4
 * becomes the list rows, and element 2 fills the car id, car type and registration time labels.
 * The worker stores its results in shared fields and sends a message code to the handler, which
 * applies them on the main thread. Tapping a row opens the edit screen with that row's fields. The
 * buttons close the screen or open the binding, personal information and repair record screens.
 */
package com.dorbero.car4s.check;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbero.car4s.c0403.R;
import com.dorbero.car4s.c0403.Utils;
import com.dorbero.car4s.util.DialogUtil;
import com.dorbero.car4s.util.ToastUtil;
import com.dorbero.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class A_CarConditionActivity extends Activity{
	/**
	 * Built on the worker thread and only attached to the list when the handler receives
	 * MESSAGETYPE_01.
	 */
	private ListAdapter carconditionAdapter;  //列表项的适配数据
	private ListView listview;
	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	private TextView textview1;
	private TextView textview2;
	private TextView textview3;
	private String clientid;
	private String carid;
	private String registrationtime;
	private String odometer;
	/**
	 * Preferences file "carid" and its editor, opened in onCreate and used only by
	 * savecaridtofiles.
	 */
	private SharedPreferences caridsharepreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Handler codes: 1 means the reply parsed and had a row array, 2 means the request or parsing
	 * threw, and 3 means the reply parsed but element 4 was not an array.
	 */
	public static final int MESSAGETYPE_01 = 1;
	public static final int MESSAGETYPE_02 = 2;
	public static final int MESSAGETYPE_03 = 3;
	private ProgressDialog dialog;
	Map<String,String> map;//传参到服务器的map
	/**
	 * result and jay are written by the worker thread before it sends its message, so the handler
	 * reads values that are already set.
	 */
	String result = null;//接受服务器传回的数据
	JSONArray jay;  //服务器返回的数据转成json
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views. Every case
	 * first dismisses the progress dialog shown in onResume.
	 */
	Handler handler = new Handler(){  //handler处理
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGETYPE_01:    //数据返回成功
				//如果等待窗口存在，且正在显示，把他关闭
				if(dialog!= null && dialog.isShowing())
					dialog.dismiss();
				listview.setAdapter(carconditionAdapter);
				Utils.setListViewHeightBasedOnChildren(A_CarConditionActivity.this,listview); //设置listview的高度
				// Element 2 of the reply is itself an array: index 0 is the car type, index 1 the
				// registration time and index 3 the car id.
				String registrytime = jay.optJSONArray(2).optString(1);
				String cartype = jay.optJSONArray(2).optString(0);
				String mycarid = jay.optJSONArray(2).optString(3);
				if(registrytime != null)
					textview3.setText(registrytime);
				if(cartype != null)
					textview2.setText(cartype);
				if(mycarid != null){
					textview1.setText(mycarid);
					// Saves the car id to preferences only if no non-empty id is stored yet.
					savecaridtofiles(caridsharepreferences, editor, mycarid);
				}
				break;
			case MESSAGETYPE_02:
				if(dialog!= null && dialog.isShowing())
					dialog.dismiss();
				DialogUtil.showDialog(A_CarConditionActivity.this, "网络异常", false);
				break;
			case MESSAGETYPE_03:
				if(dialog!= null && dialog.isShowing())
					dialog.dismiss();
				try {
					// Shows the raw reply text. Any exception from the toast helper is ignored, so
					// the screen stays up.
					ToastUtil.maketoastforcarcondition(A_CarConditionActivity.this, result);
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_condition);
		Log.i("A_CarConditionActivity", "onCreate");
		button1 = (Button) findViewById(R.id.car_condition_button1);
		button2 = (Button) findViewById(R.id.car_condition_button2);
		button3 = (Button) findViewById(R.id.car_condition_button3);
		button4 = (Button) findViewById(R.id.car_condition_button4);
		listview = (ListView) findViewById(R.id.car_condition_listView1);
		textview1 = (TextView) findViewById(R.id.car_condition_textView14);
		textview2 = (TextView) findViewById(R.id.car_condition_textView16);
		textview3 = (TextView) findViewById(R.id.car_condition_textView17);
		button1.setOnClickListener(onclicklisterner);
		button2.setOnClickListener(onclicklisterner);
		button3.setOnClickListener(onclicklisterner);
		button4.setOnClickListener(onclicklisterner);
		caridsharepreferences = getSharedPreferences("carid",Context.MODE_PRIVATE);
		editor = caridsharepreferences.edit();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the map that getView attached under tag_second. Its values are copied into
				// extras, with "iditem" sent as "id" and "titlename" as "title".
				Map<String, String> map = (Map<String, String>) view.getTag(R.id.tag_second);
				//通过点击的item取出适配器绑定的map，再取值，最终获取正确的数据
				String iditem = map.get("iditem");  //id
				String lasttime = map.get("lasttime");//上次时间
				String titlename = map.get("titlename");//名称
				String lastodometer = map.get("lastodometer");//上次里程
				String timejiange = map.get("timejiange");//时间间隔
				String odometerjiange = map.get("odometerjiange");//里程间隔
				String nexttime = map.get("nexttime");//下次时间
				String nextodometer = map.get("nextodometer");//下次里程
				Intent intent = new Intent(A_CarConditionActivity.this, A_ModifyEngineActivity.class);
				intent.putExtra("id", iditem);
				intent.putExtra("lasttime", lasttime);
				intent.putExtra("lastodometer", lastodometer);
				intent.putExtra("title", titlename);
				intent.putExtra("timejiange", timejiange);
				intent.putExtra("odometerjiange", odometerjiange);
				intent.putExtra("nexttime", nexttime);
				intent.putExtra("nextodometer", nextodometer);
				// Request code 3; onActivityResult only logs this case, and the list is refreshed
				// because onResume fetches again.
				startActivityForResult(intent, 3);
			}
		});
	}
	@Override
	protected void onResume() {
		// onResume also runs after any started activity returns, so a new dialog is shown and the
		// list is fetched again each time.
		dialog = new ProgressDialog(this);//彩虹圈dialog
		dialog.setTitle("正在连接");          //标题
		dialog.setMessage("请稍后");       //内容
		dialog.setCancelable(false);//设置点击外部，dialog不消失
		dialog.show();
		TelephonyManager tm = (TelephonyManager)A_CarConditionActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
		// The device id from TelephonyManager is the only request parameter, sent as "clientid".
		clientid = tm.getDeviceId();
		map = new HashMap<String, String>();
		map.put("clientid", clientid);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String url = "http://service.example:8880/com/u0403/mv1getcardetail.txt";
					result = HttpUtil.postRequest(url, map);//result接收服务器传回的数据
					jay = new JSONArray(result);
					// The reply must parse as a JSON array or the catch sends code 2. If element 4
					// is missing or not an array, optJSONArray returns null and code 3 is sent.
					if(jay.optJSONArray(4) != null){//如果得到的json.array.4不为空
						// The adapter is assigned before the message is sent, so the handler finds
						// it ready.
						carconditionAdapter = new CarConditionAdapter(A_CarConditionActivity.this, jay.optJSONArray(4));
						handler.sendEmptyMessage(MESSAGETYPE_01);//发送空信息	
					}else{
						handler.sendEmptyMessage(MESSAGETYPE_03);//发送空信息
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(MESSAGETYPE_02);//发送空信息	
				}
			}
		}).start();
		Log.i("onResume", "onResume");//重新展示在前端时，调用
		super.onResume();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are handled only when the child activity returns RESULT_OK. Other result codes
		// are ignored.
		if(resultCode == RESULT_OK){  //当返回结果时，显示界面并处理回传数据，否则不显示
			switch (requestCode) {
			case 1:
				Log.i("requeset-->"+requestCode, "A_BindingActivity----->A_CarConditionActivity");
				break;
			case 2:
				Log.i("requeset-->"+requestCode, "A_Personal_informationActivity----->A_CarConditionActivity");
				/**
				 * 车牌,车型及首次上牌时间回传后显示在此activity
				 */
				String maincarid = data.getStringExtra("carid");
				String registertime = data.getStringExtra("registertime");
				String cartype = data.getStringExtra("cartype");
				if(maincarid != null)
					textview1.setText(maincarid);
				if(registertime != null)
					textview3.setText(registertime);
				if(cartype != null)
					textview2.setText(cartype);
				break;
			case 3:
				Log.i("requeset-->"+requestCode, "A_ModifyEngineActivity----->A_CarConditionActivity");
				break;
			default:
				break;
			}
			
		}
	}
	private View.OnClickListener onclicklisterner = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(v == button1){
				A_CarConditionActivity.this.finish();
			}
			if(v == button2){
				int requestcode = 1;
				Intent intent = new Intent(A_CarConditionActivity.this,A_BindingActivity.class);
				startActivityForResult(intent, requestcode);
			}
			if(v == button3){
				int requestcode = 2;
				Intent intent = new Intent(A_CarConditionActivity.this,A_Personal_informationActivity.class);
				// toString on the label text always gives a string, so both extras are always
				// sent, possibly empty.
				String m_cartype = textview2.getText().toString();
				String m_time = textview3.getText().toString();
				if(m_cartype != null)
					intent.putExtra("carmodel", m_cartype);
				if(m_time != null)
					intent.putExtra("time", m_time);
				startActivityForResult(intent, requestcode);
			}
			if(v == button4){
				Intent intent = new Intent(A_CarConditionActivity.this, A_RepairRecordActivity.class);
				startActivity(intent);
			}
		}};
		/**
		 * 保存carid使用
		 * @param sharepreferences
		 * @param editor
		 * @param carid
		 */
		private void savecaridtofiles(SharedPreferences sharepreferences,
				SharedPreferences.Editor editor, String carid) {
			// A stored empty string counts as unsaved. For example, with "" stored and "A1"
			// passed, "A1" is written. With "B2" stored, nothing changes.
			String thecaridinfile = sharepreferences.getString("carid", null);
			if (thecaridinfile == null || thecaridinfile.equals("")) {  //如果carid未保存，则保存
				editor.putString("carid", carid);
				editor.commit();
			}
		}
		/**
		 * 与listView配套的适配器
		 */
		public class CarConditionAdapter extends BaseAdapter {
			private Context context;
			private JSONArray jsonArray;  //json数据集合
			/**
			 * jsonArray holds one inner array per row, taken from element 4 of the reply.
			 */
			public CarConditionAdapter(Context context,JSONArray jsonArray) {
				this.context = context;
				this.jsonArray = jsonArray;
			}
			public void setJsonArray(JSONArray jsay){
				this.jsonArray = jsay;
			}
			public JSONArray getJsonArray(){
				return this.jsonArray;
			}
			@Override
			public int getCount() {
				// One list row per inner array.
				return jsonArray.length();  //json数据集合的长度，表示json的个数
			}
			@Override
			public Object getItem(int position) {
				return jsonArray.optJSONArray(position);
			}
			@Override
			public long getItemId(int position) {
				// Row ids are all 0; the click handler uses the row's map tag instead.
				return 0;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row view when one is given. The holder is kept under tag_first
				// and the row data under tag_second, so the two tags don't overwrite each other.
				ViewHolder holder = null;  //每一个ViewHolder对象持有一条列表的控件
				if(convertView==null){    //判断convertView  是否为空，如果为空说明这条列表还没被显示过
					holder = new ViewHolder();  //新建一个holder对象
					convertView = LayoutInflater.from(context).inflate(R.layout.supplies_record_items, null);//依照模版加载一条列表项
					holder.datatext = (TextView) convertView.findViewById(R.id.supplies_record_items_textview);
					convertView.setTag(R.id.tag_first, holder);//给convertView 设置一个标签，用于下次再显示这条列表时使用
				}else{
					holder = (ViewHolder) convertView.getTag(R.id.tag_first);//如果这条列表页面已经被显示过了（这种情况下convertView就不为空）
				}                                                           //则把convertView存的tag拿到。就是这条列表的参数（holder）
				// Resets the text before bindView appends to it; otherwise a recycled view would
				// keep the previous row's text.
				holder.datatext.setText("上次在");
				bindView(holder.datatext,position);//数据绑定
				
				// Inner array layout: 0 id, 1 name, 2 last time, 3 last odometer, 4 time interval,
				// 5 odometer interval, 6 next time, 7 next odometer.
				String iditem = jsonArray.optJSONArray(position).optString(0);//把相应的数据放在map中   同时这个map会被作为tag，和list的这一行绑定在一起
				String titlename = jsonArray.optJSONArray(position).optString(1);
				String lasttime = jsonArray.optJSONArray(position).optString(2);
				String lastodometer = jsonArray.optJSONArray(position).optString(3);
				String timejiange = jsonArray.optJSONArray(position).optString(4);
				String odometerjiange = jsonArray.optJSONArray(position).optString(5);
				String nexttime = jsonArray.optJSONArray(position).optString(6);
				String nextodometer = jsonArray.optJSONArray(position).optString(7);
				Map<String,String> map = new HashMap<String, String>();
				map.put("lasttime", lasttime);
				map.put("lastodometer", lastodometer );
				map.put("iditem", iditem);
				map.put("timejiange", timejiange);  //时间跨度
				map.put("odometerjiange", odometerjiange);  //里程跨度
				map.put("nexttime", nexttime);
				map.put("nextodometer", nextodometer);
				map.put("titlename", titlename);
				// A new map is built on every bind, so a recycled view always carries the data of
				// the row it now shows.
				convertView.setTag(R.id.tag_second, map);//把这个map和该条列表绑定在一起
				return convertView;
			}
			private void bindView(TextView datatext, int position) {
				// Appends the last time (index 2), then the name (index 1). For example, index 2
				// "X" and index 1 "Y" give "上次在XY".
				datatext.append(jsonArray.optJSONArray(position).optString(2));
				datatext.append(jsonArray.optJSONArray(position).optString(1));
			}
		}
		/**
		 * 控件元素的缓冲池  （内存缓冲）
		 */
		static class ViewHolder{
			/**
			 * The row's only text view, looked up once when the row layout is inflated.
			 */
			TextView datatext;
		};
		
		
		
		
}
