package com.jalbelia.appstore.manager;

import android.content.AsyncQueryHandler;

import org.robolectric.annotation.Implements;

/**
 * The platform's AsyncQueryHandler as a device runs it: the work on its worker thread, the result
 * posted back to the caller's looper. Robolectric's own shadow answers inside startQuery, before
 * DownloadUpdateManager registers for the answer, which no device does.
 */
@Implements(AsyncQueryHandler.class)
public class RealAsyncQueryHandler {
}
