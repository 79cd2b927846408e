/*
 * Lists the reminders the server returns for this device. A RemindTask posts the device id as
 * clientid off the UI thread, and on success its rows replace reminds and the adapter shows each
 * row's date and title. The ListView lies inside a ScrollView, so every change to reminds goes
 * through showReminds, which redraws the rows and stretches the list to their full height. Two
 * receivers, registered in onCreate and unregistered in onDestroy, remove one row by index or
 * scroll the page back to the top.
 */
package com.dorbero.car4s.c0403;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorbero.car4s.util.DialogUtil;
import com.dorbero.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * 提醒: the reminders not yet done, fetched from the server; a tap opens DDaiBanActivity.
 */
public class HomeActivity extends Activity {
	/**
	 * A broadcast with this action removes the row at its int extra "delete_remind".
	 */
	private static final String ACTION_REMIND = "android.com.remind";
	private static final String ACTION_SCORLLTOTOP = "scorlltotop";

	private ScrollView scrollview;
	private ListView listview;
	private Button refreshbutton;
	private String clientid;
	// Each row: [remindid, clientid, "", "", "", date, state, title, content]
	private ArrayList<JSONArray> reminds = new ArrayList<JSONArray>();
	private RemindAdapter adapter;
	private BroadcastReceiver removeReceiver, scrollReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		clientid = tm.getDeviceId();
		scrollview = (ScrollView) findViewById(R.id.home_scorllview);
		listview = (ListView) findViewById(R.id.list1);
		refreshbutton = (Button) findViewById(R.id.home_refresh_button);
		adapter = new RemindAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(HomeActivity.this, DDaiBanActivity.class);
				// Both extras carry element 0 of the tapped row, its remindid.
				intent.putExtra("wid", reminds.get(position).optString(0));
				intent.putExtra("number", reminds.get(position).optString(0));
				// The adapter maps positions one to one onto reminds, so this is also the row's
				// index there.
				intent.putExtra("remindtag", position);
				startActivity(intent);
			}
		});
		refreshbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new RemindTask().execute();
			}
		});
		// Unregistered in onDestroy.
		registerReceiver(removeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra gives -1; an index outside the list, such as 2 when two rows are
				// left, is dropped instead of throwing.
				int index = intent.getIntExtra("delete_remind", -1);
				if (index >= 0 && index < reminds.size()) {
					reminds.remove(index);
					showReminds();
				}
			}
		}, new IntentFilter(ACTION_REMIND));
		registerReceiver(scrollReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The outer ScrollView is moved, not the list, which is stretched to full height
				// and has nothing of its own to scroll.
				scrollview.scrollTo(0, 0);
			}
		}, new IntentFilter(ACTION_SCORLLTOTOP));
		new RemindTask().execute();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(removeReceiver);
		unregisterReceiver(scrollReceiver);
		super.onDestroy();
	}

	private void showReminds() {
		adapter.notifyDataSetChanged();
		// Must follow every change to reminds: the list's height is set by hand, so new or removed
		// rows would otherwise be cut off or leave a gap.
		Utils.setListViewHeightBasedOnChildren(this, listview);
	}

	private class RemindTask extends AsyncTask<Void, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(Void... unused) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("clientid", clientid);
			try {
				String url = "http://server.example:8880/com/u0403/mv1getreminditemlist.txt";
				// Element 6 of the reply holds the rows; optJSONArray gives null when it is
				// missing or not an array, and any exception also ends in null.
				return new JSONArray(HttpUtil.postRequest(url, map)).optJSONArray(6);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONArray rows) {
			// Null covers both a failed request and a reply without its rows; the old rows stay on
			// screen.
			if (rows == null) {
				// A tab's dialog needs the group's window.
				DialogUtil.showDialog(getParent() != null ? getParent() : HomeActivity.this, "网络异常", false);
				return;
			}
			// Cleared first, so a refresh replaces the rows rather than adding to them.
			reminds.clear();
			for (int i = 0; i < rows.length(); i++) {
				reminds.add(rows.optJSONArray(i));
			}
			showReminds();
		}
	}

	private class RemindAdapter extends BaseAdapter {
		public int getCount() {
			return reminds.size();
		}

		public Object getItem(int position) {
			return reminds.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(HomeActivity.this).inflate(R.layout.homelist, null);
			}
			JSONArray remind = reminds.get(position);
			((TextView) convertView.findViewById(R.id.txt1)).setText(remind.optString(5) + " " + remind.optString(7));
			return convertView;
		}
	}
}
