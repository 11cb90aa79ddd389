/*
 * Static logging helpers that write to android.util.Log under a tag that setTag can swap at any
 * time; the field is volatile, so a new tag is seen by every thread.
 */
package com.jalbelia.appstore.comm.data;

import android.util.Log;

/**
 * Logging of the comm layer; the tag can be changed by the service.
 */
public class CommLog {
	public static final String TAG = "CommService";
	private static volatile String sTag = TAG;

	public static void setTag(String tag) {
		sTag = tag;
	}

	public static void v(String msg) {
		Log.v(sTag, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(sTag, String.valueOf(msg));
	}
}
