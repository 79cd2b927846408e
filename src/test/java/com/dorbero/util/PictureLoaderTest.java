/*
 * Checks that each of the three avatar loaders reports a failed download as a null bitmap and
 * keeps no file for it in its own folder under the app's files directory. Each loader must also
 * download the image again on the next request once the server is reachable.
 */
package com.dorbero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorbero.car4s.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PictureLoaderTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void serverUp() {
		Phone.serverDown(false);
	}

	/** A download that failed leaves no file and is tried again, for each avatar loader. */
	private void triesAgainAfterAFailure(String folder, BiFunction<String, Consumer<Bitmap>, Bitmap> load) throws Exception {
		String url = "http://img.example:8880/img/tab0.png";
		List<Bitmap> delivered = new ArrayList<Bitmap>();
		Phone.serverDown(true);
		// The loader returns null at once and delivers its result later through the callback, so
		// the test polls the collected list with Phone.waitFor.
		assertNull(load.apply(url, delivered::add));
		Phone.waitFor("the failed download", () -> delivered.size() == 1);
		assertNull(delivered.get(0));
		assertFalse(new File(app.getFilesDir(), folder + "/tab0.png").exists());

		Phone.serverDown(false);
		assertNull(load.apply(url, delivered::add));
		Phone.waitFor("the download", () -> delivered.size() == 2);
		// The second delivery is the real image, 45 pixels wide, so the retry did reach the
		// server.
		assertEquals(45, delivered.get(1).getWidth());
	}

	@Test
	public void eachAvatarLoaderTriesAFailedDownloadAgain() throws Exception {
		Phone.start();
		AsyncFPictureLoader f = new AsyncFPictureLoader(app);
		// Each lambda adapts loadDrawable's two-argument callback to the Consumer the helper
		// collects into, dropping the URL.
		triesAgainAfterAFailure("ImageF", (url, got) -> f.loadDrawable(url, (bitmap, u) -> got.accept(bitmap)));
		AsyncKPictureLoader k = new AsyncKPictureLoader(app);
		triesAgainAfterAFailure("ImageK", (url, got) -> k.loadDrawable(url, (bitmap, u) -> got.accept(bitmap)));
		AsyncXPictureLoader x = new AsyncXPictureLoader(app);
		triesAgainAfterAFailure("ImageX", (url, got) -> x.loadDrawable(url, (bitmap, u) -> got.accept(bitmap)));
	}
}
