/*
 * Drives the reminders list of HomeActivity against the local server that Phone.start brings up on
 * port 8880, where a fresh device id is expected to get three reminders. Each test calls
 * Phone.start first, so it gets a new client id and its own unchanged reminders. openHome then
 * waits for the list's background load before any row is read. openDetail taps a row and opens
 * DDaiBanActivity, waiting for the text that the detail loads itself. The server's own reminder
 * list, read back through Phone.post, shows whether a tap reached it.
 */
package com.dorbero.car4s.c0403;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.dorbero.car4s.CFuwuActivity;
import com.dorbero.car4s.Phone;
import com.dorbero.car4s.check.A_InputMaintenanceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	/**
	 * Runs after every test so that a test which pointed the proxy at a closed port with
	 * serverDown(true) does not leave the next test without a server.
	 */
	@After
	public void serverUp() {
		Phone.serverDown(false);
	}

	private HomeActivity home;
	private ListView list;

	/**
	 * setup takes the activity through resume, and the adapter count reaching 3 shows that the
	 * reminders arrived before any row is clicked.
	 */
	private void openHome() throws Exception {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		list = (ListView) home.findViewById(R.id.list1);
		Phone.waitFor("the reminders", () -> list.getAdapter().getCount() == 3);
	}

	private DDaiBanActivity openDetail(int row) throws Exception {
		// Position and id are both the row index, so the item-click listener sees the same row
		// whichever one it reads.
		list.performItemClick(list.getChildAt(row), row, row);
		DDaiBanActivity detail = Phone.open(DDaiBanActivity.class);
		TextView title = (TextView) detail.findViewById(R.id.xtitle);
		// The detail fills its title from its own request, so an empty title means that request
		// has not answered yet.
		Phone.waitFor("the detail", () -> title.getText().length() > 0);
		return detail;
	}

	private static boolean listed(String remindid) throws Exception {
		// Sends the same clientid the app sends and looks for the quoted id in the raw reply; for
		// example, "r1" disappears from it once that reminder is dropped.
		return Phone.post("mv1getreminditemlist", "clientid", Phone.deviceId()).contains("\"" + remindid + "\"");
	}

	@Test
	public void theListShowsTheRemindersAndATapOpensItsDetail() throws Exception {
		Phone.start();
		openHome();
		assertEquals("2013-06-05 保养到期提醒", ((TextView) list.getChildAt(0).findViewById(R.id.txt1)).getText().toString());
		DDaiBanActivity detail = openDetail(1);
		assertEquals("年检提醒", ((TextView) detail.findViewById(R.id.xtitle)).getText().toString());
		assertEquals("2013-06-10", ((TextView) detail.findViewById(R.id.xtitle_date)).getText().toString());
		assertEquals("您的爱车年检将于下月到期，请提前准备相关资料。", ((TextView) detail.findViewById(R.id.xcontent)).getText().toString());
	}

	@Test
	public void knownRemovesTheRowAndTheServerDropsTheReminder() throws Exception {
		Phone.start();
		openHome();
		DDaiBanActivity detail = openDetail(0);
		// The known button finishes the detail at once; the list then shrinks from 3 to 2 and the
		// former second row moves to the top.
		detail.findViewById(R.id.konw).performClick();
		assertTrue(detail.isFinishing());
		Phone.waitFor("the row to leave", () -> list.getAdapter().getCount() == 2);
		assertEquals("2013-06-10 年检提醒", ((TextView) list.getChildAt(0).findViewById(R.id.txt1)).getText().toString());
		// The lambda cannot throw checked exceptions, so a failed post is rethrown as
		// AssertionError and ends the test instead of being polled again.
		Phone.waitFor("the server to drop r1", () -> {
			try {
				return !listed("r1");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void doneOpensTheRepairEntryAndServiceOpensTheServiceChat() throws Exception {
		Phone.start();
		openHome();
		// Row 2 is the third reminder; after done, the list loses that row, which is why the
		// service detail below is opened at row 0.
		openDetail(2).findViewById(R.id.done).performClick();
		A_InputMaintenanceActivity entry = Phone.open(A_InputMaintenanceActivity.class);
		assertEquals("1", entry.getIntent().getStringExtra("operatype"));
		assertEquals("fromtixing", entry.getIntent().getStringExtra("fromtixing"));
		Phone.waitFor("the row to leave", () -> list.getAdapter().getCount() == 2);

		openDetail(0).findViewById(R.id.service).performClick();
		assertEquals(CFuwuActivity.class.getName(), shadowOf(home.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// The server's reply must still hold r1, followed by its date and "1", and must no longer
		// hold r3, which the done tap removed.
		Phone.waitFor("the server to note r1 as seen", () -> {
			try {
				String rows = Phone.post("mv1getreminditemlist", "clientid", Phone.deviceId());
				return rows.contains("[\"r1\"") && rows.contains("\"2013-06-05\",\"1\"") && !rows.contains("\"r3\"");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void withTheServerDownTheDetailSaysSo() throws Exception {
		Phone.start();
		openHome();
		// The proxy goes to a closed port only after the list has loaded, so the failure hits the
		// detail's own request and its title stays empty under the error dialog.
		Phone.serverDown(true);
		list.performItemClick(list.getChildAt(0), 0, 0);
		DDaiBanActivity detail = Phone.open(DDaiBanActivity.class);
		Phone.waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("网络异常,请重新请求数据", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(((TextView) detail.findViewById(R.id.xtitle)).getText().length() > 0);
	}
}
