/*
 * Fetches push information from the network and hands a new push entry to PushUtils, which
 * schedules its delivery by NotificationService. The request object from NetRequestFactory is
 * created in onCreate. onStartCommand asks for push info at once when the request is already on;
 * otherwise informInitComplete makes the same call once initialisation succeeds. Results arrive in
 * receiveBannerLstInfo, which keeps the first list item as mEntry. When repeat removal is enabled,
 * it forwards that entry only if its id differs from the id last saved in preferences and its
 * package is not installed.
 */
package com.jalbelia.appstore.notification;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.jalbelia.appstore.beans.BannerEntry;
import com.jalbelia.appstore.beans.PushEntry;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.NetRequestFactory;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class PollingService extends Service implements NetRequestFactory.INetRequestListener,
        INetRequest.IBannerLstListener {

    private static final String TAG = "com.jalbelia.appstore.notification.PollingService";
    /**
     * Created with this service as both the init listener and the result listener, so replies come
     * back through informInitComplete and receiveBannerLstInfo.
     */
    public INetRequest mRequest;
    public static final String PUSH_ID_NAME = "push_id";
    /**
     * The last entry received; isLocalPackage reads its package name, so it must be set before
     * that check runs.
     */
    private PushEntry mEntry;

    public static final String PUSH_TIME_NAME = "push_time";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "PollingService onCreate called");

        mRequest = NetRequestFactory.getNetRequest(PollingService.this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogUtil.i(TAG, "PollingService onStart called, action=" + intent.getAction());

        // 1: network request initialised
        if (mRequest.getWorkStatus() == INetRequest.STATE_ON) {
            mRequest.getPushInfo(0, this);
        }

        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Scans installed applications, including ones uninstalled with their data kept, for a package
     * name equal to the entry's while ignoring case; for example "com.example.App" matches
     * "com.example.app".
     */
    private boolean isLocalPackage() {
        List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

        if (apps != null) {
            for (int k = 0; k < apps.size(); k++) {
                if (apps.get(k).packageName.equalsIgnoreCase(mEntry.getPackageName())) {

                    return true;
                }
            }
        }
        return false;
    }


    public void informInitComplete(ResultCode result) {
        LogUtil.i(TAG, "informInitComplete called");

        // Only a successful initialisation triggers the fetch; on failure this method only logs.
        if (result.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            LogUtil.i(TAG, "informInitComplete called , network normal, getPushInfo");
            mRequest.getPushInfo(0, this);
        } else {
            LogUtil.i(TAG, "informInitComplete called , network error, restart polling service after 30min");
        }
    }


    @Override
    public void receiveBannerLstInfo(ArrayList<BannerEntry> infoList, ResultCode result) {
        LogUtil.i(TAG, "receiveBannerLstInfo called");
        if (result.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {

            if (infoList == null || infoList.size() == 0) {
                return;
            }

            // Only the first item is used; if it is not a PushEntry, mEntry keeps the entry from
            // an earlier reply.
            if (infoList.get(0) instanceof PushEntry) {
                mEntry = (PushEntry)infoList.get(0);
            }

            LogUtil.i(TAG, "receiveBannerLstInfo success, mEntry=" + mEntry);

            SharedPreferences p = getSharedPreferences(PushUtils.PREF_NAME, Context.MODE_PRIVATE);
            // -1 is returned when no push id has been saved yet, so any real id counts as new.
            final int last_save_id = p.getInt(PUSH_ID_NAME, -1);

            if (!PushUtils.removeRepeatPush) {
                //不去重复， 直接启动推送service
                Intent pushService = new Intent(this, NotificationService.class);
                pushService.setAction(PushUtils.ACTION_NOTIFICATION);
                pushService.putExtra("service_push", mEntry);
                PushUtils.startNotificationService(this, pushService);

            } else {
                // Example: with saved id 7, an incoming id 7 schedules nothing, while an incoming
                // id 8 for an app that is not installed is scheduled and 8 becomes the saved id.
                // If the app is installed, the id is not saved, so the same entry is checked again
                // on the next poll.
                if (mEntry.getId() != last_save_id) {

                    if (!isLocalPackage()) {

                        LogUtil.i(TAG, "startNotificationService");
                        Intent pushService = new Intent(this, NotificationService.class);
                        pushService.setAction(PushUtils.ACTION_NOTIFICATION);
                        pushService.putExtra("service_push", mEntry);
                        PushUtils.startNotificationService(this, pushService);
                        // Saving the id only after scheduling means a later reply with the same id
                        // is dropped.
                        SharedPreferences.Editor editor = p.edit();
                        editor.putInt(PUSH_ID_NAME, mEntry.getId());
                        editor.commit();
                    }
                }
            }

        } else {
            LogUtil.i(TAG, "receiveBannerLstInfo fail");
        }
    }
}
