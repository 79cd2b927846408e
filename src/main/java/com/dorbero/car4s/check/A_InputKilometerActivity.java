/*
 * Lets the user enter an odometer reading, remembers the last valid value in private preferences,
 * and posts it with the device id on a background thread. The worker stores the response in result
 * and signals the main-thread handler. The handler dismisses the progress dialog, shows the
 * outcome, and opens the car condition screen on success or failure alike before finishing.
 * button1 only closes the screen, and button2 skips straight to the condition screen.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorbero.car4s.c0403.R;
import com.dorbero.car4s.util.DialogUtil;
import com.dorbero.car4s.util.MyPattern;
import com.dorbero.car4s.util.ToastUtil;
import com.dorbero.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class A_InputKilometerActivity extends Activity{
	private Button button1;
	private Button button2;
	private Button button3;
	private EditText edittext;
	private String clientid;
	private String odometer;
	String result=null;
	Map<String, String> map ;
	public final static int MESSAGETYPE_01 = 1;//提交完成
	public final static int MESSAGETYPE_02 = 2;//网络异常
	//记录最后一次上传的里程表信息
	private SharedPreferences current_odometerperfenences;
	private SharedPreferences.Editor current_odometerperfenences_editor;
	//提交进度对话框
	private ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_kilometer);
		 //记录最后一次上传的里程表信息
		 current_odometerperfenences = getSharedPreferences("current_odometer",MODE_PRIVATE);
		 current_odometerperfenences_editor = current_odometerperfenences.edit();
		 // null on first use, so the field stays empty; afterwards it holds the last value that
		 // passed validation.
		 String last_input_odometer = current_odometerperfenences.getString("odometer", null);
		     //对应控件
		     button1 = (Button)findViewById(R.id.input_kilometer_button1);
		     button2 = (Button)findViewById(R.id.input_kilometer_button2);
		     button3 = (Button)findViewById(R.id.input_kilometer_button3);
		     edittext = (EditText)findViewById(R.id.input_kilometer_editText1);
		     //设置最后一次上传的数据
		     if(last_input_odometer != null)
		     {
		    	 edittext.setText(last_input_odometer);
		     }
		     button1.setOnClickListener(onclicklisterner);
		     button2.setOnClickListener(onclicklisterner);
		     button3.setOnClickListener(onclicklisterner);
	}
	
	  private View.OnClickListener onclicklisterner = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v==button1)
				{
					A_InputKilometerActivity.this.finish();
				}
				if(v==button2)
				{
					Intent intent = new Intent(A_InputKilometerActivity.this,A_CarConditionActivity.class);
					startActivity(intent);
					A_InputKilometerActivity.this.finish();
				}
				if(v==button3)
				{
					if(!edittext.getText().toString().equals(""))
					{
						// Both MyPattern checks must pass before anything is saved or sent;
						// otherwise only a toast is shown.
						if(MyPattern.valiNUM(edittext.getText().toString())&&MyPattern.COMEPARENUM_30wang(edittext.getText().toString()))
						{
							//记录最后一次上传的里程表信息
							current_odometerperfenences_editor.putString("odometer", edittext.getText().toString());
							// Saved before the request, so the value is remembered even if the
							// upload fails.
							current_odometerperfenences_editor.commit();
							
							dialog = new ProgressDialog(A_InputKilometerActivity.this);
							dialog.setTitle("\u6b63\u5728\u63d0\u4ea4");
							dialog.setMessage("\u8bf7\u7a0d\u540e");
							// Not cancelable, so the user waits until the handler dismisses it.
							dialog.setCancelable(false);
							dialog.show();
							TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);  
							clientid = tm.getDeviceId();
						    odometer = edittext.getText().toString();
						    
				 		    // map and result are fields shared with the worker thread and handler.
				 		    // result is written before the message is sent, so the handler reads
				 		    // the response to this request.
				 		    map = new  HashMap<String,String>();
							map.put("clientid", clientid);
							map.put("odometer", odometer);
							
							new Thread(new Runnable(){
							@Override
							public void run() {
							
							try	
							{
							String url = "http://api.example:8880/com/u0403/mv1sendcurrentodometer.txt";
							result = HttpUtil.postRequest(url,map); 
							
							// Any exception from postRequest sends MESSAGETYPE_02 instead, and
							// result keeps its earlier value.
							handler.sendEmptyMessage(MESSAGETYPE_01);
							
							}catch(Exception e)
							{
								handler.sendEmptyMessage(MESSAGETYPE_02);
								e.printStackTrace();
							}
						}
					}).start();
				}
				else
				{
					Toast.makeText(A_InputKilometerActivity.this, "\u8f93\u5165\u5185\u5bb9\u5fc5\u987b\u662f0~300000\u4e4b\u95f4\u7684\u6570\u5b57", Toast.LENGTH_SHORT).show();
				}
			}
			else{
				Toast.makeText(A_InputKilometerActivity.this, "\u8bf7\u8f93\u5165\u4fe1\u606f\u540e\u518d\u63d0\u4ea4", Toast.LENGTH_SHORT).show();
			}
			}
		}
	}; 
	//接收从子线程传进来的信息
		Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				// Runs on the thread that created the handler, the activity's main thread, so it
				// may touch the dialog and start activities.
				switch(msg.what)
				{
				case MESSAGETYPE_01:

					if(dialog!=null&&dialog.isShowing())
					{
						dialog.dismiss();
					}
					
					try {
						// Takes the raw response plus success and failure texts; a JSONException
						// is only logged, and navigation still follows.
						ToastUtil.maketoast(A_InputKilometerActivity.this, result,"\u63d0\u4ea4\u6210\u529f","\u63d0\u4ea4\u5931\u8d25");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					Intent intent = new Intent(A_InputKilometerActivity.this,A_CarConditionActivity.class);
					startActivity(intent);
					A_InputKilometerActivity.this.finish();
				break;
				case MESSAGETYPE_02:
					if(dialog!=null&&dialog.isShowing())
					{
						dialog.dismiss();
					}
					 // Both branches end by opening the condition screen and finishing, so this
					 // screen never stays open after a submit completes.
					 DialogUtil.showDialog(A_InputKilometerActivity.this,"\u7f51\u7edc\u5f02\u5e38", false);
					 Intent intent2 = new Intent(A_InputKilometerActivity.this,A_CarConditionActivity.class);
					 startActivity(intent2);
					 A_InputKilometerActivity.this.finish();
				break;
				}
			}
		
		};
}
