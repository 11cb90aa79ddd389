/*
 * Stand-in for the maker's fork of Universal Image Loader: universal-image-loader 1.9.5's listener,
 * its failure handed on with the fork's FailReason.
 */
package com.jalbelia.common.imageloader.core.listener;

import android.view.View;

import com.jalbelia.common.imageloader.core.assist.FailReason;

public class SimpleImageLoadingListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
	@Override
	public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
		// The type and cause that universal-image-loader reports are dropped here, because this
		// FailReason carries nothing.
		onLoadingFailed(imageUri, view, new FailReason());
	}

	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}
}
