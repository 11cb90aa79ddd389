/*
 * Reads the active network from ConnectivityManager to answer two questions: whether the device is
 * online, and whether that link is Wi-Fi. Both public methods go through getActiveInfo, so a
 * missing service and a disconnected network are both treated as no network.
 */
package com.jalbelia.appstore.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE = 2;

	private static NetworkInfo getActiveInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService may return null, so a missing manager is treated like having no active
		// network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** true when any network is connected */
	public static boolean checkNetWork(Context context) {
		NetworkInfo info = getActiveInfo(context);
		return info != null && info.isConnected();
	}

	/** 1 (TYPE_WIFI) for Wi-Fi, 2 for any other connected network, 0 for none */
	public static int getNetWorkType(Context context) {
		NetworkInfo info = getActiveInfo(context);
		if (info == null || !info.isConnected()) {
			return TYPE_NONE;
		}
		// Any connected network that is not Wi-Fi, whatever its type, is reported as TYPE_MOBILE.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
	}
}
