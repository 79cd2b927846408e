package com.dorbero.car4s;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorbero.car4s.c0403.R;
import com.dorbero.util.AsyncImageLoader;

/**
 * Shows the picture at the extra "url", downloaded off the UI thread behind a progress bar.
 */
public class ShowImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_image);
		final ImageView imageView = (ImageView) findViewById(R.id.imageView);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		// A new loader has nothing cached, so the picture always comes through the callback.
		new AsyncImageLoader().loadDrawable(getIntent().getStringExtra("url"), new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Bitmap bitmap, String imageUrl) {
				// The bar is hidden in either outcome, so it never stays up after the callback.
				progressBar.setVisibility(View.GONE);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					// A null bitmap means the download or the decode failed.
					Toast.makeText(ShowImage.this, "图片获取失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
