/*
 * Binds a licence plate to the device. Tapping submit shows a blocking progress dialog and posts
 * the plate, the entered verification code, the device ID and operatype "1" from a worker thread.
 * The worker reports the outcome to handler, which runs on the main thread. When ToastUtil reports
 * success for the reply, the plate is saved under "carid" in the "carid" preferences and the
 * screen closes.
 */
package com.dorbero.car4s.check;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorbero.car4s.c0403.R;
import com.dorbero.car4s.util.DialogUtil;
import com.dorbero.car4s.util.ToastUtil;
import com.dorbero.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class A_BindingActivity extends Activity {

	private String clientid;  //设备ID
	private String operatype="1";
	private String carid;  //车牌号
	private String identifyingcode;
	private ProgressDialog dialog;
	/**
	 * What-codes for handler: 01 means a reply arrived and 02 means the request threw.
	 */
	public static final int MESSAGETYPE_01 = 1;
	public static final int MESSAGETYPE_02 = 2;
	Map<String, String> map;
	/**
	 * Written by the worker thread before it sends MESSAGETYPE_01, then read by handler.
	 */
	String result=null;
	private Button button1,button2;
	private EditText edittext1,edittext2;
	private SharedPreferences caridsharepreferences;
	private SharedPreferences.Editor editor;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_license_number);
		button1=(Button) findViewById(R.id.bind_license_numberbutton1);
		button2=(Button) findViewById(R.id.bind_license_numberbutton2);
		edittext1=(EditText) findViewById(R.id.bind_license_numbereditText1);
		edittext2=(EditText) findViewById(R.id.bind_license_numbereditText2);
		button1.setOnClickListener(onclicklisterner);
		button2.setOnClickListener(onclicklisterner);
		caridsharepreferences = getSharedPreferences("carid", Context.MODE_PRIVATE);
		editor = caridsharepreferences.edit();
	}
	private View.OnClickListener onclicklisterner=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// button1 closes the screen without sending anything.
			if(v == button1){
				A_BindingActivity.this.finish();
			}
			if(v == button2){
				
				  dialog = new ProgressDialog(A_BindingActivity.this);
				 dialog.setTitle("正在提交");
				 dialog.setMessage("请稍后");
				 // Not cancelable, so the user cannot tap submit again until handler dismisses it.
				 dialog.setCancelable(false);
				 dialog.show();
				carid = edittext1.getText().toString();
				identifyingcode = edittext2.getText().toString();
				
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				clientid=tm.getDeviceId();
				map=new HashMap<String, String>();
				Log.i("clientid", String.valueOf(clientid));
				Log.i("operatype", operatype);
				Log.i("carid", carid);
				Log.i("identifyingcode", identifyingcode);
				map.put("clientid", clientid);
				map.put("operatype",operatype);
				map.put("carid", carid);
				map.put("identifyingcode", identifyingcode);
				   new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							String strUrl = "http://service.example:8880/com/u0403/mv1sendbindingcar.txt";
							result=HttpUtil.postRequest(strUrl, map);
							Log.i("result", result);
							// Sent only after result is assigned. Any exception in the post or the
							// log call sends MESSAGETYPE_02 instead.
							handler.sendEmptyMessage(MESSAGETYPE_01);
						} catch (Exception e) {
							handler.sendEmptyMessage(MESSAGETYPE_02);
							e.printStackTrace();
						}

					}
				}).start();
				
			}
		}
	};
	
	/**
	 * Created on the thread that builds the activity, so handleMessage runs there and may touch
	 * the dialog and finish the screen.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGETYPE_01:
				boolean ifsucess = false;
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// If the reply cannot be parsed as JSON, ifsucess stays false, nothing is saved
				// and the screen stays open for another try.
				try {
					ifsucess=ToastUtil.maketoastbyhost(A_BindingActivity.this, result);
					if(ifsucess && null!=carid){
						editor.putString("carid", carid);
						editor.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (ifsucess) {
					A_BindingActivity.this.finish();
				}
				break;
			case MESSAGETYPE_02:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// OK on the message leaves the screen.
				DialogUtil.showDialog(A_BindingActivity.this, "网络异常", true);
			}

		};
	};

}
