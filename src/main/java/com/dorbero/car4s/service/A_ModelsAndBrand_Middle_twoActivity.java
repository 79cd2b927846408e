/*
 * Second step of the same picker: parses the "json1" extra, an array whose index 1 holds the rows
 * to list. A tap records the position in num and opens A_ModelsAndBrand_LastActivity with request
 * code 7, passing the whole parsed array as "json2". On RESULT_OK the chosen row's first string is
 * joined with the returned "result3" and sent back as "result2" before finishing. The back button
 * finishes with no result.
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

public class A_ModelsAndBrand_Middle_twoActivity extends Activity {

	private ListView listview;
	private Button backbutton;
	private JSONArray jsonArray;
	/**
	 * Tapped row position, kept because the returned Intent carries only "result3".
	 */
	private int num;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.models_and_brand);
		Intent intent = getIntent();
		String json = intent.getStringExtra("json1");
		listview = (ListView) this
				.findViewById(R.id.models_and_brand_listView1);
		backbutton = (Button) this
				.findViewById(R.id.models_and_brand_BackButton);

		backbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		try {
			jsonArray = new JSONArray(json);
			// 显示到界面
			ModelsAndBrandAdapter brandAdapter = new ModelsAndBrandAdapter(
					this, jsonArray.optJSONArray(1));
			listview.setAdapter(brandAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// 点击车系后跳转到车型界面
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {

				Intent intent = new Intent(A_ModelsAndBrand_Middle_twoActivity.this,
						A_ModelsAndBrand_LastActivity.class);
				intent.putExtra("json2", jsonArray.toString());
				num = position;
				startActivityForResult(intent, 7);
			}
		});

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 7) {
			Intent i = new Intent();
			// For example, a row ["B", ...] at num with result3 "C" yields result2 "B/C".
			i.putExtra("result2", jsonArray.optJSONArray(1).optJSONArray(num)
					.optString(0)+"/"+data.getStringExtra("result3"));
			setResult(RESULT_OK, i);
			A_ModelsAndBrand_Middle_twoActivity.this.finish();
			Log.i("requestCode="+requestCode, "A_ModelsAndBrand_Middle_twoActivity--->finish");
		}
	}
}
