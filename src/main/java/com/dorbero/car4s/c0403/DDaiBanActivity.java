/*
 * Shows one reminder's detail and reports what the user did with it. On creation it reads the
 * reminder number and a tag from the launching intent, then runs Atask_Detail. That task posts the
 * device id and number to the detail endpoint and fills the date, title and content views from the
 * reply. Each button may post a state change to the set-state endpoint through a background task,
 * with opera 1 for back and service and opera 2 for know and done, and then leaves the screen. Two
 * boolean flags, set by those tasks and read by the click handler, suppress later posts once one
 * has returned.
 */
package com.dorbero.car4s.c0403;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorbero.car4s.CFuwuActivity;
import com.dorbero.car4s.check.A_InputMaintenanceActivity;
import com.dorbero.car4s.util.DialogUtil;
import com.dorbero.util.HttpUtil;
import com.raldedex.MyApp;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class DDaiBanActivity extends Activity {
	String wid = null;
	/**
	 * Reminder id from the intent extra "number"; every request sends it as remindid.
	 */
	String number = null;
	String update = null;
	String response = null;
	/**
	 * Filled from the telephony device id in onCreate and sent as clientid with every request.
	 */
	String clientid = null;
	String operatype = "1";
	String fromtixing = "fromtixing";//给检验项目传值的标记
	/**
	 * Value of the intent's "remindtag" extra, 0 when absent; the know and done buttons broadcast
	 * it as delete_remind.
	 */
	private int remindtag = 0;
	/**
	 * Set by Atask_Back once its opera 1 post returns without throwing; back and service skip
	 * posting while either flag is true.
	 */
	private boolean ifoperatype_1 = false;
	/**
	 * Set by Atask_Done or Atask_Known once an opera 2 post returns without throwing; no button
	 * posts again after that.
	 */
	private boolean ifoperatype_2 = false;
	private Button backbt, konw, service, done;
	private TextView x_content, x_title, x_title_date;
	protected static final int DAIBAN_RESULT = 0;
	protected static final int EXECPTION_RESULT = 1;
	ProgressDialog dialog;
	private MyApp myApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daiban);
		
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		clientid = manager.getDeviceId();
		x_content = (TextView) this.findViewById(R.id.xcontent);
		x_title = (TextView) this.findViewById(R.id.xtitle);
		x_title_date = (TextView) this.findViewById(R.id.xtitle_date);
		
		Intent intent = getIntent();
		wid = intent.getStringExtra("wid");
		//要传递到setremindstate上的数据
		number = intent.getStringExtra("number");
		remindtag = intent.getIntExtra("remindtag", 0);
		
		dialog = new ProgressDialog(this);
		dialog.setTitle("正在请求数据");
		dialog.setMessage("请稍后");
		// Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
		dialog.setCancelable(false);
		// Started before the listeners are set; the modal dialog keeps clicks off the buttons
		// until the reply is handled.
		new Atask_Detail().execute();

		backbt = (Button) findViewById(R.id.backbt);
		konw = (Button) findViewById(R.id.konw);
		service = (Button) findViewById(R.id.service);
		done = (Button) findViewById(R.id.done);

		Listener lis = new Listener();
		backbt.setOnClickListener(lis);
		konw.setOnClickListener(lis);
		service.setOnClickListener(lis);
		done.setOnClickListener(lis);
	}
	/**
	 * Fetches the detail off the UI thread; results reach onPostExecute through this task's
	 * fields, not the return value, which is always null.
	 */
	protected class Atask_Detail extends AsyncTask<String, Void, String> {
		private String response_list;
		private String xcontent, xtitle, xtitle_date;
		private String phnumber;

		

		@Override
		protected void onPreExecute() {
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> maps = new HashMap<String, String>();
			maps.put("clientid", clientid);
			maps.put("remindid", number);
					try {
						String url = "http://server.example:8880/com/u0403/mv1getreminditemdetail.txt";
						// If postRequest throws, response_list keeps its initial null and the
						// parse below is skipped.
						response_list = HttpUtil.postRequest(url, maps);
						if(null == response_list)
						{
							System.out.println("空值直接返回");
							return null;
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						System.out.println("没有返回直接执行");
						if (response_list != null) {
							// The reply is a positional JSON array; optString gives an empty
							// string, not null, for a missing index, so an array of 6 items fills
							// the date but leaves title and content empty.
							JSONArray info_array = new JSONArray(response_list);
							
							xtitle_date = info_array.optString(5);
							xtitle = info_array.optString(7);
							xcontent = info_array.optString(8);
							
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// An unreadable reply is shown as a network error.
						response_list = null;
					}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();

			}

			// A null response, from a null return, a thrown request or an unreadable reply, shows
			// the network error dialog and leaves the views untouched.
			if (response_list == null) {
				DialogUtil.showDialog(DDaiBanActivity.this, "网络异常,请重新请求数据", false);
			}
			// After a successful parse all three strings are non-null, so this passes whenever
			// response_list is non-null.
			if(response_list !=null && xtitle !=null && xcontent !=null && xtitle_date!=null){
				x_title.setText(xtitle);
				x_content.setText(xcontent);
				x_title_date.setText(xtitle_date);
			}
			

		
		}
	}

	/**
	 * Posts opera 1 with no pre or post step; nothing on screen shows the result.
	 */
	@SuppressWarnings("static-access")
	private class Atask_Back extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... urls) {
			HashMap<String, String> maps = new HashMap<String, String>();
			maps.put("clientid", clientid);
			maps.put("remindid", number);
			maps.put("opera", "1");
			try {
				String url = "http://server.example:8880/com/u0403/mv1setremindstate.txt";
				HttpUtil.postRequest(url, maps);
				ifoperatype_1 = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}
  
	/**
	 * Posts opera 2 for the done button.
	 */
	private class Atask_Done extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... urls) {
			
			HashMap<String, String> maps = new HashMap<String, String>();
			maps.put("clientid", clientid);
			maps.put("remindid", number);
			maps.put("opera", "2");
			
			try {
				String url = "http://server.example:8880/com/u0403/mv1setremindstate.txt";
				HttpUtil.postRequest(url, maps);
				ifoperatype_2 = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}

	}

	/**
	 * Sends the same request as Atask_Done, opera 2 to the same endpoint, for the know button.
	 */
	@SuppressWarnings("static-access")
	private class Atask_Known extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... urls) {
			HashMap<String, String> maps = new HashMap<String, String>();
			maps.put("clientid", clientid);
			maps.put("remindid", number);
			maps.put("opera", "2");
			
			try {
				String url = "http://server.example:8880/com/u0403/mv1setremindstate.txt";
				HttpUtil.postRequest(url, maps);
				ifoperatype_2 = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;

		}

	}

	/**
	 * Dispatches on the clicked view's id; each branch may start a set-state task, then leaves
	 * this screen.
	 */
	private class Listener implements View.OnClickListener {

		@SuppressWarnings("static-access")
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Intent intentremind = null;
			if (v.getId() == R.id.backbt) {
				// Back posts opera 1 only when no earlier post has succeeded, then opens
				// DGroupActivity without finishing this activity.
				Atask_Back atask_add = new Atask_Back();
				// 没有执行setremindstate的请求
				if (ifoperatype_2 == false && ifoperatype_1 == false) {
					atask_add.execute();
				}
				intent.setClass(DDaiBanActivity.this, DGroupActivity.class);
				DDaiBanActivity.this.startActivity(intent);
			} else if (v.getId() == R.id.konw) {
				Atask_Known atask_known = new Atask_Known();
				// Know posts opera 2 unless one has already succeeded, broadcasts remindtag on
				// action android.com.remind, then finishes.
				if (ifoperatype_2 == false) {
					atask_known.execute();
				}
				  intentremind = new Intent("android.com.remind");
	        	 intentremind.setAction("android.com.remind");
	   			 intentremind.putExtra("delete_remind", remindtag);
	   			 DDaiBanActivity.this.sendBroadcast(intentremind);
				DDaiBanActivity.this.finish();
			} else if (v.getId() == R.id.service) {

				// Service makes the same post as back, then opens CFuwuActivity.
				Atask_Back atask_add = new Atask_Back();
				if (ifoperatype_2 == false && ifoperatype_1 == false) {
					atask_add.execute();
				}
				intent.setClass(DDaiBanActivity.this, CFuwuActivity.class);
				DDaiBanActivity.this.startActivity(intent);
			} else if (v.getId() == R.id.done) {
				 // Done broadcasts first, then posts opera 2 if none has succeeded, and opens the
				 // maintenance input screen with operatype "1" and the fromtixing marker.
				 intentremind = new Intent("android.com.remind");
	        	 intentremind.setAction("android.com.remind");
	   			 intentremind.putExtra("delete_remind", remindtag);
	   			 DDaiBanActivity.this.sendBroadcast(intentremind);
				Atask_Done atask_do = new Atask_Done();
				if (ifoperatype_2 == false) {
					atask_do.execute();
				}
				intent.setClass(DDaiBanActivity.this, A_InputMaintenanceActivity.class);
				intent.putExtra("operatype", operatype);
				intent.putExtra("fromtixing", fromtixing);
				DDaiBanActivity.this.startActivity(intent);
			}

		}
	}

}
