/*
 * Exercises AppManagerActivity's update, download and installed pages end to end against the test
 * store server. Each test installs apps through DeviceHost.install, then calls DeviceHost.start,
 * which returns the download request. It then opens the activity through open, which passes the
 * start page in the view_page extra and idles the main looper. Results arrive from background
 * work, so checks wait with StoreHost.waitFor. row finds on-screen list rows by their app_name
 * label, assertTip reads a RedTipView's count by reflection, and SignInApp answers the account
 * binding in-process.
 */
package com.jalbelia.appstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.StoreHost;
import com.jalbelia.appstore.adapters.UpdateAppAdapter;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.factory.BindAccountService;
import com.jalbelia.appstore.factory.NetProtocol;
import com.jalbelia.appstore.manager.DeviceHost;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.appstore.views.RedTipView;
import com.jalbelia.register.aidl.IService;
import com.jalbelia.register.aidl.UserData;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppManagerActivityTest {
	/**
	 * The current test's application, used for strings and for reading the activities it started.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	/** The update page finds the installed apps the server has newer; one is ignored, one installed. */
	@Test
	public void updatesAreFoundThenIgnoredOrInstalled() throws Exception {
		DeviceHost.install("com.demoapps.compass", 30, "2.6.0", false);
		DeviceHost.install("com.demoapps.quicknotes", 39, "3.0.0", false);
		DeviceHost.start();
		AppManagerActivity manager = open(0).get();
		// the page's view built anew (as a pager may) before anything is found
		assertTrue(StoreHost.rebuildView(manager.getFragmentManager(), R.id.update_list));
		// Looked up after the rebuild, because the old list view went away with the detached
		// fragment's view.
		final ListView updates = (ListView) manager.findViewById(R.id.update_list);
		TextView onekey = (TextView) manager.findViewById(R.id.onekey_install_button);
		// Before any check the button offers refresh; once updates are found it changes to the
		// update text, as checked below.
		assertEquals(mApp.getString(R.string.onekey_refresh_text), onekey.getText().toString());

		onekey.performClick();
		// row searches only list children, so both apps must be laid out on screen, not merely
		// present in the adapter.
		assertTrue(StoreHost.waitFor(() -> row(updates, "Compass") != null && row(updates, "Quick Notes") != null));
		assertEquals(mApp.getString(R.string.onekey_update_text), onekey.getText().toString());
		// The update tip counts both apps.
		assertTip(manager, R.id.red_tip_update, 2);

		// a row view scrolled on to the next app: opening that app's row closes the one opened before
		UpdateAppAdapter adapter = (UpdateAppAdapter) updates.getAdapter();
		// Builds rows by hand through the adapter to imitate recycling: moved is first bound to
		// app 0 and expanded, then rebound to app 1, and app 0 gets a freshly built view.
		View moved = adapter.getView(0, null, updates);
		moved.findViewById(R.id.app_expander_btn).performClick();
		adapter.getView(1, moved, updates);
		View first = adapter.getView(0, null, updates);
		// The second press now opens app 1 on the recycled view; app 0's fresh row must show its
		// description collapsed.
		moved.findViewById(R.id.app_expander_btn).performClick();
		assertEquals(View.GONE, first.findViewById(R.id.app_multi_line_desc).getVisibility());

		row(updates, "Compass").findViewById(R.id.app_ignore_update).performClick();
		// Confirms the ignore in the dialog that the press opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
		assertTrue(StoreHost.waitFor(() -> row(updates, "Compass") == null));
		// Ignoring removes the row and lowers the tip from 2 to 1.
		assertTip(manager, R.id.red_tip_update, 1);

		final TextView button = (TextView) row(updates, "Quick Notes").findViewById(R.id.download_button);
		button.performClick();
		// Waits until the row's button shows the installed text, then checks the ACTION_VIEW
		// intent that opens the downloaded file.
		assertTrue(StoreHost.waitFor(() -> button.getText().toString().equals(mApp.getString(R.string.installed_text))));
		Intent install = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The expected file name joins the package name and the version name 3.0.1.
		assertTrue(install.getData().getPath().endsWith("com.demoapps.quicknotes_3.0.1.apk"));
		// Reports the package as installed at version code 40, after which the update list must
		// empty and the tip must hide.
		DeviceHost.install("com.demoapps.quicknotes", 40, "3.0.1", true);
		assertTrue(StoreHost.waitFor(() -> updates.getAdapter().getCount() == 0));
		assertTip(manager, R.id.red_tip_update, 0);
	}

	/** Once the manager is closed, its update rows hear no more of their apps' downloads. */
	@Test
	public void closedUpdatePageHearsNoMoreDownloads() throws Exception {
		DeviceHost.install("com.demoapps.compass", 30, "2.6.0", false);
		// Keeps the request so downloads can be driven after the activity is gone.
		final IDownloadRequest request = DeviceHost.start();
		ActivityController<AppManagerActivity> controller = open(0);
		final ListView updates = (ListView) controller.get().findViewById(R.id.update_list);
		controller.get().findViewById(R.id.onekey_install_button).performClick();
		assertTrue(StoreHost.waitFor(() -> row(updates, "Compass") != null));
		// This button reference outlives the activity; its text is checked after the destroy.
		TextView button = (TextView) row(updates, "Compass").findViewById(R.id.download_button);
		// Full teardown through pause, stop and destroy before any download starts.
		controller.pause().stop().destroy();

		final AppEntry compass = request.getUpdateAppList().get(0);
		request.startDownloadQueue();
		request.startDownload(compass, null, false);
		// Waits for package state 6 for the app, then checks that the destroyed page's button
		// still shows its update text.
		assertTrue(StoreHost.waitFor(() -> request.getPackageState(compass) == 6));
		assertEquals(mApp.getString(R.string.update_text), button.getText().toString());
	}

	/** With no apps of the device's own, Refresh ends on "no updates" at once. */
	@Test
	public void refreshWithNoAppsEndsOnNoUpdates() throws Exception {
		DeviceHost.start();
		AppManagerActivity manager = open(0).get();
		// The hint text lives in the same parent view as the list.
		View page = (View) manager.findViewById(R.id.update_list).getParent();
		manager.findViewById(R.id.onekey_install_button).performClick();
		// A single idle, with no waitFor, checks that the result appears without waiting on any
		// background work.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mApp.getString(R.string.hint_no_update_text),
				((TextView) page.findViewById(R.id.hint_text)).getText().toString());
	}

	/** "Update all" queues every update; the download page lists them while they run. */
	@Test
	public void updateAllQueuesEveryUpdateAndTheDownloadPageListsThem() throws Exception {
		DeviceHost.install("com.demoapps.compass", 30, "2.6.0", false);
		DeviceHost.install("com.demoapps.quicknotes", 39, "3.0.0", false);
		final IDownloadRequest request = DeviceHost.start();
		AppManagerActivity manager = open(0).get();
		final ListView updates = (ListView) manager.findViewById(R.id.update_list);
		View onekey = manager.findViewById(R.id.onekey_install_button);
		onekey.performClick();
		// Both updates must be listed before the second press.
		assertTrue(StoreHost.waitFor(() -> updates.getAdapter().getCount() == 2));

		// The second press updates everything; the size check that follows at once shows both are
		// queued synchronously.
		onekey.performClick();
		assertEquals(2, request.getDownloadList().size());
		manager.findViewById(R.id.tab_manager_download_layout).performClick();
		final ListView downloads = (ListView) manager.findViewById(R.id.download_list);
		assertTrue(StoreHost.waitFor(() -> row(downloads, "Compass") != null && row(downloads, "Quick Notes") != null));
		// Tapping the download tab moved the pager to page 1.
		assertEquals(1, ((ViewPager) manager.findViewById(R.id.manger_view_pager)).getCurrentItem());
		assertTip(manager, R.id.red_tip_download, 2);
		final TextView hint = (TextView) row(downloads, "Compass").findViewById(R.id.app_download_hint);
		// Waits until the hint contains a slash, which shows the download has reported progress.
		assertTrue(StoreHost.waitFor(() -> hint.getText().toString().contains("/")));

		// a row's delete, once confirmed, cancels its download
		row(downloads, "Compass").findViewById(R.id.app_delete_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
		assertTrue(StoreHost.waitFor(() -> row(downloads, "Compass") == null));
		// One download remains in the request, and the tip follows it.
		assertEquals(1, request.getDownloadList().size());
		assertTip(manager, R.id.red_tip_download, 1);
		// a view built anew shows the download left
		assertTrue(StoreHost.rebuildView(manager.getFragmentManager(), R.id.download_list));
		// The list is looked up again because the rebuild replaced its view.
		assertTrue(StoreHost.waitFor(() -> row((ListView) manager.findViewById(R.id.download_list), "Quick Notes") != null));
	}

	/** The installed page opens an app and hands an uninstall to the system, then drops the row. */
	@Test
	public void installedAppsOpenAndUninstall() throws Exception {
		DeviceHost.install("com.demoapps.compass", 33, "2.7.0", false);
		DeviceHost.start();
		// Opened at page 1, and the pager must show that page right away.
		ActivityController<AppManagerActivity> controller = open(1);
		AppManagerActivity manager = controller.get();
		ViewPager pager = (ViewPager) manager.findViewById(R.id.manger_view_pager);
		assertEquals(1, pager.getCurrentItem());
		// With no account bound, the header shows the account_unknown string.
		assertEquals(mApp.getString(R.string.account_unknown),
				((TextView) manager.findViewById(R.id.user_email)).getText().toString());

		manager.findViewById(R.id.tab_manager_installed).performClick();
		// The installed tab moves the pager to page 2.
		assertEquals(2, pager.getCurrentItem());
		assertTrue(StoreHost.rebuildView(manager.getFragmentManager(), R.id.installed_list));
		final ListView installed = (ListView) manager.findViewById(R.id.installed_list);
		assertTrue(StoreHost.waitFor(() -> row(installed, "compass") != null));
		row(installed, "compass").findViewById(R.id.app_open_button).performClick();
		Intent open = shadowOf(manager).getNextStartedActivity();
		// Open starts the package's launch activity.
		assertEquals("com.demoapps.compass.MainActivity", open.getComponent().getClassName());

		row(installed, "compass").findViewById(R.id.app_delete_btn).performClick();
		Intent uninstall = shadowOf(manager).getNextStartedActivity();
		// Uninstall is handed to the system with ACTION_DELETE and a package: URI; the row stays
		// until DeviceHost.uninstall reports the removal.
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.demoapps.compass", uninstall.getDataString());
		DeviceHost.uninstall("com.demoapps.compass");
		assertTrue(StoreHost.waitFor(() -> row(installed, "compass") == null));

		// a notification brings the manager back on its update page
		controller.newIntent(new Intent(mApp, AppManagerActivity.class).putExtra("view_page", 0));
		// newIntent delivers the extra to the running activity, which moves its pager back to page
		// 0 without being recreated.
		assertEquals(0, pager.getCurrentItem());
	}

	/** The header shows the account of the sign-in app once it is bound. */
	@Test
	public void headerShowsTheSignedInAccount() throws Exception {
		Intent bind = new Intent("com.jalbelia.register.aidl.ACTION").setPackage("com.jalbelia.register");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.jalbelia.register";
		info.serviceInfo.name = "com.jalbelia.register.AccountService";
		// The bind intent must resolve in the package manager and be mapped to a binder before
		// bindService can connect.
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.jalbelia.register", info.serviceInfo.name), new SignInApp("ann@example.com"));
		Field single = BindAccountService.class.getDeclaredField("mService");
		single.setAccessible(true);
		// Clears BindAccountService's static mService so getInstance builds a new binding against
		// the shadowed service.
		single.set(null, null);
		try {
			Field service = BaseApplication.class.getDeclaredField("mService");
			service.setAccessible(true);
			service.set(mApp, BindAccountService.getInstance(mApp));
			DeviceHost.start();
			final TextView email = (TextView) open(0).get().findViewById(R.id.user_email);
			assertTrue(StoreHost.waitFor(() -> email.getText().toString().equals("ann@example.com")));
		} finally {
			single.set(null, null);
			NetProtocol.setUserAccount(null);
		}
	}

	/** The sign-in app's service as it answers in this process. */
	private static class SignInApp extends Binder implements IService {
		private final String mId;

		SignInApp(String id) {
			mId = id;
			// attachInterface makes queryLocalInterface return this object, so the caller uses it
			// directly without IPC.
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public UserData getUserData() {
			// Each call returns new UserData built from the given id.
			return new UserData(mId);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	/** Started as NotificationSetup starts it. */
	private ActivityController<AppManagerActivity> open(int page) {
		Intent intent = new Intent(mApp, AppManagerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("view_page", page);
		// setup runs the activity through create, start and resume; the idle then runs work posted
		// during startup.
		ActivityController<AppManagerActivity> controller = Robolectric.buildActivity(AppManagerActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** A red tip shows its count, and only when there is one. */
	private void assertTip(AppManagerActivity manager, int id, int count) throws Exception {
		View tip = manager.findViewById(id);
		// At zero the tip is hidden with GONE, not INVISIBLE.
		assertEquals(count > 0 ? View.VISIBLE : View.GONE, tip.getVisibility());
		Field number = RedTipView.class.getDeclaredField("mNumber");
		number.setAccessible(true);
		// mNumber is read by reflection and compared as a String, so a count of 0 must be stored
		// as "0".
		assertEquals(String.valueOf(count), number.get(tip));
	}

	private static View row(ListView list, String name) {
		// Only rows currently attached as children are searched, so a row scrolled off screen is
		// not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView label = (TextView) list.getChildAt(i).findViewById(R.id.app_name);
			// Children without an app_name view are skipped.
			if (label != null && name.equals(label.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
