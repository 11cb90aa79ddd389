/*
 * Checks the push and update notifications from boot or polling through to the posted notification
 * and what a tap opens. Robolectric runs neither alarms nor started services by itself, so each
 * test plays their part. alarmFor finds the alarm aimed at a service, startedService takes the
 * started intent with an action, and poll or buildService runs the service by hand. Notifications
 * are read back by id from the shadow NotificationManager, and their RemoteViews are inflated to
 * read text. FreshProcess.start resets the static push state and the engine at the start of each
 * test.
 */
package com.jalbelia.appstore.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.StoreHost;
import com.jalbelia.appstore.activities.AppManagerActivity;
import com.jalbelia.appstore.activities.ApplicationDetailActivity;
import com.jalbelia.appstore.activities.TestNotificationActivity;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.manager.DeviceHost;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.common.imageloader.core.ImageLoader;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	private Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
	}

	@Test
	public void bootPollsAPushWhoseTapOpensItsScreen() throws Exception {
		// With ready true the engine is on Wi-Fi and has finished scanning before the boot
		// broadcast.
		FreshProcess.start(true);
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The boot receiver must have scheduled an alarm for PollingService; the poll itself is
		// then run from the service intent that was started.
		assertNotNull(alarmFor(PollingService.class));
		poll(startedService(PushUtils.ACTION_POLLING));

		// the newest push waits for its show time; the alarm starts NotificationService
		assertTrue(StoreHost.waitFor(() -> alarmFor(NotificationService.class) != null));
		// Sending the alarm's PendingIntent starts NotificationService, and its intent is then
		// taken and run by hand.
		alarmFor(NotificationService.class).operation.send();
		Robolectric.buildService(NotificationService.class, startedService(PushUtils.ACTION_NOTIFICATION)).create()
				.startCommand(0, 2);
		// Waits until a notification with id 106 is posted; the rest of the test reads the push
		// from that id.
		assertTrue(StoreHost.waitFor(() -> notification(106) != null));

		// "Lost Island": an app push with action 3 and an icon preview gets the install button
		Notification n = notification(106);
		assertEquals(R.layout.notification_push_with_button, n.contentView.getLayoutId());
		assertEquals("Lost Island", text(n, R.id.title_push));

		// Idling the main looper after the tap lets the started activity be recorded on the
		// application's shadow.
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(mApp).getNextStartedActivity();
		assertEquals(ApplicationDetailActivity.class.getName(), opened.getComponent().getClassName());
		// The detail screen receives the app as a serializable AppEntry under the app_appentry
		// extra.
		assertEquals("com.demogames.lostisland", ((AppEntry) opened.getSerializableExtra("app_appentry")).getPackageName());
	}

	/** A boot starts the process: its update check comes before the download engine is ready. */
	@Test
	public void bootUpdateCheckPostsTheUpdatesNotification() throws Exception {
		// Two apps are installed silently before the engine starts; both are expected to have
		// updates, which gives the count 2 in the title.
		DeviceHost.install("com.demoapps.flashlightpro", 10, "1.0", false);
		DeviceHost.install("com.demoapps.compass", 20, "2.0", false);
		// Emptying the memory cache makes icons load again rather than carry over from an earlier
		// test.
		ImageLoader.getInstance().clearMemoryCache();
		// With ready false the engine is made but not awaited, as when a boot broadcast starts the
		// process.
		IDownloadRequest request = FreshProcess.start(false);
		// The receiver is called directly rather than through a broadcast, and then the
		// NotificationService start for the update action is run by hand.
		new PushReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Robolectric.buildService(NotificationService.class, startedService(PushUtils.ACTION_UPDATE)).create()
				.startCommand(0, 1);
		assertTrue(StoreHost.waitFor(() -> notification(103) != null));

		Notification n = notification(103);
		assertEquals(R.layout.notification_app_update_or_install, n.contentView.getLayoutId());
		// The title is the update count followed by the title_update text; here the count is 2,
		// for flashlightpro and compass.
		assertEquals("2" + mApp.getString(R.string.title_update), text(n, R.id.notification_title));
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(mApp).getNextStartedActivity();
		assertEquals(AppManagerActivity.class.getName(), opened.getComponent().getClassName());
		// The manager screen must open on page 0; -1 would mean the extra is missing.
		assertEquals(0, opened.getIntExtra(AppManagerActivity.VIEW_PAGE, -1));

		// an update installed as the next check ends, while its icons load: the notification comes again
		((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(103);
		DeviceHost.install("com.demoapps.quicknotes", 39, "3.0.0", true);
		// When the check completes, the listener raises flashlightpro to 99 in the package manager
		// and broadcasts PACKAGE_ADDED without idling the looper, so the broadcast is pending
		// while the icons load. The lambda cannot throw checked exceptions, so install's are
		// rethrown as AssertionError.
		request.registerCheckUpdateCompleteListener(code -> {
			try {
				DeviceHost.install("com.demoapps.flashlightpro", 99, "9.9", false);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.demoapps.flashlightpro")));
		});
		request.startCheckNewVersion();
		// Notification 103 must be posted again even though an install arrived partway through.
		assertTrue(StoreHost.waitFor(() -> notification(103) != null));
	}

	/** On mobile data with data saving on no picture loads: the updates notification and a push still show. */
	@Test
	public void notificationsShowThoughTheirPicturesCannotLoad() throws Exception {
		// flashlightpro is installed at an old version, so the update check has something to
		// report.
		DeviceHost.install("com.demoapps.flashlightpro", 10, "1.0", false);
		IDownloadRequest request = FreshProcess.start(true);
		// With this data-saving preference on and an LTE link, no picture is expected to load.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("other_setting_save_net", true).commit();
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		// Both the memory and the disk image caches are emptied, so no picture can come from a
		// cache either.
		ImageLoader.getInstance().clearMemoryCache();
		for (File f : ImageLoader.getInstance().getDiskCacheDirectory().listFiles()) {
			f.delete();
		}
		// Polling is run directly here, without a boot.
		poll(new Intent(mApp, PollingService.class).setAction(PushUtils.ACTION_POLLING));
		assertTrue(StoreHost.waitFor(() -> alarmFor(NotificationService.class) != null));
		alarmFor(NotificationService.class).operation.send();
		Robolectric.buildService(NotificationService.class, startedService(PushUtils.ACTION_NOTIFICATION)).create()
				.startCommand(0, 1);
		// The update check runs after the push is handled, and both notifications must appear.
		request.startCheckNewVersion();
		assertTrue(StoreHost.waitFor(() -> notification(106) != null && notification(103) != null));
	}

	/** With dedup on, a push already scheduled, or one for an installed app, is not shown again. */
	@Test
	public void aShownPushOrOneForAnInstalledAppIsNotScheduledAgain() throws Exception {
		FreshProcess.start(true);
		Intent polling = new Intent(mApp, PollingService.class).setAction(PushUtils.ACTION_POLLING);
		poll(polling);
		assertTrue(StoreHost.waitFor(() -> alarmFor(NotificationService.class) != null));
		AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		// The first poll's alarm is cancelled, so any alarm for NotificationService found later
		// must be a new one.
		am.cancel(alarmFor(NotificationService.class).operation);

		// A second poll of the same push must not schedule it again; settle gives background work
		// 1.5 seconds to do so if it were going to.
		poll(polling);
		settle(1500);
		assertNull(alarmFor(NotificationService.class));

		// Removing the stored push id clears the dedup record, so only the newly installed
		// lostisland can stop the third poll.
		mApp.getSharedPreferences(PushUtils.PREF_NAME, Context.MODE_PRIVATE).edit().remove(PollingService.PUSH_ID_NAME).commit();
		DeviceHost.install("com.demogames.lostisland", 1, "1.0", true);
		poll(polling);
		settle(1500);
		assertNull(alarmFor(NotificationService.class));
	}

	/** The debug screen: repeats allowed and debug mode on, its test broadcast shows the push at once. */
	@Test
	public void debugScreenShowsATestPushAtOnce() throws Exception {
		FreshProcess.start(true);
		TestNotificationActivity screen = Robolectric.buildActivity(TestNotificationActivity.class).setup().get();
		// Clicking the two check boxes sets the static switches, which the asserts read.
		screen.findViewById(R.id.check_repeat).performClick();
		screen.findViewById(R.id.check_debug_mode).performClick();
		assertFalse(PushUtils.removeRepeatPush);
		assertTrue(PushUtils.pushDebugMode);

		// The screen's test broadcast leads to a PollingService start that is run by hand. The
		// NotificationService intent must then carry, under service_push, the push with id 6.
		screen.findViewById(R.id.button_broadcast).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		poll(startedService(PushUtils.ACTION_POLLING));
		assertTrue(StoreHost.waitFor(() -> alarmFor(NotificationService.class) != null));
		Intent shown = startedService(PushUtils.ACTION_NOTIFICATION);
		assertEquals(6, ((com.jalbelia.appstore.beans.PushEntry) shown.getSerializableExtra("service_push")).getId());
	}

	/**
	 * Creates the service and delivers one start command with flags 0 and start id 1.
	 */
	private void poll(Intent polling) {
		Robolectric.buildService(PollingService.class, polling).create().startCommand(0, 1);
	}

	/**
	 * Drains the started-service queue until an intent with the action turns up. Intents passed
	 * over are consumed, so a later call cannot find them, and it throws if none has the action.
	 */
	private Intent startedService(String action) {
		Intent i;
		while ((i = shadowOf(mApp).getNextStartedService()) != null) {
			if (action.equals(i.getAction())) {
				return i;
			}
		}
		throw new AssertionError("not started: " + action);
	}

	/**
	 * Matches an alarm by the component of the intent saved in its PendingIntent, and returns the
	 * first match or null when none is scheduled.
	 */
	private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> cls) {
		AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(cls.getName())) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Null until a notification with that id has been posted, which the waits above rely on.
	 */
	private Notification notification(int id) {
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	/**
	 * Inflates the notification's RemoteViews into a throwaway parent to read the text of one
	 * TextView.
	 */
	private String text(Notification n, int id) {
		View v = n.contentView.apply(mApp, new FrameLayout(mApp));
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Advances the main looper's clock in 10 ms steps while sleeping, so both delayed main-thread
	 * messages and background threads get to run.
	 */
	private static void settle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}
}
