/*
 * Stand-in for the maker's fork of Universal Image Loader: display options, handed on to
 * universal-image-loader 1.9.5. The fork's isMoblieData(true) means: no download from the network
 * for this display, the caches only (the flag goes to the downloader, see ImageLoaderConfiguration).
 */
package com.jalbelia.common.imageloader.core;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public final class DisplayImageOptions {
	final com.nostra13.universalimageloader.core.DisplayImageOptions mOptions;

	private DisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions options) {
		mOptions = options;
	}

	public static class Builder {
		private final com.nostra13.universalimageloader.core.DisplayImageOptions.Builder mBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

		public Builder showImageOnLoading(int imageRes) {
			mBuilder.showImageOnLoading(imageRes);
			return this;
		}

		public Builder showImageForEmptyUri(int imageRes) {
			mBuilder.showImageForEmptyUri(imageRes);
			return this;
		}

		public Builder showImageOnFail(int imageRes) {
			mBuilder.showImageOnFail(imageRes);
			return this;
		}

		public Builder cacheInMemory(boolean cacheInMemory) {
			mBuilder.cacheInMemory(cacheInMemory);
			return this;
		}

		public Builder cacheOnDisk(boolean cacheOnDisk) {
			mBuilder.cacheOnDisk(cacheOnDisk);
			return this;
		}

		public Builder considerExifParams(boolean considerExifParams) {
			mBuilder.considerExifParams(considerExifParams);
			return this;
		}

		public Builder isMoblieData(boolean isMobileData) {
			mBuilder.extraForDownloader(Boolean.valueOf(isMobileData));
			return this;
		}

		public Builder bitmapConfig(Bitmap.Config bitmapConfig) {
			mBuilder.bitmapConfig(bitmapConfig);
			return this;
		}

		public Builder displayer(BitmapDisplayer displayer) {
			mBuilder.displayer(displayer);
			return this;
		}

		public DisplayImageOptions build() {
			return new DisplayImageOptions(mBuilder.build());
		}
	}
}
