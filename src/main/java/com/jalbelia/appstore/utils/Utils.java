/*
 * Groups static helpers for the app: size formatting, reads and writes of values in the private
 * appstore_net preferences file, a first-launch check tied to the package version code, and regex
 * checks on user input. The only shared state is that preferences file and the single static toast
 * that showToast reuses.
 */
package com.jalbelia.appstore.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Toast;

import com.jalbelia.appstore.beans.AppEntry;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	/**
	 * for share preference
	 */
	private final static String VERSION_KEY = "version.code";
	private static final String PACKAGE_NAME = "com.jalbelia.appstore";
	public static Toast sToast = null;

	/**
	 * Divides by 1048576 and keeps two decimals: 1572864 bytes gives 1.50MB and 512000 gives
	 * 0.49MB, with the 0 in the pattern keeping a digit before the point.
	 */
	public static String formatAppSize(long appSize) {
		DecimalFormat df = new DecimalFormat("##0.00");
		double length = appSize * 1.0 / (1024 * 1024);
		return df.format(length) + "MB";
	}

	public static int convertLongToIntWithScale(long size) {
		// 转换成单位为百K大小的整型size
		int SCALE_UNIT = 100;
		// Integer division truncates, so 123456 becomes 1234; results beyond the int range wrap on
		// the cast.
		return (int) (size / SCALE_UNIT);
	}

	public static int getAppStoreVersion(Context cxt, String key) {
		SharedPreferences sp = cxt.getSharedPreferences("appstore_net",
				Context.MODE_PRIVATE);
		// Gives 0 for a key that was never stored.
		return sp.getInt(key, 0);
	}

	public static void setAppStoreVersion(Context cxt, String key, int value) {
		SharedPreferences sp = cxt.getSharedPreferences("appstore_net",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		// commit writes synchronously, so the value is persisted when this returns; setChecked
		// uses apply, which persists in the background.
		editor.commit();
	}

	public static boolean isChecked(Context cxt, String key, boolean value) {
		SharedPreferences sp = cxt.getSharedPreferences("appstore_net",
				Context.MODE_PRIVATE);
		// The caller's value is returned when the key is missing.
		return sp.getBoolean(key, value);
	}

	public static void setChecked(Context cxt, String key, boolean value) {
		SharedPreferences sp = cxt.getSharedPreferences("appstore_net",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public static void clearSharedPreference(Context context) {
		// Deletes the direct entries of the app's shared_prefs directory, so every preferences
		// file of the app goes, not only appstore_net.
		deleteFilesByDirectory(new File("/data/data/" + context.getPackageName() + "/shared_prefs"));
	}

	private static void deleteFilesByDirectory(File directory) {
		if (directory != null && directory.exists() && directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				item.delete();
			}
		}
	}

	/**
	 * Returns true only when the installed version code exceeds the stored one, and it stores the
	 * new code so that later calls return false. On a fresh install the stored default is 0, so
	 * any positive code counts as a first start.
	 */
	public static boolean isFirstStartApp(Context cxt) {
		boolean result = false;
		try {
			PackageInfo pi = cxt.getPackageManager().getPackageInfo(
					PACKAGE_NAME, 0);
			int currentVersion = pi.versionCode;
			SharedPreferences sp = cxt.getSharedPreferences("appstore_net",
					Context.MODE_PRIVATE);
			int lastVersion = sp.getInt(VERSION_KEY, 0);
			if (currentVersion > lastVersion) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt(VERSION_KEY, currentVersion);
				editor.apply();
				result = true;
			}

		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the result stays false.
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Cancelling the previous toast first makes rapid calls replace the message instead of
	 * queueing it. When msg is null, the string resource msgId is shown instead.
	 */
	public static void showToast(Activity ctx, String msg, int msgId) {
		if (sToast != null)
			sToast.cancel();
		if (msg == null)
			sToast = Toast.makeText(ctx, msgId, Toast.LENGTH_SHORT);
		else {
			sToast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
		}
		sToast.show();
	}

	public static boolean isQQ(String qq) {
		// Five or more digits with no leading zero: 10000 matches and 01234 does not.
		String qqRegex = "^[1-9][0-9]{4,}$";
		Pattern pattern = Pattern.compile(qqRegex);
		Matcher matcher = pattern.matcher(qq);
		return matcher.matches();

	}

	public static boolean isTelephoneNum(String mobiles) {

		// Eleven digits: a prefix of 13x, 150, 151, 157, 158, 159, 180 or 185 to 189, then eight
		// more. For example, 13812345678 matches.
		String str = "^(13[0-9]|15[01789]|18[056789])\\d{8}$";

		Pattern p = Pattern.compile(str);

		Matcher m = p.matcher(mobiles);

		return m.matches();

	}

	public static boolean isEmail(String email) {
		String check = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";

		Pattern regex = Pattern.compile(check);

		Matcher matcher = regex.matcher(email);

		return matcher.matches();
	}

	public static void setWifiLink(Activity act) {
		if (act != null) {
			WifiManager wifiManager = (WifiManager) act
					.getSystemService(Context.WIFI_SERVICE);
			// Turns Wi-Fi on only if it is off, then opens the system Wi-Fi settings screen either
			// way; a null activity does nothing.
			if (!wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(true);
			}
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			act.startActivity(intent);
		}
	}

	/**
	 * Compares by package name, not by object identity; a null list or null app gives false.
	 */
	public static boolean containApp(List<AppEntry> list, AppEntry app) {
		if (list == null)
			return false;
		boolean isContains = false;
		if (list != null && app != null) {
			for (AppEntry appEntry : list) {
				if (appEntry.getPackageName().equals(app.getPackageName())) {
					isContains = true;
					break;
				}
			}

		}
		return isContains;
	}

	public static boolean removeApp(List<AppEntry> list, AppEntry app) {
		if (list == null)
			return false;
		boolean result = false;
		if (list != null && app != null) {
			for (AppEntry appEntry : list) {
				if (appEntry.getPackageName().equals(app.getPackageName())) {
					// Breaking right after the removal stops the for-each iterator from stepping
					// over the changed list, which would throw ConcurrentModificationException, so
					// only the first match is removed.
					list.remove(appEntry);
					result = true;
					break;
				}
			}
		}
		return result;
	}
}
