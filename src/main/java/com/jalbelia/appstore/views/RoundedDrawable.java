/*
 * Exposes the Universal Image Loader's rounded-corner drawable under the app's own package,
 * passing bitmap, corner radius and margin straight to the library constructor.
 */
package com.jalbelia.appstore.views;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * A bitmap drawn with rounded corners; the image loader library's drawable does the work.
 */
public class RoundedDrawable extends RoundedBitmapDisplayer.RoundedDrawable {
	public RoundedDrawable(Bitmap bitmap, int cornerRadius, int margin) {
		super(bitmap, cornerRadius, margin);
	}
}
