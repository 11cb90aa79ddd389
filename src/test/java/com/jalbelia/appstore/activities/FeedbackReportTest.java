/*
 * Checks the feedback, report and disclaimer screens end to end against the local server that
 * StoreHost.start brings up. fromSettings opens SettingActivity, clicks the row with the given id
 * and builds whatever activity that click started, so screens are reached as a user would reach
 * them. The feedback test fills the form and adds two pictures written by picture. The report test
 * ticks reasons through tick. Both then wait for the success dialog and read what the server
 * recorded through received. The disclaimer test checks the URL the web view loaded and the asset
 * file that URL names.
 */
package com.jalbelia.appstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.StoreHost;
import com.jalbelia.appstore.beans.AppEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * A tall screen keeps the settings rows, the report grid's cells and the image slots laid out,
 * because the helpers reach them through getChildAt, which sees only laid-out children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class FeedbackReportTest {
	private Application mApp;

	@Before
	public void setUp() {
		StoreHost.start();
		mApp = RuntimeEnvironment.getApplication();
	}

	@Test
	public void feedbackWithTwoPicturesReachesTheStore() throws Exception {
		UserFeedbackActivity act = (UserFeedbackActivity) fromSettings(R.id.setting_feedback_rl);
		// The count is taken first, so the row this test adds is found by index even when the
		// server already holds feedback from earlier tests.
		int before = StoreHost.server().received("feedback").size();

		// an empty form is refused with the form's message
		act.findViewById(R.id.report_submit).performClick();
		assertEquals(mApp.getString(R.string.feedback_content_null), ShadowToast.getTextOfLatestToast());

		ViewGroup images = (ViewGroup) act.findViewById(R.id.layout_upload_images);
		for (int i = 0; i < 2; i++) {
			// The last child of the image strip is clicked to add a picture; after two picks the
			// strip holds three children, the two pictures plus that slot.
			images.getChildAt(images.getChildCount() - 1).performClick();
			Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
			// receiveResult hands the screen a file URI, as if a picker had returned it with
			// RESULT_OK.
			shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(i))));
		}
		assertEquals(3, images.getChildCount());
		((EditText) act.findViewById(R.id.feedback_content)).setText("Search is slow");
		((EditText) act.findViewById(R.id.feedback_contact_edit)).setText("user@example.com");
		act.findViewById(R.id.report_submit).performClick();

		String sent = mApp.getString(R.string.send_succeed_message);
		assertTrue(StoreHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& sent.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		List<Map<String, Object>> got = StoreHost.server().received("feedback");
		assertEquals(before + 1, got.size());
		// Index before is the first row added by this test.
		Map<String, Object> row = got.get(before);
		assertEquals("Search is slow", row.get("content"));
		assertEquals("user@example.com", row.get("contact"));
		assertEquals(2, ((List<?>) row.get("images")).size());
	}

	@Test
	public void reportReachesTheStoreWithItsReasons() {
		// Built by hand with id, package and name and passed as the app_appentry extra; the server
		// row is later matched by this package.
		AppEntry app = new AppEntry();
		app.setId(1);
		app.setPackageName("com.demoapps.flashlightpro");
		app.setName("Flashlight Pro");
		UserReportActivity act = Robolectric.buildActivity(UserReportActivity.class,
				new Intent(mApp, UserReportActivity.class).putExtra("app_appentry", app)).setup().get();
		// Idling lets the grid lay out its reason cells, so tick can reach them by child index.
		shadowOf(Looper.getMainLooper()).idle();
		GridView reasons = (GridView) act.findViewById(R.id.gv_checkbox);
		// tick returns each cell's label, which is the text the server should receive.
		String first = tick(reasons, 0);
		String third = tick(reasons, 2);
		// the grid rebuilds its cells, as when it is laid out anew: the ticks stay
		reasons.invalidateViews();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) act.findViewById(R.id.feedback_contact_edit)).setText("13800138000");
		act.findViewById(R.id.report_submit).performClick();

		String done = mApp.getString(R.string.repoort_succeed_message);
		assertTrue(StoreHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& done.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		List<Map<String, Object>> got = StoreHost.server().received("report");
		Map<String, Object> row = got.get(got.size() - 1);
		assertEquals("com.demoapps.flashlightpro", row.get("pkg"));
		// The content is the ticked labels in grid order, each followed by a newline: ticking
		// labels A and C gives "A\nC\n".
		assertEquals(first + "\n" + third + "\n", row.get("content"));
	}

	@Test
	public void disclaimerShowsItsPage() throws Exception {
		DisBlameActivity act = (DisBlameActivity) fromSettings(R.id.setting_doovshop_rl);
		assertEquals("1.0", ((TextView) act.findViewById(R.id.verName)).getText().toString());
		String url = shadowOf((WebView) act.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals("file:///android_asset/mianzeshengming.html", url);
		// the page the app ships (Robolectric's resources here carry no app assets)
		File page = new File("src/main/assets", url.substring("file:///android_asset/".length()));
		assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("Disclaimer"));
	}

	/** Taps a settings row, then starts the screen it asked for. */
	private Activity fromSettings(int rowId) throws Exception {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = settings.getListView();
		// Only rows laid out as children are searched; if no row matches, nothing is clicked, next
		// is null, and getComponent throws.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).getId() == rowId) {
				list.getChildAt(i).performClick();
			}
		}
		Intent next = shadowOf(settings).getNextStartedActivity();
		// The recorded class name is turned into a buildable activity type; asSubclass throws if
		// that class is not an Activity.
		Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/**
	 * position is a child index, valid only for laid-out cells; the click goes to the cell's check
	 * box, and the label returned is that cell's text.
	 */
	private static String tick(GridView grid, int position) {
		View cell = grid.getChildAt(position);
		((CheckBox) cell.findViewById(R.id.checked_item)).performClick();
		return ((TextView) cell.findViewById(R.id.checked_item_text)).getText().toString();
	}

	private File picture(int i) throws Exception {
		// Writes an 8x8 PNG into the cache directory, so the picker result points at a real,
		// readable image; i in the name keeps the two pictures distinct.
		File file = new File(mApp.getCacheDir(), "shot" + i + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
