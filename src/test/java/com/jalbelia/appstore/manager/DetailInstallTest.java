/*
 * Drives the install button on an app's detail screen from first click to open under Robolectric,
 * and checks that a button built without label attributes still shows a visible label. The first
 * test gets a fresh download engine from DeviceHost.start. It then opens the detail screen with
 * the same intent BaseApplication would start, and clicks the button through its labels while
 * StoreHost.waitFor lets work progress until each expected label appears. The engine's download
 * list is read between steps to compare the bytes kept across pause and resume. DeviceHost.install
 * plays the system installer at the end, so the engine sees the package arrive.
 */
package com.jalbelia.appstore.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.StoreHost;
import com.jalbelia.appstore.activities.ApplicationDetailActivity;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.views.InstallButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DetailInstallTest {
	/**
	 * Package name put in the AppEntry that opens the detail screen.
	 */
	private static final String PKG = "com.demoapps.flashlightpro";

	/** Install from an app's detail screen: download with progress, pause, resume, installer, open. */
	@Test
	public void installButtonDownloadsPausesResumesInstallsAndOpens() throws Exception {
		// Started before the screen is built, so BaseApplication already holds this engine, on
		// Wi-Fi, when the screen starts.
		final IDownloadRequest request = DeviceHost.start();
		final Application app = RuntimeEnvironment.getApplication();
		AppEntry entry = new AppEntry();
		entry.setPackageName(PKG);
		// The same source value 3 that the engine tests pass when they ask for details.
		entry.setSource(3);
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// The helper only starts an activity on the caller, so its intent is taken from the
		// caller's shadow and used to build the real detail activity with the same extras.
		BaseApplication.startApplicationDetailActivity(caller, entry);
		Intent started = shadowOf(caller).getNextStartedActivity();
		ApplicationDetailActivity detail = Robolectric.buildActivity(ApplicationDetailActivity.class, started).setup().get();
		// The clickable button sits inside the appdetail_download_button view, so it is found in
		// two steps.
		final Button button = (Button) detail.findViewById(R.id.appdetail_download_button).findViewById(R.id.download_button);
		final TextView name = (TextView) detail.findViewById(R.id.app_detail_title_appName);
		// Waits for the title to show a name, as a sign that the details have arrived, before the
		// first label is checked.
		assertTrue(StoreHost.waitFor(() -> name.getText().length() > 0));
		assertEquals(app.getString(R.string.download_text), text(button));

		// The first click starts the download, and a label ending in % means progress is being
		// shown.
		button.performClick();
		assertTrue(StoreHost.waitFor(() -> text(button).endsWith("%")));
		// The second click pauses, so the label must turn to the continue text.
		button.performClick();
		assertTrue(StoreHost.waitFor(() -> text(button).equals(app.getString(R.string.continue_text))));
		// Gives the paused download a second to wind down, so the process value read next no
		// longer moves.
		settle(1000);
		AppEntry paused = request.getDownloadList().get(0);
		long kept = paused.getProcess();
		// Some bytes, but not all, must have been kept: for a size of 1000, any process from 1 to
		// 999 passes.
		assertTrue(kept > 0 && kept < paused.getSize());

		// on resume the download goes on from the bytes it has
		final List<Long> progress = new ArrayList<Long>();
		// This test object is both owner and key here. Only changes with status 4 are recorded,
		// and their process values are compared with the kept bytes below.
		request.registerChangeListener(this, this, paused, new IDownloadRequest.IStatusListener() {
			@Override
			public void packageStateChange(Object key, AppEntry changed) {
				if (changed.getStatus() == 4) {
					progress.add(changed.getProcess());
				}
			}
		});
		// The third click resumes, and the wait runs until the label reads installed.
		button.performClick();
		assertTrue(StoreHost.waitFor(() -> text(button).equals(app.getString(R.string.installed_text))));
		assertTrue(progress.size() > 0);
		// The first reported process must not be below the bytes kept at pause, so a download that
		// starts again from zero fails here.
		assertTrue(progress.get(0) >= kept);

		// no install privilege: the package goes to the system installer, in a task of its own
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertNotEquals(0, install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		File apk = new File(install.getData().getPath());
		// The archive on disk must be exactly the listed size, so a half-written file fails.
		assertEquals(request.getDownloadList().get(0).getSize(), apk.length());

		// The package name and version are read from the archive itself, so the install broadcast
		// names what was really downloaded.
		PackageInfo handed = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
		DeviceHost.install(handed.packageName, handed.versionCode, handed.versionName, true);
		// After PACKAGE_ADDED the button reads open and the finished entry has left the download
		// list.
		assertEquals(app.getString(R.string.open_text), text(button));
		assertEquals(0, request.getDownloadList().size());
	}

	/** A button declared with no label colour or size shows an opaque label of 13sp. */
	@Test
	@Config(qualifiers = "xxhdpi")
	public void installButtonWithoutLabelAttributesShowsItsLabel() {
		Application app = RuntimeEnvironment.getApplication();
		// The anonymous subclass calls the protected onFinishInflate in its initialiser, as XML
		// inflation would, while the empty attribute set gives no label colour or size.
		InstallButton plain = new InstallButton(app, Robolectric.buildAttributeSet().build()) {
			{
				onFinishInflate();
			}
		};
		Button label = (Button) plain.findViewById(R.id.download_button);
		// An alpha of 0xff means the label colour is fully opaque.
		assertEquals(0xff, Color.alpha(label.getCurrentTextColor()));
		// At xxhdpi the scaled density is 3, so 13sp is expected as 39 pixels, within half a
		// pixel.
		assertEquals(13 * app.getResources().getDisplayMetrics().scaledDensity, label.getTextSize(), 0.5f);
	}

	/** A user's moment: the main looper runs while the paused download winds down. */
	private static void settle(long millis) {
		// The condition only becomes true once this wall-clock deadline has passed.
		final long end = System.currentTimeMillis() + millis;
		// The result of waitFor is ignored; the call only spends the time.
		StoreHost.waitFor(() -> System.currentTimeMillis() > end);
	}

	private static String text(Button b) {
		return b.getText().toString();
	}
}
