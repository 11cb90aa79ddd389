/*
 * Stand-in for the maker's fork of Universal Image Loader (com.jalbelia.common.imageloader): every call
 * is handed on to universal-image-loader 1.9.5. Only the members the app calls.
 */
package com.jalbelia.common.imageloader.core;

import java.io.File;

import android.widget.ImageView;

import com.jalbelia.common.imageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

public class ImageLoader {
	private static final ImageLoader sInstance = new ImageLoader();
	private final com.nostra13.universalimageloader.core.ImageLoader mLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

	public static ImageLoader getInstance() {
		return sInstance;
	}

	public synchronized void init(ImageLoaderConfiguration configuration) {
		// A null configuration gives NullPointerException here, where universal-image-loader
		// throws IllegalArgumentException instead.
		mLoader.init(configuration.mConfiguration);
	}

	public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
		// Null options throw NullPointerException here, where universal-image-loader itself falls
		// back to the configuration's default options.
		mLoader.displayImage(uri, imageView, options.mOptions);
	}

	public void loadImage(String uri, DisplayImageOptions options, SimpleImageLoadingListener listener) {
		// a target of its own per call, so a second load of one address is not cancelled by the first
		mLoader.displayImage(uri, new NonViewAware(new ImageSize(0, 0), ViewScaleType.CROP), options.mOptions, listener);
	}

	public void clearMemoryCache() {
		mLoader.clearMemoryCache();
	}

	public File getDiskCacheDirectory() {
		return mLoader.getDiskCache().getDirectory();
	}
}
