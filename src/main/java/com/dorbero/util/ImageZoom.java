package com.dorbero.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

/*
 * ImageZoom 图片压缩
 */
public class ImageZoom {

	/**
	 * A centred width x height thumbnail of source, or null when there is no source.
	 */
	public static Bitmap extractThumbnail(Bitmap source, int width, int height) {
		// E.g. when BitmapFactory could not decode the file.
		if (source == null) {
			return null;
		}
		return ThumbnailUtils.extractThumbnail(source, width, height);
	}
}
