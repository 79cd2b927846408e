/*
 * Robolectric tests that drive the three chat screens against the Phone helper's server: the first
 * page of history, sending a text and seeing it, the saved log shown when the server is down, the
 * refusal of an empty text, the call button, a picture that is uploaded and opened large, pulling
 * down for the older page, the loading dialog after a failed first load, and an adviser's message
 * that arrives by polling. Every screen opened through open is recorded so closeTheScreens can
 * destroy it after the test.
 */
package com.dorbero.car4s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorbero.car4s.c0403.PhoneActivity;
import com.dorbero.car4s.c0403.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@After
	public void closeTheScreens() {
		// Undoes serverDown(true) before the next test.
		Phone.serverDown(false);
		// Destroying stops the screens' polling threads.
		for (ActivityController<?> controller : opened) {
			// Runs the remaining lifecycle in order, so each screen's onDestroy runs.
			controller.pause().stop().destroy();
		}
	}

	private <T extends Activity> T open(Class<T> type) throws Exception {
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		opened.add(controller);
		ListView list = (ListView) controller.get().findViewById(R.id.list);
		// The adapter count includes the pull-down header, so more than 1 means at least one
		// message row.
		Phone.waitFor("the history", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		return controller.get();
	}

	/** The message rows as the adapter holds them, oldest first. */
	private static JSONArray row(Activity chat, int fromEnd) {
		ListView list = (ListView) chat.findViewById(R.id.list);
		int count = list.getAdapter().getCount();
		// fromEnd 0 is the newest row: with the header and ten rows the count is 11, and fromEnd 0
		// reads item 10.
		return (JSONArray) list.getAdapter().getItem(count - 1 - fromEnd);
	}

	private static int rows(Activity chat) {
		ListView list = (ListView) chat.findViewById(R.id.list);
		// the pull-down header is the first item
		return list.getAdapter().getCount() - 1;
	}

	private void sendAndSee(Class<? extends Activity> type, String greeting) throws Exception {
		Phone.start();
		Activity chat = open(type);
		assertEquals(greeting, row(chat, 0).optString(8));
		assertTrue(Phone.texts(chat.findViewById(R.id.list)).contains(greeting));
		EditText edit = (EditText) chat.findViewById(R.id.edit_content);
		edit.setText("请问周六营业吗");
		chat.findViewById(R.id.send).performClick();
		// Two rows: the greeting and the sent message.
		Phone.waitFor("the sent message", () -> rows(chat) == 2);
		assertEquals("请问周六营业吗", row(chat, 0).optString(8));
		assertEquals(1, row(chat, 0).optInt(9));
		// Sending clears the edit box.
		assertEquals("", edit.getText().toString());
		assertTrue(Phone.texts(chat.findViewById(R.id.list)).contains("请问周六营业吗"));
	}

	@Test
	public void theKeFuScreenSendsAndShowsATextMessageThenShowsItsSavedLog() throws Exception {
		sendAndSee(CKeFuActivity.class, "您好，我是客服张敏，有什么可以帮您？");
		// Closed by hand now and the list cleared, so closeTheScreens does not destroy them a
		// second time.
		closeTheScreens();
		opened.clear();
		// With the server down, the reopened screen can only show rows it kept from the first
		// visit.
		Phone.serverDown(true);
		Activity again = open(CKeFuActivity.class);
		assertEquals(2, rows(again));
		assertEquals("请问周六营业吗", row(again, 0).optString(8));
	}

	@Test
	public void theFuWuScreenSendsAndShowsATextMessage() throws Exception {
		sendAndSee(CFuwuActivity.class, "您好，我是服务顾问李强，保养维修都可以问我。");
	}

	@Test
	public void theXiaoShouScreenSendsAndShowsATextMessage() throws Exception {
		sendAndSee(CXiaoshouActivity.class, "您好，我是销售顾问王芳，欢迎咨询新车。");
	}

	@Test
	public void anEmptyTextIsNotSentAndCallDialsTheAdviser() throws Exception {
		Phone.start();
		// The emergency tab fetches the advisers' numbers that the chat screens dial.
		PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
		// Waits until bt1 has text, the sign that the numbers are in.
		Phone.waitFor("the advisers", () -> ((android.widget.Button) phone.findViewById(R.id.bt1)).getText().length() > 0);
		Activity chat = open(CKeFuActivity.class);
		chat.findViewById(R.id.send).performClick();
		Phone.waitFor("the refusal", () -> "发送内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		// The server's first page is read directly, past the screen, after the refused send.
		assertTrue(Phone.post("mv1getchatlist", "clientid", Phone.deviceId(), "type", "客服", "pageid", "1").startsWith("[\"1\",1,"));

		chat.findViewById(R.id.call).performClick();
		Intent call = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// ACTION_CALL dials at once rather than opening the dialer.
		assertEquals("tel:4008001111", call.getDataString());
	}

	@Test
	public void aPictureFromTheGalleryIsUploadedShownAndOpensLarge() throws Exception {
		Phone.start();
		Phone.configured();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity chat = open(CKeFuActivity.class);
		chat.findViewById(R.id.picture).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choose).clickOnItem(0);
		Gallery.pick(chat, "func_215.png");
		assertEquals("图片已加载，请点击发送", ((EditText) chat.findViewById(R.id.edit_content)).getText().toString());
		chat.findViewById(R.id.send).performClick();
		Phone.waitFor("the picture message", () -> rows(chat) == 2);
		// Element 7 marks the row as a picture and element 8 holds its uploaded URL.
		assertEquals("图片", row(chat, 0).optString(7));
		String url = row(chat, 0).optString(8);
		assertTrue(url, url.startsWith("http://upload.example:8880/upload/") && url.endsWith(".png"));

		ListView list = (ListView) chat.findViewById(R.id.list);
		// The row's ImageView is tagged with the URL and its bitmap arrives later, so both are
		// waited for.
		Phone.waitFor("the picture's row", () -> list.findViewWithTag(url) != null);
		ImageView picture = (ImageView) list.findViewWithTag(url);
		Phone.waitFor("the picture", () -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 48);
		picture.performClick();
		ShowImage large = Phone.open(ShowImage.class);
		// The large view is asked for the "-m" form of the same URL.
		assertEquals(url.replace(".png", "-m.png"), large.getIntent().getStringExtra("url"));
		ProgressBar loading = (ProgressBar) large.findViewById(R.id.progressBar1);
		// ShowImage hides its progress bar once the callback runs, whatever the outcome.
		Phone.waitFor("the large picture", () -> loading.getVisibility() == View.GONE);
		assertEquals(48, ((BitmapDrawable) ((ImageView) large.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth());

		// A URL that gives no picture makes the callback get null, which ShowImage reports with a
		// toast.
		Intent missing = new Intent(chat, ShowImage.class).putExtra("url", url.replace(".png", "-gone.png"));
		Robolectric.buildActivity(ShowImage.class, missing).setup();
		assertEquals("图片获取失败", Phone.toast("the failure"));
	}

	@Test
	public void pullingTheListDownLoadsTheOlderPage() throws Exception {
		Phone.start();
		// Eleven messages plus the greeting make twelve on the server; the first page shows the
		// newest ten, 第2条 to 第11条.
		for (int i = 1; i <= 11; i++) {
			Phone.post("mv1sendchat", "clientid", Phone.deviceId(), "type", "客服", "contenttype", "文字", "content", "第" + i + "条");
		}
		Activity chat = open(CKeFuActivity.class);
		assertEquals(10, rows(chat));
		assertEquals("第2条", row(chat, 9).optString(8));
		PullToRefreshListView list = (PullToRefreshListView) chat.findViewById(R.id.list);
		pull(list);
		// The older page brings the last two, 第1条 and the greeting, for twelve rows.
		assertEquals(12, rows(chat));
		assertEquals("第1条", row(chat, 10).optString(8));
		assertEquals("您好，我是客服张敏，有什么可以帮您？", row(chat, 11).optString(8));

		// A refusal from the server puts the header back to rest.
		HttpServer refusing = Phone.answers("mv1getchatlist", "[\"0\",\"没有更早的消息\"]");
		pull(list);
		refusing.stop(0);
		assertEquals("下拉加载更早的消息", ((TextView) list.findViewById(R.id.pull_to_refresh_text)).getText().toString());
		assertEquals(View.GONE, list.findViewById(R.id.pull_to_refresh_progress).getVisibility());
		assertEquals(12, rows(chat));
	}

	private static void pull(PullToRefreshListView list) {
		// The first visible position must be 0 for the pull to count, and the idle lets the
		// selection take effect.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 20, 0));
		// A 280-pixel drop, from y 20 to 300, which has to reach the header's height.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 300, 0));
		// Release starts the refresh; the two-second idle lets the load's result reach the list.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 300, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void aFirstLoadThatFailsTakesItsLoadingDialogAway() throws Exception {
		Phone.start();
		Phone.serverDown(true);
		ActivityController<CFuwuActivity> controller = Robolectric.buildActivity(CFuwuActivity.class).setup();
		opened.add(controller);
		// Taken right after setup, while the first load is still running.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertEquals("正在加载,请稍候！", shadowOf((ProgressDialog) loading).getMessage().toString());
		// The failed load must dismiss it.
		Phone.waitFor("the loading dialog to go", () -> !loading.isShowing());
	}

	@Test
	public void anAdvisersMessageArrivesThroughThePoll() throws Exception {
		Phone.start();
		Activity chat = open(CKeFuActivity.class);
		// Posted as the adviser on the server side; the screen's own poll must bring it in.
		Phone.post("adviser", "clientid", Phone.deviceId(), "type", "客服", "content", "您的车已经保养好了");
		Phone.waitFor("the poll", () -> rows(chat) == 2);
		assertEquals("您的车已经保养好了", row(chat, 0).optString(8));
		// Element 9 is 2 here, against 1 for the text sent from the screen.
		assertEquals(2, row(chat, 0).optInt(9));
	}
}
