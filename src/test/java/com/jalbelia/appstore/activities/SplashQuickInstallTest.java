/*
 * Covers two flows. The first is WelcomeActivity's consent dialog and its timed hand-off to
 * FastInstallActivity. The second is FastInstallActivity's grid of apps, whose button label counts
 * the checked apps and whose button queues those apps. State is read from the latest dialog
 * Robolectric saw, from the "exit_enter" preference, and from the IDownloadRequest returned by
 * DeviceHost.start(), which holds the queued downloads. Time passes only by idling the main
 * looper.
 */
package com.jalbelia.appstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.StoreHost;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.beans.ExploreEntry;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.manager.DeviceHost;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.appstore.utils.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashQuickInstallTest {

	/**
	 * First start without an ad: the consent dialog, then after the show time the quick install
	 * screen; it asks again at the next start only while "Do not ask again" is unticked.
	 */
	@Test
	public void splashWithConsentOpensQuickInstall() {
		StoreHost.start();
		// The first start shows the dialog. Unticking the box and accepting leaves the question
		// open for the next start.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		Dialog unticked = ShadowDialog.getLatestDialog();
		((CheckBox) unticked.findViewById(R.id.prompt_check)).setChecked(false);
		unticked.findViewById(R.id.right_button).performClick();

		// The second start must show a new dialog, different from the first one, because the box
		// was left unticked.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotSame(unticked, dialog);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.right_button).performClick();
		// Accepting with the box left as it was stores "exit_enter" as true.
		assertTrue(Utils.isChecked(welcome, "exit_enter", false));
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// The third start shows no dialog of its own, so the latest dialog is still the second
		// one.
		assertSame(dialog, ShadowDialog.getLatestDialog());

		// Moves the looper clock 2000 ms past the show time, so the second instance's scheduled
		// hand-off runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(FastInstallActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	/** The grid of necessary apps: all checked; a tap unchecks one; the button queues the others. */
	@Test
	public void quickInstallGridTogglesAndQueuesCheckedApps() throws Exception {
		// The returned request is the one whose download list is checked after the install button
		// is pressed.
		IDownloadRequest request = DeviceHost.start();
		Application app = RuntimeEnvironment.getApplication();
		FastInstallActivity fast = Robolectric.buildActivity(FastInstallActivity.class).setup().get();
		GridView grid = (GridView) fast.findViewById(R.id.gv);
		Button install = (Button) fast.findViewById(R.id.fast_install_bottom);
		// The grid fills asynchronously, so the test waits until children are laid out before it
		// reads the count.
		assertTrue(StoreHost.waitFor(() -> grid.getChildCount() > 0));
		int n = grid.getAdapter().getCount();
		assertEquals(app.getString(R.string.fast_install_btn, n), install.getText().toString());

		// Clicking the first item unchecks it, which drops the count in the button label from n to
		// n - 1.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		StoreHost.waitFor(() -> true);
		assertEquals(app.getString(R.string.fast_install_btn, n - 1), install.getText().toString());
		ImageView check = (ImageView) grid.getChildAt(0).findViewById(R.id.gv_appIcon_checkbox);
		// An unchecked item shows the normal checkbox drawable.
		assertEquals(R.drawable.fastinstall_app_checkbox_normal, shadowOf(check.getDrawable()).getCreatedFromResId());

		// No queued entry may share the unchecked app's name; for example, with 12 apps shown, 11
		// are queued and the first app is not among them.
		String unchecked = ((TextView) grid.getChildAt(0).findViewById(R.id.gv_appName)).getText().toString();
		install.performClick();
		List<AppEntry> queued = request.getDownloadList();
		assertEquals(n - 1, queued.size());
		for (AppEntry e : queued) {
			assertNotEquals(unchecked, e.getName());
		}
		assertEquals(AppStoreActivity.class.getName(), shadowOf(fast).getNextStartedActivity().getComponent().getClassName());
		assertTrue(fast.isFinishing());
	}

	/** A list holding a topic and more apps than the grid takes: the grid offers the first 30 apps and lays them out. */
	@Test
	public void quickInstallGridTakesThirtyAppsAtMost() throws Exception {
		DeviceHost.start();
		FastInstallActivity fast = Robolectric.buildActivity(FastInstallActivity.class).setup().get();
		GridView grid = (GridView) fast.findViewById(R.id.gv);
		assertTrue(StoreHost.waitFor(() -> grid.getChildCount() > 0));
		ArrayList<BaseEntry> rows = new ArrayList<BaseEntry>();
		rows.add(new ExploreEntry());
		// Type 3 marks a topic row and type 1 an app row. The list of one topic and 31 apps is 32
		// rows, and the grid must keep only the first 30 apps.
		rows.get(0).setType(3);
		for (int i = 0; i < 31; i++) {
			AppEntry app = new AppEntry();
			app.setType(1);
			app.setName("App " + i);
			app.setPackageName("com.example.app" + i);
			rows.add(app);
		}
		// Delivers the list through the same callback the network reply uses, with a result of 0,
		// replacing what the first load showed.
		fast.receiveBaseLstInfo(rows, new ResultCode(0, 0, ""));
		// Scrolls toward the end so the last apps are laid out during the idle below.
		grid.setSelection(30);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, grid.getAdapter().getCount());
		assertEquals(fast.getString(R.string.fast_install_btn, 30),
				((Button) fast.findViewById(R.id.fast_install_bottom)).getText().toString());
	}
}
