/*
 * Covers automatic updates and usage statistics. DeviceHost.install places a package on the
 * device, and DeviceHost.start returns the request that holds the update and download lists.
 * Robolectric only records service starts, so startAutoUpdateAfterACheck catches the
 * AutoUpdateDownloadService intent after a version check and runs the service by hand. For
 * statistics, visit opens and leaves a screen, the server's "stats" rows are counted from a
 * baseline, and the local "AccessRecord" preferences show whether visits are still pending.
 */
package com.jalbelia.appstore.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Html;

import com.jalbelia.appstore.StoreHost;
import com.jalbelia.appstore.activities.SettingActivity;
import com.jalbelia.appstore.activities.TestNotificationActivity;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.factory.NetProtocol;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateStatisticsTest {
	/**
	 * Installed at version code 10, for which the check finds one update.
	 */
	private static final String PKG = "com.demoapps.flashlightpro";
	private Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
	}

	/** The check's end starts AutoUpdateDownloadService; on Wi-Fi with the switch on it downloads the update. */
	@Test
	public void onWifiWithTheSwitchOnTheUpdatesDownloadByThemselves() throws Exception {
		DeviceHost.install(PKG, 10, "1.0", false);
		IDownloadRequest request = DeviceHost.start();
		SettingActivity.setAutoUpdateForWifiNet(mApp, true);
		startAutoUpdateAfterACheck(request);

		// downloaded, then handed to the system installer (no install privilege)
		assertTrue(StoreHost.waitFor(() -> {
			Intent i = shadowOf(mApp).peekNextStartedActivity();
			return i != null && Intent.ACTION_VIEW.equals(i.getAction());
		}));
		// The downloaded update is the first entry of the download list, and it is flagged as an
		// automatic update.
		AppEntry update = request.getDownloadList().get(0);
		assertEquals(PKG, update.getPackageName());
		assertTrue(update.isAutoUpdate());
	}

	/** The switch is off by default: on Wi-Fi the service then leaves the updates alone. */
	@Test
	public void withTheSwitchOffNothingDownloads() throws Exception {
		DeviceHost.install(PKG, 10, "1.0", false);
		IDownloadRequest request = DeviceHost.start();
		startAutoUpdateAfterACheck(request);
		// Lets both real time and looper time pass, so a download that was going to start would
		// have started.
		settle(3000);
		assertEquals(1, request.getUpdateAppList().size());
		assertEquals(0, request.getDownloadList().size());
	}

	/** On a device without mobile data, Wi-Fi coming up while the service waits starts the updates. */
	@Test
	public void wifiComingUpStartsTheUpdatesOnADeviceWithoutMobileData() throws Exception {
		DeviceHost.install(PKG, 10, "1.0", false);
		IDownloadRequest request = DeviceHost.start();
		SettingActivity.setAutoUpdateForWifiNet(mApp, true);
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no mobile network and no active network, the service has nothing to download over
		// and waits.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setActiveNetworkInfo(null);
		startAutoUpdateAfterACheck(request);
		settle(2500);
		assertEquals(0, request.getDownloadList().size());

		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
				0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// The connectivity broadcast tells the waiting service that Wi-Fi is up.
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(StoreHost.waitFor(() -> request.getDownloadList().size() == 1));
		assertTrue(request.getDownloadList().get(0).isAutoUpdate());
	}

	/**
	 * Once the app has been left for the set time, its visits go to the server and are cleared;
	 * a watched store installed, its label styled text, goes with them.
	 */
	@Test
	public void visitsReachTheServerWhenTheAppIsLeftAndAreCleared() throws Exception {
		DeviceHost.install("com.qihoo.appstore", 1, "1.0", false);
		// The label is styled text, and the name sent to the server must be its plain characters
		// without markup.
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo("com.qihoo.appstore").applicationInfo.nonLocalizedLabel = Html
				.fromHtml("<b>360</b> Store");
		DeviceHost.start();
		// Rows that arrived before this test are skipped, so get(before) is the first row sent by
		// this test.
		int before = StoreHost.server().received("stats").size();
		visit();
		assertTrue(StoreHost.waitFor(() -> StoreHost.server().received("stats").size() > before));
		assertEquals(1, ((List<?>) StoreHost.server().received("stats").get(before).get("dur")).size());
		assertEquals("360 Store", ((Map<?, ?>) ((List<?>) StoreHost.server().received("stats").get(before).get("com")).get(0)).get("name"));
		// After a successful upload, the "dur" key is removed from the local record.
		assertTrue(StoreHost.waitFor(() -> !records().contains("dur")));
	}

	/** An upload the server never gets keeps the visits; they go with the next one. */
	@Test
	public void visitsOfAFailedUploadGoWithTheNext() throws Exception {
		DeviceHost.start();
		int before = StoreHost.server().received("stats").size();
		Field addr = NetProtocol.class.getDeclaredField("mServerAddr");
		addr.setAccessible(true);
		Object server = addr.get(null);
		// Points the static server address at a closed local port, so the upload fails and the
		// visit stays in "dur".
		addr.set(null, "http://127.0.0.1:1/");
		visit();
		assertTrue(StoreHost.waitFor(() -> records().contains("dur")));
		settle(1000);
		// Restored before the next visit, whose upload then carries both visits: two "dur"
		// entries.
		addr.set(null, server);
		assertEquals(before, StoreHost.server().received("stats").size());

		visit();
		assertTrue(StoreHost.waitFor(() -> StoreHost.server().received("stats").size() > before));
		assertEquals(2, ((List<?>) StoreHost.server().received("stats").get(before).get("dur")).size());
	}

	private void startAutoUpdateAfterACheck(IDownloadRequest request) {
		request.startCheckNewVersion();
		final Intent[] auto = new Intent[1];
		assertTrue(StoreHost.waitFor(() -> {
			// Each poll consumes one started-service intent and ignores any other service. The
			// one-element array carries the match out of the lambda.
			Intent i = shadowOf(mApp).getNextStartedService();
			if (i != null && i.getComponent().getClassName().equals(AutoUpdateDownloadService.class.getName())) {
				auto[0] = i;
			}
			return auto[0] != null;
		}));
		// Runs the captured intent through create and onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(AutoUpdateDownloadService.class, auto[0]).create().startCommand(0, 1);
	}

	/** A screen opened and left, then the time the app waits before it reports. */
	private void visit() {
		Robolectric.buildActivity(TestNotificationActivity.class).setup().pause().stop();
		// Moves the looper clock forward by 75 seconds without any real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75));
	}

	private SharedPreferences records() {
		return mApp.getSharedPreferences("AccessRecord", Context.MODE_PRIVATE);
	}

	private static void settle(long ms) throws InterruptedException {
		// Alternates a 10 ms looper advance with a 10 ms real sleep until the wall-clock time runs
		// out, so both background threads and main-looper callbacks move forward; a call with 3000
		// gives about 150 rounds if each round takes about 20 ms.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}
}
