/*
 * Collects a vehicle's id, type and registration date plus an optional user name and telephone,
 * and submits them with the device id to a remote service. Fields are prefilled from the "carid"
 * and "personalinformation" shared preferences and from the launching intent's extras. The car
 * type comes back from A_ModelsAndBrandActivity and the date from a DatePickerDialog. Submitting
 * validates the fields, shows a progress dialog and posts on a background thread, which stores
 * name and telephone in preferences and signals the Handler. The Handler closes the activity with
 * RESULT_OK on success or shows a network error on failure.
 */
package com.dorbero.car4s.check;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.dorbero.car4s.service.A_ModelsAndBrandActivity;
import com.dorbero.car4s.util.DialogUtil;
import com.dorbero.car4s.util.MyPattern;
import com.dorbero.car4s.util.ToastUtil;
import com.dorbero.util.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class A_Personal_informationActivity extends Activity{
	/**
	 * Id passed to showDialog and matched in onCreateDialog; value 0.
	 */
	private int DATESELECT=0;
	private TextView textview1,datetext;
	private Button button1,button2,button3,datebutton;
	private EditText edittext1,edittext2,edittext3;
	private String Username,Telephone;
	private ProgressDialog dialog;
	/**
	 * The "personalinformation" file stores the name under the key "uername", which the submit
	 * threads must write with the same spelling.
	 */
	private SharedPreferences caridsharepreferences,personalinfomationsharepreferences;
	private SharedPreferences.Editor editor;
	Map<String, String> map;
	private String carid,registertime,clientid,cartype; 
	private Calendar c=null;
	public static final int MESSAGETYPE_01=1;
	public static final int MESSAGETYPE_02=2;
	/**
	 * Written by the background thread and read by the Handler once MESSAGETYPE_01 arrives on the
	 * main thread.
	 */
	String result=null;
	/**
	 * Set to a fresh empty Intent on submit and handed to setResult by the Handler.
	 */
	Intent intent =null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_information);
		textview1=(TextView)findViewById(R.id.personal_information_models_text);
		datetext=(TextView)findViewById(R.id.personal_information_date_show_text);
		button1=(Button)findViewById(R.id.personal_information_button1);
		button2=(Button)findViewById(R.id.personal_information_button2);
		button3=(Button)findViewById(R.id.personal_information_button3);
		datebutton=(Button)findViewById(R.id.personal_information_date_button);
		edittext1=(EditText)findViewById(R.id.personal_information_editText1);
		edittext2=(EditText)findViewById(R.id.personal_information_editText2);
		edittext3=(EditText)findViewById(R.id.personal_information_editText3);
		button1.setOnClickListener(onclicklisterner);
		button2.setOnClickListener(onclicklisterner);
		button3.setOnClickListener(onclicklisterner);
		datebutton.setOnClickListener(onclicklisterner);
		caridsharepreferences=getSharedPreferences("carid", MODE_PRIVATE);
		if (caridsharepreferences!=null) {
			carid=caridsharepreferences.getString("carid", null);
			if (carid!=null) {
				edittext1.setText(carid);
			}
		}
		personalinfomationsharepreferences=getSharedPreferences("personalinformation", MODE_PRIVATE);
		// A single editor is created here and shared by every submit thread.
		editor=personalinfomationsharepreferences.edit();
			if (personalinfomationsharepreferences!=null) {
				String name=personalinfomationsharepreferences.getString("uername", null);
				String telephone=personalinfomationsharepreferences.getString("telephone", null);
				if (name!=null) {
					edittext2.setText(name);
				}
				if (telephone!=null) {
					edittext3.setText(telephone);
				}
			}
		Intent intent=getIntent();
		// The launching intent must carry an extras bundle, because getExtras() returns null
		// otherwise; the "carmodel" and "time" extras themselves may be absent.
		String carmodel=intent.getExtras().getString("carmodel");
		String time=intent.getExtras().getString("time");
		if (carmodel!=null) {
			textview1.setText(carmodel);
		}
		if (time!=null) {
			datetext.setText(time);
		}
			
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so backing out of the model picker leaves the current type
		// text unchanged.
		if (resultCode==RESULT_OK) {
			switch (requestCode) {
			// Matches the request code 4 used by button2's startActivityForResult.
			case 4:
				cartype=data.getStringExtra("result");
				textview1.setText(cartype);
				break;

			default:
				break;
			}
		}
	}
	
	private View.OnClickListener onclicklisterner=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// These checks are separate ifs, but a click comes from one view, so at most one
			// branch runs.
			if (v==button1) {
				finish();
			}
			if (v==button2) {
				intent=new Intent(A_Personal_informationActivity.this,A_ModelsAndBrandActivity.class);
				startActivityForResult(intent, 4);
			}
			if (v==button3) {
				intent=new Intent();
				boolean flag=true;
				if (flag) {
					// The first empty field of id, type and date wins and blocks submission with a
					// toast; name is never required.
					if (edittext1.getText().toString().equals("")) {
						Toast.makeText(A_Personal_informationActivity.this, "请输入车牌号", Toast.LENGTH_SHORT).show();
					}else if (textview1.getText().toString().equals("")) {
						Toast.makeText(A_Personal_informationActivity.this, "请选择车辆类型", Toast.LENGTH_SHORT).show();
					}else if(datetext.getText().toString().equals("")){
						Toast.makeText(A_Personal_informationActivity.this, "请选择登记日期", Toast.LENGTH_SHORT).show();
					}else if (!edittext3.getText().toString().equals("")) {
						if (!MyPattern.valiNUM(edittext3.getText().toString())) {
							Toast.makeText(A_Personal_informationActivity.this, "电话号码必须是数字", Toast.LENGTH_SHORT).show();
						}else{
						// The dialog is not cancelable, so the user waits until the Handler
						// dismisses it on either outcome.
						dialog=new ProgressDialog(A_Personal_informationActivity.this);
						dialog.setTitle("正在提交");
						dialog.setMessage("请稍后");
						dialog.setCancelable(false);
						dialog.show();
						carid=edittext1.getText().toString();
						Username=edittext2.getText().toString();
						Telephone=edittext3.getText().toString();
						registertime=datetext.getText().toString();
						cartype= textview1.getText().toString();
						TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						// TelephonyManager.getDeviceId needs the phone-state permission; its value
						// is sent as "clientid".
						clientid=tm.getDeviceId();
					// The map is a field, so the thread reads the map built by the most recent
					// submit.
					map= new HashMap<String, String>();
					map.put("clientid",clientid );
					map.put("carid",carid );
					map.put("cartype",cartype );
					map.put("registertime",registertime );
					map.put("username",Username );
					map.put("telephone", Telephone);
	
					// The network call runs off the UI thread; results return only through the
					// Handler.
					new Thread(new Runnable() {				
						@Override
						public void run() {
							try {
								String url="http://service.example:8880/com/u0403/mv1setcardetail.txt";
								result=HttpUtil.postRequest(url, map);
								if (Username!=null) {
									editor.putString("uername", Username);
								}
								if (Telephone!=null) {
									editor.putString("telephone", Telephone);
								}
								editor.commit();
								Log.i("result", result);
								handler.sendEmptyMessage(MESSAGETYPE_01);
							} catch (Exception e) {
								// Any exception in the request or logging sends MESSAGETYPE_02,
								// but name and telephone are still saved.
								handler.sendEmptyMessage(MESSAGETYPE_02);
								if (Username!=null) {
									editor.putString("uername", Username);
								}
								if (Telephone!=null) {
									editor.putString("telephone", Telephone);
								}
								editor.commit();
								e.printStackTrace();
							}							
						}
					}).start();
					}
					}else{
						dialog=new ProgressDialog(A_Personal_informationActivity.this);
						dialog.setTitle("正在提交");
						dialog.setMessage("请稍后");
						dialog.setCancelable(false);
						dialog.show();
						carid=edittext1.getText().toString();
						Username=edittext2.getText().toString();
						Telephone=edittext3.getText().toString();
						registertime=datetext.getText().toString();
						cartype= textview1.getText().toString();
						TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						clientid=tm.getDeviceId();
					map= new HashMap<String, String>();
					map.put("clientid",clientid );
					map.put("carid",carid );
					map.put("cartype",cartype );
					map.put("registertime",registertime );
					map.put("username",Username );
					map.put("telephone", Telephone);
					new Thread(new Runnable() {				
						@Override
						public void run() {
						try {
							String url="http://service.example:8880/com/u0403/mv1setcardetail.txt";
							result=HttpUtil.postRequest(url, map);
							Log.i("result", result);
							// In this branch the success message goes out before the preferences
							// commit, the reverse of the order above.
							handler.sendEmptyMessage(MESSAGETYPE_01);
							if (Username!=null) {
								editor.putString("uername", Username);
							}
							if (Telephone!=null) {
								editor.putString("telephone", Telephone);
							}
							editor.commit();
						} catch (Exception e) {
							handler.sendEmptyMessage(MESSAGETYPE_02);
						if (Username!=null) {
							editor.putString("uername", Username);
						}
						if (Telephone!=null) {
							editor.putString("telephone", Telephone);
						}
						editor.commit();
						e.printStackTrace();
						}
						}
					}).start();
					}	
				}
			}
			if (v==datebutton) {
				// With showDialog, the Activity creates the dialog once and reuses it, so the
				// picker opens at the date of its first creation.
				showDialog(DATESELECT);
			}
		}
	};
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		// Any other id returns null, meaning no dialog.
		if (id==DATESELECT) {
			c=Calendar.getInstance();
			return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {								
					@Override
					public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
						// DatePicker months are zero-based, like Date's, so month is passed
						// unchanged; month index 2 formats as "03".
						String time=timeReversal(year, month, dayOfMonth);
						datetext.setText(time);
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		}
		return dialog;
	}
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views and the dialog.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGETYPE_01:
					if (dialog!=null&&dialog.isShowing()) {
						dialog.dismiss();
					}
					boolean ifsucess=false;
					try {
						// maketoast reads the server result, shows the success or failure text and
						// returns whether it succeeded. A JSONException leaves ifsucess false and
						// the activity open.
						ifsucess = ToastUtil.maketoast(A_Personal_informationActivity.this, result, "提交成功", "提交失败,请重试");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if (ifsucess) {
						// Passes the empty Intent created on submit back to the caller.
						setResult(RESULT_OK, intent);
						finish();
					}
					break;
				case MESSAGETYPE_02:
					if (dialog!=null&&dialog.isShowing()) {
						dialog.dismiss();
					}
					DialogUtil.showDialog(A_Personal_informationActivity.this, "网络异常",true);
					// The result is set to cancelled but the activity stays open, so the user can
					// submit again.
					setResult(RESULT_CANCELED, intent);
					break;
				default:
					break;
				}
		}			
		};		
		private String timeReversal(int year,int month,int day){
			// A new formatter on each call yields the yyyy-MM-dd string shown in datetext and sent
			// as "registertime".
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
			Date curDate = new Date(year-1900, month, day);//Date counts years from 1900
			String str = formatter.format(curDate);
			return str;
		}
}
