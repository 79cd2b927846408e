/*
 * Shows a list parsed from the "json" string extra and, on a tap, opens
 * A_ModelsAndBrand_Middle_twoActivity with the tapped element's JSON under "json1" (request code
 * 6). The tapped position is kept in num so that, when that screen returns RESULT_OK, the
 * element's first string can be joined with its "result2" extra and handed back to the caller as
 * "result1". The back button finishes without setting a result.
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

public class A_ModelsAndBrand_MiddleActivity extends Activity{

	private ListView listview;
	private Button backbutton;
	private JSONArray jsonArray;
	/**
	 * Position of the last tapped row; onActivityResult reads it to pick the same element the
	 * child screen was opened for.
	 */
	private int num;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.models_and_brand);
		listview = (ListView) this.findViewById(R.id.models_and_brand_listView1);
		backbutton = (Button) this.findViewById(R.id.models_and_brand_BackButton);
		
		backbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				A_ModelsAndBrand_MiddleActivity.this.finish();
				
			}
		});

		// 取传过来的值,给本页面的数组赋值
		Intent intent = getIntent();
		String json = intent.getStringExtra("json");		
		// A parse failure is only logged, so the list stays empty and jsonArray stays null.
		try {
			jsonArray = new JSONArray(json);
			//显示到界面
			ModelsAndBrandAdapter brandAdapter = new ModelsAndBrandAdapter(this, jsonArray);
			listview.setAdapter(brandAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			//点击车家后跳转到车系界面
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				
				Intent intent = new Intent(A_ModelsAndBrand_MiddleActivity.this, A_ModelsAndBrand_Middle_twoActivity.class);
				intent.putExtra("json1", jsonArray.optJSONArray(position).toString());
				num = position;
				startActivityForResult(intent, 6);
			}
		});
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 6) {
			Intent i = new Intent();
			// Joins the element's index-0 string with the child's path, so "A" and "B/C" give
			// "A/B/C".
			i.putExtra("result1", jsonArray.optJSONArray(num).optString(0)+"/"+data.getStringExtra("result2"));
			setResult(RESULT_OK, i);
			A_ModelsAndBrand_MiddleActivity.this.finish();
			Log.i("requestCode="+requestCode, "A_ModelsAndBrand_MiddleActivity--->finish");
		}
	}
}
