/*
 * Stand-in for the maker's fork of Universal Image Loader: rounded corners, universal-image-loader
 * 1.9.5's displayer.
 */
package com.jalbelia.common.imageloader.core.display;

public class RoundedBitmapDisplayer extends com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer {
	public RoundedBitmapDisplayer(int cornerRadiusPixels) {
		super(cornerRadiusPixels);
	}
}
