/*
 * Order matters here: StoreHost.wire(this) runs before super.onCreate, so the server address and
 * the CommService binding are already in place when the app starts using them.
 */
package com.jalbelia.appstore;

import com.jalbelia.appstore.base.BaseApplication;

/**
 * The app under test (robolectric.properties): BaseApplication with the host wired first, since
 * BaseApplication.onCreate already binds CommService through the network client.
 */
public class StoreHostApplication extends BaseApplication
{
	@Override
	public void onCreate()
	{
		StoreHost.wire(this);
		super.onCreate();
	}
}
