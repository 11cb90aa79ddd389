/*
 * Classifies the active network. It is NONE when there is no connected active network and WIFI by
 * connection type. Otherwise the mobile subtype is sorted into 2G, 3G or 4G, with any unlisted
 * subtype as plain MOBILE. getNetworkClass turns the same result into a small integer code.
 */
package com.jalbelia.appstore.factory;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The kind of the connected network, read from ConnectivityManager.
 */
public class NetConnectionTypeUtil {
	public enum NetType {
		WIFI, MOBILE_2G, MOBILE_3G, MOBILE_4G, MOBILE, NONE
	}

	public static NetType getNetConnectionType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as no network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NetType.NONE;
		}
		// Only Wi-Fi is checked by type; any other connected type goes through the subtype switch,
		// where for example NETWORK_TYPE_UNKNOWN ends as MOBILE.
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NetType.WIFI;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NetType.MOBILE_2G;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return NetType.MOBILE_3G;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return NetType.MOBILE_4G;
		default:
			return NetType.MOBILE;
		}
	}

	/** 0 unknown or none, 1 Wi-Fi, 2/3/4 for 2G/3G/4G, 5 other mobile */
	public static int getNetworkClass(Context context) {
		// For example, an LTE connection maps to MOBILE_4G and returns 4; a phone with no
		// connection returns 0.
		switch (getNetConnectionType(context)) {
		case WIFI:
			return 1;
		case MOBILE_2G:
			return 2;
		case MOBILE_3G:
			return 3;
		case MOBILE_4G:
			return 4;
		case MOBILE:
			return 5;
		default:
			return 0;
		}
	}
}
