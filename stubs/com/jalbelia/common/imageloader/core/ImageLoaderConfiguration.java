/*
 * Stand-in for the maker's fork of Universal Image Loader: the configuration, handed on to
 * universal-image-loader 1.9.5. Images of a display whose options say isMoblieData(true) come from
 * the caches only: the downloader refuses the network for them.
 */
package com.jalbelia.common.imageloader.core;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;

import com.jalbelia.common.imageloader.cache.disc.naming.Md5FileNameGenerator;
import com.jalbelia.common.imageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public final class ImageLoaderConfiguration {
	final com.nostra13.universalimageloader.core.ImageLoaderConfiguration mConfiguration;

	private ImageLoaderConfiguration(com.nostra13.universalimageloader.core.ImageLoaderConfiguration configuration) {
		mConfiguration = configuration;
	}

	public static class Builder {
		private final com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder mBuilder;

		public Builder(Context context) {
			mBuilder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context)
					.imageDownloader(new BaseImageDownloader(context) {
						@Override
						protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
							// Display options built with isMoblieData(true) pass Boolean.TRUE as
							// the downloader extra, which Universal Image Loader's own
							// BaseImageDownloader ignores before fetching from the network; here
							// the load fails with an IOException instead, so only cached copies
							// can show.
							if (Boolean.TRUE.equals(extra)) {
								throw new IOException("no download on mobile data: " + imageUri);
							}
							return super.getStreamFromNetwork(imageUri, extra);
						}
					});
		}

		public Builder threadPriority(int threadPriority) {
			mBuilder.threadPriority(threadPriority);
			return this;
		}

		public Builder denyCacheImageMultipleSizesInMemory() {
			mBuilder.denyCacheImageMultipleSizesInMemory();
			return this;
		}

		public Builder diskCacheFileNameGenerator(Md5FileNameGenerator generator) {
			mBuilder.diskCacheFileNameGenerator(generator);
			return this;
		}

		public Builder diskCacheSize(int maxCacheSize) {
			mBuilder.diskCacheSize(maxCacheSize);
			return this;
		}

		public Builder tasksProcessingOrder(QueueProcessingType type) {
			mBuilder.tasksProcessingOrder(type == QueueProcessingType.LIFO
					? com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO
					: com.nostra13.universalimageloader.core.assist.QueueProcessingType.FIFO);
			return this;
		}

		public ImageLoaderConfiguration build() {
			return new ImageLoaderConfiguration(mBuilder.build());
		}
	}
}
