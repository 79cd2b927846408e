/*
 * Lists the entries of a JSONArray as one TextView row per element. An element may be a nested
 * array, whose first item is shown, or a plain value, shown as a string.
 */
package com.dorbero.car4s.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorbero.car4s.c0403.R;

import org.json.JSONArray;

public class ModelsAndBrandAdapter extends BaseAdapter {
	private Context context;
	private JSONArray jsonArray;

	public ModelsAndBrandAdapter(Context context, JSONArray jsonArray) {
		super();
		this.context = context;
		this.jsonArray = jsonArray;
	}

	/**
	 * Only swaps the reference; the list shows the new data once notifyDataSetChanged is called on
	 * this adapter.
	 */
	public void setJsonArray(JSONArray jsonArray) {
		this.jsonArray = jsonArray;
	}

	@Override
	public int getCount() {
		
		return jsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		
		// Yields null for elements that are not nested arrays.
		return jsonArray.optJSONArray(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows are recycled, and the holder stored as the tag saves repeating findViewById on
		// reused views.
		if(convertView==null){
			viewHolder=new ViewHolder();
			convertView=LayoutInflater.from(context).inflate(R.layout.models_and_brand_list, null);
			viewHolder.text=(TextView) convertView.findViewById(R.id.models_and_brand_list_textview);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		// For example, [["Audi","A4"],"BMW"] shows "Audi" in row 0 and "BMW" in row 1.
		if(jsonArray.optJSONArray(position)!=null){
			viewHolder.text.setText(jsonArray.optJSONArray(position).optString(0));
		}else{
			viewHolder.text.setText(jsonArray.optString(position));
		}
		return convertView;
	}
	static class ViewHolder{
		TextView text;
	}
}
