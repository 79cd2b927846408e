/*
 * Collects a test-drive booking. Name and phone are prefilled from the "personalinformation"
 * preferences. The car model comes back from A_ModelsAndBrandActivity through onActivityResult,
 * and the date comes from a managed DatePickerDialog that writes into timetext. The submit button
 * checks these fields in order, gathers them with the device id and hands them to NetTask, which
 * posts them on a background thread while a non-cancelable ProgressDialog is shown. The reply is
 * reported by a toast in onPostExecute, and a failed request goes through handler, which dismisses
 * the dialog and shows a network-error dialog.
 */
package com.dorbero.car4s.service;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbero.car4s.CXiaoshouActivity;
import com.dorbero.car4s.c0403.R;
import com.dorbero.car4s.util.DialogUtil;
import com.dorbero.car4s.util.MyPattern;
import com.dorbero.car4s.util.ToastUtil;
import com.dorbero.util.HttpUtil;
import com.raldedex.MyApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class A_TestdrivesActivity extends Activity {
	private TextView title_text;
	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	private Button button5;
	private TextView timetext;
	private Calendar c = null;//时间选择器
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog; it is the only id this
	 * activity builds a dialog for.
	 */
	private int DATESELECT = 0;
	private EditText edittext1;//姓名
	private EditText edittext2;//电话
	private EditText edittext3;
	private EditText edittext4;
	private EditText edittext5;//备注
	private TextView textview1;
	private String customname;//姓名
	private String telephone;//电话
	private String wanttime;//时间
	private String cartype;//车型
	private String remark;//备注	
	private String clientid;//手机识别码
	/**
	 * Shared by the submit path and handler: it is rebuilt on each submission and the same
	 * instance is given to NetTask, so handler can dismiss it when the request fails.
	 */
	ProgressDialog dialog;
	/**
	 * What codes for handler; only MESSAGETYPE_02 is acted on.
	 */
	public static final int MESSAGETYPE_01 = 1;
	public static final int MESSAGETYPE_02 = 2;
	private SharedPreferences personalinfomationsharepreferences;//用户个人信息存储
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testdrives);
		title_text = (TextView)findViewById(R.id.textdrives_textView0);
		
		timetext = (TextView)findViewById(R.id.textdrives_timetext);	
		textview1 = (TextView)findViewById(R.id.textdrives_model_text);
		button1 = (Button)findViewById(R.id.textdrives_button1);
		button2 = (Button)findViewById(R.id.textdrives_button2);
		button3 = (Button)findViewById(R.id.textdrives_button3);
		button4 = (Button)findViewById(R.id.textdrives_button4);
		button5 = (Button)findViewById(R.id.textdrives_button5);
		//姓名
		edittext1 = (EditText)findViewById(R.id.textdrives_editText1);
		edittext2 = (EditText)findViewById(R.id.textdrives_editText2);
		//备注
		edittext5 = (EditText)findViewById(R.id.textdrives_editText5);
		
		button1.setOnClickListener(onclicklisterner);
		button2.setOnClickListener(onclicklisterner);
		button3.setOnClickListener(onclicklisterner);
		button4.setOnClickListener(onclicklisterner);
		button5.setOnClickListener(onclicklisterner);
		//tab获取菜单信息
		Intent intent = getIntent();
		int index = intent.getIntExtra("index", 0);
		Log.i("index", String.valueOf(index));
		MyApp app = (MyApp) getApplication();
		String title = intent.getStringExtra("title");
		if (title != null) {
			title_text.setText(title);
		}
		// Only read here: a stored name and phone under the keys "uername" and "telephone" prefill
		// the form, and a missing key leaves its field empty.
		personalinfomationsharepreferences = getSharedPreferences("personalinformation", Context.MODE_PRIVATE);
		//如果有存储的信息，就获取显示出来
		if (personalinfomationsharepreferences != null) {
			String uername = personalinfomationsharepreferences.getString("uername", null);
			String telephone = personalinfomationsharepreferences.getString("telephone", null);
			if (uername != null) {
				edittext1.setText(uername);
			}
			if (telephone != null) {
				edittext2.setText(telephone);
			}
		}
	}
	
	/**
	 * One listener serves all five buttons; each branch compares the clicked view by identity with
	 * the field it was found into.
	 */
	private View.OnClickListener onclicklisterner = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			if (v == button1) {
				finish();
			}
			if (v == button2) {
				Intent intent = new Intent(A_TestdrivesActivity.this,A_ModelsAndBrandActivity.class);
				// Request code 4 must match the check in onActivityResult, which copies the chosen
				// model into textview1.
				startActivityForResult(intent, 4);
			}
			if (v == button4) {
				Intent intent = new Intent(A_TestdrivesActivity.this,CXiaoshouActivity.class);
				startActivity(intent);
			}
			if (v == button5) {
				// Handled as a managed dialog, so onCreateDialog builds the picker only the first
				// time and later calls reuse it.
				showDialog(DATESELECT);
			}
			if (v == button3) {
				boolean judgment = true;
				// The loop body runs at most once: every failed check ends in return and a
				// complete pass ends in break.
				while (judgment) {
					// Checks run in the order name, phone, date, model, and the first empty one
					// shows its toast and stops the submission.
					if (edittext1.getText().toString().equals("")) {		
						Toast.makeText(A_TestdrivesActivity.this, "请输入您的姓名", Toast.LENGTH_SHORT).show();
						judgment = false;
						return;
					}else if (edittext2.getText().toString().equals("")) {		
						Toast.makeText(A_TestdrivesActivity.this, "请填写手机号码", Toast.LENGTH_SHORT).show();
						judgment = false;
						return;
					}
					else if (timetext.getText().toString().equals("")) {		
						Toast.makeText(A_TestdrivesActivity.this, "请选择预约时间", Toast.LENGTH_SHORT).show();
						judgment = false;
						return;						
					}else if (textview1.getText().toString().equals("")) {		
						Toast.makeText(A_TestdrivesActivity.this, "请选择车辆类型", Toast.LENGTH_SHORT).show();
						judgment = false;
						return;
					}
					if (edittext2.getText().toString().equals("")) {
						judgment = false;
						return;
					}
					// The phone is checked with MyPattern.valiNUM only after all fields are
					// filled; a false result blocks the request.
					boolean isnum = MyPattern.valiNUM(edittext2.getText().toString());
					if (!isnum) {//电话不全是数字
						Toast.makeText(A_TestdrivesActivity.this, "手机号码必须是数字", Toast.LENGTH_SHORT).show();
						judgment = false;
						return;
					}
					customname = edittext1.getText().toString();
					telephone = edittext2.getText().toString();
					wanttime = timetext.getText().toString();
					cartype = textview1.getText().toString();
					remark = edittext5.getText().toString();
					TelephonyManager telephonymanager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
					// The device id becomes clientid and is sent as the first form value after the
					// URL.
					clientid = telephonymanager.getDeviceId();
					Log.i("clientid", String.valueOf(clientid));
					Log.i("customname", customname);
					Log.i("telephone", telephone);
					Log.i("wanttime", wanttime);
					Log.i("cartype", cartype);
					Log.i("remark", remark);
					
					dialog = new ProgressDialog(A_TestdrivesActivity.this);
					dialog.setTitle("正在提交");
					dialog.setMessage("请稍后");
					dialog.setCancelable(false);
					
					String str1 = "http://server.example:8880/com/u0403/mv1sendrequest2.txt";
					// The argument order is fixed: doInBackground reads params[0] as the URL and
					// params[1] to params[6] as clientid, name, phone, date, model and remark.
					new NetTask(A_TestdrivesActivity.this, dialog).execute(str1,clientid,customname,telephone,wanttime,cartype,remark);
					break;
				}				
			}			
		}
	};
	
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (resultCode == RESULT_OK) {
			// A canceled pick returns a result other than RESULT_OK and leaves the model text as
			// it was, so an empty model still fails the submit check.
			if (requestCode == 4) {
				String result = data.getStringExtra("result");
				textview1.setText(result);
			}
		}
		
	}

	private String timeReversal(int year,int month,int day) {
		 SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		 // DatePicker gives a full year and a zero-based month; this Date constructor takes the
		 // year minus 1900 and also a zero-based month, so month 0 with day 5 formats as 01-05
		 // after the year.
		 Date curDate = new Date(year-1900, month, day);//所选日期	
		 String str = formatter.format(curDate);
		 return str;
	}
	
	 @Override
	 protected Dialog onCreateDialog(int id) {
		 Dialog dialog = null;
		 if (id == DATESELECT) {
			 // The picker opens on today's date; because the dialog is kept after first use, later
			 // openings are not reset to today.
			 c = Calendar.getInstance();
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {			
				@Override
				public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
					String datetext = timeReversal(year, month, dayOfMonth);
					timetext.setText(datetext);
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		}
		return dialog;
	}
		
		 /**
		  * Runs the booking POST off the main thread; its dialog field refers to the same
		  * ProgressDialog as the activity's field.
		  */
		 public class NetTask extends AsyncTask<String , Integer, String> {		
				private Context context;
				private ProgressDialog dialog = null;
				public NetTask(Context context,ProgressDialog dialog) {
					this.context = context;
					this.dialog = dialog;
				}
				@Override
				protected void onPreExecute() {
					// Shown on the main thread before the background work starts.
					dialog.show();
					super.onPreExecute();
				}
				
				@Override
				protected String doInBackground(String... params) {
					Log.i("doInBackground",params[0]);
					Log.i("doInBackground",params[1]);
					Log.i("doInBackground",params[2]);
					Log.i("doInBackground",params[3]);
					Log.i("doInBackground",params[4]);
					Log.i("doInBackground",params[5]);
					Log.i("doInBackground",params[6]);
					String result = null;
					 // Each value is sent under its own form key.
					 Map<String, String> rawParams = new HashMap<String, String>();
		             rawParams.put("clientid", params[1]);
		             rawParams.put("customname", params[2]);
		             rawParams.put("telephone", params[3]);
		             rawParams.put("wanttime", params[4]);
		             rawParams.put("cartype", params[5]);
		             rawParams.put("remark", params[6]);
		             try {
		                	result = HttpUtil.postRequest(params[0], rawParams);
		                	Log.i("result", result);
						} catch (Exception e) {
							// On failure the error is handed to handler so the UI work happens on
							// the main thread; result stays null and is still passed to
							// onPostExecute.
							handler.sendEmptyMessage(MESSAGETYPE_02);
							e.printStackTrace();		
						}
					return result;			
				}
				
				@Override
				protected void onPostExecute(String result) {
					// The dialog may already be gone if handler dismissed it after a failure,
					// hence the isShowing check.
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					try {
						// The reply and the success and failure texts go to ToastUtil.maketoast; a
						// JSONException from it is only printed.
						ToastUtil.maketoast(A_TestdrivesActivity.this,result,"提交成功","提交失败");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					super.onPostExecute(result);
				}
			}	
		 
		 /**
		  * Created with the activity, so it is bound to the main thread's looper and can run
		  * dialog work on behalf of doInBackground.
		  */
		 Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MESSAGETYPE_02: //请求服务器遇到异常
						// This is the activity's dialog field, the same instance NetTask shows.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						DialogUtil.showDialog(A_TestdrivesActivity.this, "网络异常", false);
						break;
					default:
						break;
					}
				}
			};
}
