/*
 * Shows the last level of the car model picker from the JSON array passed in the json2 extra. It
 * lists that array's element 2 and returns the tapped entry to the caller as result3.
 */
package com.dorbero.car4s.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dorbero.car4s.c0403.R;
import com.dorbero.car4s.util.ModelsAndBrandAdapter;

import org.json.JSONArray;

/**
 * 选择车型（最后一级）
 * 
 *
 */
public class A_ModelsAndBrand_LastActivity extends Activity {
	/* 全局变量 */
	private Button backbutton;
	private ListView listview;
	private JSONArray jsonArray;

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 设置主界面
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.models_and_brand);
		// 获取本页所有组件对象
		Intent intent_1 = getIntent();
		String datas = intent_1.getStringExtra("json2");
		listview = (ListView) this.findViewById(R.id.models_and_brand_listView1);
		backbutton = (Button) this.findViewById(R.id.models_and_brand_BackButton);

		/*
		 * 绑定事件
		 */

		backbutton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				A_ModelsAndBrand_LastActivity.this.finish();
			}
		});

		try {
			// If json2 is missing or malformed, the exception is only logged and the list stays
			// empty.
			jsonArray = new JSONArray(datas);
			ModelsAndBrandAdapter adapter = new ModelsAndBrandAdapter(A_ModelsAndBrand_LastActivity.this,
					jsonArray.optJSONArray(2));
			listview.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		/*
		 * 点击车型后返回所选结果
		 */
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				String result3 = null;
				// Entries may be plain strings or arrays whose first string is the label.
				// optJSONArray returns null for a string, so "X" and ["X",...] both give X.
				if (jsonArray.optJSONArray(2).optJSONArray(position) == null) {
					result3 = jsonArray.optJSONArray(2).optString(position);
				} else
					result3 = jsonArray.optJSONArray(2).optJSONArray(position).optString(0);
				intent.putExtra("result3", result3);
				// Finishing right after setResult delivers result3 to the screen that started this
				// one.
				A_ModelsAndBrand_LastActivity.this.setResult(RESULT_OK, intent);
				A_ModelsAndBrand_LastActivity.this.finish();
				Log.i("last", "A_ModelsAndBrand_lastActivity--->finish");
			}
		});

	}
}
