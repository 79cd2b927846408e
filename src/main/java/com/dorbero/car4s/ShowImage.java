package com.dorbero.car4s;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorbero.car4s.c0403.R;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows the picture at the extra "url", downloaded off the UI thread behind a progress bar.
 */
public class ShowImage extends Activity {
	private ImageView imageView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_image);
		imageView = (ImageView) findViewById(R.id.imageView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		new LoadTask().execute(getIntent().getStringExtra("url"));
	}

	private class LoadTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... urls) {
			try {
				InputStream is = new URL(urls[0]).openStream();
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();
				return bitmap;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			progressBar.setVisibility(View.GONE);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				Toast.makeText(ShowImage.this, "图片获取失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
