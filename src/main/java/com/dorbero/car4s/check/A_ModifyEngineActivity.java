/*
 * Lets the user edit the last odometer reading and last date for one maintenance item, showing the
 * interval and the previous and next values passed in the launching Intent. onCreate fills the
 * labels and prefills both fields. Tapping the date field opens a date picker through showDialog
 * and onCreateDialog, which writes a yyyy-MM-dd string back. Submit posts the device ID, paraid
 * and both fields on a background thread and stores the reply in the shared result field. The
 * Handler then dismisses the progress dialog and either finishes with RESULT_OK or reports a
 * network error and stays open.
 */
package com.dorbero.car4s.check;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import com.dorbero.car4s.c0403.R;
import com.dorbero.car4s.util.DialogUtil;
import com.dorbero.car4s.util.ToastUtil;
import com.dorbero.util.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class A_ModifyEngineActivity extends Activity {
	private Button button1, button2; //button1是返回按钮，button2是提交按钮
	private TextView titletext, text1, text2, text3, text4;//titletext是上面标题。text1也是标题（重复），text2是根据需求要提示用户按照需求操作。text3是上一次操作。text4是下一次需要的操作
	private EditText edittext1, edittext2;
	private String clientid, paraid, lasttime, lastodometer;
	private ProgressDialog dialog;
	/**
	 * Built on the main thread at submit and read by the worker thread's post.
	 */
	Map<String, String> map;
	/**
	 * Written by the worker thread before it sends its message, and read by the Handler only after
	 * that message arrives.
	 */
	String result = null;
	private Calendar c = null;	
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private int select_time = 1;
	/**
	 * Message codes: 01 means the post returned, 02 means it threw.
	 */
	public static final int MESSAGETYPE_01 = 1;
	public static final int MESSAGETYPE_02 = 2;
	 @Override  
	    protected void onCreate(Bundle savedInstanceState) {  
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.modify_engine);
	        titletext = (TextView) findViewById(R.id.modify_engine_textView1);
	        text1 = (TextView) findViewById(R.id.modify_engine_toptext1);
	        text2 = (TextView) findViewById(R.id.modify_engine_toptext2);
	        text3 = (TextView) findViewById(R.id.modify_engine_toptext3);
	        text4 = (TextView) findViewById(R.id.modify_engine_toptext4);
	        button1 = (Button) findViewById(R.id.modify_engine_button1);
			button2 = (Button) findViewById(R.id.modify_engine_button2);
			edittext1 = (EditText) findViewById(R.id.modify_engine_editText1);
			edittext2 = (EditText) findViewById(R.id.modify_engine_editText2);
			edittext2.clearFocus();
			button1.setOnClickListener(onclicklistener);
			button2.setOnClickListener(onclicklistener);
			// A click on the date field opens the date picker instead of relying on typing.
			edittext2.setOnClickListener(onclicklistener);
			Intent intent = getIntent();
			// Sent as the paraid parameter on submit; if the extra is absent it is null.
			paraid=intent.getStringExtra("id");
			String title = intent.getStringExtra("title");
			if (title != null) {
				titletext.setText(title);
				text1.setText(title);
			}
			String odometerjiange = intent.getStringExtra("odometerjiange");
			String timejiange = intent.getStringExtra("timejiange");
			if (odometerjiange != null && timejiange != null) {
				String text2data = "按照厂家要求，需要间隔"+timejiange+"个月,或者行驶"+odometerjiange+"公里后进行一次。";
				text2.setText(text2data);
			}
			// These locals hide the fields of the same name; the fields are only set when the user
			// submits.
			String lasttime = intent.getStringExtra("lasttime");
			String lastodometer = intent.getStringExtra("lastodometer");
			// Both values must be present to prefill; otherwise the fields start empty and submit
			// asks for input.
			if (lasttime != null && lastodometer != null) {
				String text3data = "上次时间:"+lasttime+" 当时行驶公里数是："+lastodometer+"最好在下面时间进行检查，判断是否需要进行此操作。";
				text3.setText(text3data);
				edittext1.setText(lastodometer);
				edittext2.setText(lasttime);
			} 
			String nexttime = intent.getStringExtra("nexttime");
			String nextodometer = intent.getStringExtra("nextodometer");
			if (nexttime != null && nextodometer != null) {
				String text4data = "下次检查时间:"+nexttime+" 下次检查时行驶公里数:"+nextodometer;
				text4.setText(text4data);
			}  
	    }
	 /**
	  * The deprecated Date constructor takes the year minus 1900 and a zero-based month, the same
	  * as DatePicker reports, so month 0 with day 5 formats as MM "01" and dd "05".
	  */
	 private String timeReversal(int year, int month, int day){
			 //初始化Formatter的转换格式。
		 SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			 Date curDate = new Date(year-1900,month,day);
			 String time = formatter.format(curDate);
			 return time;
		}
	private View.OnClickListener onclicklistener = new View.OnClickListener() {
		public void onClick(View v) {
			if(v == button1){
				A_ModifyEngineActivity.this.finish();
				return;
			}
			if(v == button2){
				// Only exactly empty text is rejected; spaces pass.
				if(edittext1.getText().toString().equals("") || edittext2.getText().toString().equals("")){
					Toast.makeText(A_ModifyEngineActivity.this, "请输入信息后再提交",
							Toast.LENGTH_SHORT).show();
				}else{
					// Not cancelable, so it stays until the Handler dismisses it on either
					// outcome.
					dialog = new ProgressDialog(A_ModifyEngineActivity.this);
					dialog.setTitle("正在连接");
					dialog.setMessage("请稍后");
					dialog.setCancelable(false);
					dialog.show();
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);  //获取系统 电话管理器  
					clientid = tm.getDeviceId();  //获取本机设备ID
					map = new HashMap<String, String>();
					lasttime = edittext2.getText().toString();
					lastodometer = edittext1.getText().toString();
					                             //调试信息                  
					Log.i("clientid", String.valueOf(clientid));
					Log.i("paraid", String.valueOf(paraid));
					Log.i("lasttime", lasttime);
					Log.i("lastodometer", lastodometer);
					map.put("clientid", clientid);
					map.put("paraid", paraid);
					map.put("lasttime", lasttime);
					map.put("lastodometer", lastodometer);
					// The post runs off the main thread, and the outcome returns through the
					// Handler rather than touching views directly.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String url = "http://api.example:8880/com/u0403/mv1setcarparameter.txt";
			                    // Any exception here, including from the logging below, sends
			                    // MESSAGETYPE_02.
			                    result = HttpUtil.postRequest(url,map);
			         			Log.i("result", result);
			         			handler.sendEmptyMessage(MESSAGETYPE_01);
							} catch (Exception e) {
								Log.i("result", String.valueOf(result));
								handler.sendEmptyMessage(MESSAGETYPE_02);
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
			if(v == edittext2){
				showDialog(select_time);
			}
		}
	};
	
	/**
	 * Created as a field during construction on the main thread, so handleMessage runs there and
	 * may update the UI.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGETYPE_01:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				} 
				try {
					// ToastUtil picks the success or failure text from the reply; a JSONException
					// is only logged, and the activity still finishes with RESULT_OK.
					ToastUtil.maketoast(A_ModifyEngineActivity.this, result, "修改成功", "修改失败");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent();
				A_ModifyEngineActivity.this.setResult(Activity.RESULT_OK, intent);
				A_ModifyEngineActivity.this.finish();
				break;
			case MESSAGETYPE_02:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// OK leaves once the message was read.
				DialogUtil.showDialog(A_ModifyEngineActivity.this, "网络异常", true);
				Intent intent1 = new Intent();
				// The activity is not finished, so the user can correct the input and submit
				// again.
				A_ModifyEngineActivity.this.setResult(Activity.RESULT_CANCELED, intent1);
				break;
			default:
				break;
			}
		}
	};
	 /**
	  * Activity caches the dialog after its first creation, so the picker starts on today's date
	  * only the first time it is shown.
	  */
	 public Dialog onCreateDialog(int id )  
	 {  
	        Dialog dialog = null;  
	        if(id == select_time){  
	        	c = Calendar.getInstance();
	        	dialog = new DatePickerDialog(  
	               this,  
	                 new DatePickerDialog.OnDateSetListener() {  
	  
	                    public void onDateSet(DatePicker dp, int year,  
	                            int month, int dayOfMonth) {  
	                    	// The picker's zero-based month is passed unchanged, because
	                    	// timeReversal expects that form.
	                    	String time = timeReversal(year, month, dayOfMonth);
	                    	edittext2.setText(time);
	                    }  
	                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),  
	                  c.get(Calendar.DAY_OF_MONTH));  
	        }  
	        return dialog;  
	    }  	
}
