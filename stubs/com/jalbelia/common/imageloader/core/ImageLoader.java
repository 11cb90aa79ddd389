/*
 * Stand-in for the maker's fork of Universal Image Loader (com.jalbelia.common.imageloader): every call
 * is handed on to universal-image-loader 1.9.5. Only the members the app calls.
 */
package com.jalbelia.common.imageloader.core;

import java.io.File;

import android.widget.ImageView;

import com.jalbelia.common.imageloader.core.listener.SimpleImageLoadingListener;

public class ImageLoader {
	private static final ImageLoader sInstance = new ImageLoader();
	private final com.nostra13.universalimageloader.core.ImageLoader mLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

	public static ImageLoader getInstance() {
		return sInstance;
	}

	public synchronized void init(ImageLoaderConfiguration configuration) {
		mLoader.init(configuration.mConfiguration);
	}

	public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
		mLoader.displayImage(uri, imageView, options.mOptions);
	}

	public void loadImage(String uri, DisplayImageOptions options, SimpleImageLoadingListener listener) {
		mLoader.loadImage(uri, options.mOptions, listener);
	}

	public void clearMemoryCache() {
		mLoader.clearMemoryCache();
	}

	public File getDiskCacheDirectory() {
		return mLoader.getDiskCache().getDirectory();
	}
}
