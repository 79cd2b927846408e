/*
 * Shows the first level of a car brand and model picker. The carPar config is read from the
 * carmodel preference cache. When the cache is empty, a worker thread fetches and caches the
 * config, builds the adapter and signals the handler to attach it on the UI thread. Element 0 of
 * the config lists the brands, and element position+1 holds the data passed to the middle screen
 * for that brand. When that screen returns, the brand name and its result1 text are joined with a
 * slash and handed back to this screen's caller.
 */
package com.dorbero.car4s.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dorbero.car4s.c0403.R;
import com.dorbero.car4s.util.DialogUtil;
import com.dorbero.car4s.util.ModelsAndBrandAdapter;
import com.dorbero.util.HttpUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 第一次点击选择车型
 * 
 */
public class A_ModelsAndBrandActivity extends Activity {

	/* 全局变量  */
	private Button backbutton;
	private ListView listview;
	/**
	 * Row of the last tapped brand; onActivityResult uses it to look up the brand name.
	 */
	private int num;

	/* json缓存SharedPreferences */
	private SharedPreferences carmodelperferences;

	SharedPreferences.Editor editor;
	private ModelsAndBrandAdapter adapter;

	/* json变量 */
	private JSONArray jsonArray;
	private ProgressDialog dialog;

	/* 回调的参数常量 */
	public static final int MESSAGETYPE_01 = 1;
	public static final int MESSAGETYPE_02 = 2;

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 设置主界面
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.models_and_brand);
		// 获取本页所有组件对象
		listview = (ListView) this.findViewById(R.id.models_and_brand_listView1);
		backbutton = (Button) this.findViewById(R.id.models_and_brand_BackButton);

		/*
		 * 绑定事件
		 */

		backbutton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				A_ModelsAndBrandActivity.this.finish();
			}
		});

		// A cached reply is used with no network call, so it must have the same layout as a
		// fetched one.
		carmodelperferences = getSharedPreferences("carmodel", Context.MODE_PRIVATE);
		String json = carmodelperferences.getString("carmodeldata", null);
		if (json != null) {
			try {
				jsonArray = new JSONArray(json);
				adapter = new ModelsAndBrandAdapter(A_ModelsAndBrandActivity.this, jsonArray.optJSONArray(0));
				listview.setAdapter(adapter);
				System.out.println("汽车类型获取成功" + jsonArray.optJSONArray(0));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// 缓存中没有数据时从网络获取
			dialog = new ProgressDialog(A_ModelsAndBrandActivity.this);
			dialog.setCancelable(false);
			dialog.setTitle("正在连接");
			dialog.setMessage("请稍后");
			dialog.show();
			new Thread(new Runnable() {

				public void run() {
					try {
						String json = HttpUtil.getRequest(
								"http://config.example:8880/com/app/hv1getconfig.txt?module=carPar");

						// The reply is parsed before it is cached, so a reply that is not a JSON
						// array is never stored and the failure message is sent instead.
						jsonArray = new JSONArray(json);
						editor = carmodelperferences.edit();
						System.out.println("carmodel写入首选项之前--->" + json);
						editor.putString("carmodeldata", json);
						editor.commit();
						adapter = new ModelsAndBrandAdapter(A_ModelsAndBrandActivity.this, jsonArray.optJSONArray(0));
						// The adapter is attached in the handler because the list view may only be
						// changed on the UI thread.
						handler.sendEmptyMessage(MESSAGETYPE_01);
					} catch (Exception e) {
						handler.sendEmptyMessage(MESSAGETYPE_02);
						e.printStackTrace();
					}
				}
			}).start();
		}

		/*
		 * 点击对应的汽车品牌，进入二级车型列表
		 */
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(A_ModelsAndBrandActivity.this, A_ModelsAndBrand_MiddleActivity.class);
				num = position;
				// Offset by one because element 0 is the brand list; for example, tapping row 2
				// sends element 3.
				intent.putExtra("json", jsonArray.optJSONArray(position + 1).toString());
				Log.i("item", String.valueOf(position));
				// Request code 5 is the only code onActivityResult handles.
				A_ModelsAndBrandActivity.this.startActivityForResult(intent, 5);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 5:
				Intent intent = new Intent();
				// Joins the tapped brand's label with the returned text; for example, brand B and
				// result1 M give "B/M".
				intent.putExtra("result",
						jsonArray.optJSONArray(0).optJSONArray(num).optString(0) + "/"
								+ resultData.getStringExtra("result1"));
				// Finishing right after setResult passes the joined result straight back to the
				// screen that opened the brand list.
				this.setResult(RESULT_OK, intent);
				A_ModelsAndBrandActivity.this.finish();
				Log.i("requestCode=" + requestCode, "A_ModelsAndBrandActivity--->finish");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Handler传递消息以及处理事件
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case MESSAGETYPE_01:
				dialog.dismiss();
				listview.setAdapter(adapter);
				break;
			case MESSAGETYPE_02:
				dialog.dismiss();
				DialogUtil.showDialog(A_ModelsAndBrandActivity.this, "网络异常", false);
				break;
			}
		}
	};

}
