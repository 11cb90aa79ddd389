/*
 * Drives the app from launch to the store home under Robolectric, with native graphics on a
 * 360x640 dp mdpi screen. start builds each activity with setup. follow idles the main looper for
 * a set time and then builds whatever activity the app started next. show prints each screen's
 * visible texts and saves a PNG, numbered in call order by mShot. The consent dialog and the jump
 * button are both optional: when either is absent, the run stays on the current screen.
 */
package com.jalbelia.appstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbelia.appstore.activities.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README), not a test: starts the store server stand-in, launches WelcomeActivity as
 * the launcher does, answers the consent dialog and follows the app to the store home, writing a picture
 * of each screen under target/screens/ and printing what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StoreStart {
	/**
	 * File-name counter: shots are numbered 01, 02, ... in the order show is called.
	 */
	private int mShot;

	@Test
	public void start() throws Exception {
		StoreHost.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
		Activity splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		show("splash", splash.getWindow().getDecorView());
		Dialog consent = ShadowDialog.getLatestDialog();
		// The latest dialog of the whole run may be null or already dismissed; in either case the
		// run continues without pressing anything.
		if (consent != null && consent.isShowing()) {
			show("consent dialog", consent.getWindow().getDecorView());
			// The press happens before any idling, so whatever it triggers runs during the
			// following 3000 ms wait.
			consent.findViewById(R.id.right_button).performClick();
		}
		Activity quickInstall = follow(splash, 3000);
		show("quick install", quickInstall.getWindow().getDecorView());
		View jump = quickInstall.findViewById(R.id.btn_jump);
		// Stays on the quick install screen when it has no jump button.
		Activity home = quickInstall;
		if (jump != null) {
			jump.performClick();
			home = follow(quickInstall, 500);
		}
		show("store home", home.getWindow().getDecorView());
	}

	/** Lets the app run for a while, then opens the screen it started. */
	private Activity follow(Activity from, long millis) throws Exception {
		idle(millis);
		// getNextStartedActivity takes the intent off Robolectric's queue of started activities,
		// so each one is followed only once.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null) {
			// Nothing was started, so the run stays on the current screen.
			return from;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, next).setup().get();
		// Another 3000 ms lets the new screen load before it is shown.
		idle(3000);
		return activity;
	}

	private static void idle(long millis) throws InterruptedException {
		// Runs in 100 ms steps, each advancing the looper clock and sleeping the same real time,
		// so 3000 ms makes 30 steps and lets both posted work and background threads run.
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	private void show(String name, View root) throws Exception {
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("== " + name + ": " + texts);
		// Sized from the laid-out view; a view with zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// Example: the third shot, "store home", becomes 03-store-home.png.
		File file = new File(dir, String.format("%02d-%s.png", ++mShot, name.replace(' ', '-')));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   picture: " + file.getPath());
	}

	private static void collectTexts(View view, StringBuilder out) {
		// A view that is not VISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Records only non-empty texts that are at least partly on screen, joining them with " |
		// ".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
			out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
