/*
 * On boot completed, it starts the one-time welcome notice while the first-use flag is still true,
 * and sets a flag marking the first start after boot. Then, for every broadcast it receives, boot
 * or not, it starts an app update check and the polling schedule through PushUtils.
 */
package com.jalbelia.appstore.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalbelia.appstore.utils.LogUtil;

public class PushReceiver extends BroadcastReceiver {

    private static final String TAG = PushReceiver.class.getSimpleName();


    @Override
    public void onReceive(Context context, Intent intent){
        LogUtil.i(TAG, "onReceive , intent.getAction()=" + intent.getAction());

        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            SharedPreferences p = context.getSharedPreferences(PushUtils.PREF_NAME, Context.MODE_PRIVATE);
            if (p.getBoolean("isFirstUse", true)) {
                LogUtil.i(TAG, "isFirstUse send welcome intent");
                Intent pushService = new Intent(context, NotificationService.class);
                pushService.setAction(PushUtils.ACTION_WELCOME);
                context.startService(pushService);
            }

            // This flag is written on every boot, whether or not it is the first use.
            p = context.getSharedPreferences(PushUtils.PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = p.edit();
            editor.putBoolean("isFirstInAfterBoot", true);
            editor.commit();
        }

        PushUtils.startAppUdateCheck(context);

        //启动定时器
        PushUtils.startPollingService(context);
    }

}
