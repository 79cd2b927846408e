/*
 * Builds a repair-booking screen. onCreate fills the plate and phone fields from the carid and
 * personalinformation preferences, and one shared click listener handles all five buttons. The
 * service-type list and the date picker are managed dialogs built by onCreateDialog and keyed by
 * select_servicestype (0) and select_time (1). The type labels come from the mainmodel preference
 * cache or, when it is empty, from a network request whose parsed reply is then cached. On submit
 * the fields are checked in order, collected with the device id, and posted by NetTask, which
 * shows a progress dialog while the request runs and passes the reply to ToastUtil; a failed post
 * also signals the handler.
 */
package com.dorbero.car4s.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.dorbero.car4s.CFuwuActivity;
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

import org.json.JSONArray;
import org.json.JSONException;

// 维修预约界面
public class A_MaintainActivity extends Activity {

	private TextView title_text;// 上方的标题栏
	private TextView time_text;// 预约日期显示的文本
	ProgressDialog dialog;

	private SharedPreferences maintainmodelperferences;
	private SharedPreferences caridsharepreferences;
	private SharedPreferences personalinfomationsharepreferences;
	SharedPreferences.Editor editor;

	
	private Button button1;// 返回按钮(默认)
	private Button button2;// 选择服务类型按钮
	private Button button3;// 立即预约按钮
	private Button button4;// 取消按钮
	private Button button5;// 选择预约日期

	/* 用户绑定的手机号码 */
	private EditText edittext2;// 手机号码
	private TextView text_select_servicestype;// 选择服务类型的文本
	private EditText edittext5;// edittext5写入的内容就是用户对价格的备注
	private EditText edittext1;// 车牌号码

	private String clientid = null;// 客户端的IMEi号
	private String customname = null;// 用户姓名
	private String telephone = null;// 用户的手机号码
	private String carid = null;// 客户绑定的车号
	private String wanttime = null;// 用户选择的时间
	private String servicestype = null;// 所选的服务类型
	private String remark = null;// 用户对价格的备注

	private Boolean iSucess = false;// 判断网络是否连接成功
	/**
	 * Dialog id for the service-type list; both showDialog calls and onCreateDialog compare
	 * against it, so it must stay different from select_time.
	 */
	private int select_servicestype = 0;// 对话框显示服务类型
	private Calendar c = null;
	/**
	 * Dialog id for the date picker, 1 against select_servicestype's 0.
	 */
	private int select_time = 1;// 对话框显示时间日历
	String result = null;// 保存网络返回的结果
	/* 回调的参数常量 */
	public static final int MESSAGETYPE_01 = 1;
	/**
	 * NetTask sends this when the post throws, and the handler answers it with a network-error
	 * dialog; MESSAGETYPE_01 has no case in the handler.
	 */
	public static final int MESSAGETYPE_02 = 2;

