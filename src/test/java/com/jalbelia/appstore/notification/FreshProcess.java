/*
 * Resets the push tests to a new process before each test: it empties NotificationSetup's static
 * lists, restores PushUtils' two switches and replaces the download engine. With ready true it
 * hands over to DeviceHost.start. With ready false it makes the engine the same way but neither
 * sets Wi-Fi nor waits for work status 1.
 */
package com.jalbelia.appstore.notification;

import android.app.Application;

import com.jalbelia.appstore.StoreHost;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.manager.DeviceHost;
import com.jalbelia.appstore.manager.DownloadUpdateManager;
import com.jalbelia.appstore.manager.IDownloadRequest;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * A freshly started process for the push tests: NotificationSetup's static lists and PushUtils'
 * switches as a new process has them (Robolectric keeps statics between tests), and a new download
 * engine, either initialised on Wi-Fi (DeviceHost) or only just begun, as when a boot broadcast
 * starts the process.
 */
final class FreshProcess {
	private FreshProcess() {
	}

	static IDownloadRequest start(boolean ready) throws Exception {
		// The static lists are emptied in place through reflection rather than replaced.
		for (String name : new String[] { "mUpdateAppList", "mDownloadingAppList", "mPausedAppList",
				"mAutoUpdateAppList", "mInstalledAppIdList" }) {
			((List<?>) field(NotificationSetup.class, name).get(null)).clear();
		}
		// Debug mode off and repeated pushes removed, the values the tests treat as a new
		// process's.
		PushUtils.pushDebugMode = false;
		PushUtils.removeRepeatPush = true;
		if (ready) {
			return DeviceHost.start();
		}
		StoreHost.start();
		Application app = RuntimeEnvironment.getApplication();
		field(DownloadUpdateManager.class, "sManager").set(null, null);
		IDownloadRequest request = DownloadUpdateManager.getDownloadRequest(app);
		field(BaseApplication.class, "mDownloadUpdateManager").set(app, request);
		return request;
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
