package com.dorbero.car4s;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dorbero.car4s.c0403.DGroupActivity;
import com.dorbero.car4s.c0403.DStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: runs the app under Robolectric as a phone would, from the launcher
 * activity through the app's own 5-second timer, then prints the screen that shows and saves it
 * as target/screen.png. Run it with `mvn -q test -Dtest=AppStart`; the default test run leaves
 * it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Phone.start();
		// setup() runs the launcher activity through create, start and resume.
		Activity shown = Robolectric.buildActivity(DStartActivity.class).setup().get();
		show(shown);
		// DStartActivity's own timer opens the tabs after 5 seconds.
		Phone.waitFor("the timer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		shown = Phone.open(DGroupActivity.class);
		// Let the tabs fetch what they show and the configuration update run.
		long end = System.currentTimeMillis() + 15000;
		// A plain 15-second wait on the wall clock that nothing ends sooner.
		Phone.waitFor("the tabs to settle", () -> System.currentTimeMillis() > end);
		show(shown);
		View decor = shown.getWindow().getDecorView();
		// The decor has a size only after layout, so the screen must have been laid out.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG ignores the quality of 100.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/screen.png");
	}

	private static void show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		for (String text : Phone.texts(activity.getWindow().getDecorView())) {
			System.out.println("   " + text);
		}
	}
}
