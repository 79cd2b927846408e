/*
 * Walks the app from DStartActivity's splash to DGroupActivity's five tabs, and through the
 * configuration update that a later start reads back. The splash finishes on its own timer, and
 * Phone.open builds whatever activity it started next; waitFor keeps the main looper running while
 * the app's threads load. Several tests replace the server with Phone.answers to shape the
 * replies. The After method restores the proxy and, through Phone.settle, waits for any AsyncTask
 * still running, so that none of them writes into the next test's files or preferences. Resource
 * backgrounds are compared by the id they were inflated from, and downloaded images by their first
 * pixel.
 */
package com.dorbero.car4s.c0403;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dorbero.car4s.Phone;
import com.dorbero.car4s.check.A_CheckActivity;
import com.dorbero.car4s.consultation.A_ConsultationActivity;
import com.dorbero.car4s.service.A_ServiceActivity;
import com.raldedex.MyApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartAndTabsTest {
	/**
	 * The Robolectric application, which is the app's own context, so its files directory and
	 * preferences are the ones the update writes.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void serverUpAndTasksDone() throws InterruptedException {
		Phone.serverDown(false);
		Phone.settle();
	}

	/**
	 * DStartActivity finishes itself when its timer fires and starts DGroupActivity; waitFor polls
	 * isFinishing while running the looper, for up to 40 seconds.
	 */
	private DGroupActivity startAndWaitForTheTimer() throws Exception {
		DStartActivity start = Robolectric.buildActivity(DStartActivity.class).setup().get();
		Phone.waitFor("the 5 second timer", () -> start.isFinishing());
		return Phone.open(DGroupActivity.class);
	}

	/** The update task marks a downloaded configuration and its images with "1". */
	private void waitForTheUpdateFlag() throws InterruptedException {
		// The value stays null until the update task first writes the KKK preferences.
		Phone.waitFor("the update flag", () -> "1".equals(app.getSharedPreferences("KKK", 0).getString("update", null)));
	}

	private static int resource(View view) {
		// Only backgrounds inflated from a resource carry the id that the shadow reports, which is
		// how a selected tab button is told apart from an unselected one.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private static int pixel(Drawable drawable) {
		// Masking with 0xFFFFFF drops the alpha byte, so 0xAARRGGBB compares as 0xRRGGBB; only a
		// drawable holding a bitmap passes the cast.
		return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0) & 0xFFFFFF;
	}

	@Test
	public void startShowsTheSplashThenTheRemindersTabWhenTheNetworkIsUp() throws Exception {
		Phone.start();
		DStartActivity start = Robolectric.buildActivity(DStartActivity.class).setup().get();
		// With no downloaded configuration yet, the splash shows the built-in dip_cgd02
		// background.
		assertEquals(R.drawable.dip_cgd02, resource(start.findViewById(R.id.relative_background)));

		Phone.waitFor("the 5 second timer", () -> start.isFinishing());
		DGroupActivity group = Phone.open(DGroupActivity.class);
		ViewFlipper flipper = (ViewFlipper) group.findViewById(R.id.viewFlipper1);
		assertEquals(5, flipper.getChildCount());
		// With the network up, the timer opens tab 0, and only the tixing button shows its
		// selected drawable.
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals(R.drawable.dip_cz05, resource(group.findViewById(R.id.tixing)));
		assertEquals(R.drawable.dip_cz03_0, resource(group.findViewById(R.id.jinji)));
	}

	@Test
	public void withTheNetworkDownTheTimerOpensTheEmergencyTab() throws Exception {
		Phone.start();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see the device as offline, which sends the timer to
		// tab 2 instead of tab 0.
		shadowOf(cm).setActiveNetworkInfo(null);
		DGroupActivity group = startAndWaitForTheTimer();
		assertEquals(2, ((ViewFlipper) group.findViewById(R.id.viewFlipper1)).getDisplayedChild());
		assertEquals(R.drawable.dip_cz03, resource(group.findViewById(R.id.jinji)));
	}

	@Test
	public void theSkipButtonOpensTheEmergencyTabAtOnce() throws Exception {
		Phone.start();
		DStartActivity start = Robolectric.buildActivity(DStartActivity.class).setup().get();
		start.findViewById(R.id.Dbt01).performClick();
		DGroupActivity group = Phone.open(DGroupActivity.class);
		assertEquals(2, ((ViewFlipper) group.findViewById(R.id.viewFlipper1)).getDisplayedChild());
	}

	@Test
	public void eachTabButtonShowsItsTabAndMarksItselfSelected() throws Exception {
		Phone.start();
		DGroupActivity group = Robolectric.buildActivity(DGroupActivity.class).setup().get();
		ViewFlipper flipper = (ViewFlipper) group.findViewById(R.id.viewFlipper1);
		int[] buttons = { R.id.tixing, R.id.fuwu, R.id.jinji, R.id.chaxun, R.id.zixun };
		int[] selected = { R.drawable.dip_cz05, R.drawable.dip_cz02, R.drawable.dip_cz03, R.drawable.dip_cz04, R.drawable.dip_cz01 };
		int[] unselected = { R.drawable.dip_cz05_0, R.drawable.dip_cz02_0, R.drawable.dip_cz03_0, R.drawable.dip_cz04_0, R.drawable.dip_cz01_0 };
		// The tabs are visited out of index order, each of them once, so tabs opened after a later
		// tab started are checked as well.
		for (int tab : new int[] { 1, 3, 4, 2, 0 }) {
			group.findViewById(buttons[tab]).performClick();
			assertEquals(tab, flipper.getDisplayedChild());
			// The tab shown is a live activity, not one that a later tab's start destroyed.
			assertFalse(((Activity) ((ViewGroup) flipper.getChildAt(tab).findViewById(android.R.id.content)).getChildAt(0).getContext()).isDestroyed());
			// Exactly one of the five buttons, the one at index tab, may show its selected
			// drawable.
			for (int i = 0; i < 5; i++) {
				assertEquals(i == tab ? selected[i] : unselected[i], resource(group.findViewById(buttons[i])));
			}
		}
	}

	@Test
	public void theUpdateIsDownloadedAndTheNextStartUsesIt() throws Exception {
		Phone.start();
		DGroupActivity group = startAndWaitForTheTimer();
		// The flag marks a configuration and its images as downloaded, so the files are checked
		// only after it reads "1".
		waitForTheUpdateFlag();
		File files = app.getFilesDir();
		assertTrue(new File(files, "zconfig.xml").exists());
		assertTrue(new File(files, "wconfig.xml").exists());
		assertEquals(12, new File(files, "zimageFile").list().length);
		MyApp myApp = (MyApp) app;
		assertEquals("售后服务", myApp.getFuncsgroup1().get(1).getName());
		// The service tab's grid was filled from the new configuration through action_service.
		ViewFlipper flipper = (ViewFlipper) group.findViewById(R.id.viewFlipper1);
		TextView serviceTitle = (TextView) flipper.getChildAt(1).findViewById(R.id.sofecategory_textView1);
		assertEquals("在线售后服务", serviceTitle.getText().toString());
		assertTrue(app.getSharedPreferences("carmodel", 0).getString("carmodeldata", "").contains("广汽丰田"));
		assertTrue(app.getSharedPreferences("mainmodel", 0).getString("mainmodeldata", "").contains("钣金喷漆"));

		// A second start switches to the download: images appear under wimageFile, the flag goes
		// back to "0", and the splash background is a downloaded bitmap, not a resource.
		DStartActivity second = Robolectric.buildActivity(DStartActivity.class).setup().get();
		assertEquals(12, new File(files, "wimageFile").list().length);
		assertEquals("2013-06-01 12:30:00", myApp.getUpdate());
		assertEquals(0x7B1F1F, pixel(second.findViewById(R.id.relative_background).getBackground()));
		assertEquals("0", app.getSharedPreferences("KKK", 0).getString("update", null));
		Phone.waitFor("the 5 second timer", () -> second.isFinishing());
		DGroupActivity tabs = Phone.open(DGroupActivity.class);
		// The tab bar and the buttons now take their backgrounds from the downloaded images, told
		// apart by their first pixel.
		assertEquals(0x102A43, pixel(tabs.findViewById(R.id.table_group).getBackground()));
		assertEquals(0xC62828, pixel(tabs.findViewById(R.id.tixing).getBackground()));
		assertEquals(0x37474F, pixel(tabs.findViewById(R.id.fuwu).getBackground()));
	}

	@Test
	public void theEmergencyTabShowsTheAdvisersAndFallsBackToWhatItSaved() throws Exception {
		Phone.start();
		// configured parses the configuration into MyApp before PhoneActivity asks for the
		// advisers.
		Phone.configured();
		PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
		Button kefu = (Button) phone.findViewById(R.id.bt1);
		Phone.waitFor("the advisers", () -> kefu.getText().length() > 0);
		assertEquals("4008001111", kefu.getText().toString());
		assertEquals("客服:张敏", ((TextView) phone.findViewById(R.id.t1)).getText().toString());
		assertEquals("销售:王芳", ((TextView) phone.findViewById(R.id.t3)).getText().toString());
		assertEquals("4008008080", ((Button) phone.findViewById(R.id.bt4)).getText().toString());
		assertEquals("24小时紧急救援，拨打即可", ((TextView) phone.findViewById(R.id.t5)).getText().toString());
		// bt2 calls its number straight away with ACTION_CALL instead of opening the dialer.
		phone.findViewById(R.id.bt2).performClick();
		Intent call = shadowOf(phone).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008002222", call.getDataString());

		// The first load saved the advisers, so with the proxy on a closed port the next activity
		// shows the saved numbers.
		Phone.serverDown(true);
		PhoneActivity offline = Robolectric.buildActivity(PhoneActivity.class).setup().get();
		Button fuwu = (Button) offline.findViewById(R.id.bt2);
		Phone.waitFor("the saved advisers", () -> fuwu.getText().length() > 0);
		assertEquals("4008002222", fuwu.getText().toString());
		assertEquals("服务:李强", ((TextView) offline.findViewById(R.id.t2)).getText().toString());

		// A reply that is not a JSON array shows the saved numbers too.
		HttpServer garbled = Phone.answers("mv1getadviserdetail", "<html>502 Bad Gateway</html>");
		PhoneActivity unreadable = Robolectric.buildActivity(PhoneActivity.class).setup().get();
		Button xiaoshou = (Button) unreadable.findViewById(R.id.bt3);
		Phone.waitFor("the saved advisers", () -> xiaoshou.getText().length() > 0);
		// The server is stopped only after the wait, so the garbled reply is the one the activity
		// read.
		garbled.stop(0);
		assertEquals("4008003333", xiaoshou.getText().toString());
	}

	@Test
	public void aDownloadThatFailedAfterTheCheckIsTriedAgainOnTheNextStart() throws Exception {
		Phone.start();
		Phone.configured();
		// The check reports a new configuration, but the download path gets HTTP 500, so the
		// download fails after the check; settle lets that task end before the server stops.
		HttpServer checkOnly = Phone.answers("hv1checkconfig", "[\"config\",\"2013-06-01 12:30:00\"]");
		Robolectric.buildActivity(DGroupActivity.class).setup();
		Phone.settle();
		checkOnly.stop(0);
		Phone.serverDown(false);
		// A new start against the working server must check and download again, which the flag and
		// the saved car and maintenance models show.
		Robolectric.buildActivity(DGroupActivity.class).setup();
		waitForTheUpdateFlag();
		Phone.settle();
		assertTrue(app.getSharedPreferences("carmodel", 0).getString("carmodeldata", "").contains("广汽丰田"));
		assertTrue(app.getSharedPreferences("mainmodel", 0).getString("mainmodeldata", "").contains("钣金喷漆"));
	}

	@Test
	public void aConfigurationWithoutAStartupImageUpdatesWithoutACrash() throws Exception {
		Phone.start();
		Phone.configured();
		String config = new String(Files.readAllBytes(Paths.get("stubs", "data", "config.xml")), StandardCharsets.UTF_8);
		HttpServer server = Phone.answers("hv1checkconfig", "[\"config\",\"2013-06-01 12:30:00\"]",
				"hv1getconfig", config.replaceAll("<startupimage>.*</startupimage>", ""));
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions from the app's background threads are collected instead of reaching the
		// default handler; finally restores the earlier handler and stops the server even when the
		// test fails.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			Robolectric.buildActivity(DGroupActivity.class).setup();
			Phone.settle();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
			server.stop(0);
		}
		// Comparing the list's text puts any collected exception into the failure message.
		assertEquals("[]", crashes.toString());
		assertEquals("售后服务", ((MyApp) app).getFuncsgroup1().get(1).getName());
	}

	/**
	 * The qualifiers give a 360dp-wide xhdpi screen, and the update must still download all 12
	 * images there.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void onAScreenOfAnotherWidthTheUpdateDownloadsItsImages() throws Exception {
		Phone.start();
		startAndWaitForTheTimer();
		waitForTheUpdateFlag();
		assertEquals(12, new File(app.getFilesDir(), "zimageFile").list().length);
	}

	@Test
	public void aTabClosedAnyWayLeavesNoReceiverBehind() throws Exception {
		Phone.start();
		// HomeActivity is destroyed straight after setup, and each other tab is closed once by
		// destroy alone and once through the back key's confirmation.
		Robolectric.buildActivity(HomeActivity.class).setup().destroy();
		for (Class<? extends Activity> tab : Arrays.asList(A_ServiceActivity.class, A_CheckActivity.class, A_ConsultationActivity.class)) {
			Robolectric.buildActivity(tab).setup().destroy();
			ActivityController<? extends Activity> confirmed = Robolectric.buildActivity(tab).setup();
			confirmed.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// The positive button finishes the tab, and idle runs what the click posted before
			// destroy.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			confirmed.destroy();
		}
		List<String> left = new ArrayList<String>();
		for (ShadowApplication.Wrapper wrapper : shadowOf((Application) app).getRegisteredReceivers()) {
			left.add(wrapper.getBroadcastReceiver().getClass().getName());
		}
		// An empty list means that every receiver the tabs registered was unregistered on both
		// ways of closing.
		assertEquals("[]", left.toString());
	}

	@Test
	public void theBackKeyLeavesOnlyWhenConfirmed() throws Exception {
		Phone.start();
		DGroupActivity group = Robolectric.buildActivity(DGroupActivity.class).setup().get();
		// The back key only asks: the negative button keeps DGroupActivity open, and a second back
		// with the positive button finishes it.
		group.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要退出吗?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(group.isFinishing());
		group.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(group.isFinishing());
	}
}
