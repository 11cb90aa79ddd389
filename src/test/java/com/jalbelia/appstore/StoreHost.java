package com.jalbelia.appstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.jalbelia.appstore.comm.service.CommService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import storeserver.StoreServer;

/**
 * Shared test host: the store stand-in on the manifest's store_server port (once per JVM), and the
 * host glue a device gives for free: bindService of CommService resolves to a live service, and the
 * disk reports free space.
 */
public final class StoreHost
{
	private static StoreServer sServer;
	private static Application sWiredApp;
	private static ServiceController<CommService> sService;

	private StoreHost()
	{
	}

	/** Call in each test (e.g. @Before) before the app reaches the network. */
	public static synchronized void start()
	{
		Application app = RuntimeEnvironment.getApplication();
		if (sServer == null)
		{
			sServer = StoreServer.start(serverPort(app));
		}
		if (sWiredApp != app)
		{
			if (sService != null)
			{
				sService.destroy();
			}
			sService = Robolectric.buildService(CommService.class).create();
			ComponentName name = new ComponentName(app, CommService.class);
			shadowOf(app).setComponentNameAndServiceForBindService(name,
					sService.get().onBind(new Intent(app, CommService.class)));
			sWiredApp = app;
		}
		ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
	}

	/** Runs the main looper, its clock moving with real time, until the condition holds; false after ~10 s. */
	public static boolean waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean())
			{
				return true;
			}
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
	}

	public static int serverPort(Application app)
	{
		try
		{
			String addr = app.getPackageManager().getApplicationInfo(app.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("store_server");
			return Uri.parse(addr).getPort();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
