package com.dorbero.car4s;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbero.util.HttpUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.Socket;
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

	/** Starts the stand-in in-process unless one already answers, and gives the phone an id. */
	public static String start() throws Exception {
		synchronized (Phone.class) {
			try (Socket socket = new Socket("127.0.0.1", PORT)) {
				// one answers already
			} catch (Exception free) {
				DealerServer.start(PORT, Paths.get("stubs", "data"));
			}
		}
		String id = "phone-" + UUID.randomUUID();
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(id);
		return id;
	}

	/** Points the app's proxy at a closed port: every request of the app fails as with no server. */
	public static void serverDown(boolean down) {
		System.setProperty("http.proxyPort", down ? "1" : String.valueOf(PORT));
	}

	/** Runs the main looper and waits on the app's own threads until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 40000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** The next activity the app started, made as the app asked: created, started, resumed. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			fail("expected " + type.getSimpleName() + " to be started, got " + intent);
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** Posts to the stand-in as the app does, for what a test checks or sets up there. */
	public static String post(String name, String... keysAndValues) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return HttpUtil.postRequest("http://server.example:8880/com/u0403/" + name + ".txt", map);
	}

	/** The texts of the shown TextViews (buttons too) below view. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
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
