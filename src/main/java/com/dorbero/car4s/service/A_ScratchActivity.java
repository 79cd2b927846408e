/*
 * Sends a scratch report: the typed description, the saved car id, the device id and the pictures
 * in up to four slots. Send shows a progress dialog that cannot be cancelled and starts a thread,
 * which uploads each filled slot, posts the form with the stored URLs and leaves the reply in
 * result. The thread then sends MESSAGETYPE_01 after a completed post, or MESSAGETYPE_02 on an
 * exception, to handler, which runs on the UI thread, closes the dialog and reports the outcome.
 */
package com.dorbero.car4s.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbero.car4s.c0403.R;
import com.dorbero.car4s.util.DialogUtil;
import com.dorbero.car4s.util.ToastUtil;
import com.dorbero.util.HttpUtil;
import com.dorbero.util.JSONQuery;
import com.raldedex.MyApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

// 小刮蹭：上传图片和描述
public class A_ScratchActivity extends Activity {
	public static final int MESSAGETYPE_01 = 1;
	public static final int MESSAGETYPE_02 = 2;
	private Button button1;// 返回
	private Button button2;// 发送
	private EditText edittext1;// 描述
	private PictureSlots pictures;
	private ProgressDialog dialog;
	private String uploadurl;
	/**
	 * Written by the worker before it sends its message and read in handleMessage after it
	 * arrives, so the message orders the two.
	 */
	String result = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scratch);
		MyApp myapp = (MyApp) getApplication();
		uploadurl = myapp.getImagpath().getSerpath();
		String title = getIntent().getStringExtra("title");
		// The title extra is optional; without it the layout's own text stays.
		if (title != null) {
			((TextView) findViewById(R.id.scratch_textView1)).setText(title);
		}
		button1 = (Button) findViewById(R.id.scratch_button1);
		button2 = (Button) findViewById(R.id.scratch_button2);
		edittext1 = (EditText) findViewById(R.id.scratch_editText1);
		pictures = new PictureSlots(this, R.id.scratch_imageView1, R.id.scratch_imageView2,
				R.id.scratch_imageView3, R.id.scratch_imageView4);
		button1.setOnClickListener(onclicklistener);
		button2.setOnClickListener(onclicklistener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		pictures.onActivityResult(requestCode, resultCode, data);
	}

	private View.OnClickListener onclicklistener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == button1) {
				finish();
			}
			if (v == button2) {
				dialog = new ProgressDialog(A_ScratchActivity.this);
				dialog.setTitle("正在提交");
				dialog.setMessage("请稍后");
				dialog.setCancelable(false);
				dialog.show();
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				final Map<String, String> map = new HashMap<String, String>();
				map.put("clientid", tm.getDeviceId());
				// Null when no car id was ever saved; HttpUtil then sends the field empty.
				map.put("carid", getSharedPreferences("carid", Context.MODE_PRIVATE).getString("carid", null));
				map.put("remark", edittext1.getText().toString());
				new Thread(new Runnable() {
					public void run() {
						// 先上传图片，得到的地址拼成 "[u1,u2,]"
						int imgnum = 0;
						String imgurl = "[";
						for (String path : pictures.paths) {
							if (!path.equals("")) {
								String url = JSONQuery.uploadFile(path, uploadurl);
								// A failed upload is skipped and not counted: with slots 1 and 3
								// filled and slot 3 failing, imgnum is 1 and Imgurl is "[u1,]".
								if (!url.equals("error")) {
									imgurl = imgurl + url + ",";
									imgnum++;
								}
							}
						}
						map.put("imgnum", String.valueOf(imgnum));
						// Each URL keeps its trailing comma; with no picture at all the fields are
						// "0" and "[]".
						map.put("Imgurl", imgurl + "]");
						try {
							result = HttpUtil.postRequest("http://server.example:8880/com/u0403/mv1sendrequest3.txt", map);
							handler.sendEmptyMessage(MESSAGETYPE_01);
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(MESSAGETYPE_02);
						}
					}
				}).start();
			}
		}
	};

	/**
	 * Created while the activity is built on the UI thread, so its messages are handled there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (msg.what == MESSAGETYPE_01) {
				try {
					// A JSONException from ToastUtil is only printed.
					ToastUtil.maketoast(A_ScratchActivity.this, result, "提交成功", "提交失败");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				DialogUtil.showDialog(A_ScratchActivity.this, "网络异常", false);
			}
		}
	};
}
