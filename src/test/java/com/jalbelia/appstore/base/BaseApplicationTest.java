/*
 * Checks that the Application built from the manifest is BaseApplication and that its onCreate has
 * already run: the static context is that instance, a download request exists, and the
 * universalimageloader ImageLoader, not the store's own loader class, is initialised.
 */
package com.jalbelia.appstore.base;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {
	/** The manifest makes BaseApplication; its onCreate sets up the download engine and the image loader. */
	@Test
	public void onCreateSetsUpTheProcess() {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		assertSame(app, BaseApplication.getContext());
		assertNotNull(BaseApplication.getDownloadUpdateRequest(app));
		assertTrue(ImageLoader.getInstance().isInited());
	}
}