	/**
	 * Labels for the service-type dialog, filled by initChoiceitemsArray; the dialog's click
	 * listener indexes it with the tapped row.
	 */
	private String[] choiceitems;// 存储服务类型的数组

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 设置主界面
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.maintain);
		Intent get = getIntent();
		Log.i("index", String.valueOf(get.getIntExtra("index", 0)));
		// 界面中的控件初始化
		title_text = (TextView) findViewById(R.id.maintain_textView0);
		time_text = (TextView) findViewById(R.id.maintain_time);
		
		
		MyApp app = (MyApp) getApplication();
		Intent intent = getIntent();
		String getString = intent.getStringExtra("title");
		// 如果传来了标题，则设置title_text
		if (getString != null) {
			this.title_text.setText(getString);
		}
		this.text_select_servicestype = (TextView) findViewById(R.id.maintain_text_item);// 维修服务类型
		button1 = (Button) this.findViewById(R.id.maintain_button1);// 返回按钮
		button2 = (Button) this.findViewById(R.id.maintain_Button2);// 选择服务类型按钮
		button3 = (Button) this.findViewById(R.id.maintain_button3);// 立即预约按钮
		button4 = (Button) this.findViewById(R.id.maintain_button4);// 取消按钮
		button5 = (Button) this.findViewById(R.id.maintain_Button5);// 选择预约日期按钮
		edittext1 = (EditText) this.findViewById(R.id.maintain_editText1);// 车拍号
		edittext2 = (EditText) this.findViewById(R.id.maintain_editText2);// 手机号码
		edittext5 = (EditText) this.findViewById(R.id.maintain_editText5);// 用户对价格的备注
		// 绑定按钮事件
		button1.setOnClickListener(this.onclicklistener);
		button2.setOnClickListener(this.onclicklistener);
		button3.setOnClickListener(this.onclicklistener);
		button4.setOnClickListener(this.onclicklistener);
		button5.setOnClickListener(this.onclicklistener);
		// 默认车牌号 绑定的车牌号码
		caridsharepreferences = getSharedPreferences("carid", Context.MODE_PRIVATE);
		// A saved plate prefills the field; with none, a dialog asks the user to bind a plate, but
		// the field can still be typed into and submitted.
		if (caridsharepreferences != null) {
			carid = caridsharepreferences.getString("carid", null);
			if (carid != null) {
				edittext1.setText(carid);
			} else {
				DialogUtil.showDialog(this, "请绑定车牌", false);
			}
		}
		// 默认手机号
		personalinfomationsharepreferences = getSharedPreferences("personalinformation", Context.MODE_PRIVATE);
		// The phone field is prefilled only when a number was stored; otherwise it starts empty
		// and is still checked at submit.
		if (personalinfomationsharepreferences != null) {
			String number = personalinfomationsharepreferences.getString("telephone", null);
			if (number != null) {
				edittext2.setText(number);
			}
		}
	}

	// 绑定页面上的事件
	private View.OnClickListener onclicklistener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == button1) {
				// 点击返回键返回之前的界面
				A_MaintainActivity.this.finish();

			}
			if (v == button2) {
				// 点击弹出维修服务类型选择框
				A_MaintainActivity.this.showDialog(select_servicestype);
			}
			if (v == button3) {
				// 判断车号栏是否为空或者手机号栏是否为空
				boolean a = true;
				// The loop body runs at most once: every failed check shows a toast and breaks,
				// and a successful submit also breaks. The order of the checks decides which
				// message the user sees first: plate, then date, then service type, then phone
				// digits.
				while (a) {
					if (edittext1.getText().toString().equals("")) {
						Toast.makeText(A_MaintainActivity.this, "请输入车牌号", Toast.LENGTH_SHORT).show();
						break;
					}
					if (time_text.getText().toString().equals("")) {
						Toast.makeText(A_MaintainActivity.this, "请选择预约日期", Toast.LENGTH_SHORT).show();
						break;
					}
					if (text_select_servicestype.getText().toString().equals("")) {
						Toast.makeText(A_MaintainActivity.this, "请选择维修内容", Toast.LENGTH_SHORT).show();
						break;
					}

					if (edittext2.getText() != null) {
						if (!MyPattern.valiNUM(edittext2.getText().toString())) {
							Toast.makeText(A_MaintainActivity.this, "手机号码必须是数字", Toast.LENGTH_SHORT).show();
							break;
						} else {
							// 到这步说明所有有问题都解决了，提交信息到服务器
							String customname = "dkjdkfj";
							// Values are re-read from the views here, so edits made after
							// onCreate's prefill are what gets sent.
							carid = edittext1.getText().toString();// 车牌号
							telephone = edittext2.getText().toString();// 手机号码
							wanttime = time_text.getText().toString();// 用户选择的时间
							remark = edittext5.getText().toString();// 消费者的预约价格备注
							servicestype = text_select_servicestype.getText().toString();// 服务类型

							/* 获取客户端的clientid (设备id) */
							TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
							// getDeviceId can return null; String.valueOf keeps the log line below
							// from printing a null reference.
							clientid = tm.getDeviceId();

							Log.i("clientid", String.valueOf(clientid));
							Log.i("customname", customname);
							Log.i("telephone", telephone);
							Log.i("carid", carid);
							Log.i("wanttime", wanttime);
							Log.i("servicestype", servicestype);
							Log.i("remark", remark);

							String address = "http://shop.example:8880/com/u0403/mv1sendrequest1.txt";

							// The argument order is fixed: doInBackground reads index 0 as the URL
							// and indexes 1 to 7 as clientid, customname, telephone, carid,
							// wanttime, servicestype and remark.
							new NetTask(A_MaintainActivity.this).execute(address, clientid, customname, telephone,
									carid, wanttime, servicestype, remark);
							break;
						}
					}

				}
			}
			// Starts the service screen without finishing this one, so this screen stays
			// underneath it on the back stack.
			if (v == button4) {
				// 点击取消键返回服务界面
				Intent it = new Intent(A_MaintainActivity.this, CFuwuActivity.class);
				A_MaintainActivity.this.startActivity(it);
			}
			if (v == button5) {
				// 点击时间后弹出选择时间对话框
				A_MaintainActivity.this.showDialog(select_time);
			}

		}
	};
	/**
	 * 网络请求
	 */
	public class NetTask extends AsyncTask<String, Integer, String> {
		/**
		 * Owner of the progress dialog; the click listener passes the enclosing activity.
		 */
		private Context context;
		private ProgressDialog dialog = null;

		public NetTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. The dialog cannot be cancelled, so the
			// user waits for the post, and onPostExecute dismisses it.
			dialog = new ProgressDialog(this.context);
			dialog.setTitle("正在提交");
			dialog.setMessage("请稍后");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			Log.i("doInBackground", params[0]);
			Log.i("doInBackground", params[1]);
			Log.i("doInBackground", params[2]);
			Log.i("doInBackground", params[3]);
			Log.i("doInBackground", params[4]);
			Log.i("doInBackground", params[5]);
			Log.i("doInBackground", params[6]);
			Log.i("doInBackground", params[7]);

			String result = null;
			// Form fields for the post; each value is taken from its fixed position in params.
			Map<String, String> map = new HashMap<String, String>();
			map.put("clientid", params[1]);
			map.put("customname", params[2]);
			map.put("telephone", params[3]);
			map.put("carid", params[4]);
			map.put("wanttime", params[5]);
			map.put("servicestype", params[6]);
			map.put("remark", params[7]);
			try {
				// On any exception, result stays null and that null reaches onPostExecute, while
				// the handler is also sent MESSAGETYPE_02.
				result = HttpUtil.postRequest(params[0], map);
				Log.i("result", result);
			} catch (Exception e) {
				e.printStackTrace();
				// 请求网络出现异常时调用了Handler发送消息
				handler.sendEmptyMessage(MESSAGETYPE_02);
			}
			return result;// 返回服务器传来的结果
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			try {
				// Runs on the UI thread. The raw reply, which is null after a failed post, goes to
				// ToastUtil with the success and failure texts, and a JSONException from it is
				// only logged.
				ToastUtil.maketoast(A_MaintainActivity.this, result, "提交成功", "提交失败");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	// 对话框
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// showDialog keeps the dialog it built for each id, so this branch and
		// initChoiceitemsArray normally run only on the first tap, and later taps reopen the same
		// list.
		if (id == select_servicestype) {
			this.initChoiceitemsArray();
			dialog = new AlertDialog.Builder(this).setTitle("选择维修的类型")
					// 初始化服务类型选项，选中后显示并关闭对话框
					.setSingleChoiceItems(choiceitems, 0, new DialogInterface.OnClickListener() {

						// Puts the tapped label into the service-type field and closes at once, so
						// one tap both picks and confirms.
						public void onClick(DialogInterface dialog, int which) {
							// 弹出对话框后，我们点击某一项，并显示出来
							text_select_servicestype.setText(choiceitems[which]);

							dialog.dismiss();
						}
					}).create();
		} else if (id == select_time) {
			// The picker first opens on the current date.
			c = Calendar.getInstance();
			dialog = new DatePickerDialog(A_MaintainActivity.this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
					String data = timeReversal(year, month, dayOfMonth);
					time_text.setText(data);
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		}

		return dialog;
	}

	/**
	 * 将选择的日期格式化为yyyy-MM-dd
	 */
	private String timeReversal(int year, int month, int day) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		// This Date constructor takes years since 1900 and a 0-based month, which is the month
		// DatePicker reports, so only the year is shifted. For example, month 0 and day 5 format
		// as ...-01-05.
		Date curDate = new Date(year - 1900, month, day); // 构造所选日期
		String timeStr = formatter.format(curDate);
		return timeStr;
	}

	/**
	 * 初始化维修服务类型
	 */
	private void initChoiceitemsArray() {
		// Cache layout: the stored string is a JSON array of arrays, and the first string of each
		// inner array is one label, so [["A",...],["B",...]] gives {"A","B"}.
		maintainmodelperferences = getSharedPreferences("mainmodel", Context.MODE_PRIVATE);
		/* 首先从缓存中获取是否存在 */
		String json = maintainmodelperferences.getString("mainmodeldata", null);
		JSONArray jsonArray = null;
		if (json != null) {
			try {
				jsonArray = new JSONArray(json);// 将相应的json字符串对应到成json数组变量
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonArray != null) {
				String str;
				choiceitems = new String[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++) {
					str = "";
					JSONArray array = jsonArray.optJSONArray(i);
					str = array.optString(0);
					choiceitems[i] = str;
				}
			} else {
				// An unparseable cache falls back to one empty label so the dialog still has a
				// row. Picking that row leaves the type text empty, which the submit check then
				// rejects.
				choiceitems = new String[] { "" };
			}

		} else {
			// 如果缓存中没有数据，则从网络获取
			String json2 = null;
			boolean flag = false;
			Map<String, String> map = new HashMap<String, String>();

			// Posts module=order. The reply is cached under mainmodeldata only after it parses as
			// a JSON array, so a bad reply is never stored and the fetch is tried again on a later
			// call.
			map.put("module", "order");
			try {
				json2 = HttpUtil.postRequest("http://shop.example:8880/com/u0403/hv1getconfig.txt", map);
				jsonArray = new JSONArray(json2);
				flag = true;
			} catch (Exception e) {
				Log.i("result", "fail");
				e.printStackTrace();
			} finally {
				// flag is true only after both the request and the parse succeeded.
				if (flag) {
					editor = maintainmodelperferences.edit();
					System.out.println("mainmodel写入首选项之前--->" + json2);
					editor.putString("mainmodeldata", json2);
					editor.commit();
					String str;
					choiceitems = new String[jsonArray.length()];
					for (int i = 0; i < jsonArray.length(); i++) {
						str = "";
						JSONArray array = jsonArray.optJSONArray(i);
						str = array.optString(0);
						choiceitems[i] = str;
					}
				} else {
					choiceitems = new String[] { "" };
				}
			}

		}

	}
	/**
	 * Handler传递消息以及处理事件
	 */
	Handler handler = new Handler() {
		// The handler is created on the UI thread, so messages that NetTask sends from its worker
		// thread are handled here on that thread.
		public void handleMessage(Message message) {
			switch (message.what) {

			case MESSAGETYPE_02:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Shows the network-error dialog; onPostExecute still runs afterwards with a null
				// result.
				DialogUtil.showDialog(A_MaintainActivity.this, "网络异常", false);
				break;
			}
		}
	};
}
