/*
 * Static helpers that schedule the push services with AlarmManager and keep their timing in a
 * private preferences file shared with the other notification classes. startPollingService starts
 * PollingService at once and sets a repeating wake-up alarm whose first time and period come from
 * the stored last trigger time and interval. restartPollingService sets a single alarm 30 minutes
 * out. startNotificationService turns a push entry's query count into a new polling interval and
 * its show time into a one-shot alarm that starts NotificationService. Two static flags,
 * removeRepeatPush and pushDebugMode, change how pushes are filtered and delivered.
 */
package com.jalbelia.appstore.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.jalbelia.appstore.beans.PushEntry;
import com.jalbelia.appstore.utils.LogUtil;

public class PushUtils {

    private static final String TAG = "com.jalbelia.appstore.notification.PushUtils";
    /**
     * Fixed request codes keep one PendingIntent per service kind, so rescheduling with
     * FLAG_UPDATE_CURRENT replaces the earlier alarm instead of adding another one.
     */
    private static final int REQUEST_POLLING_SERVICE = 102;
    private static final int REQUEST_PUSH_SERVICE = 101;
    private static String PREF_INTERVAL_TIME_NAME = "IntervalTime";
    private static String PREF_LAST_TRIGGER_TIME_NAME = "LastTriggerTime";
    private static String PREF_LAST_UPDATE_TIME = "LastUpdateTime";
    /**
     * Preferences file shared by all the notification classes for the first-use flags, the last
     * push id and the timing values.
     */
    public static String PREF_NAME = "com.jalbelia.DoovPushNotify";
    public static Boolean pushDebugMode = false;
    /**
     * When true, PollingService forwards a push only if its id is new and its package is not
     * installed.
     */
    public static Boolean removeRepeatPush = true;

    public static final String ACTION_NOTIFICATION = "com.jalbelia.appstore.action.NotificationService";
    public static final String ACTION_POLLING = "com.jalbelia.appstore.action.PollingService";
    public static final String ACTION_DELETE = "com.jalbelia.appstore.action.cancelNotification";
    public static final String ACTION_UPDATE = "com.jalbelia.appstore.action.update";
    public static final String ACTION_WELCOME = "com.jalbelia.appstore.action.welcome";
    public static final String ACTION_INSTALL = "com.jalbelia.appstore.action.PushAppInstall";
    public static final String ACTION_ONECLICK_UPDATE = "com.jalbelia.appstore.action.PushAppOneClickUpdate";
    public static final String ACTION_SELF_UPDATE = "com.jalbelia.appstore.action.selfUpdate";

    private static final int DEFAULT_INTERVAL_TIME_SECOND = 4*60*60; // 4 hours
    /**
     * Given in seconds; it is multiplied by 1000L where used to get milliseconds.
     */
    private static final int DEFAULT_RESTART_INTERVAL_TIME_SECOND = 60*30;//30min


    public static void startPollingService(Context context) {

        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent pollingIntent = new Intent(context, PollingService.class);
        pollingIntent.setAction(PushUtils.ACTION_POLLING);
        PendingIntent pendingIntent = PendingIntent.getService(context, REQUEST_POLLING_SERVICE, pollingIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        context.startService(pollingIntent); //启动时先立即请求一次

        // Stores the current time as the last trigger, so getTriggerTime finds last plus interval
        // in the future and returns one full interval from now. With the default 4 hours, the
        // first repeat comes about 14,400,000 ms after this call, following the immediate start
        // above.
        setLastTriggerTime(context); //表明此时为最新一次触发需要的请求
        long triggerAtTime = getTriggerTime(context);
        long intervalTime = getIntervalTime(context);
        LogUtil.i(TAG,"startPollingService triggerAtTime="+triggerAtTime + ",intervalTime="+intervalTime);
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, intervalTime, pendingIntent );
    }

    public static void startAppUdateCheck(Context context) {
        Intent updateServiceIntent = new Intent(context, NotificationService.class);
        updateServiceIntent.setAction(PushUtils.ACTION_UPDATE);
        context.startService(updateServiceIntent);
    }

