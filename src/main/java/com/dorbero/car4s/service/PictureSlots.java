/*
 * Gives a screen four picture slots: a tap records which slot is current and offers the gallery or
 * the camera, started through the owner's startActivityForResult. The owner must pass its
 * onActivityResult here; a good result stores the file path in paths[current] and shows an 80 by
 * 80 thumbnail in that slot. Only one choice can be pending at a time, since current and photopath
 * each hold a single slot and file.
 */
package com.dorbero.car4s.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.dorbero.util.ImageZoom;

import java.io.File;

/**
 * Four picture slots of a screen; a tap on one takes its picture from the gallery or the camera,
 * as the chat screens do, and the slot then shows it. An empty slot's path is "".
 */
public class PictureSlots {
	/**
	 * The owner's own requests must use other codes, or their results would be taken here.
	 */
	private static final int SELECT_PICTURE = 20, TAKE_PHOTO = 21;
	private Activity activity;
	private ImageView[] slots = new ImageView[4];
	/**
	 * Package-private so the screens in this package read it directly, in slot order.
	 */
	String[] paths = { "", "", "", "" };
	private int current;
	/**
	 * The camera writes to this file, so its result is found here rather than in the returned
	 * intent.
	 */
	private String photopath;

	public PictureSlots(Activity activity, int id1, int id2, int id3, int id4) {
		this.activity = activity;
		int[] ids = { id1, id2, id3, id4 };
		for (int i = 0; i < 4; i++) {
			final int slot = i;
			slots[i] = (ImageView) activity.findViewById(ids[i]);
			slots[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					choose(slot);
				}
			});
		}
	}

	private void choose(int slot) {
		current = slot;
		final String[] items = { "打开图库", "打开照相机" };
		new AlertDialog.Builder(activity).setTitle("选择您的方式")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							activity.startActivityForResult(Intent.createChooser(intent, "选择图片"), SELECT_PICTURE);
						} else {
							File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
							dir.mkdirs();
							// Named by the current time in milliseconds under DCIM/Camera; mkdirs
							// has no effect when the folder already exists.
							photopath = new File(dir, System.currentTimeMillis() + ".jpg").getAbsolutePath();
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photopath)));
							activity.startActivityForResult(intent, TAKE_PHOTO);
						}
					}
				}).show();
	}

	/**
	 * Takes the gallery's or the camera's result for the slot that asked; other results are left
	 * to the screen.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves the slot as it was.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		String path = null;
		if (requestCode == TAKE_PHOTO) {
			path = photopath;
		} else if (requestCode == SELECT_PICTURE && data != null && data.getData() != null) {
			// The gallery gives a content URI; its file path is read from the MediaStore DATA
			// column.
			Cursor cursor = activity.getContentResolver().query(data.getData(),
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				}
				cursor.close();
			}
		}
		// A path that is not a file on disk leaves the slot unchanged.
		if (path != null && new File(path).exists()) {
			paths[current] = path;
			slots[current].setImageBitmap(ImageZoom.extractThumbnail(BitmapFactory.decodeFile(path), 80, 80));
		}
	}
}
