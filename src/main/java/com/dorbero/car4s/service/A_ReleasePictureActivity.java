/*
 * Lets the user fill four picture slots and returns their paths to the caller with RESULT_OK; the
 * back button finishes with no result set.
 */
package com.dorbero.car4s.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorbero.car4s.c0403.R;

import java.util.ArrayList;
import java.util.Arrays;

// 二手车发布：选择四张图片，返回它们的本地路径
public class A_ReleasePictureActivity extends Activity {
	private PictureSlots pictures;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_picture);
		pictures = new PictureSlots(this, R.id.release_picture_imageView1, R.id.release_picture_imageView2,
				R.id.release_picture_imageView3, R.id.release_picture_imageView4);
		findViewById(R.id.release_picture_backbutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.release_picture_button1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// "imagepath": the four local paths, "" for an empty slot
				Intent intent = new Intent();
				// The slots' array is copied in slot order, so the caller always gets exactly four
				// entries.
				intent.putStringArrayListExtra("imagepath", new ArrayList<String>(Arrays.asList(pictures.paths)));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The slots start their pickers through this activity, so their results arrive here and
		// must be passed on.
		pictures.onActivityResult(requestCode, resultCode, data);
	}
}
