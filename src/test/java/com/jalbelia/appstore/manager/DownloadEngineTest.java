package com.jalbelia.appstore.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.jalbelia.appstore.StoreHost;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.ResultCode;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	/** The rows the provider keeps bring a paused download back, with its bytes, after a restart. */
	@Test
	public void pausedDownloadSurvivesARestart() throws Exception {
		final IDownloadRequest request = DeviceHost.start();
		final AppEntry[] detail = new AppEntry[1];
		request.getBuiltInRequst().getAppDetailInfo(3, "com.demoapps.weathernow", new INetRequest.IDetailAppListener() {
			@Override
			public void receiveDetailAppInfo(int id, String pkg, AppEntry app, ResultCode code) {
				detail[0] = app;
			}
		});
		assertTrue(StoreHost.waitFor(() -> detail[0] != null));
		request.startDownloadQueue();
		request.startDownload(detail[0], null, false);
		assertTrue(StoreHost.waitFor(() -> request.getDownloadList().get(0).getProcess() > 0));
		request.pauseDownload(detail[0]);
		final long end = System.currentTimeMillis() + 1000;
		StoreHost.waitFor(() -> System.currentTimeMillis() > end);

		IDownloadRequest restarted = DeviceHost.start();
		List<AppEntry> downloads = restarted.getDownloadList();
		assertEquals(1, downloads.size());
		assertEquals("com.demoapps.weathernow", downloads.get(0).getPackageName());
		assertEquals(5, downloads.get(0).getStatus());
		assertTrue(downloads.get(0).getProcess() > 0 && downloads.get(0).getProcess() < downloads.get(0).getSize());
	}

	/** An update first removes the old package: the app stays installed and its update stays listed. */
	@Test
	public void updateRemovalIsNoUninstall() throws Exception {
		DeviceHost.install("com.demoapps.compass", 30, "2.6.0", false);
		final IDownloadRequest request = DeviceHost.start();
		request.startCheckNewVersion();
		assertTrue(StoreHost.waitFor(() -> request.getUpdateAppList().size() == 1));

		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.demoapps.compass"));
		removed.putExtra(Intent.EXTRA_REPLACING, true);
		mApp.sendBroadcast(removed);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, request.getLocalAppList().size());
		assertEquals(1, request.getUpdateAppList().size());

		DeviceHost.install("com.demoapps.compass", 33, "2.7.0", true);
		assertEquals(0, request.getUpdateAppList().size());
		assertEquals(33, request.getLocalAppList().get(0).getVersionCode());
	}
}
