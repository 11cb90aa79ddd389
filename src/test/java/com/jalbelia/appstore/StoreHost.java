/*
 * Prepares the Robolectric process so app code that talks to the store works as it would on a
 * device. wire starts one StoreServer per JVM and points the store_server metadata at it when the
 * configured port was taken. It also hands out a live CommService binder for bindService and
 * registers disk space, and it runs once per Application instance. start and server call it for
 * tests, and StoreHostApplication calls it before the app's own onCreate. waitFor and rebuildView
 * help tests run the main looper until a result shows and recreate fragment views.
 */
package com.jalbelia.appstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.jalbelia.appstore.comm.service.CommService;

import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import storeserver.StoreServer;

/**
 * Shared test host: the store stand-in on the manifest's store_server port (once per JVM), and the
 * host glue a device gives for free: bindService of CommService resolves to a live service, and the
 * disk reports free space.
 */
public final class StoreHost
{
	/**
	 * Static, so the server outlives each test's Application and is reused by every test in the
	 * JVM.
	 */
	private static StoreServer sServer;
	/**
	 * The Application wired last. Robolectric creates a new Application for each test, so the
	 * identity check below repeats the wiring per test.
	 */
	private static Application sWiredApp;

	private StoreHost()
	{
	}

	/** Call in each test (e.g. @Before) that reaches the store; the app itself is wired at its start. */
	public static void start()
	{
		wire(RuntimeEnvironment.getApplication());
	}

	/** Once per application: the stand-in (once per JVM), CommService for bindService, free disk. */
	static synchronized void wire(Application app)
	{
		if (sServer == null)
		{
			try
			{
				sServer = StoreServer.start(serverPort(app));
			}
			catch (UncheckedIOException e)
			{
				// the port is held by another build's tests: any free one, named to the app below
				sServer = StoreServer.start(0);
			}
		}
		if (sWiredApp != app)
		{
			// Rewritten only when the fallback port was used, so the app's reads of store_server
			// reach this server.
			if (sServer.getPort() != serverPort(app))
			{
				// Writes into the package info Robolectric keeps for the app, so later metadata
				// reads, serverPort included, see the new address.
				shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
						.putString("store_server", "http://127.0.0.1:" + sServer.getPort() + "/");
			}
			// A CommService run through its lifecycle; its binder is then returned for every
			// bindService call aimed at CommService.
			CommService service = Robolectric.setupService(CommService.class);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommService.class),
					service.onBind(new Intent(app, CommService.class)));
			// Registers 1000000 total, free and available blocks for the path "/", so StatFs
			// queries there report free space.
			ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
			// Set last, so if any step above throws, the app stays unwired and the next call tries
			// again.
			sWiredApp = app;
		}
	}

	/** The stand-in, e.g. for what it received (reports, feedback, statistics). */
	public static StoreServer server()
	{
		// Makes sure the server exists and the current application is wired before returning it.
		start();
		return sServer;
	}

	/** Runs the main looper, its clock moving with real time, until the condition holds; false after ~10 s. */
	public static boolean waitFor(BooleanSupplier condition)
	{
		// A wall-clock deadline, because server and background threads progress in real time.
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			// Advances the main looper's clock by 10 ms and runs what has become due, such as
			// posted callbacks and delayed messages, before the condition is checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean())
			{
				return true;
			}
			// Checked after the condition, so a condition that becomes true on the last pass still
			// returns true.
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			try
			{
				// A real sleep gives background threads time to make progress between looper
				// steps.
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
	}

	/**
	 * Builds anew the view of the innermost fragment whose view holds viewId, the fragment living
	 * on (detached and attached again, as a pager or the back stack does); false if none holds it.
	 */
	public static boolean rebuildView(FragmentManager fm, int viewId)
	{
		for (Fragment f : fm.getFragments())
		{
			// findViewById searches the whole view tree, so a parent fragment also matches when
			// one of its child fragments holds the view; the recursion then goes one level deeper.
			if (f.getView() != null && f.getView().findViewById(viewId) != null)
			{
				// This fragment is rebuilt only when no child fragment holds the view, so only the
				// innermost owner is detached.
				if (!rebuildView(f.getChildFragmentManager(), viewId))
				{
					// commitNow runs each transaction immediately, so detach destroys the view
					// before attach creates it again.
					fm.beginTransaction().detach(f).commitNow();
					fm.beginTransaction().attach(f).commitNow();
				}
				return true;
			}
		}
		return false;
	}

	public static int serverPort(Application app)
	{
		try
		{
			String addr = app.getPackageManager().getApplicationInfo(app.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("store_server");
			// Uri.getPort returns -1 when the address has no explicit port.
			return Uri.parse(addr).getPort();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Wrapped as unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
