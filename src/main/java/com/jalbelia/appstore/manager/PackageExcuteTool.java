/*
 * Sends package work to the platform: installApp streams an APK into a PackageInstaller session
 * and waits for the result broadcast, while normalInstall, normalUninstall and openApp build
 * intents for the system screens and pass them through start. installApp returns false without
 * touching the system when the privilege or the file is lacking, so the caller can try
 * normalInstall next. All methods are static and keep no state between calls, and start adds a
 * new-task flag for contexts that are not an Activity and turns a missing target activity into
 * false.
 */
package com.jalbelia.appstore.manager;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Hands packages to the platform: the silent install a system app may do, the system installer
 * and uninstaller screens, and the start of an installed app.
 */
public final class PackageExcuteTool {
	private static final String TAG = PackageExcuteTool.class.getSimpleName();
	/**
	 * Base of the broadcast action; installApp appends a nanoTime suffix to it for each call.
	 */
	private static final String ACTION_INSTALL_STATUS = "com.jalbelia.appstore.action.INSTALL_STATUS";
	private static final String MIME_APK = "application/vnd.android.package-archive";
	/**
	 * Longest wait in installApp for the result; when it passes, the status stays at failure and
	 * the call returns false.
	 */
	private static final long INSTALL_TIMEOUT_MINUTES = 5;

	private PackageExcuteTool() {
	}

	/**
	 * Silent install through a PackageInstaller session. Blocks the calling worker thread until the
	 * installer reports; false at once when the app holds no install privilege or the file is
	 * missing, so the caller falls back to normalInstall.
	 */
	public static boolean installApp(String apkPath) {
		final Context context = BaseApplication.getContext();
		// Any failed check returns before a receiver is registered, so nothing needs undoing on
		// this path.
		if (context == null || apkPath == null || !new File(apkPath).isFile()
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
				|| context.checkCallingOrSelfPermission(Manifest.permission.INSTALL_PACKAGES)
						!= PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		PackageInstaller installer = context.getPackageManager().getPackageInstaller();
		// A unique action per call keeps two concurrent installs from reading each other's result
		// broadcasts.
		String action = ACTION_INSTALL_STATUS + "." + System.nanoTime();
		final CountDownLatch latch = new CountDownLatch(1);
		// A one-element array lets the anonymous receiver write the result; it starts as failure
		// so a timeout or an exception reports false.
		final int[] status = { PackageInstaller.STATUS_FAILURE };
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				status[0] = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
				latch.countDown();
			}
		};
		// Registered before commit so the result broadcast cannot arrive while nobody listens.
		context.registerReceiver(receiver, new IntentFilter(action));
		PackageInstaller.Session session = null;
		try {
			int sessionId = installer.createSession(new PackageInstaller.SessionParams(
					PackageInstaller.SessionParams.MODE_FULL_INSTALL));
			session = installer.openSession(sessionId);
			File file = new File(apkPath);
			InputStream in = new FileInputStream(file);
			// Writes the whole file as one entry from offset 0, with file.length() as the expected
			// size.
			OutputStream out = session.openWrite("base.apk", 0, file.length());
			try {
				byte[] buf = new byte[64 * 1024];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				// fsync forces the bytes to storage before commit; both streams close in the
				// finally whether the copy succeeds or not.
				session.fsync(out);
			} finally {
				in.close();
				out.close();
			}
			// setPackage limits the status broadcast to this app.
			Intent statusIntent = new Intent(action).setPackage(context.getPackageName());
			// From API 31 a PendingIntent must state its mutability; it is mutable so the
			// installer can add EXTRA_STATUS to it.
			int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
			// The session id as request code keeps this PendingIntent apart from one made for
			// another session, and FLAG_UPDATE_CURRENT replaces any older extras.
			PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, statusIntent,
					flags | PendingIntent.FLAG_UPDATE_CURRENT);
			session.commit(pending.getIntentSender());
			// Blocks the calling thread; the await result is ignored because status already tells
			// success from timeout.
			latch.await(INSTALL_TIMEOUT_MINUTES, TimeUnit.MINUTES);
		} catch (IOException e) {
			LogUtil.e(TAG, "installApp " + apkPath + ": " + e);
		} catch (SecurityException e) {
			LogUtil.e(TAG, "installApp " + apkPath + ": " + e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller; status keeps whatever the receiver had
			// set, normally failure.
			Thread.currentThread().interrupt();
		} finally {
			if (session != null) {
				session.close();
			}
			// Unregistered on every exit path, including a timeout, so a late result broadcast
			// reaches no receiver.
			context.unregisterReceiver(receiver);
		}
		LogUtil.i(TAG, "installApp " + apkPath + " status=" + status[0]);
		// Only STATUS_SUCCESS counts; STATUS_PENDING_USER_ACTION or any other code yields false.
		return status[0] == PackageInstaller.STATUS_SUCCESS;
	}

	/**
	 * Opens the system installer on the package file.
	 */
	public static boolean normalInstall(String apkPath, Context context) {
		if (apkPath == null || context == null || !new File(apkPath).isFile()) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A file URI with the package MIME type so the system installer picks up the intent.
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), MIME_APK);
		return start(intent, context);
	}

	/**
	 * Opens the system uninstaller for the package.
	 */
	public static boolean normalUninstall(String packageName, Context context) {
		if (packageName == null || context == null) {
			return false;
		}
		// The package: scheme tells the uninstaller which app to remove.
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		return start(intent, context);
	}

	/**
	 * Starts the given launcher activity of an installed app.
	 */
	public static boolean openApp(String packageName, String className, Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(packageName, className));
		// Behaves like a launcher tap: the app runs in its own task, which is reset when brought
		// forward if needed.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return start(intent, context);
	}

	/**
	 * A context that is no Activity (the application, from the install worker's fallback) needs a
	 * new task.
	 */
	private static boolean start(Intent intent, Context context) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			LogUtil.e(TAG, "no activity for " + intent);
			return false;
		}
	}
}
