/*
 * Drives SettingActivity under Robolectric and finds each settings row by its label among the
 * ListView's laid-out children, then acts on it with a synthetic tap or a click. row() drains the
 * main looper before it searches, so every lookup sees the list as bound after any posted work.
 * The tests cover four things: a switch value that outlives an activity restart, a switch whose
 * listener refuses the change, cache clearing reported in a toast with a progress bar, and the
 * version row, which finds a newer build, asks in a dialog and then starts an install intent for
 * the downloaded file.
 */
package com.jalbelia.appstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.StoreHost;
import com.jalbelia.appstore.utils.FileCacheUtils;
import com.jalbelia.appstore.views.SettingSwitchPrefercnce;
import com.jalbelia.appstore.views.SwitchView;
import com.jalbelia.common.imageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The tall screen lets the settings rows fit as bound children of the list, and those children are
 * all that row() can search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SettingActivityTest {
	private Application mApp;

	@Before
	public void setUp() {
		// Runs before each test, so every activity built below starts against a freshly started
		// StoreHost.
		StoreHost.start();
		mApp = RuntimeEnvironment.getApplication();
	}

	@Test
	public void switchKeepsItsStateAcrossARestart() {
		// Kept as a controller so this instance can go through pause, stop and destroy before a
		// second instance reads the stored value.
		ActivityController<SettingActivity> first = Robolectric.buildActivity(SettingActivity.class).setup();
		SwitchView update = (SwitchView) row(first.get(), R.string.notifi_remimd_appupdate)
				.findViewById(R.id.setting_switch);
		// The switch starts opened, so a single tap must turn it off.
		assertTrue(update.isOpened());
		tap(update);
		// The tap reaches the stored value read by the static getter at once, before any lifecycle
		// step runs.
		assertFalse(SettingActivity.getRemindAppUpdate(mApp));
		first.pause().stop().destroy();

		// A new instance binds from the stored preference, so a closed switch shows that the value
		// was persisted and not only held by the old view.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertFalse(((SwitchView) row(again, R.string.notifi_remimd_appupdate).findViewById(R.id.setting_switch))
				.isOpened());
	}

	/** A refused toggle moves the switch back; a name given to a shown row stays when the list binds it again. */
	@Test
	public void switchRowShowsWhatItsPreferenceHolds() {
		SettingActivity act = Robolectric.buildActivity(SettingActivity.class).setup().get();
		SettingSwitchPrefercnce pref = (SettingSwitchPrefercnce) act.findPreference("notifi_remimd_appupdate");
		SwitchView update = (SwitchView) row(act, R.string.notifi_remimd_appupdate).findViewById(R.id.setting_switch);
		// A listener that returns false refuses every change, so after the tap both the preference
		// and the view must still read checked.
		pref.setOnPreferenceChangeListener((p, v) -> false);
		tap(update);
		assertTrue(pref.isChecked());
		assertTrue(update.isOpened());

		// The name is set while the row is on screen, and it shows only once the list binds the
		// row again.
		pref.setContentName("App updates");
		// another switch's toggle binds every row again
		tap(row(act, R.string.other_setting_save_net).findViewById(R.id.setting_switch));
		// Lets the posted rebinding run before the list is searched for the new name.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(hasText(act.getListView(), "App updates"));
	}

	@Test
	public void clearCacheEmptiesTheImageCacheWithProgress() throws Exception {
		// Writes empty files straight into the image loader's disk cache so the clear has
		// something to delete; mkdirs covers a directory that does not exist yet.
		File cache = ImageLoader.getInstance().getDiskCacheDirectory();
		cache.mkdirs();
		for (int i = 0; i < 3; i++) {
			new FileOutputStream(new File(cache, "img" + i)).close();
		}
		SettingActivity act = Robolectric.buildActivity(SettingActivity.class).setup().get();
		row(act, R.string.other_setting_clean_cache).performClick();
		String cleared = mApp.getString(R.string.clean_cache);
		// Clearing runs asynchronously and can show more than one toast, so the wait polls until
		// the latest toast carries the finished text rather than stopping at the first toast.
		assertTrue(StoreHost.waitFor(() -> ShadowToast.getLatestToast() != null && cleared.equals(
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.setting_progressbar_text))
						.getText().toString())));
		// At completion the toast's progress bar reads 100, and the cache directory holds no
		// files.
		assertEquals(100, ((ProgressBar) ShadowToast.getLatestToast().getView()
				.findViewById(R.id.setting_progressbar)).getProgress());
		assertEquals(0, cache.list().length);
	}

	@Test
	public void versionRowFindsTheNewerStoreAndDownloadsIt() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(ConnectivityManager.class);
		// Makes Wi-Fi the connected active network before the activity starts its version check.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// the download is the store signed as the installed one
		PackageManager pm = mApp.getPackageManager();
		Signature[] signatures = { new Signature("0a0b0c") };
		shadowOf(pm).getInternalMutablePackageInfo(mApp.getPackageName()).signatures = signatures;
		// This must be the exact file the download writes, or the archive info below is registered
		// for a different path; for version 1.1 it is <download dir>/<package>_1.1.apk.
		String apk = new FileCacheUtils(mApp).getDownloadDirectory() + "/" + mApp.getPackageName() + "_1.1.apk";
		PackageInfo archive = new PackageInfo();
		archive.packageName = mApp.getPackageName();
		archive.signatures = signatures;
		shadowOf(pm).setPackageArchiveInfo(apk, archive);

		SettingActivity act = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The check runs in the background, so the test polls until the row shows the newer
		// version.
		assertTrue(StoreHost.waitFor(() -> "1.1".equals(
				((TextView) row(act, R.string.other_setting_version).findViewById(R.id.setting_version_name))
						.getText().toString())));
		row(act, R.string.other_setting_version).performClick();
		// The dialog's left button declines and the right button accepts, which starts the
		// download.
		assertEquals("Not now", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.left_button))
				.getText().toString());
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.right_button).performClick();

		// peek leaves the intent queued, so the getNextStartedActivity call below returns that
		// same intent.
		assertTrue(StoreHost.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null));
		Intent install = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk, install.getData().getPath());
		// The intent points at the downloaded file, and the file must not be empty.
		assertTrue(new File(apk).length() > 0);
	}

	/** The bound row of the setting whose label is the string nameId. */
	private static View row(SettingActivity act, int nameId) {
		// Drains the main looper first so pending binds are done. Only laid-out children are
		// searched, so a row that is off screen throws an AssertionError instead of returning
		// null.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = act.getListView();
		String name = act.getString(nameId);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (hasText(row, name)) {
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * Searches depth first through nested groups and returns on the first match. A TextView
	 * matches only on its whole text, so "App updates" matches a row labelled "App updates" but
	 * "App" does not.
	 */
	private static boolean hasText(View view, String text) {
		if (view instanceof TextView) {
			return text.equals(((TextView) view).getText().toString());
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (hasText(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void tap(View view) {
		// Sends DOWN and then UP at (5, 5), 50 ms apart and sharing one down time, so the
		// SwitchView gets a full touch gesture instead of a performClick.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}
}
