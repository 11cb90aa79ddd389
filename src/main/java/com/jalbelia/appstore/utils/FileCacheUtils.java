/*
 * Names the app's download directory and empties the image loader's caches on a new thread,
 * reporting progress to a Handler so the UI can follow.
 */
package com.jalbelia.appstore.utils;

import android.content.Context;
import android.os.Handler;

import com.jalbelia.common.imageloader.core.ImageLoader;

import java.io.File;

public class FileCacheUtils {
	public static final int HANDLE_MSG_UPDATE = 0;
	public static final int HANDLE_MSG_COMPLETE = 1;

	private final File mDownloadDir;

	public FileCacheUtils(Context context) {
		File base = context.getExternalFilesDir(null);
		// Falls back to internal storage when getExternalFilesDir gives null, e.g. with external
		// storage unavailable.
		mDownloadDir = new File(base != null ? base : context.getFilesDir(), "download");
		mDownloadDir.mkdirs();
	}

	/** The directory of downloaded packages, without a trailing separator. */
	public String getDownloadDirectory() {
		return mDownloadDir.getAbsolutePath();
	}

	/**
	 * Empties the image cache on a worker thread: posts HANDLE_MSG_UPDATE with arg1 = progress
	 * 0..100 as files go, then HANDLE_MSG_COMPLETE.
	 */
	public static void cleanCache(Context context, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ImageLoader.getInstance().clearMemoryCache();
				File[] files = ImageLoader.getInstance().getDiskCacheDirectory().listFiles();
				int count = files == null ? 0 : files.length;
				for (int i = 0; i < count; i++) {
					files[i].delete();
					// Integer percent after each file, multiplied before dividing so small
					// fractions don't round to zero: with 3 files it posts 33, 66 and 100.
					handler.obtainMessage(HANDLE_MSG_UPDATE, (i + 1) * 100 / count, 0).sendToTarget();
				}
				// An empty or unreadable directory still sends one update of 100, so listeners
				// always see a full bar before completion.
				if (count == 0) {
					handler.obtainMessage(HANDLE_MSG_UPDATE, 100, 0).sendToTarget();
				}
				handler.sendEmptyMessage(HANDLE_MSG_COMPLETE);
			}
		}).start();
	}
}
