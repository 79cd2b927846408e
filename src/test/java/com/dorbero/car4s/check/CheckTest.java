/*
 * Drives the car-check screens under Robolectric against the stubbed server behind Phone. It
 * covers the check grid and odometer entry, plate binding, the owner's data form, changing a
 * maintenance item, and the paged repair-record list with add, edit and delete. Each test begins
 * with Phone.start() and reaches a screen either by building it directly or by clicking through
 * and taking the started activity with Phone.open or Phone.next. Server state is set up or checked
 * with raw Phone.post calls that use the same request names the screens send. Asynchronous loads
 * are awaited with Phone.waitFor before anything is asserted.
 */
package com.dorbero.car4s.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbero.car4s.Phone;
import com.dorbero.car4s.c0403.R;
import com.dorbero.car4s.service.A_ModelsAndBrandActivity;
import com.dorbero.car4s.service.A_webActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckTest {





	/**
	 * The cast fails if the id names a view that is not a TextView.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The car condition screen once its data arrived (rows or not). */
	private static A_CarConditionActivity condition() throws Exception {
		// Each call builds a new screen, so its load runs again against the server's current
		// state; the wait ends on either outcome, a toast for an unbound car or drawn rows, and
		// the caller asserts which one happened.
		A_CarConditionActivity condition = Robolectric.buildActivity(A_CarConditionActivity.class).setup().get();
		Phone.waitFor("the car's data", () -> ShadowToast.getLatestToast() != null
				|| ((ListView) condition.findViewById(R.id.car_condition_listView1)).getChildCount() > 0);
		return condition;
	}

	/**
	 * Binds the plate with code 6688 straight through the server request, skipping the binding
	 * screen, so the condition screen opened next loads a bound car.
	 */
	private static A_CarConditionActivity bound() throws Exception {
		Phone.post("mv1sendbindingcar", "clientid", Phone.deviceId(), "operatype", "1", "carid", "粤A12345", "identifyingcode", "6688");
		return condition();
	}

	/**
	 * Walks the check grid to both of its screens, then the odometer validation, and finally
	 * checks that a later binding starts from the stored odometer.
	 */
	@Test
	public void theCheckGridLeadsToTheOdometerWhichTakesOnlyZeroTo300000() throws Exception {
		Phone.start();
		Phone.configured();
		A_CheckActivity check = Robolectric.buildActivity(A_CheckActivity.class).setup().get();
		// The grid fills asynchronously after this broadcast, so its child count is polled rather
		// than read at once.
		check.sendBroadcast(new Intent("action_service"));
		GridView grid = (GridView) check.findViewById(R.id.sofecategory_gridView1);
		Phone.waitFor("the grid", () -> grid.getChildCount() == 2);
		// Item 1 starts the web screen with forwardfuncid 41 first; item 0 below starts the
		// odometer entry.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent web = Phone.next();
		assertEquals(A_webActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("41", web.getStringArrayExtra("forwardfuncid")[0]);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		A_InputKilometerActivity km = Phone.open(A_InputKilometerActivity.class);

		// Three submissions walk the validation in order: empty input is refused, 300001 is one
		// above the upper bound of 300000 and is refused, and 12000 is accepted and leads to the
		// condition screen.
		km.findViewById(R.id.input_kilometer_button3).performClick();
		assertEquals("请输入信息后再提交", Phone.toast("the refusal"));
		Phone.type(km, R.id.input_kilometer_editText1, "300001");
		km.findViewById(R.id.input_kilometer_button3).performClick();
		assertEquals("输入内容必须是0~300000之间的数字", Phone.toast("the refusal"));
		Phone.type(km, R.id.input_kilometer_editText1, "12000");
		km.findViewById(R.id.input_kilometer_button3).performClick();
		assertEquals("提交成功", Phone.toast("the answer"));
		assertEquals(A_CarConditionActivity.class.getName(), Phone.next().getComponent().getClassName());
		// The accepted value is also kept locally as a string under the current_odometer
		// preferences.
		assertEquals("12000", km.getSharedPreferences("current_odometer", 0).getString("odometer", null));
		// A plate bound now starts its items from that odometer.
		A_CarConditionActivity condition = bound();
		// The car detail is matched as raw JSON text, so the three quoted values must appear
		// together in exactly this order.
		assertTrue(Phone.post("mv1getcardetail", "clientid", Phone.deviceId()).contains("\"12000\",\"6\",\"5000\""));
		assertEquals("粤A12345", text(condition, R.id.car_condition_textView14));
	}

	/**
	 * With no plate bound, the condition load ends in the server's toast instead of rows, and that
	 * toast is what condition() stopped waiting on.
	 */
	@Test
	public void anUnboundCarShowsTheServersMessage() throws Exception {
		Phone.start();
		condition();
		assertEquals("您还没有绑定车牌", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bindingThePlateNeedsACodeThenShowsTheBoundCar() throws Exception {
		Phone.start();
		A_CarConditionActivity condition = condition();
		// Clears the unbound-car toast so it cannot satisfy the refusal and answer checks that
		// follow.
		ShadowToast.reset();
		condition.findViewById(R.id.car_condition_button2).performClick();
		A_BindingActivity binding = Phone.open(A_BindingActivity.class);
		Phone.type(binding, R.id.bind_license_numbereditText1, "粤A12345");
		// A plate without a code is refused and nothing is stored under carid; only the second
		// submit, with the code, succeeds, closes the screen and stores the plate.
		binding.findViewById(R.id.bind_license_numberbutton2).performClick();
		assertEquals("请输入车牌号和验证码", Phone.toast("the refusal"));
		assertEquals(null, binding.getSharedPreferences("carid", 0).getString("carid", null));
		Phone.type(binding, R.id.bind_license_numbereditText2, "6688");
		binding.findViewById(R.id.bind_license_numberbutton2).performClick();
		assertEquals("恭喜您，绑定成功", Phone.toast("the answer"));
		assertTrue(binding.isFinishing());
		assertEquals("粤A12345", binding.getSharedPreferences("carid", 0).getString("carid", null));

		// A new condition screen is built so the load repeats for the now-bound car.
		A_CarConditionActivity shown = condition();
		assertEquals("粤A12345", text(shown, R.id.car_condition_textView14));
		ListView items = (ListView) shown.findViewById(R.id.car_condition_listView1);
		// The bound car has three item rows.
		assertEquals(3, items.getChildCount());
		// Each row reads as its prefix, the last date and the item name; for a freshly bound car
		// the last date is today, in the same yyyy-MM-dd form the rows use.
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		assertEquals("上次在" + today + "机油机滤", ((TextView) items.getChildAt(0)).getText().toString());
		// A row's view reused for another row, as the list does when it redraws.
		View reused = items.getAdapter().getView(1, items.getChildAt(0), items);
		// Passing row 0's view as the convertView checks that the adapter rewrites the text for
		// row 1 instead of keeping row 0's.
		assertEquals("上次在" + today + "空气滤清器", ((TextView) reused).getText().toString());
	}

	/**
	 * The owner form opens with the bound plate; the test changes the plate and fills the rest,
	 * and every change must appear on a newly loaded condition screen.
	 */
	@Test
	public void theOwnersDataNeedsADigitPhoneAndReachesTheCar() throws Exception {
		Phone.start();
		A_CarConditionActivity condition = bound();
		condition.findViewById(R.id.car_condition_button3).performClick();
		A_Personal_informationActivity owner = Phone.open(A_Personal_informationActivity.class);
		assertEquals("粤A12345", ((EditText) owner.findViewById(R.id.personal_information_editText1)).getText().toString());
		Phone.type(owner, R.id.personal_information_editText1, "粤A12346");
		owner.findViewById(R.id.personal_information_button3).performClick();
		// Without a model the submit is refused before the phone field is looked at.
		assertEquals("请选择车辆类型", Phone.toast("the refusal"));
		owner.findViewById(R.id.personal_information_button2).performClick();
		// Peeking does not consume the started intent, so Phone.next below can still take it to
		// feed the picker's result back.
		assertEquals(A_ModelsAndBrandActivity.class.getName(), shadowOf(owner).peekNextStartedActivity().getComponent().getClassName());
		shadowOf(owner).receiveResult(Phone.next(), Activity.RESULT_OK, new Intent().putExtra("result", "丰田/一汽丰田/卡罗拉/1.6GL"));
		// The month argument is zero-based: 8 here shows as 09 on the condition screen below.
		Phone.pickDate(owner, R.id.personal_information_date_button, 2011, 8, 9);
		Phone.type(owner, R.id.personal_information_editText2, "陈先生");
		// The dash makes the phone non-numeric, so it is refused; the all-digit number passes.
		Phone.type(owner, R.id.personal_information_editText3, "138-0013");
		owner.findViewById(R.id.personal_information_button3).performClick();
		assertEquals("电话号码必须是数字", Phone.toast("the refusal"));
		Phone.type(owner, R.id.personal_information_editText3, "13800138000");
		owner.findViewById(R.id.personal_information_button3).performClick();
		assertEquals("提交成功", Phone.toast("the answer"));
		assertTrue(owner.isFinishing());

		A_CarConditionActivity shown = condition();
		assertEquals("粤A12346", text(shown, R.id.car_condition_textView14));
		assertEquals("丰田/一汽丰田/卡罗拉/1.6GL", text(shown, R.id.car_condition_textView16));
		assertEquals("2011-09-09", text(shown, R.id.car_condition_textView17));
	}

	/**
	 * Changing row 1's km and date must move the reloaded row's last date and the next date and km
	 * carried by its intent.
	 */
	@Test
	public void changingAnItemMovesItsNextDateAndKm() throws Exception {
		Phone.start();
		A_CarConditionActivity condition = bound();
		ListView items = (ListView) condition.findViewById(R.id.car_condition_listView1);
		items.performItemClick(items.getChildAt(1), 1, 1);
		A_ModifyEngineActivity modify = Phone.open(A_ModifyEngineActivity.class);
		assertEquals("空气滤清器", text(modify, R.id.modify_engine_textView1));
		// An emptied km field is refused.
		Phone.type(modify, R.id.modify_engine_editText1, "");
		modify.findViewById(R.id.modify_engine_button2).performClick();
		assertEquals("请输入信息后再提交", Phone.toast("the refusal"));
		Phone.type(modify, R.id.modify_engine_editText1, "15000");
		// The month is zero-based, so 2 appears as 03 in the reloaded row.
		Phone.pickDate(modify, R.id.modify_engine_editText2, 2013, 2, 1);
		modify.findViewById(R.id.modify_engine_button2).performClick();
		assertEquals("修改成功", Phone.toast("the answer"));
		assertTrue(modify.isFinishing());

		A_CarConditionActivity shown = condition();
		ListView rows = (ListView) shown.findViewById(R.id.car_condition_listView1);
		assertEquals("上次在2013-03-01空气滤清器", ((TextView) rows.getChildAt(1)).getText().toString());
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Intent again = Phone.next();
		// The next date is one year after the picked one, and 25000 is the 15000 typed plus 10000.
		assertEquals("2014-03-01", again.getStringExtra("nexttime"));
		assertEquals("25000", again.getStringExtra("nextodometer"));
	}

	/** The list's footer: 更多, then 加载完毕 or 暂无记录. */
	private static Button footer(ListView list) {
		// The footer is the adapter's last position; requesting a new view (no convertView) reads
		// its current text even when the row is off screen.
		return (Button) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private static int records(A_RepairRecordActivity records) {
		// Counts only records: the adapter's size minus the footer.
		return ((ListView) records.findViewById(R.id.repair_record_listView1)).getAdapter().getCount() - 1;
	}

	/** 添加记录, filled in (the first type, a day of 2013) and sent. */
	private static A_InputMaintenanceActivity add(Activity records, int month, int day, String odometer, String remark) {
		// Month is zero-based; the entry screen is returned so a refused submit can be retyped and
		// sent again by the caller.
		records.findViewById(R.id.repair_record_button2).performClick();
		A_InputMaintenanceActivity entry = Phone.open(A_InputMaintenanceActivity.class);
		Phone.type(entry, R.id.input_maintenance_information_editText1, "粤A12345");
		entry.findViewById(R.id.input_maintenance_information_Button3).performClick();
		// Picks the first service type from the dialog the type button opens.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Phone.pickDate(entry, R.id.input_maintenance_information_ButtonSelecttime, 2013, month, day);
		Phone.type(entry, R.id.input_maintenance_information_editText4, odometer);
		Phone.type(entry, R.id.input_maintenance_information_editText5, remark);
		entry.findViewById(R.id.input_maintenance_information_button2).performClick();
		return entry;
	}

	/**
	 * Covers the empty list, the app's own entry with a refusal and a server failure, paging past
	 * ten records, edit, delete, an add after paging, and a delete the server refuses.
	 */
	@Test
	public void repairRecordsPageAddEditDeleteAndAddAgainFromThePagesStart() throws Exception {
		Phone.start();
		// Binds the plate directly so the record screens have a car.
		Phone.post("mv1sendbindingcar", "clientid", Phone.deviceId(), "operatype", "1", "carid", "粤A12345", "identifyingcode", "6688");
		A_RepairRecordActivity empty = Robolectric.buildActivity(A_RepairRecordActivity.class).setup().get();
		ListView emptyList = (ListView) empty.findViewById(R.id.repair_record_listView1);
		// An empty list still has its footer, which shows the no-records text and stays visible.
		Phone.waitFor("no records", () -> "暂无记录".equals(footer(emptyList).getText().toString()));
		assertTrue(footer(emptyList).isShown());

		// A record added through the app's own entry screen.
		A_InputMaintenanceActivity entry = add(empty, 0, 5, "1万", "首保");
		// The odometer value mixes a digit with a non-digit, so it is refused and the entry stays
		// open for the retyped 10000.
		assertEquals("行驶公里数必须是数字", Phone.toast("the refusal"));
		Phone.type(entry, R.id.input_maintenance_information_editText4, "10000");
		// With the server down the screen stays on its message and gives no result.
		Phone.serverDown(true);
		entry.findViewById(R.id.input_maintenance_information_button2).performClick();
		Phone.waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "网络异常".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		Phone.serverDown(false);
		assertFalse(entry.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the dialog click, after which the entry is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(entry.isFinishing());
		// The second attempt succeeds, giving one record that was added through the app.
		add(empty, 0, 5, "10000", "首保");
		assertEquals("提交成功", Phone.toast("the answer"));
		// Ten more records, numbered 2 to 11, go straight to the server with rising days and km;
		// with the app's record that makes 11, one more than page 1 holds.
		for (int i = 2; i <= 11; i++) {
			Phone.post("mv1setcarserviceactionlog", "clientid", Phone.deviceId(), "operatype", "1", "servicetype", "钣金喷漆",
					"servicetime", "2013-02-" + (10 + i), "serviceodometer", String.valueOf(10000 + i * 100), "serviceremark", "第" + i + "次");
		}

		A_RepairRecordActivity records = Robolectric.buildActivity(A_RepairRecordActivity.class).setup().get();
		ListView list = (ListView) records.findViewById(R.id.repair_record_listView1);
		// Page 1 shows 10 records; the footer click loads page 2, which brings the count to 11.
		Phone.waitFor("page 1", () -> list.getAdapter().getCount() > 1);
		assertEquals(10, records(records));
		footer(list).performClick();
		Phone.waitFor("page 2", () -> records(records) == 11);
		// Scrolling to position 10 draws the last record; the child just before the footer is the
		// oldest, the app-added one with the first type.
		list.setSelection(10);
		shadowOf(Looper.getMainLooper()).idle();
		TextView first = (TextView) list.getChildAt(list.getChildCount() - 2).findViewById(R.id.repair_record_items_textView1);
		assertEquals("常规保养", first.getText().toString());

		// The newest record, edited.
		list.setSelection(0);
		// After scrolling back to the top, row 0 is the newest record, number 11.
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(0).findViewById(R.id.repair_record_items_button2).performClick();
		A_InputMaintenanceActivity edit = Phone.open(A_InputMaintenanceActivity.class);
		assertEquals("第11次", ((EditText) edit.findViewById(R.id.input_maintenance_information_editText5)).getText().toString());
		Phone.type(edit, R.id.input_maintenance_information_editText5, "补漆");
		// The plate is changed as well, and the server's page 1 must then show the new plate with
		// that record's type and its day, 10 + 11 from the loop.
		Phone.type(edit, R.id.input_maintenance_information_editText1, "粤A12346");
		edit.findViewById(R.id.input_maintenance_information_button2).performClick();
		assertEquals("提交成功", Phone.toast("the answer"));
		// Delivers the edit's result to the list, which then redraws the edited row.
		Phone.returnResult(edit, records);
		Phone.waitFor("the edited row", () -> "补漆".equals(((TextView) list.getChildAt(0).findViewById(R.id.repair_record_items_textView4)).getText().toString()));
		assertTrue(Phone.post("mv1getcarserviceactionloglist", "clientid", Phone.deviceId(), "pageid", "1").contains("\"粤A12346\",\"钣金喷漆\",\"2013-02-21\""));

		// Deleted after the confirmation.
		list.getChildAt(0).findViewById(R.id.repair_record_items_button1).performClick();
		// Delete asks for confirmation first; only the positive button sends it.
		assertEquals("您确定要删除吗?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.waitFor("the delete", () -> records(records) == 10);
		assertEquals("删除成功", Phone.toast("the answer"));
		assertTrue(Phone.post("mv1getcarserviceactionloglist", "clientid", Phone.deviceId(), "pageid", "1").startsWith("[\"1\",10,"));

		// Added after 更多 was used: the reload shows page 1, and 更多 then reaches the oldest again.
		A_InputMaintenanceActivity added = add(records, 2, 1, "12000", "第12次");
		assertEquals("提交成功", Phone.toast("the answer"));
		Phone.returnResult(added, records);
		Phone.waitFor("the reload", () -> "第12次".equals(((TextView) list.getChildAt(0).findViewById(R.id.repair_record_items_textView4)).getText().toString()));
		// The reload starts again from page 1, so only 10 records show until the footer is clicked
		// again.
		assertEquals(10, records(records));
		footer(list).performClick();
		Phone.waitFor("page 2", () -> records(records) == 11);
		// Position 10 is the eleventh record, the oldest, read through a new view because it may
		// be off screen.
		TextView oldest = (TextView) list.getAdapter().getView(10, null, list).findViewById(R.id.repair_record_items_textView4);
		assertEquals("首保", oldest.getText().toString());

		// A record the server no longer has: the refusal is shown and the row stays.
		String gone = new org.json.JSONArray(Phone.post("mv1getcarserviceactionloglist", "clientid", Phone.deviceId(), "pageid", "1")).optJSONArray(6).optJSONArray(0).optString(0);
		Phone.post("mv1setcarserviceactionlog", "clientid", Phone.deviceId(), "operatype", "3", "servicelogid", gone);
		list.getChildAt(0).findViewById(R.id.repair_record_items_button1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("删除操作失败", Phone.toast("the refusal"));
		// The refused delete leaves the count at 11.
		assertEquals(11, records(records));
	}
}
