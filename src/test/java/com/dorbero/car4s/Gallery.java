package com.dorbero.car4s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The phone's gallery, as far as the picture pickers ask it: the picked picture's file path for
 * its content URI. The picture is one of the stand-in's placeholder images.
 */
public class Gallery extends ContentProvider {
	/**
	 * Static because Robolectric creates the provider instance itself, so pick hands the path to
	 * query here. There is one path at a time: a later pick replaces it for every URI.
	 */
	private static String path;

	/** Answers the gallery chooser that activity started with the picture named from stubs/data/img. */
	public static void pick(Activity activity, String image) throws Exception {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The started intent is the chooser; the request it wraps in EXTRA_INTENT is what must be
		// the gallery one.
		if (!Intent.ACTION_GET_CONTENT.equals(get.getAction())) {
			throw new AssertionError("expected the gallery, got " + chooser);
		}
		File copy = new File(activity.getCacheDir(), image);
		// Without REPLACE_EXISTING this throws if the copy already exists, so each image can be
		// picked once per cache dir.
		Files.copy(Paths.get("stubs", "data", "img", image), copy.toPath());
		path = copy.getAbsolutePath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		// Every query gets this one DATA column and one row, whatever URI, projection or selection
		// it asks for.
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		cursor.addRow(new Object[] { path });
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
