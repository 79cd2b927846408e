package com.dorbero.car4s;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorbero.car4s.c0403.DStartActivity;
import com.dorbero.car4s.c0403.R;
import com.dorbero.util.HttpUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubs.DealerServer;

/**
 * What the tests need of the phone: the stand-in on 127.0.0.1:8880, a device id of its own for
 * each test (so each test is a client of its own on the stand-in), and time for the app's threads.
 */
public final class Phone {
	public static final int PORT = 8880;
	private static DealerServer dealer;

	/** Starts the stand-in in-process unless one already answers, and gives the phone an id. */
	public static String start() throws Exception {
		// Probing the port and starting the server under one lock keeps two callers from both
		// finding it free.
		synchronized (Phone.class) {
			// A connect that succeeds means some server answers. dealer then keeps its earlier
			// value, which is null if another process holds the port.
			try (Socket socket = new Socket("127.0.0.1", PORT)) {
				// one answers already
			} catch (Exception free) {
				dealer = DealerServer.start(PORT, Paths.get("stubs", "data"));
			}
		}
		// A fresh random id per call makes each test a separate client, so rows other tests
		// changed on the server do not show.
		String id = "phone-" + UUID.randomUUID();
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(id);
		return id;
	}

	/** The bookings and listings this phone sent, as the in-process stand-in received them. */
	public static List<Map<String, String>> requests() {
		// dealer is null only when another process held the port, and that process's received
		// requests cannot be read here.
		if (dealer == null) {
			fail("another stand-in answers on port " + PORT + "; stop it to run the tests");
		}
		return dealer.requests(deviceId());
	}

	public static String deviceId() {
		return ((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	/**
	 * The app's own start up to the configuration: DStartActivity parses it into MyApp, and its
	 * skip button ends the start at once (the tabs it opens are not shown here).
	 */
	public static void configured() {
		Activity start = Robolectric.buildActivity(DStartActivity.class).create().get();
		start.findViewById(R.id.Dbt01).performClick();
		// Takes the activity the skip started off the queue, so a later open() sees only what the
		// test itself starts.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Points the app's proxy at a closed port: every request of the app fails as with no server. */
	public static void serverDown(boolean down) {
		System.setProperty("http.proxyPort", down ? "1" : String.valueOf(PORT));
	}

	/**
	 * Points the app's proxy at a server of the test's own that answers each named path (the
	 * name without ".txt") with its body and every other path with HTTP 500; stop it when done.
	 */
	public static HttpServer answers(String... namesAndBodies) throws IOException {
		Map<String, String> bodies = new HashMap<String, String>();
		// Arguments come as name, body pairs; an odd count throws on the last name.
		for (int i = 0; i < namesAndBodies.length; i += 2) {
			bodies.put("/com/u0403/" + namesAndBodies[i] + ".txt", namesAndBodies[i + 1]);
		}
		// Port 0 lets the system pick a free port; it is read back below for the proxy setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = bodies.get(exchange.getRequestURI().getPath());
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// Length -1 means no body, while 0 would mean a chunked body of unknown length.
			exchange.sendResponseHeaders(body == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// Every later request of the app goes here until serverDown is called again; the @After
		// methods call serverDown(false).
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	/** Runs the main looper and waits on the app's own threads until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// 40 seconds in all, with a check about every 50 ms.
		long end = System.currentTimeMillis() + 40000;
		while (true) {
			// Idle before each check so the results the app's threads posted to the main looper
			// are applied first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// Sleeps off the main looper so the background threads get time to run.
			Thread.sleep(50);
		}
	}

	/** Waits until the AsyncTasks the app started have run, so that none of them reaches the next test. */
	public static void settle() throws InterruptedException {
		// execute() queues on the default serial executor, so this marker finishes only after the
		// tasks queued there before it.
		AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				return null;
			}
		}.execute();
		waitFor("the app's tasks", () -> marker.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** The next activity the app started, made as the app asked: created, started, resumed. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// getNextStartedActivity removes the intent from the queue, so each open takes the started
		// activities one at a time, in order.
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			fail("expected " + type.getSimpleName() + " to be started, got " + intent);
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/**
	 * Hands back the result that the finished activity set to the activity that started it, as
	 * the phone does.
	 */
	public static void returnResult(Activity from, Activity to) {
		// receiveResult matches the request by the intent that was started; it is from's own
		// intent when from was built from it, as open does.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** The next activity the app started, without starting it. */
	public static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the view that opens a date picker and picks the date (month from 0) with OK. */
	public static void pickDate(Activity activity, int view, int year, int month, int day) {
		activity.findViewById(view).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// month counts from 0, so 5 is June.
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the OK click posted, so the chosen date is in place on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the next toast and returns its text. */
	public static String toast(String what) throws InterruptedException {
		waitFor(what, () -> ShadowToast.getLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		// Reset so the next call waits for a new toast instead of returning this one again.
		ShadowToast.reset();
		return text;
	}

	/** Posts to the stand-in as the app does, for what a test checks or sets up there. */
	public static String post(String name, String... keysAndValues) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		// Goes through the app's HttpUtil, so it uses the same http.proxyPort setting as the app's
		// own requests.
		return HttpUtil.postRequest("http://server.example:8880/com/u0403/" + name + ".txt", map);
	}

	/** The texts of the shown TextViews (buttons too) below view. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// A hidden view hides everything below it, so nothing under it is collected.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		// Buttons are TextViews too; empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				out.addAll(texts(group.getChildAt(i)));
			}
		}
		return out;
	}
}
