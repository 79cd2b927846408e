/*
 * Shows four dial buttons for a dealer's contacts and lets the user call them. onCreate fills the
 * urgent-repair number and text from the application object, reads the device ID, then starts
 * Phone_Task. The task posts that ID, takes three name/number pairs from the JSON reply, saves
 * them to shared preferences and the application object, and puts them on screen. When the request
 * or parsing fails, the last saved pairs are shown instead. The number fields are shared by the
 * task and the click listener, which reads them only at click time.
 */
package com.dorbero.car4s.c0403;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbero.util.HttpUtil;
import com.raldedex.MyApp;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class PhoneActivity extends Activity {

	Button bt1, bt2, bt3,bt4;
	TextView t1, t2, t3, t4, t5;
	EditText td;
	ProgressDialog dialog;
	SharedPreferences preferences;
	final String FILE_NAME = "cra.xml";
	String hurry_number = null;// 急修电话
	String k_ser;// 客服电话
	String f_ser;// 服务电话
	private String x_ser;// 销售电话
    String content =null;
    String imgurl=null;
	private MyApp myapp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jiuyuan);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// clientid must be set here, before the task is started below, because doInBackground
		// sends it as the only request parameter.
		clientid = tm.getDeviceId();

		myapp = (MyApp) getApplication();
		bt1 = (Button) findViewById(R.id.bt1);
		bt2 = (Button) findViewById(R.id.bt2);
		bt3 = (Button) findViewById(R.id.bt3);
		bt4 = (Button) findViewById(R.id.bt4);
		callListener cal = new callListener();
		bt1.setOnClickListener(cal);
		bt2.setOnClickListener(cal);
		bt3.setOnClickListener(cal);
		bt4.setOnClickListener(cal);
		t1 = (TextView) findViewById(R.id.t1);
		t2 = (TextView) findViewById(R.id.t2);
		t3 = (TextView) findViewById(R.id.t3);
		t5 = (TextView) findViewById(R.id.t5);
		
		// With no urgent-repair entry on the application object, bt4 keeps its layout text and
		// hurry_number stays null.
		if(null != myapp.getTel()){
		    hurry_number= myapp.getTel().getTelephone();
		    content = myapp.getTel().getContent();
		    bt4.setText(hurry_number);
			t5.setText(content);
		}

		new Phone_Task().execute();
		
			
	}

	/**
	 * One instance serves all four buttons. It picks the number by view ID and dials it straight
	 * away with the CALL action rather than opening the dialer.
	 */
	private class callListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent("android.intent.action.CALL");
			if (v.getId() == R.id.bt1) {
				intent.setData(Uri.parse("tel:" + k_ser));
			} else if (v.getId() == R.id.bt2) {
				intent.setData(Uri.parse("tel:" + f_ser));
			} else if (v.getId() == R.id.bt3) {
				intent.setData(Uri.parse("tel:" + x_ser));
			}else if (v.getId() == R.id.bt4) {
				intent.setData(Uri.parse("tel:" + hurry_number));
			}
			
			// Numbers are read when the button is tapped, so bt1 to bt3 call whatever Phone_Task
			// has set by then.
			startActivity(intent);
		}

	}
	
	 @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			 boolean flag=false;
			// Back is consumed by returning true, so the screen closes only through the dialog's
			// confirm button, and cancel leaves it open.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
				flag=true;
			} else {
				flag= super.onKeyDown(keyCode, event);
			}
			return flag;
		

		}


	private String x_name = null;// 销售联系人
	private String f_name = null;// 服务联系人
	private String k_name = null;// 客服联系人
	final String FILE_NAME1 = "test.txt";
	String responses = null;
	String clientid;

	/**
	 * Does the request and JSON parsing off the main thread, then updates the views in
	 * onPostExecute on the main thread. The returned String is always null, so results travel
	 * through the outer fields, response_phone and array_phone.
	 */
	protected class Phone_Task extends AsyncTask<Void, Void, String> {
		private static final String FILE_PHONE_NAME = "phonecontent.txt";
		private SharedPreferences.Editor editor;
		private SharedPreferences phonepreferences;

		private String response_phone = null;

		@Override
		protected String doInBackground(Void... unused) {
			HashMap<String, String> phone_map = new HashMap<String, String>();
			// 封装参数
			phone_map.put("clientid", clientid);
			try {
				String path = "http://service.example:8880/com/u0403/mv1getadviserdetail.txt";
				// 发送请求
				response_phone = HttpUtil.postRequest(path, phone_map);
				System.out.println("获取所有电话的接口数据----》" + response_phone);
			} catch (Exception e) {
				Log.i("post-->1", "请求失败");
				e.printStackTrace();
			}

			// Opened even when the request failed, because onPostExecute then reads the saved
			// values from it.
			phonepreferences = getSharedPreferences("phonecontent.bin",
					MODE_PRIVATE);
			editor = phonepreferences.edit();
			if (response_phone != null) {
				try {
					// Each name sits two places before its number in the flat array: indices 2 and
					// 4 give the customer-service contact, 6 and 8 the service one, and 10 and 12
					// the sales one. optString returns an empty string for a missing index, so a
					// short array gives blank entries rather than an error.
					array_phone = new JSONArray(response_phone);
					k_name = array_phone.optString(2);
					k_ser = array_phone.optString(4);
			
					editor.putString("k_name", k_name);
					editor.putString("k_ser", k_ser + "");
					f_name = array_phone.optString(6);
					f_ser = array_phone.optString(8);

					editor.putString("f_name", f_name);
					editor.putString("f_ser", f_ser + "");

					x_name = array_phone.optString(10);
					x_ser = array_phone.optString(12);

					editor.putString("x_name", x_name);
					editor.putString("x_ser", x_ser + "");

					editor.commit();
					
					// Also copies the numbers onto the application object.
					myapp.phonek=k_ser;
					myapp.phonef=f_ser;
					myapp.phonex=x_ser;
					
					System.out.println("获取客服电话----》"
							+ phonepreferences.getString("k_ser", null));
					System.out.println("获取服务电话---》"
							+ phonepreferences.getString("f_ser", null));
					System.out.println("获取销售电话----》"
							+ phonepreferences.getString("x_ser", null));

				} catch (JSONException e) {

					e.printStackTrace();
					// An unreadable reply counts as none, so the saved numbers are shown.
					response_phone = null;
				}

			}

			return null;
		}

		private JSONArray array_phone = null;

		@Override
		protected void onPostExecute(String result) {
			// Covers a failed request or an unparsable reply. If nothing was ever saved, every
			// lookup returns its null default.
			if (response_phone == null) {

				k_ser = phonepreferences.getString("k_ser", null);
				bt1.setText(k_ser);
				f_ser = phonepreferences.getString("f_ser", null);
				bt2.setText(f_ser);
				x_ser = phonepreferences.getString("x_ser", null);
				bt3.setText(x_ser);
				t1.setText("客服:" + phonepreferences.getString("k_name", null));
				t2.setText("服务:" + phonepreferences.getString("f_name", null));
				t3.setText("销售:" + phonepreferences.getString("x_name", null));

			}
			// array_phone is set only when parsing succeeded, so exactly one of the two branches
			// runs.
			if (array_phone != null) {
				bt1.setText(k_ser);
				bt2.setText(f_ser);
				bt3.setText(x_ser);
				t1.setText("客服:" + k_name);
				t2.setText("服务:" + f_name);
				t3.setText("销售:" + x_name);
			}

		}
	}
}
