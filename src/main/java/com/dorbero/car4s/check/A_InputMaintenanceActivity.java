/*
 * Records a car's maintenance entry and posts it to a remote service. onCreate prefills the plate
 * from the "carid" preferences and, when the intent's operatype is "2", fills each field from the
 * intent so an existing log can be edited. The submit button checks the fields in order, builds
 * the parameter map and posts it on a worker thread. That thread stores the response in result and
 * signals handler, which on the UI thread closes the progress dialog and either hands the entered
 * values back to the caller or reports a network error. The service-type list comes from cached
 * preferences or, when nothing is cached, from a config request.
 */
package com.dorbero.car4s.check;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.dorbero.car4s.util.DialogUtil;
import com.dorbero.car4s.util.MyPattern;
import com.dorbero.car4s.util.ToastUtil;
import com.dorbero.util.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class A_InputMaintenanceActivity extends Activity {
	/**
	 * Message codes the upload thread sends to handler: 1 when a response came back, 2 when the
	 * request threw.
	 */
	public static final int MESSAGETYPE_01 = 1;
	public static final int MESSAGETYPE_02 = 2;
	private Button button1;
	private Button button2;
	private Button button3;
	private Button timeselectbutton;
	private EditText edittext1;
	private EditText edittext2;
	private EditText edittext4;
	private EditText edittext5;
	private TextView timetext;
	private ProgressDialog dialog = null;

	private int select_servicestype = 0;
	private Calendar calendar = null;
	private int select_time = 1;
	private String[] choiceitems;
	private TextView text_select_servicestype;
	/**
	 * Written by the upload thread before it sends MESSAGETYPE_01 and read by handler after that
	 * message arrives, so the message send orders the write before the read.
	 */
	String result=null;

	private SharedPreferences maintainmodelperferences;
	SharedPreferences.Editor editor;

	private SharedPreferences caridsharepreferences;

	// 从携带过来的信息
	private String operatype;
	private String servicelogid;
	private String carid;
	private String clientid;
	private String servicetype;
	private String servicetime;
	private String serviceodometer;
	private String serviceremark;
	Map<String, String> map;

	/**
	 * Set only when the caller passes a "fromtixing" extra; a successful submit then sets the
	 * result but leaves this screen open.
	 */
	private String fromtixing;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_maintenance_information);
		button1 = (Button) findViewById(R.id.input_maintenance_information_button1);
		button2 = (Button) findViewById(R.id.input_maintenance_information_button2);
		button3 = (Button) findViewById(R.id.input_maintenance_information_Button3);
		timeselectbutton = (Button) findViewById(R.id.input_maintenance_information_ButtonSelecttime);
		edittext1 = (EditText) findViewById(R.id.input_maintenance_information_editText1);
		edittext4 = (EditText) findViewById(R.id.input_maintenance_information_editText4);
		edittext5 = (EditText) findViewById(R.id.input_maintenance_information_editText5);
		timetext = (TextView) findViewById(R.id.input_maintenance_information_time);
		text_select_servicestype = (TextView) findViewById(R.id.input_maintenance_information_text_item);

		// 读取上次保存的carid
		caridsharepreferences = getSharedPreferences("carid", android.content.Context.MODE_PRIVATE);
		if (caridsharepreferences != null) {

			// Plate saved earlier under "carid"; in edit mode the intent's carid below overwrites
			// it.
			carid = caridsharepreferences.getString("carid", null);
			
			if (carid != null) {
				edittext1.setText(carid);
			}
		}

		button1.setOnClickListener(onclicklisterner);
		button2.setOnClickListener(onclicklisterner);
		button3.setOnClickListener(onclicklisterner);
		timeselectbutton.setOnClickListener(onclicklisterner);
		// 下面是从列表携带过来的信息
		fromtixing = getIntent().getStringExtra("fromtixing");

		operatype = getIntent().getStringExtra("operatype");
		if (operatype != null) {
			// "2" means editing an existing log identified by servicelogid; any other value leaves
			// a new entry form with only the saved plate filled in.
			if (operatype.equals("2")) {
				servicelogid = getIntent().getStringExtra("servicelogid");
				carid = getIntent().getStringExtra("carid");
				servicetype = getIntent().getStringExtra("servicetype");
				servicetime = getIntent().getStringExtra("servicetime");
				serviceodometer = getIntent().getStringExtra("serviceodometer");
				serviceremark = getIntent().getStringExtra("serviceremark");
				if (carid != null) {
					edittext1.setText(carid);
				}
				if (servicetype != null) {
					text_select_servicestype.setText(servicetype);
				}
				if (servicetime != null) {
					timetext.setText(servicetime);
				}
				if (serviceodometer != null) {
					edittext4.setText(serviceodometer);
				}
				if (serviceremark != null) {
					edittext5.setText(serviceremark);
				}
			}
		}
	}

	/** 点击事件监听 */
	private View.OnClickListener onclicklisterner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v == button1) {
				finish();
			}
			if (v == button3) {
				showDialog(select_servicestype);
			}
			if (v == timeselectbutton) {
				showDialog(select_time);
			}
			if (v == button2) {

				// 判断与空的情况
				boolean flag = true;
				// flag never changes; every path through the body ends in break or return, so the
				// loop runs at most once and serves only to stop at the first failing check after
				// its toast is shown.
				while (flag) {
					if (edittext1.getText().toString().equals("")) {
						Toast.makeText(A_InputMaintenanceActivity.this, "请输入车牌号", Toast.LENGTH_SHORT).show();
						break;
					}
					if (text_select_servicestype.getText().toString().equals("")) {
						Toast.makeText(A_InputMaintenanceActivity.this, "请选择维修类型", Toast.LENGTH_SHORT).show();
						break;
					}
					if (timetext.getText().toString().equals("")) {
						Toast.makeText(A_InputMaintenanceActivity.this, "请选择维修时间", Toast.LENGTH_SHORT).show();
						break;
					}
					if (edittext4.getText().toString().equals("")) {
						Toast.makeText(A_InputMaintenanceActivity.this, "请输入行驶公里数", Toast.LENGTH_SHORT).show();
						break;
					}
					// 判断输入的数值的格式
					if (!edittext4.getText().toString().equals("")) {

						// A non-numeric odometer returns from onClick rather than breaking; either
						// way no upload starts.
						if (!MyPattern.valiNUM(edittext4.getText().toString())) {
							Toast.makeText(A_InputMaintenanceActivity.this, "行驶公里数必须是数字", Toast.LENGTH_SHORT).show();

							return;
						}
					}

					carid = edittext1.getText().toString();
					servicetype = text_select_servicestype.getText().toString();
					servicetime = timetext.getText().toString();
					serviceodometer = edittext4.getText().toString();
					serviceremark = edittext5.getText().toString();

					// 开始上传
					// 获取手机的设备id
					TelephonyManager tm = (TelephonyManager) A_InputMaintenanceActivity.this.getSystemService(TELEPHONY_SERVICE);
					// The device id goes to the server as clientid, alongside the plate and entry
					// fields.
					clientid = tm.getDeviceId();
					map = new HashMap<String, String>();
					if (operatype.equals("2")) {

						Log.i("servicelogid", servicelogid);
					}
					map.put("clientid", clientid);
					map.put("carid", carid);
					map.put("operatype", operatype);
					// servicelogid is only read from the intent in edit mode, so for a new entry
					// it is null and put into the map as such.
					map.put("servicelogid", servicelogid);
					map.put("servicetype", servicetype);
					map.put("servicetime", servicetime);
					map.put("serviceodometer", serviceodometer);
					map.put("serviceremark", serviceremark);

					dialog = new ProgressDialog(A_InputMaintenanceActivity.this);
					dialog.setTitle("正在提交");
					dialog.setMessage("请稍后");
					dialog.show();

					// The HTTP post runs off the UI thread; only the result field and a message
					// code come back to the UI side.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String url = "http://api.example:8880/com/u0403/mv1setcarserviceactionlog.txt";
								result = HttpUtil.postRequest(url, map);
								Log.i("result", result);
								handler.sendEmptyMessage(MESSAGETYPE_01

								);
							} catch (Exception e) {
								Log.i("result", "fail");
								handler.sendEmptyMessage(MESSAGETYPE_02);
								e.printStackTrace();
							}
						}
					}).start();
					// Leaves the loop right after the thread starts, so one click sends one
					// submission.
					break;
				}
			}

		}
	};

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The handler is created as a field of the activity, so its messages are handled on
			// the thread that built the activity, where the dialog and views can be touched.
			switch (msg.what) {

			// 上传结果的返回信息做判断
			case MESSAGETYPE_01:
				// 取消对话框
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				Intent intent = new Intent();
				try {
					// The boolean returned by maketoast decides whether the values are handed
					// back; if it throws JSONException, no result is set and the screen stays
					// open.
					boolean ifsuccess = ToastUtil.maketoast(A_InputMaintenanceActivity.this, result, "提交成功", "提交失败,请重试");
					//如果是true就传回数据
					if(ifsuccess)
					{
						// carid here is the plate that was sent, as typed in edittext1.
						intent.putExtra("carid", carid);

						intent.putExtra("servicetype", servicetype);
						intent.putExtra("servicetime", servicetime);
						intent.putExtra("serviceodometer", serviceodometer);
						intent.putExtra("serviceremark", serviceremark);
						//然后回到那个界面

						setResult(Activity.RESULT_OK, intent);
						//如果不是从提醒页面来的的话就直接退出了
						if (fromtixing == null) {
							finish();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			// 上传异常做判断
			case MESSAGETYPE_02:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Nothing was saved: the caller gets no result, and OK leaves once the message was read.
				DialogUtil.showDialog(A_InputMaintenanceActivity.this, "网络异常", true);
				Intent intent1 = new Intent();
				setResult(Activity.RESULT_CANCELED, intent1);

				break;
			}
		}

	};

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog ids are the field values select_servicestype (0) and select_time (1); showDialog
		// caches the created dialog per id, so this list is built only on the first open and later
		// changes to the stored types are not seen until the activity is recreated.
		if (id == select_servicestype) {

			// choiceitems must be filled before the builder reads it on the next lines.
			initChoiceitemsArray();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("选择维修的类型");
			// Item 0 starts checked; tapping an item copies its label into the type text and
			// closes the dialog.
			builder.setSingleChoiceItems(choiceitems, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					text_select_servicestype.setText(choiceitems[which]);
					dialog.dismiss();

				}
			});
			dialog = builder.create();

		} else if (id == select_time) {
			// The date picker opens on the current date.
			calendar = Calendar.getInstance();
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker datePicker, int year, int month, int day) {
					String time = timeReversal(year, month, day);
					timetext.setText(time);
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

		}

		return dialog;
	}

	/**
	 * Fills choiceitems from the cached "mainmodeldata" string or, if none is cached, from a
	 * config request. Each element is itself an array whose first entry is the label shown, so
	 * [["A",...],["B",...]] yields {"A","B"}. A cache that fails to parse, or a request that
	 * fails, leaves a single empty item; picking it leaves the type text empty and submit then
	 * stops at the type check.
	 */
	private void initChoiceitemsArray() {
		JSONArray jay=null;
		maintainmodelperferences = getSharedPreferences("mainmodel", android.content.Context.MODE_PRIVATE);
		// 检测sharedpreference中有没有维修类型数据
		String mainmodeldata = maintainmodelperferences.getString("mainmodeldata", null);
		// 把数据转成JAY
		if (mainmodeldata != null) {
			try {
				jay = new JSONArray(mainmodeldata);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (jay != null) {
				choiceitems = new String[jay.length()];
				for (int x = 0; x < jay.length(); x++) {
					choiceitems[x] = jay.optJSONArray(x).optString(0);
				}
			} else {
				choiceitems = new String[] { "" };
			}
		} else {
			String URL = "http://api.example:8880/com/u0403/hv1getconfig.txt";
			Map<String, String> params = new HashMap<String, String>();
			params.put("module", "order");
			String id= null;
			 JSONArray jsonarray=null;
			try {
				// The request completes on the thread that opened the dialog before the list is
				// built.
				id = HttpUtil.postRequest(URL, params);
				jsonarray = new JSONArray(id);
				
			} catch (Exception e) {
				Log.i("result", "fail");
				e.printStackTrace();
			} finally
			{
				// The raw response is cached only when it parsed as an array, so a failed or
				// malformed reply is requested again the next time the list is built.
				if (jsonarray != null) {
					editor = maintainmodelperferences.edit();
					System.out.println("mainmodel写入首选项之前--->"+id);
					// 写入sharepreference
					editor.putString("mainmodeldata", id);
					editor.commit();
					// 可以展示出来了
					choiceitems = new String[jsonarray.length()];
					for (int x = 0; x < jsonarray.length(); x++) {
						choiceitems[x] = jsonarray.optJSONArray(x).optString(0);
					}
					return;
				} else {
					
					choiceitems = new String[] { "" };

				}
			}
	
		}

	}

	/**
	 * DatePicker months are 0-based, as is Date's month argument, so month passes straight through
	 * while the year is offset by 1900 as Date requires; a month index of 2 formats as "03".
	 */
	private String timeReversal(int year, int month, int day) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(year - 1900, month, day);
		return formatter.format(curDate);

	}
}