    public static void restartPollingService(Context context) {
        LogUtil.i(TAG, "restartPollingService");
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // This PendingIntent equals the one the repeating alarm uses, so setting it replaces that
        // alarm with this single one.
        PendingIntent pendingIntent = setupPollingIntent(context);

        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + DEFAULT_RESTART_INTERVAL_TIME_SECOND * 1000L, pendingIntent );
    }

    private static PendingIntent setupPollingIntent(Context context) {
        Intent pollingIntent = new Intent(context, PollingService.class);
        pollingIntent.setAction(PushUtils.ACTION_POLLING);
        return  PendingIntent.getService(context, REQUEST_POLLING_SERVICE, pollingIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void setremoveRepeatPush(Boolean mode) {
        LogUtil.i(TAG, "setremoveRepeatPush =" + mode);
        removeRepeatPush = mode;
    }

    public static void setPushDebugMode(Boolean mode) {
        LogUtil.i(TAG, "setPushDebugMode =" + mode);
        pushDebugMode = mode;
    }

    public static void startNotificationService(Context context, Intent pushService) {

        // Only ACTION_NOTIFICATION continues; any other action returns without scheduling
        // anything.
        switch (pushService.getAction()) {
            case ACTION_NOTIFICATION:
                break;
            case ACTION_UPDATE:
                return;
            default:
                return;
        }

        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PushEntry entry = (PushEntry)pushService.getSerializableExtra("service_push");

        if (entry.getQueryCount() != 0) {
            LogUtil.i(TAG,"entry.getQueryCount()="+entry.getQueryCount());
            // Spreads the queries over 24 hours in whole hours using int division. A count of 5
            // gives 24/5 = 4 hours = 14,400,000 ms. A count above 24 gives 0 and a negative count
            // gives a negative value; both are skipped below.
            long intervalTime = 24/entry.getQueryCount()*60*60*1000;
            if ((intervalTime > 0) && (intervalTime != getIntervalTime(context))) {
                setIntervalTime(context, intervalTime);
            }
        }

        // In debug mode the entry is delivered at once, in addition to the alarm set below.
        if (pushDebugMode) {
            context.startService(pushService);
        }

        PendingIntent pendingIntent = PendingIntent.getService(context, REQUEST_PUSH_SERVICE, pushService, PendingIntent.FLAG_UPDATE_CURRENT);

        // Converts the wall-clock show time to the elapsed-realtime base the alarm uses; a show
        // time two hours ahead gives elapsedRealtime() plus 7,200,000 ms. A show time already past
        // lands before the current elapsed time, so the alarm fires right away.
        long triggerAtTime = entry.getShowCalendar().getTimeInMillis() - System.currentTimeMillis() + SystemClock.elapsedRealtime();
        Log.i(TAG, "Notification Service triggerAtTime ="+triggerAtTime + ", SystemClock.elapsedRealtime() ="+SystemClock.elapsedRealtime());

        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
    }

    /**
     * Returns an elapsed-realtime trigger: the time left until last trigger plus interval when
     * that is still ahead, otherwise 10 seconds from now, which also covers the case where no
     * trigger time is stored. Example: a last trigger 1 hour ago with a 4-hour interval gives now
     * plus 3 hours.
     */
    public static long getTriggerTime(Context context) {
        SharedPreferences p = context.getSharedPreferences(PushUtils.PREF_NAME, Context.MODE_PRIVATE);
        long last_trigger_time = p.getLong(PREF_LAST_TRIGGER_TIME_NAME, 0);
        long interval = p.getLong(PREF_INTERVAL_TIME_NAME, AlarmManager.INTERVAL_HOUR*4);
        long trigger_time = 10000;
        if ((last_trigger_time != 0) && ((last_trigger_time+interval) >= System.currentTimeMillis())){
            trigger_time = last_trigger_time + interval - System.currentTimeMillis();
        }
        return trigger_time+SystemClock.elapsedRealtime();
    }

    public static void setLastTriggerTime(Context context) {
        SharedPreferences p = context.getSharedPreferences(PushUtils.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putLong(PREF_LAST_TRIGGER_TIME_NAME, System.currentTimeMillis());
        editor.commit();
    }


    public static void setIntervalTime(Context context, long time) {
        SharedPreferences p = context.getSharedPreferences(PushUtils.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putLong(PREF_INTERVAL_TIME_NAME, time);
        editor.commit();
    }

    /**
     * Falls back to 4 hours when nothing is stored or the stored value is zero or negative, so
     * callers never get a non-positive period.
     */
    public static long getIntervalTime(Context context) {
        SharedPreferences p = context.getSharedPreferences(PushUtils.PREF_NAME, Context.MODE_PRIVATE);
        long time = p.getLong(PREF_INTERVAL_TIME_NAME, AlarmManager.INTERVAL_HOUR*4);
        if (time <= 0) {
            time = AlarmManager.INTERVAL_HOUR*4;
        }
        return time;
    }
}
