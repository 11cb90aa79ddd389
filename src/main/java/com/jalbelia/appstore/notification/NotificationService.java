/*
 * Receives command intents and hands each action to one NotificationSetup: push notifications, a
 * one-time welcome notice, update checks, installs, and one-click updates of a list of apps. The
 * NotificationSetup is built in onCreate with the application's download request and released in
 * onDestroy, so every onStartCommand call between them shares the same instance.
 */
package com.jalbelia.appstore.notification;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.PushEntry;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.appstore.utils.LogUtil;

import java.util.List;

public class NotificationService extends Service {

    /**
     * Created in onCreate and used by every action branch; onDestroy releases it.
     */
    private NotificationSetup mNotificationSetup;
    private static final String TAG = NotificationService.class.getSimpleName();
    private PushEntry mEntry;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();

        IDownloadRequest request = BaseApplication.getDownloadUpdateRequest(getApplication());

        mNotificationSetup = new NotificationSetup(getApplicationContext(), request);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i(TAG, "onStartCommand");
        if (intent != null) {
            // Each case reads only its own extras; an action that matches no case is ignored.
            switch (intent.getAction()) {
                case PushUtils.ACTION_NOTIFICATION:
                    // Holds the entry that PollingService passes through PushUtils under the key
                    // "service_push"; if the extra is missing, nothing is shown.
                    mEntry = (PushEntry)intent.getSerializableExtra("service_push");
                    if (mEntry != null) {
                        LogUtil.i(TAG, "setup push Notification, mEntry=" + mEntry);
                        mNotificationSetup.setupNotification(mEntry);
                    }
                    break;
                case PushUtils.ACTION_WELCOME:
                    LogUtil.i(TAG, "ACTION_WELCOME");
                    SharedPreferences p = getSharedPreferences(PushUtils.PREF_NAME, Context.MODE_PRIVATE);
                    // The flag defaults to true, so the welcome notice appears until the flag is
                    // first written. Writing false right after showing it limits the notice to a
                    // single showing.
                    if (p.getBoolean("isFirstUse", true)) {
                        mNotificationSetup.setupNotification(null, NotificationSetup.TYPE_WELCOME, true);

                        p = getSharedPreferences(PushUtils.PREF_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = p.edit();
                        editor.putBoolean("isFirstUse", false);
                        editor.commit();
                    }
                    break;
                case PushUtils.ACTION_UPDATE:
                    mNotificationSetup.checkUpdate();
                    break;
                case PushUtils.ACTION_INSTALL:
                    LogUtil.i(TAG, "installApp");
                    mNotificationSetup.installApp(intent);
                    break;
                case PushUtils.ACTION_ONECLICK_UPDATE:
                    List<AppEntry> entries = (List<AppEntry>)intent.getSerializableExtra("service_push");
                    // Network checking stays on when the sender leaves this extra out.
                    boolean isCheckNetWorks = intent.getBooleanExtra(NotificationSetup.CHECK_NETWORK, true);
                    // An absent or empty list starts no update.
                    if (entries != null && entries.size() > 0) {
                        mNotificationSetup.updateApp(entries, isCheckNetWorks);
                    }
                    break;
                default:
                    break;
            }
        }
        // Asks the system to restart the service and redeliver the last intent if its process is
        // killed before the command finishes.
        return Service.START_REDELIVER_INTENT;
    }

    public void onDestroy() {
        super.onDestroy();

        mNotificationSetup.release();
    }
}
