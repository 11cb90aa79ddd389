/*
 * Builds the device side of the engine tests by hand: Wi-Fi connectivity, a new engine, and the
 * package changes an installer or uninstaller would make. start must run first in each test,
 * because it drops the engine singleton through reflection, stores the new engine in
 * BaseApplication and waits for work status 1. install and uninstall change the shadow package
 * manager and then send the matching package broadcast. They idle the main looper so the receivers
 * have run before they return.
 */
package com.jalbelia.appstore.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.jalbelia.appstore.StoreHost;
import com.jalbelia.appstore.base.BaseApplication;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * What a device gives the download engine: a Wi-Fi link, a fresh engine for this test's
 * application (the engine is a process singleton, and it scans the packages once when made), and
 * the platform's installer and uninstaller, whose part a test plays.
 */
public final class DeviceHost {
	/**
	 * No instances; every helper is static.
	 */
	private DeviceHost() {
	}

	/** On Wi-Fi, with the packages installed so far, as a freshly started process has it. */
	public static IDownloadRequest start() throws Exception {
		// The network is set to a connected Wi-Fi link before the engine is made, so the engine
		// sees Wi-Fi from its start.
		StoreHost.start();
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Clearing the static makes getDownloadRequest build a new engine that scans the packages
		// installed so far, instead of returning an earlier test's engine.
		field(DownloadUpdateManager.class, "sManager").set(null, null);
		final IDownloadRequest request = DownloadUpdateManager.getDownloadRequest(app);
		// The new engine is also stored in the application's field, so the singleton and the
		// application hold the same object.
		field(BaseApplication.class, "mDownloadUpdateManager").set(app, request);
		// Waits until the engine reports work status 1; callers use the request only after that.
		assertTrue(StoreHost.waitFor(() -> request.getWorkStatus() == 1));
		return request;
	}

	/** The installer's part: the package in the package manager, launchable, then PACKAGE_ADDED. */
	public static void install(String pkg, int versionCode, String versionName, boolean broadcast) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.versionName = versionName;
		info.lastUpdateTime = System.currentTimeMillis();
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// The label is the last segment of the package name: for com.demoapps.quicknotes it is
		// quicknotes.
		info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
		shadowOf(app.getPackageManager()).installPackage(info);
		// Drops any stats the shadow holds for the package, so a size query gets the null answer
		// described on noSizes.
		noSizes(pkg);
		// A MAIN and LAUNCHER filter on this activity makes the package launchable, so a launch
		// intent for it resolves.
		ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		// With broadcast false the package only appears in the package manager, as for apps
		// already present when a process starts. The package manager is always changed before the
		// broadcast, so receivers find the package.
		if (broadcast) {
			app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The uninstaller's part: the package gone, then PACKAGE_REMOVED. */
	public static void uninstall(String pkg) {
		Application app = RuntimeEnvironment.getApplication();
		// The package leaves the package manager before the broadcast, so receivers already find
		// it gone.
		shadowOf(app.getPackageManager()).removePackage(pkg);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The platform (API 26 and later) gives an app of targetSdk 22 no package sizes: its size
	 * query is answered onGetStatsCompleted(null, false), which the shadow does for a package
	 * without stats.
	 */
	private static void noSizes(String pkg) throws Exception {
		((Map<?, ?>) field(ShadowPackageManager.class, "packageStatsMap").get(null)).remove(pkg);
	}

	/**
	 * Looks up a declared field and opens it to reflection. For a static field, get and set take
	 * null as the object.
	 */
	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
