/*
 * Gates info, debug and verbose logging behind the static DEBUG switch, while errors are always
 * logged. String.valueOf turns a null message into the text "null" before it reaches Log.
 */
package com.jalbelia.appstore.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log with one switch for the whole app.
 */
public class LogUtil {
	/**
	 * Public and mutable, so setting it to false anywhere silences i, d and v for the whole app; e
	 * does not check it.
	 */
	public static boolean DEBUG = true;

	public static void i(String tag, String msg) {
		if (DEBUG) Log.i(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (DEBUG) Log.d(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		if (DEBUG) Log.v(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
