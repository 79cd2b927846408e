/*
 * Shows a paged list of car service records fetched from a server, keyed by the phone's device ID,
 * and lets the user add, edit or delete them. Background threads call query or delete. They
 * rebuild six parallel lists on the UI thread from the JSON reply, then post a message to handler,
 * which dismisses the shared progress dialog and updates the list or its footer button. Adding and
 * editing go through A_InputMaintenanceActivity with request codes 100 and 99. onActivityResult
 * then reloads page one or patches the edited row in place.
 */
package com.dorbero.car4s.check;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbero.car4s.c0403.R;
import com.dorbero.car4s.util.DialogUtil;
import com.dorbero.car4s.util.ToastUtil;
import com.dorbero.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class A_RepairRecordActivity extends Activity implements
		OnScrollListener {
	private ListView listview;
	private Button button1;
	private Button button2;
	private Button morebutton;

	private String operatype;
	/**
	 * Device ID from TelephonyManager, sent with every list and delete request.
	 */
	private String clientid;
	/**
	 * Set once in onCreate to "1", so the reload after an add also asks for page one.
	 */
	private String pageid;

	// 定义记录的数组
	private ArrayList<String> recordtime;
	/**
	 * Index i in each of the six record lists describes the same record, so every add, remove or
	 * set must touch all six to keep them aligned.
	 */
	private ArrayList<String> recordtype;
	private ArrayList<String> recorddetil;
	private ArrayList<String> recordcarid;
	private ArrayList<String> recordlogid;// 修改删除需要的字段
	private ArrayList<String> recordserviceodometer;// 修改删除需要的字段

	/**
	 * Last full list reply; its slot 6 grows as more pages are appended, so it holds every loaded
	 * record.
	 */
	private JSONArray jsonay;
	/**
	 * Latest delete reply, written on the delete thread and read when MESSAGETYPE_03 is handled.
	 */
	private JSONArray ja;
	/**
	 * One ProgressDialog shared by loading, paging and deleting.
	 */
	private ProgressDialog dialog;
	private MyAdapter adapter;

	/**
	 * Row index chosen for deletion, set by the row's delete button before the confirm dialog
	 * opens.
	 */
	private int deletetag;
	/**
	 * Row being edited, read back when the edit form returns with request code 99.
	 */
	private int gotoindex;
	/**
	 * Only logged in onScroll.
	 */
	private int totalitem;
	/**
	 * Holder of the row last bound in getView.
	 */
	ViewHolder viewHolder = null;
	Thread downdatathread;
	/**
	 * Last page requested: starts at 1, rises by one per footer click and goes back to 1 after the
	 * reload that follows an add.
	 */
	private int pagenum = 1;
	/**
	 * Records rebuilt and a new adapter ready to attach.
	 */
	public static final int MESSAGETYPE_01 = 1;
	/**
	 * A request threw, from the network or JSON parsing.
	 */
	public static final int MESSAGETYPE_02 = 2;

	public static final int MESSAGETYPE_03 = 3; // 删除成功

	public static final int MESSAGETYPE_04 = 4; // 界面已经加载完毕

	public static final int MESSAGETYPE_05 = 5; // 更多数据加载完毕
	// 以上为Handler的消息类型

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repair_record);
		button1 = (Button) findViewById(R.id.repair_record_button1);
		button2 = (Button) findViewById(R.id.repair_record_button2);
		button1.setOnClickListener(onclicklisterner);
		button2.setOnClickListener(onclicklisterner);
		listview = (ListView) findViewById(R.id.repair_record_listView1);
		recordlogid = new ArrayList<String>();
		recordtype = new ArrayList<String>();
		recordtime = new ArrayList<String>();
		recorddetil = new ArrayList<String>();
		recordcarid = new ArrayList<String>();
		recordserviceodometer = new ArrayList<String>();
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		clientid = tm.getDeviceId();
		pageid = String.valueOf(pagenum);
		morebutton = new Button(this);
		morebutton.setText("更多");
		morebutton.setGravity(Gravity.CENTER_HORIZONTAL);
		morebutton.setOnClickListener(onclicklisterner);
		listview.addFooterView(morebutton);
		// An empty list at first, so the footer shows, 暂无记录 included.
		listview.setAdapter(adapter = new MyAdapter(this));
		listview.setOnScrollListener(this);
		
		// Not cancelable, so it stays until a handler message dismisses it.
		dialog = new ProgressDialog(A_RepairRecordActivity.this);
		dialog.setTitle("正在连接");
		dialog.setMessage("请稍后");
		dialog.setCancelable(false);
		dialog.show();
		downdatathread = new Thread(new Runnable() {
			public void run() {

				try {
					// Any exception from query lands in the catch and becomes MESSAGETYPE_02.
					jsonay = query(clientid, pageid);
					// 第6项为记录列表
					if (jsonay.optJSONArray(6) != null) {
						if (jsonay.optJSONArray(6) != null) {
							// An empty first entry in slot 6 means no records, which
							// MESSAGETYPE_04 turns into the 暂无记录 footer.
							if (!jsonay.optJSONArray(6).optString(0).equals("")) {
								// The lists are rebuilt on the UI thread, where the shown adapter reads them.
								runOnUiThread(new Runnable() {
									public void run() {
								recordlogid.clear();
								recordtime.clear();
								recordtype.clear();
								recorddetil.clear();
								recordcarid.clear();
								recordserviceodometer.clear();
								for (int k = 0; k < jsonay.optJSONArray(6)
										.length(); k++) {

									initlistforadatper(jsonay
											.optJSONArray(6).optJSONArray(k));
								}
								// Built here but attached only when MESSAGETYPE_01 is handled.
								adapter = new MyAdapter(
										A_RepairRecordActivity.this);
									}
								});
								// The runnable above is posted to the main queue before this
								// message, so the lists and new adapter are ready when it is
								// handled.
								handler.sendEmptyMessage(MESSAGETYPE_01);
							} else {
								handler.sendEmptyMessage(MESSAGETYPE_04);
							}
						} else {
							handler.sendEmptyMessage(MESSAGETYPE_04);
						}
					} else {
						handler.sendEmptyMessage(MESSAGETYPE_04);
					}

				} catch (Exception e) {
					handler.sendEmptyMessage(MESSAGETYPE_02);
					e.printStackTrace();
				}

			}
		});
		downdatathread.start();
	}

	/**
	 * Maps one record array into the lists: slot 0 log id, 1 car id, 2 type, 3 time, 4 odometer, 5
	 * remark.
	 */
	private void initlistforadatper(JSONArray js) {
		recordlogid.add(js.optString(0));
		recordtime.add(js.optString(3));
		recordtype.add(js.optString(2));
		recorddetil.add(js.optString(5));
		recordcarid.add(js.optString(1));
		recordserviceodometer.add(js.optString(4));
	}

	/**
	 * Removes the same index from all six lists; an index out of range throws
	 * IndexOutOfBoundsException.
	 */
	private void delelist(int index) {
		recordlogid.remove(index);
		recordtime.remove(index);
		recordtype.remove(index);
		recorddetil.remove(index);
		recordcarid.remove(index);
		recordserviceodometer.remove(index);
	}

	/**
	 * The log id is left as is, so the edited row keeps its server identity for later edits or
	 * deletes.
	 */
	private void modfiylist(String carid, String type, String date,
			String mile, String remark, int index) {
		recordcarid.set(index, carid);
		recordtype.set(index, type);
		recordtime.set(index, date);
		recorddetil.set(index, remark);
		recordserviceodometer.set(index, mile);
	}

	/**
	 * One listener serves the back button, the add button and the list footer.
	 */
	private OnClickListener onclicklisterner = new OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v == button1) {
				finish();
			}
			if (v == button2) {
				// "1" is the operatype sent for adding; the form returns with request code 100.
				add_button("1");
			}
			if (v == morebutton) {
				pagenum = pagenum + 1;

				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {

							// This local ja hides the field, so paging never overwrites a delete
							// reply.
							JSONArray ja = query(clientid, String.valueOf(pagenum));
							if (ja != null && ja.optJSONArray(6) != null
									&& !ja.optJSONArray(6).optString(0)
											.equals("")) {
								// Appends as many records as slot 5 of the page reply gives.
								// Example: 10 rows loaded and slot 5 says 5, so slot 6 of jsonay
								// holds 15 and all 15 are rebuilt.
								for (int a = 0; a < ja.optInt(5); a++) {
									jsonay.optJSONArray(6).put(
											ja.optJSONArray(6).optJSONArray(a));
								}
								// 列表按合并后的全部记录重建, on the UI thread
								runOnUiThread(new Runnable() {
									public void run() {
								recordlogid.clear();
								recordtime.clear();
								recordtype.clear();
								recorddetil.clear();
								recordcarid.clear();
								recordserviceodometer.clear();
								for (int k = 0; k < jsonay.optJSONArray(6)
										.length(); k++) {
									initlistforadatper(jsonay.optJSONArray(6)
											.optJSONArray(k));
								}
									}
								});

								// The adapter is already attached, so MESSAGETYPE_05 only
								// refreshes it.
								handler.sendEmptyMessage(MESSAGETYPE_05);
							} else {
								// An empty page leads to MESSAGETYPE_04, which shows 加载完毕 because
								// rows already exist.
								handler.sendEmptyMessage(MESSAGETYPE_04);
							}
						} catch (Exception e) {
							handler.sendEmptyMessage(MESSAGETYPE_02);
							e.printStackTrace();
						}

					}
				}).start();

			}
		}
	};

	/**
	 * Created on the main thread with the activity, so every case runs there and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGETYPE_01:

				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				// Attaching the new adapter redraws the list from the rebuilt lists.
				listview.setAdapter(adapter);
				morebutton.setText("加载更多");
				break;
			case MESSAGETYPE_02:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				DialogUtil.showDialog(A_RepairRecordActivity.this, "网络异常",
						false);
				break;
			case MESSAGETYPE_03:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// The row leaves on the UI thread, where the adapter reads the lists.
				if (ja.optInt(0) > 0) {
					delelist(deletetag);
				}
				try {
					// Gets the raw reply text plus success and failure messages; any exception is
					// swallowed so notifyDataSetChanged still runs.
					ToastUtil.maketoast(A_RepairRecordActivity.this,
							ja.toString(), "删除成功", "删除操作失败");
				} catch (Exception e) {

				}
				adapter.notifyDataSetChanged();

				break;
			case MESSAGETYPE_04:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// The footer text tells whether any row is loaded: rows give 加载完毕, none give 暂无记录.
				if (recordlogid.size() > 0) {
					morebutton.setText("加载完毕");
				} else if (recordlogid.size() == 0) {
					morebutton.setText("暂无记录");
				}
				break;
			case MESSAGETYPE_05:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				adapter.notifyDataSetChanged();
				break;
			}

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Other result codes are ignored, including the super call.
		if (resultCode == RESULT_OK) {
			if (requestCode == 99) {
				String carid = data.getStringExtra("carid");
				String type = data.getStringExtra("servicetype");
				String date = data.getStringExtra("servicetime");
				String mile = data.getStringExtra("serviceodometer");
				String remark = data.getStringExtra("serviceremark");
				// gotoindex was set by the edit button just before the form opened.
				modfiylist(carid, type, date, mile, remark, gotoindex);
				adapter.notifyDataSetChanged();
			}

			// A record was added, so the list reloads from page one.
			if (requestCode == 100) {
				Log.i("downdatathread", downdatathread.getState().toString());

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {

							jsonay = query(clientid, pageid);
							// Reset so the next footer click asks for page 2.
							pagenum = 1;
							// Here only a missing slot 6 counts as no data; an empty first entry
							// still rebuilds the lists.
							if (jsonay.optJSONArray(6) != null) {
								runOnUiThread(new Runnable() {
									public void run() {
								recordlogid.clear();
								recordtime.clear();
								recordtype.clear();
								recorddetil.clear();
								recordcarid.clear();
								recordserviceodometer.clear();
								for (int k = 0; k < jsonay.optJSONArray(
										6).length(); k++) {
									initlistforadatper(jsonay
											.optJSONArray(6)
											.optJSONArray(k));
								}
								adapter = new MyAdapter(
										A_RepairRecordActivity.this);
									}
								});
								handler.sendEmptyMessage(MESSAGETYPE_01);
							} else {
								handler.sendEmptyMessage(MESSAGETYPE_04);
							}

						} catch (Exception e) {
							handler.sendEmptyMessage(MESSAGETYPE_02);
							e.printStackTrace();
						}
					}
				}).start();
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Opens the form with operatype "2" and the row's current values; the result comes back with
	 * request code 99.
	 */
	private void modify_button(String operatype, String servicelogid,
			String carid, String servicetype, String servicetime,
			String serviceodometer, String serviceremark) {
		Intent maintenanceIntent = new Intent(this,
				A_InputMaintenanceActivity.class);
		maintenanceIntent.putExtra("operatype", operatype);
		maintenanceIntent.putExtra("servicelogid", servicelogid);
		maintenanceIntent.putExtra("carid", carid);
		maintenanceIntent.putExtra("servicetype", servicetype);
		maintenanceIntent.putExtra("servicetime", servicetime);
		maintenanceIntent.putExtra("serviceodometer", serviceodometer);
		maintenanceIntent.putExtra("serviceremark", serviceremark);
		startActivityForResult(maintenanceIntent, 99);
	}

	private void add_button(String operatype) {
		Intent maintenanceIntent = new Intent(this,
				A_InputMaintenanceActivity.class);
		maintenanceIntent.putExtra("operatype", operatype);
		startActivityForResult(maintenanceIntent, 100);
	}

	/**
	 * Posts clientid and pageid as form fields through HttpUtil.postRequest and parses the reply
	 * as a JSON array; network or parse failures throw to the caller.
	 */
	public JSONArray query(String clientid, String pageid) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("clientid", clientid);
		map.put("pageid", pageid);
		Log.i("pageid", pageid);
		String url = "http://records.carservice.example:8880/com/u0403/mv1getcarserviceactionloglist.txt";
		JSONArray tt = new JSONArray(HttpUtil.postRequest(url, map));

		return tt;
	}

	/**
	 * Posts every record field plus operatype to the update endpoint; MESSAGETYPE_03 reads slot 0
	 * of the reply, and a value above 0 removes the row.
	 */
	private JSONArray delete(String clientid, String operatype,
			String servicelogid, String servicetype, String servicetime,
			String serviceodometer, String serviceremark) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("clientid", clientid);
		map.put("operatype", operatype);
		map.put("servicelogid", servicelogid);
		map.put("servicetype", servicetype);
		map.put("servicetime", servicetime);
		map.put("serviceodometer", serviceodometer);
		map.put("serviceremark", serviceremark);
		String url = "http://records.carservice.example:8880/com/u0403/mv1setcarserviceactionlog.txt";
		JSONArray tt = new JSONArray(HttpUtil.postRequest(url, map));
		return tt;
	}

	/**
	 * Reads the activity's lists directly, so the counts and rows follow the lists, and each list
	 * change needs notifyDataSetChanged or a new adapter.
	 */
	public class MyAdapter extends BaseAdapter { // 继承BaseAdapter，实现其内方法。

		private Context context;

		public MyAdapter(Context context) {
			this.context = context;

		}

		@Override
		public int getCount() {
			return recordlogid.size();
		}

		@Override
		public Object getItem(int position) {
			return recordlogid.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are unused; the row position is stored on the buttons instead.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A new row inflates its layout once and caches the views in a holder; a recycled row
			// gets its holder back from the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.repair_record_items, null);

				viewHolder.caridtext = (TextView) convertView
						.findViewById(R.id.repair_record_items_textView2);
				viewHolder.typetext = (TextView) convertView
						.findViewById(R.id.repair_record_items_textView1);
				viewHolder.timetext = (TextView) convertView
						.findViewById(R.id.repair_record_items_textView3);
				viewHolder.detailtext = (TextView) convertView
						.findViewById(R.id.repair_record_items_textView4);
				viewHolder.odometertext = (TextView) convertView
						.findViewById(R.id.repair_record_items_textView5);
				viewHolder.alterbtn = (Button) convertView
						.findViewById(R.id.repair_record_items_button2);
				viewHolder.deletebtn = (Button) convertView
						.findViewById(R.id.repair_record_items_button1);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Log.i("poision", String.valueOf(position));

			// Tags are reset on every bind, so a recycled row's buttons act on the row now shown.
			viewHolder.deletebtn.setTag(Integer.valueOf(position));

			viewHolder.alterbtn.setTag(Integer.valueOf(position));
			viewHolder.caridtext.setText(recordcarid.get(position));
			viewHolder.typetext.setText(recordtype.get(position));
			viewHolder.timetext.setText(recordtime.get(position));
			viewHolder.detailtext.setText(recorddetil.get(position));
			viewHolder.odometertext.setText(recordserviceodometer
					.get(position) + "km");

			viewHolder.alterbtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int index;
					// The index comes from the tag at click time, not from the position captured
					// when the view was bound.
					index = (Integer) v.getTag();
					gotoindex = index;
					modify_button("2", recordlogid.get(index), recordcarid
							.get(index), recordtype.get(index), recordtime
							.get(index), recordserviceodometer.get(index),
							recorddetil.get(index));
				}
			});

			viewHolder.deletebtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Kept in a field because the confirm dialog, the delete thread and
					// MESSAGETYPE_03 all read it.
					deletetag = (Integer) v.getTag();
					AlertDialog.Builder builder = new AlertDialog.Builder(
							A_RepairRecordActivity.this);
					builder.setMessage("您确定要删除吗?");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface deledialog,
										int which) {
									deledialog.dismiss();
									// The shared progress dialog is retitled and shown again while
									// the delete runs.
									dialog.setTitle("请求删除中");
									dialog.setMessage("请稍后");
									dialog.show();
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												// "3" is the operatype sent for deleting; the row
												// values are read from the lists on this worker
												// thread.
												ja = delete(
														clientid,
														"3",
														recordlogid
																.get(deletetag),
														recordtype
																.get(deletetag),
														recordtime
																.get(deletetag),
														recordserviceodometer
																.get(deletetag),
														recorddetil
																.get(deletetag));
												// A refusal is answered too, so the progress dialog goes.
												handler.sendEmptyMessage(MESSAGETYPE_03);
											} catch (Exception e) {
												e.printStackTrace();
												handler.sendEmptyMessage(MESSAGETYPE_02);
											}

										}
									}).start();
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface deledialog,
										int which) {
									deledialog.dismiss();
								}
							});
					builder.create().show();
				}

			});

			return convertView;
		}
	}

	/**
	 * Holds a row's views so findViewById runs only when the row is first inflated.
	 */
	static class ViewHolder {
		TextView typetext;
		TextView timetext;
		TextView detailtext;
		TextView odometertext;
		TextView caridtext;
		Button alterbtn;
		Button deletebtn;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Logging only; scrolling triggers no loading, which is done by the footer button.
		Log.i("totalItemCount", String.valueOf(totalItemCount));
		Log.i("totalitem", String.valueOf(totalitem));
	}

}
