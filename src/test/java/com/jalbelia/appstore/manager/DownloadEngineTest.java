/*
 * Exercises the download engine directly through IDownloadRequest, without the screens that
 * usually drive it. Each test starts from DeviceHost.start and fetches app details with the detail
 * helper. It then drives downloads or package broadcasts, waiting with StoreHost.waitFor where the
 * engine works off the test thread. The restart test calls DeviceHost.start twice, so the second
 * engine must rebuild its state from what the first one stored. The update test installs a package
 * before the engine starts so that the first scan finds it.
 */
package com.jalbelia.appstore.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.StoreHost;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.ResultCode;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
	/**
	 * JUnit makes a new instance for each test, so this is read once per test.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	/** The rows the provider keeps bring a paused download back, with its bytes, after a restart. */
	@Test
	public void pausedDownloadSurvivesARestart() throws Exception {
		final IDownloadRequest request = DeviceHost.start();
		// startDownload is given the entry filled in by the detail request, not a bare package
		// name.
		AppEntry detail = detail(request, "com.demoapps.weathernow");
		request.startDownloadQueue();
		request.startDownload(detail, null, false);
		// Waits for the first bytes, so the pause has something to keep.
		assertTrue(StoreHost.waitFor(() -> request.getDownloadList().get(0).getProcess() > 0));
		request.pauseDownload(detail);
		// A second of wall-clock time lets the pause settle before the engine is replaced; the
		// result of waitFor is ignored.
		final long end = System.currentTimeMillis() + 1000;
		StoreHost.waitFor(() -> System.currentTimeMillis() > end);

		// A second start clears the singleton, so this engine knows of the download only from what
		// the first engine stored.
		IDownloadRequest restarted = DeviceHost.start();
		List<AppEntry> downloads = restarted.getDownloadList();
		assertEquals(1, downloads.size());
		assertEquals("com.demoapps.weathernow", downloads.get(0).getPackageName());
		// The restored entry is expected with status 5 and with some, but not all, of its bytes.
		assertEquals(5, downloads.get(0).getStatus());
		assertTrue(downloads.get(0).getProcess() > 0 && downloads.get(0).getProcess() < downloads.get(0).getSize());
	}

	/** On mobile data the reminder's "Download now" starts the download, "Use Wi-Fi" books it for Wi-Fi. */
	@Test
	public void mobileDataReminderDoesWhatItsButtonsSay() throws Exception {
		IDownloadRequest request = DeviceHost.start();
		AppEntry now = detail(request, "com.demoapps.weathernow");
		AppEntry later = detail(request, "com.demoapps.chatpoint");
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The link switches to LTE mobile data only after the details are fetched, so just the
		// downloads meet the mobile-data reminder.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		// A real activity is passed so the reminder dialog has a window to show in.
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		request.startDownloadQueue();

		// With an activity and true, the reminder dialog appears. Its right button must carry the
		// network_remind_download_cancel text, the button the test treats as Download now.
		request.startDownload(now, act, true);
		Button download = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.right_button);
		assertEquals(mApp.getString(R.string.network_remind_download_cancel), download.getText().toString());
		download.performClick();
		// The second reminder is answered with the left button, Use Wi-Fi.
		request.startDownload(later, act, true);
		ShadowDialog.getLatestDialog().findViewById(R.id.left_button).performClick();

		List<AppEntry> downloads = request.getDownloadList();
		// Both downloads are listed, and only the one answered with Use Wi-Fi is booked for Wi-Fi:
		// false for weathernow and true for chatpoint.
		assertEquals(2, downloads.size());
		for (AppEntry app : downloads) {
			assertEquals(app.getPackageName().equals(later.getPackageName()), app.isAppointementWifi());
		}
	}

	/**
	 * Asks for the app's details with source 3 and waits until the listener has stored an entry.
	 * The one-element array lets the anonymous listener write to a local, and the result code is
	 * ignored.
	 */
	private static AppEntry detail(IDownloadRequest request, String pkg) {
		final AppEntry[] detail = new AppEntry[1];
		request.getBuiltInRequst().getAppDetailInfo(3, pkg, new INetRequest.IDetailAppListener() {
			@Override
			public void receiveDetailAppInfo(int id, String p, AppEntry app, ResultCode code) {
				detail[0] = app;
			}
		});
		assertTrue(StoreHost.waitFor(() -> detail[0] != null));
		return detail[0];
	}

	/**
	 * An update first removes the old package: the app stays installed and its update stays listed.
	 * A new app's entry is filled before the installed list hears of it.
	 */
	@Test
	public void updateRemovalIsNoUninstall() throws Exception {
		// Installed without a broadcast before the engine starts, so the engine's first scan finds
		// version 30.
		DeviceHost.install("com.demoapps.compass", 30, "2.6.0", false);
		final IDownloadRequest request = DeviceHost.start();
		// The version check must list exactly one update, for compass.
		request.startCheckNewVersion();
		assertTrue(StoreHost.waitFor(() -> request.getUpdateAppList().size() == 1));

		// EXTRA_REPLACING marks the removal as the first half of an update, so the app must stay
		// in the installed list and keep its listed update.
		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.demoapps.compass"));
		removed.putExtra(Intent.EXTRA_REPLACING, true);
		mApp.sendBroadcast(removed);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, request.getLocalAppList().size());
		assertEquals(1, request.getUpdateAppList().size());

		// The install with broadcast completes the update: version 33 replaces 30 and the update
		// leaves the list.
		DeviceHost.install("com.demoapps.compass", 33, "2.7.0", true);
		assertEquals(0, request.getUpdateAppList().size());
		assertEquals(33, request.getLocalAppList().get(0).getVersionCode());

		// a new app reaches the installed list with its name and version
		final String[] appended = new String[1];
		// Registered after the compass update, so only the new package's append is recorded.
		request.registerLocalListChangeListener(new IDownloadRequest.IListChangeListner() {
			@Override
			public void onAppended(AppEntry app) {
				appended[0] = app.getPackageName() + " " + app.getVersionName();
			}

			@Override
			public void onDeleted(AppEntry app) {
			}
		});
		DeviceHost.install("com.demoapps.quicknotes", 40, "3.0.1", true);
		// The name and version must already be filled in when onAppended runs.
		assertEquals("com.demoapps.quicknotes 3.0.1", appended[0]);
	}
}
