/*
 * Stretches a ListView to the summed height of all its rows and dividers, so a ScrollView around
 * it can show every row.
 */
package com.dorbero.car4s.c0403;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class Utils {

	/**
	 * 让ListView在ScrollView中完整显示：高度为所有条目的测量高度与分隔线之和
	 */
	public static void setListViewHeightBasedOnChildren(Context context, ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// Zero specs are UNSPECIFIED, so each row reports its natural height.
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// One divider between each pair of rows: three rows of 40 with a 2-pixel divider give 124.
		params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}
}
