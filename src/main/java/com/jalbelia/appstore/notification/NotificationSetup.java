/*
 * Turns the download manager's list and status events into status-bar notifications, and builds
 * the PendingIntents those notifications fire. The constructor registers the three listener fields
 * and this object with the IDownloadRequest; their callbacks keep four static AppEntry lists
 * (downloading, paused, update, auto-update) in step and re-post or cancel one notification per
 * kind. setupNotification(List, type, ...) is the hub: simple kinds get a one-icon layout at once,
 * update and install-fail kinds wait in setupUpdateInstallNotification until every icon has
 * loaded, and sendNotification maps each kind to its notification id. Push messages take a
 * separate path through setupNotification(PushEntry), setupPushIntent and setupInstallIntent, and
 * release() removes the registrations again.
 */
package com.jalbelia.appstore.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.activities.AppManagerActivity;
import com.jalbelia.appstore.activities.ApplicationDetailActivity;
import com.jalbelia.appstore.activities.ExploreDetailsActivity;
import com.jalbelia.appstore.activities.SettingActivity;
import com.jalbelia.appstore.activities.WelcomeActivity;
import com.jalbelia.appstore.activities.WelfareDetailsActivity;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.BannerEntry;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.beans.ExploreEntry;
import com.jalbelia.appstore.beans.PushEntry;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.INetRequest.IDetailAppListener;
import com.jalbelia.appstore.factory.NetConnectionTypeUtil;
import com.jalbelia.appstore.factory.NetConnectionTypeUtil.NetType;
import com.jalbelia.appstore.factory.NetRequestFactory;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.appstore.manager.IDownloadRequest.ICheckUpdateComplete;
import com.jalbelia.appstore.manager.IDownloadRequest.IListChangeListner;
import com.jalbelia.appstore.manager.IDownloadRequest.IStatusListener;
import com.jalbelia.appstore.utils.LogUtil;
import com.jalbelia.common.imageloader.core.DisplayImageOptions;
import com.jalbelia.common.imageloader.core.ImageLoader;
import com.jalbelia.common.imageloader.core.assist.FailReason;
import com.jalbelia.common.imageloader.core.listener.SimpleImageLoadingListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * NotificationBar setup
 * 
 */
public class NotificationSetup implements NetRequestFactory.INetRequestListener,
        IDownloadRequest.IInitListener {
    private static final String TAG = NotificationSetup.class.getSimpleName();
    /**
     * Notification kinds passed as the type argument; setupIntent, setDefaultRemoteView,
     * setRemoteViewWithIcons and sendNotification each switch on them.
     */
    public static final int TYPE_INSTALL_FAIL = 7;
    public static final int TYPE_INSTALL_SUCCESS = 8;
    public static final int TYPE_WELCOME = 1;
    public static final int TYPE_NEED_UPDATE = 2;
    public static final int TYPE_UPDATE_FAIL = 3;
    public static final int TYPE_UPDATE_SUCCESS = 4;
    public static final int TYPE_DOWNLOAD = 5;
    public static final int TYPE_DOWNLOAD_PAUSE = 6;
    public static final int TYPE_SELF_UPDATE = 11;
    public static final int TYPE_AUTO_UPDATE = 12;

    /**
     * Ids given to NotificationManager.notify and cancel, one per kind, so posting a kind again
     * replaces its earlier notification. Install-success notifications use the app's own id
     * instead.
     */
    private static final int DOWNLOAD_NOTIFCATION_FLAG = 100;
    private static final int DOWNLOAD_PAUSE_NOTIFCATION_FLAG = 102;
    private static final int INSTALL_FAIL_NOTIFCATION_FLAG = 105;
    private static final int UPDATE_NOTIFCATION_FLAG = 103;
    private static final int UPDATE_FAIL_NOTIFCATION_FLAG = 104;
    private static final int AUTO_UPDATE_NOTIFCATION_FLAG = 108;
    private static final int WELCOME_NOTIFCATION_FLAG = 107;
    private static final int PUSH_NOTIFCATION_FLAG = 106;
    
    /**
     * Static, so shared by every instance: the last app whose status reached installed.
     * setDefaultRemoteView and sendNotification read it for the success kinds, so it must be set
     * before setupOpenNotification is called.
     */
    private static AppEntry mInstalledApp = null;
    /**
     * Ids, as strings, of apps that have an install-success notification showing; the status
     * listener uses it to cancel that notification when the app drops back to display or
     * new-version state.
     */
    private static List<String> mInstalledAppIdList = new ArrayList<String>();
    /**
     * Intent extra key; false on the reminder button's intent, read by whoever passes it on to
     * updateApp's checkNetwork flag.
     */
    public static final String CHECK_NETWORK = "checkNetwork";

    private Context mContext;
    /**
     * Image options shared by every icon and preview load; built once in the constructor from the
     * network state at that time.
     */
    private DisplayImageOptions mAppIconOptions;
    private NotificationManager mNotificationManager;
    public INetRequest mRequest;
    public IDownloadRequest mDownloadRequest;
    /**
     * Text of the last ticker; each layout-building method sets it, and the builders read it
     * afterwards, so the layout must be built before setTicker.
     */
    private String mTickerText;
    /**
     * Request codes for the PendingIntents built by setupIntent and setupOpenNotification;
     * PendingIntents match on request code and intent but not on extras, so with
     * FLAG_UPDATE_CURRENT the newest extras replace the old ones.
     */
    private static final int REQUEST_DOWNLOAD = 10101;
    private static final int REQUEST_UPDATE = 10103;
    private static final int REQUEST_OPEN_APP = 10104;
    /**
     * Builder reused across calls; most paths replace it with a new one, and sendNotification
     * always builds from this field.
     */
    private NotificationCompat.Builder mBuilder;
    /**
     * Static lists shared by every instance, each kept free of duplicate package names by
     * containApp; their sizes feed the counts shown in the notifications.
     */
    private static List<AppEntry> mUpdateAppList = new ArrayList<AppEntry>();
    private static List<AppEntry> mDownloadingAppList = new ArrayList<AppEntry>();
    private static List<AppEntry> mPausedAppList = new ArrayList<AppEntry>();
    private static List<AppEntry> mAutoUpdateAppList = new ArrayList<AppEntry>();

    // MTK unread message
    public static final String MTK_EXTRA_UNREAD_COMPONENT = "com.mediatek.intent.extra.UNREAD_COMPONENT";
    /**
     * Extra holding the count; sendUpdateBroadcast fills it with the number of pending updates.
     */
    public static final String MTK_EXTRA_UNREAD_NUMBER = "com.mediatek.intent.extra.UNREAD_NUMBER";
    public static final String MTK_ACTION_UNREAD_CHANGED = "com.mediatek.action.UNREAD_CHANGED";

    /**
     * Push action and preview-type codes compared in the push path. Their values overlap the
     * notification kinds above (2, 3 and 1 also mean need-update, update-fail and welcome), so the
     * two groups must not be mixed.
     */
    public static final int TYPE_BUTTON = 3;
    public static final int TYPE_POSTER = 2;
    public static final int TYPE_PUSH = 9;
    public static final int TYPE_REMIND = 10;
    public static final int TYPE_ICON = 1;

    /**
     * Extra key put on push content intents, carrying TYPE_PUSH.
     */
    public static final String NOTIFICATION_TYPE = "notificationType";

    /**
     * Registers the listeners with downloadRequest. release() unregisters them all.
     */
    public NotificationSetup(Context context, IDownloadRequest downloadRequest) {
        mContext = context;
        mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(mContext);
        mDownloadRequest = downloadRequest;
        // The network request object comes from the download manager, so getAppDetailInfo and
        // getCurrentNetType go through the same instance.
        mRequest = mDownloadRequest.getBuiltInRequst();
        mDownloadRequest.registerInitListener(this, this);
        mDownloadRequest.registerDownloadListChangeListener(mDownloadListListener);
        mDownloadRequest.registerUpdateListChangeListener(mUpdateListListener);
        mDownloadRequest.registerCheckUpdateCompleteListener(mCheckUpdateComplete);
        NetType currNetType = NetConnectionTypeUtil.getNetConnectionType(mContext);
        boolean bSave = SettingActivity.getSaveNetState(mContext);
        // Mobile-data mode is on only when not on Wi-Fi and the save-data setting is on; for
        // example Wi-Fi with saving on gives false, mobile with saving on gives true.
        boolean isMoblieData = true;
        if (currNetType == NetType.WIFI || !bSave) {
            isMoblieData = false;
        }
        // Every state (loading, empty URI, failure) shows the default icon, and RGB_565 halves the
        // bitmap memory compared with ARGB_8888.
        mAppIconOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_default)
                .showImageForEmptyUri(R.drawable.icon_default).showImageOnFail(R.drawable.icon_default).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).isMoblieData(isMoblieData).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Matches by package name only, so two AppEntry objects for the same package count as one;
     * returns false when either argument is null.
     */
    private boolean containApp(List<AppEntry> appList, AppEntry app) {
        boolean ret = false;
        if (appList != null && app != null) {
            for (AppEntry item : appList) {
                if (item.getPackageName().equals(app.getPackageName())) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Removes at most the first entry with the same package name and reports whether one was
     * removed.
     */
    private boolean removeApp(List<AppEntry> appList, AppEntry app) {
        boolean ret = false;
        if (appList != null && app != null) {
            for (AppEntry item : appList) {
                if (item.getPackageName().equals(app.getPackageName())) {
                    // The break right after remove is needed: continuing the for-each after
                    // removing would throw ConcurrentModificationException.
                    appList.remove(item);
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Listens to the download list: appends add manual downloads to the downloading notification,
     * and deletes shrink or cancel the downloading or auto-update notification.
     */
    IListChangeListner mDownloadListListener = new IListChangeListner() {
        @Override
        public void onAppended(AppEntry app) {
            if (app != null) {
                int status = mDownloadRequest.getPackageState(app);
                LogUtil.i(TAG, "mDownloadListListener onAppended called isAutoUpdate=" + app.isAutoUpdate() + "status=" + status);

                // Auto-update downloads are not counted here; they enter mAutoUpdateAppList only
                // through the status listener or OnInitComplete.
                if (!app.isAutoUpdate()) {
                    if (!containApp(mDownloadingAppList, app)) {
                        mDownloadingAppList.add(app);
                        setupNotification(mDownloadingAppList, TYPE_DOWNLOAD, true);
                    }
                }
                // Every appended app, auto-update or not, gets the status listener, tagged with
                // this object so release() can remove it.
                mDownloadRequest.registerChangeListener(NotificationSetup.this, app.getPackageName(), app,
                        mDownloadAppStatusListener);
            }
        }

        // Checks the downloading list first and only looks in the auto-update list when the app is
        // not there. For example, deleting one of three downloads re-posts the notification with
        // count 2, and deleting the last one cancels it.
        @Override
        public void onDeleted(AppEntry app) {
            if (app != null) {
                LogUtil.i(TAG, "mDownloadListListener onDeleted called status=" + app.getStatus());
                if (containApp(mDownloadingAppList, app)) {
                    removeApp(mDownloadingAppList, app);
                    if (mDownloadingAppList.size() > 0) {
                        LogUtil.i(TAG, "mDownloadListListener setup Notification");
                        setupNotification(mDownloadingAppList, TYPE_DOWNLOAD, true);
                    } else {
                        LogUtil.i(TAG, "mDownloadListListener cancel Notification ");
                        mNotificationManager.cancel(DOWNLOAD_NOTIFCATION_FLAG);
                    }
                } else if (containApp(mAutoUpdateAppList, app)) {
                    removeApp(mAutoUpdateAppList, app);
                    if (mAutoUpdateAppList.size() > 0) {
                        LogUtil.i(TAG, "mDownloadListListener setup update Notification");
                        setupNotification(mAutoUpdateAppList, TYPE_AUTO_UPDATE, true);
                    } else {
                        LogUtil.i(TAG, "mDownloadListListener cancel update Notification ");
                        mNotificationManager.cancel(AUTO_UPDATE_NOTIFCATION_FLAG);
                    }
                }

            }
        }
    };

    /**
     * Reacts to each package state change; the state comes from getPackageState, not from
     * app.getStatus(), which is only logged.
     */
    IStatusListener mDownloadAppStatusListener = new IStatusListener() {
        @Override
        public void packageStateChange(Object tag, AppEntry app) {
            if (app != null) {
                int status = mDownloadRequest.getPackageState(app);
                LogUtil.i(TAG, "mDownloadAppStatusListener packageStateChange isAutoUpdate=" + app.isAutoUpdate()
                        + ",status = " + app.getStatus() + ",mPausedAppList:" + mPausedAppList.size()
                        + ",mDownloadingAppList:" + mDownloadingAppList.size());
                // An install posts a notification that opens the app, with the app's id as the
                // notification id.
                if (status == AppEntry.STATUS_INSTALLED) {
                    LogUtil.i(TAG, "mDownloadAppStatusListener STATUS_INSTALLED ");
                    // Must be set before setupOpenNotification, whose layout and notify call read
                    // this field.
                    mInstalledApp = app;
                    setupOpenNotification(app, TYPE_INSTALL_SUCCESS, true);
                } else if (status == AppEntry.STATUS_INSTALL_FAIL) {
                    // Install and download failures are only logged and leave the lists untouched.
                    LogUtil.i(TAG, "mDownloadAppStatusListener STATUS_INSTALL_FAIL ");
                } else if (status == AppEntry.STATUS_DOWNLOAD_FAIL) {
                    LogUtil.i(TAG, "mDownloadAppStatusListener STATUS_DOWNLOAD_FAIL ");
                } else if ((status == AppEntry.STATUS_DOWNLOADED || status == AppEntry.STATUS_DOWNLOADING) && app.isAutoUpdate()) {
                    LogUtil.i(TAG, "mDownloadAppStatusListener STATUS_DOWNLOADED ");
                    if (!containApp(mAutoUpdateAppList, app)) {
                        mAutoUpdateAppList.add(app);
                        setupNotification(mAutoUpdateAppList, TYPE_AUTO_UPDATE, true);
                    }

                } else if (status == AppEntry.STATUS_DISPLAY || status == AppEntry.STATUS_NEWVERSION) {
                    LogUtil.i(TAG, "mDownloadAppStatusListener STATUS_DISPLAY ");
                    String id = "" + app.getId();
                    if (mInstalledAppIdList.contains(id)) {
                        mInstalledAppIdList.remove(id);
                        mNotificationManager.cancel(app.getId());
                    }
                } else {
                    if (!app.isAutoUpdate()) {
                        if (!containApp(mDownloadingAppList, app)) {
                            mDownloadingAppList.add(app);
                            setupNotification(mDownloadingAppList, TYPE_DOWNLOAD, true);
                        }
                    }
                }

            }
        }
    };

    /**
     * Mirrors the update list into mUpdateAppList; appends post nothing, and the need-update
     * notification waits for onCheckUpdateComplete.
     */
    IListChangeListner mUpdateListListener = new IListChangeListner() {
        @Override
        public void onAppended(AppEntry app) {
            if (app != null) {
                if (!containApp(mUpdateAppList, app)) {
                    mUpdateAppList.add(app);
                    LogUtil.i(TAG, "mUpdateListListener onAppended status :" + app.getStatus() + ",mUpdateAppList:"
                            + String.valueOf(mUpdateAppList));
                }
            }
        }

        // A removed update re-posts the need-update notification with the smaller count, or
        // cancels it when none are left.
        @Override
        public void onDeleted(AppEntry app) {
            if (app != null) {
                if (containApp(mUpdateAppList, app)) {
                    LogUtil.i(TAG, "mUpdateListListener onDeleted statue :" + app.getStatus() + ",isAutoUpdate="
                            + app.isAutoUpdate());
                    removeApp(mUpdateAppList, app);
                    if (mUpdateAppList.size() > 0) {
                        LogUtil.i(TAG, "mUpdateListListener setup Notification");
                        setupNotification(mUpdateAppList, TYPE_NEED_UPDATE, true);
                    } else {
                        LogUtil.i(TAG, "mUpdateListListener cancel Notification ");
                        mNotificationManager.cancel(UPDATE_NOTIFCATION_FLAG);
                    }
                }

            }
        }

    };

    /**
     * After an update check, shows the need-update notification and broadcasts the unread count,
     * both only when updates are pending; the status code is ignored.
     */
    ICheckUpdateComplete mCheckUpdateComplete = new ICheckUpdateComplete() {
        @Override
        public void onCheckUpdateComplete(ResultCode status) {
            LogUtil.i(TAG, "mUpdateListListener onAppended ");
            if (mUpdateAppList.size() > 0) {
                setupNotification(mUpdateAppList, TYPE_NEED_UPDATE, true);
                sendUpdateBroadcast();
            }
        }
    };

    /**
     * Broadcasts the number of pending updates as an unread count for the store's launcher
     * activity.
     */
    private void sendUpdateBroadcast() {
        Intent mIntent = new Intent();
        mIntent.setAction(MTK_ACTION_UNREAD_CHANGED);
        // The component names the WelcomeActivity of the store's package, the activity whose count
        // the receiver shows.
        ComponentName com = new ComponentName("com.jalbelia.appstore", "com.jalbelia.appstore.activities.WelcomeActivity");
        mIntent.putExtra(MTK_EXTRA_UNREAD_COMPONENT, com); // unread app component
        mIntent.putExtra(MTK_EXTRA_UNREAD_NUMBER, mUpdateAppList.size()); // unread app number
        mContext.sendBroadcast(mIntent);
    }

    /**
     * Starts a new-version check, either now or, when the download manager is not yet on, from a
     * one-off init listener; the result arrives through mCheckUpdateComplete.
     */
    public void checkUpdate() {
        LogUtil.i(TAG, "checkUpdate startCheckNewVersion");
        // A boot cold-starts the process: a check asked before init runs once init is done.
        if (mDownloadRequest.getWorkStatus() != IDownloadRequest.STATE_ON) {
            // The listener is registered under mCheckUpdateComplete as its key, apart from the
            // constructor's registration keyed by this.
            mDownloadRequest.registerInitListener(mCheckUpdateComplete, new IDownloadRequest.IInitListener() {
                public void OnInitComplete() {
                    mDownloadRequest.startCheckNewVersion();
                }
            });
            return;
        }
        mDownloadRequest.startCheckNewVersion();
    }

    /**
     * Posts a push message: records its arrival, loads its preview image, then picks one of three
     * layouts in the load callback. The notification is posted only when the recommend-content
     * setting is on, but the arrival is recorded either way.
     */
    public void setupNotification(final PushEntry pushEntry) {
        LogUtil.i(TAG, "setupNotification for pushEntry");
        mDownloadRequest.addPushArrive(pushEntry.getId(), pushEntry.getName());
        ImageLoader.getInstance().loadImage(pushEntry.getPreviewUrl(), mAppIconOptions,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        RemoteViews mRemoteView;

                        // Button action with an icon preview: icon layout with an install button
                        // wired to setupInstallIntent.
                        if (pushEntry.getAction() == TYPE_BUTTON && pushEntry.getPreviewType() == TYPE_ICON) {
                            mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.notification_push_with_button);
                            mRemoteView.setImageViewBitmap(R.id.app_icon, loadedImage);
                            mTickerText = pushEntry.getName();
                            mRemoteView.setTextViewText(R.id.title_push, mTickerText);
                            mRemoteView.setTextViewText(R.id.detail_push, pushEntry.getDesc());
                            mRemoteView.setOnClickPendingIntent(R.id.button_install, setupInstallIntent(pushEntry));
                        } else if (pushEntry.getAction() != PushEntry.ACTION_INSTALL && pushEntry.getPreviewType() != TYPE_ICON) {
                            mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.notification_push_with_poster);
                            mRemoteView.setImageViewBitmap(R.id.image_poster, loadedImage);
                            mTickerText = pushEntry.getName();
                            mRemoteView.setTextViewText(R.id.title_push, mTickerText);
                            mRemoteView.setTextViewText(R.id.detail_push, pushEntry.getDesc());
                            mBuilder.setContent(mRemoteView);
                        } else {
                            mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.notification_default);
                            mTickerText = pushEntry.getName();
                            mRemoteView.setTextViewText(R.id.notification_title, mTickerText);
                            mRemoteView.setTextViewText(R.id.notification_detail, pushEntry.getDesc());
                            mRemoteView.setImageViewBitmap(R.id.app_icon, loadedImage);
                        }

                        // Reuses the shared builder and replaces its content with the chosen
                        // layout; the push plays the default sound.
                        mBuilder.setSmallIcon(R.drawable.notification_ticker_icon).setDefaults(Notification.DEFAULT_SOUND)
                                .setTicker(mTickerText).setContentIntent(setupPushIntent(pushEntry)).setContent(mRemoteView);

                        if (SettingActivity.getRemindRecommendContent(mContext)) {
                            sendNotification(mBuilder, TYPE_PUSH);
                            LogUtil.i(TAG, "notify push info sent");
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // A push whose picture fails still shows, without the picture.
                        onLoadingComplete(imageUri, view, null);
                    }
                });

    }

    /**
     * Builds a service PendingIntent that carries an AppEntry made from the push fields and the
     * push action; installApp reads the same extras back.
     */
    private PendingIntent setupInstallIntent(PushEntry pushEntry) {
        PendingIntent pendingIntent;
        AppEntry app = new AppEntry();
        app.setIconUrl(pushEntry.getPreviewUrl());
        app.setSource(pushEntry.getSource());
        app.setPackageName(pushEntry.getPackageName());
        app.setType(BaseEntry.TYPE_APP);
        app.setName(pushEntry.getName());
        app.setUiFstId(pushEntry.getUiFstId());
        app.setUiFstNetId(pushEntry.getId());
        app.setUiSndType(1);
        app.setUiSndName("");
        app.setUiSndId(0);
        app.setUiBannerPos(0);
        app.setDownloadUrl(pushEntry.getDownUrl());
        Intent intent = new Intent(mContext, NotificationService.class);
        intent.putExtra("push_action", pushEntry.getAction());
        intent.putExtra("app_appentry", app);
        intent.setAction("com.jalbelia.appstore.action.PushAppInstall");
        // Request code 0 with FLAG_UPDATE_CURRENT, so a newer push's install intent replaces the
        // extras of an older one still showing.
        pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }
    /**
     * Returns a launch intent for the app's first launcher activity, or an empty Intent when the
     * package is not installed or has no launcher activity.
     */
    private Intent setupOpenAppIntent(AppEntry app) {
        PackageInfo packageinfo = null;
        Intent mIntent = new Intent();
        try {
            packageinfo = mContext.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // NameNotFoundException leaves packageinfo null, so a missing package ends here with the
        // empty Intent.
        if (packageinfo == null) {
            return mIntent;
        }
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(packageinfo.packageName);
        // Only the first resolved activity is used, even if the package has several launcher
        // entries.
        List<ResolveInfo> resolveinfoList = mContext.getPackageManager().queryIntentActivities(resolveIntent, 0);

        Iterator<ResolveInfo> iter = resolveinfoList.iterator();
        if (iter.hasNext()) {
            ResolveInfo resolveinfo = iter.next();
            if (resolveinfo != null) {
                String packageName = resolveinfo.activityInfo.packageName;
                String className = resolveinfo.activityInfo.name;
                mIntent = new Intent(Intent.ACTION_MAIN);
                mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                ComponentName cn = new ComponentName(packageName, className);
                mIntent.setComponent(cn);
                return mIntent;
            }
        }
        return mIntent;
    }
    /**
     * Picks the tap target by push type: app install or detail for icon pushes, welfare details
     * for posters, explore details, or a plain VIEW of the link. Unmatched types keep an empty
     * Intent.
     */
    private PendingIntent setupPushIntent(PushEntry pushEntry) {
        Intent intent = new Intent();
        int type = pushEntry.getType();
        LogUtil.i(TAG, "setupPushIntent pushType=" + type);
        if (pushEntry != null) {
            switch (type) {
                case TYPE_ICON:
                    switch (pushEntry.getAction()) {
                        case PushEntry.ACTION_INSTALL:
                        // Install pushes return the service intent directly, so they skip the
                        // flags and NOTIFICATION_TYPE extra added below.
                        return setupInstallIntent(pushEntry);
                        case PushEntry.ACTION_DETAIL:
                        case PushEntry.ACTION_INSTALLDETAIL:
                            AppEntry app = new AppEntry();
                            app.setType(BaseEntry.TYPE_APP);
                            app.setName(pushEntry.getName());
                            app.setSource(pushEntry.getSource());
                            app.setPackageName(pushEntry.getPackageName());
                            app.setUiFstId(pushEntry.getUiFstId());
                            app.setUiFstNetId(pushEntry.getId());
                            app.setUiSndType(1);
                            app.setUiSndName("");
                            app.setUiSndId(0);
                            app.setUiBannerPos(0);
                            app.setScore(5.0);
                            intent = new Intent(mContext, ApplicationDetailActivity.class);
                            intent.putExtra("app_appentry", app);
                            break;
                        default:
                            break;
                    }
                    break;
                // For posters the content id is passed under the key app_appentry, not an
                // AppEntry.
                case TYPE_POSTER:
                    intent = new Intent(mContext, WelfareDetailsActivity.class);
                    intent.putExtra("app_appentry", pushEntry.getContentId());
                    intent.putExtra("uifst_id", pushEntry.getUiFstId());
                    intent.putExtra("uifstnet_id", pushEntry.getId());
                    intent.putExtra("banner_pos", 0);
                    break;
                case BannerEntry.TYPE_EXPLORE:
                    intent = new Intent(mContext, ExploreDetailsActivity.class);
                    ExploreEntry explore = new ExploreEntry();
                    explore.setType(BaseEntry.TYPE_EXPLORE);
                    explore.setId(pushEntry.getContentId());
                    explore.setName(pushEntry.getExploreName());
                    explore.setIntroduce(pushEntry.getExploreIntroduce());
                    explore.setPreviewUrl(pushEntry.getExplorePreviewUrl());
                    explore.setUiFstId(pushEntry.getUiFstId());
                    explore.setUiFstNetId(pushEntry.getId());
                    explore.setUiSndType(3);
                    explore.setUiSndName("");
                    explore.setUiSndId(0);
                    explore.setUiBannerPos(0);
                    intent.putExtra("app_explore", explore);
                    break;
                case BannerEntry.TYPE_LINK:
                    Uri uri = Uri.parse(pushEntry.getLinkAddr());
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    break;
                default:
                    break;
            }
        }
        // Every activity target reuses an existing instance if one is in the task, and is marked
        // as coming from a push.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(NOTIFICATION_TYPE, TYPE_PUSH);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;

    }

    /**
     * Handles the install button or install tap: removes the push notification, records the entry,
     * then downloads it. A missing push_action defaults to install-with-detail.
     */
    public void installApp(Intent intent) {
        mNotificationManager.cancel(PUSH_NOTIFCATION_FLAG);
        LogUtil.i(TAG, "installApp");
        AppEntry app = (AppEntry)intent.getSerializableExtra("app_appentry");
        int action = intent.getIntExtra("push_action", PushEntry.ACTION_INSTALLDETAIL);
        int source = app.getSource();
        String pkgName = app.getPackageName();
        mDownloadRequest.addAccessBaseEntry(app);
        // Install-with-detail first fetches full app info by source and package name and downloads
        // only on a successful reply with a non-null app; nothing is downloaded when source is 0
        // or the package name is null.
        if (action == PushEntry.ACTION_INSTALLDETAIL) {
            if (mRequest != null && source != 0 && pkgName != null) {
                IDetailAppListener listener = new IDetailAppListener() {
                    @Override
                    public void receiveDetailAppInfo(int source, String pkgName, AppEntry app, ResultCode status) {
                        if (status.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN && app != null) {
                            mDownloadRequest.startDownloadQueue();
                            mDownloadRequest.startDownload(app, null, false);
                        }
                    }
                };
                mRequest.getAppDetailInfo(source, pkgName, listener);
            }
        } else if (action == PushEntry.ACTION_INSTALL) {
            mDownloadRequest.startDownloadQueue();
            mDownloadRequest.startDownload(app, null, false);
        }
    }

    /**
     * Starts every app in list, unless checkNetwork is true, the mobile-data reminder setting is
     * on and the network is neither Wi-Fi nor none; then it only posts the reminder notification.
     * For example on mobile data with the setting on, a call with checkNetwork true posts the
     * reminder, and one with false downloads.
     */
    public void updateApp(List<AppEntry> list, boolean checkNetwork) {
        boolean needRemind = SettingActivity.getDownloadRemindMobileNet(mContext);
        NetType currNetType = mRequest.getCurrentNetType();
        if (checkNetwork && needRemind && currNetType != NetType.WIFI
                && currNetType != NetType.NONE) {
            setupNotification(list, TYPE_REMIND, true);
           
        } else {
            // The reminder and the need-update notification share one id, so this removes
            // whichever is showing before the downloads start.
            mNotificationManager.cancel(UPDATE_NOTIFCATION_FLAG);
            mDownloadRequest.startDownloadQueue();
            for (AppEntry item : list) {
                mDownloadRequest.startDownload(item, null, false);
            }
        }
    }

    /**
     * Builds the tap intent for the list kinds. All open AppManagerActivity except welcome;
     * view_page 0 is used for update kinds and 1 for download and install-fail kinds.
     */
    private PendingIntent setupIntent(int type) {
        PendingIntent pendingIntent = null;
        Intent intent = new Intent();
        intent.setClass(mContext, AppManagerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        LogUtil.i(TAG, "setupIntent intent = " + intent + ", type = " + type);
        // Kinds not matched below, such as auto-update, keep REQUEST_UPDATE and get no view_page
        // extra.
        int requestCode = REQUEST_UPDATE;
        switch (type) {
            case TYPE_WELCOME:
                intent.setClass(mContext, WelcomeActivity.class);
                break;
            case TYPE_NEED_UPDATE:
            case TYPE_UPDATE_FAIL:
                intent.putExtra("view_page", 0);
                requestCode = REQUEST_UPDATE;
                break;
            case TYPE_DOWNLOAD:
            case TYPE_DOWNLOAD_PAUSE:
            case TYPE_INSTALL_FAIL:
                intent.putExtra("view_page", 1);
                requestCode = REQUEST_DOWNLOAD;
                break;
            default:
                break;
        }

        // Update and download kinds use different request codes, so their PendingIntents stay
        // separate records.
        pendingIntent = PendingIntent.getActivity(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Posts a notification whose tap launches the app through setupOpenAppIntent; the layout text
     * comes from mInstalledApp, not from the app argument.
     */
    public void setupOpenNotification(AppEntry app,int type, boolean needTicker) {
        PendingIntent pendingIntent = null;
        pendingIntent = PendingIntent.getActivity(mContext, REQUEST_OPEN_APP, setupOpenAppIntent(app),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Size 0 because the success layouts show no count.
        RemoteViews mRemoteView = setDefaultRemoteView(type, 0);
        mBuilder = new NotificationCompat.Builder(mContext).setContentIntent(pendingIntent).setContent(mRemoteView)
                .setSmallIcon(R.drawable.notification_ticker_icon);
        if (needTicker) {
            mBuilder.setTicker(mTickerText);
        }
        sendNotification(mBuilder, type);
    }
    /**
     * Posts or schedules the notification for a list kind. Simple kinds build a one-icon layout
     * with the list size (null counts as 0); update and install-fail kinds return early and post
     * asynchronously; the reminder kind gets a button layout.
     */
    public void setupNotification(List<AppEntry> appList, int type, boolean needTicker) {
        PendingIntent pendingIntent;
        RemoteViews mRemoteView;
        // For the simple kinds the layout is built before setTicker, which reads the mTickerText
        // that setDefaultRemoteView has just set.
        switch (type) {
            case TYPE_WELCOME:
            case TYPE_DOWNLOAD:
            case TYPE_DOWNLOAD_PAUSE:
            case TYPE_AUTO_UPDATE:
                pendingIntent = setupIntent(type);

                int size = 0;
                if (appList != null) {
                    size = appList.size();
                }
                mRemoteView = setDefaultRemoteView(type, size);
                mBuilder = new NotificationCompat.Builder(mContext).setContentIntent(pendingIntent).setContent(mRemoteView)
                        .setSmallIcon(R.drawable.notification_ticker_icon);
                if (needTicker) {
                    mBuilder.setTicker(mTickerText);
                }
                break;
            // These return without calling sendNotification; setupUpdateInstallNotification posts
            // once the icons are loaded, and a null list posts nothing.
            case TYPE_NEED_UPDATE:
            case TYPE_UPDATE_FAIL:
            case TYPE_INSTALL_FAIL:
                if (appList != null) {

                    setupUpdateInstallNotification(appList, type, needTicker);
                }
                return;
             
            // Reminder layout: the button sends mUpdateAppList to NotificationService with
            // CHECK_NETWORK false, and the notification has no content intent.
            case TYPE_REMIND:
                mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.notification_push_with_button);
                Intent intent = new Intent(mContext, NotificationService.class);
                intent.putExtra("service_push", (Serializable)mUpdateAppList);
                intent.putExtra(CHECK_NETWORK, false);
                intent.setAction("com.jalbelia.appstore.action.PushAppOneClickUpdate");
                // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code
                // and intent, so the button always carries the current list.
                PendingIntent pi = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                mRemoteView.setImageViewResource(R.id.app_icon, R.mipmap.ic_launcher);
                mTickerText = mContext.getResources().getString(R.string.network_remind_download_message_title);
                mRemoteView.setTextViewText(R.id.title_push, mTickerText);
                mRemoteView.setTextViewText(R.id.detail_push,
                        mContext.getResources().getString(R.string.network_remind_download_message_detail));
                mRemoteView.setTextViewText(R.id.button_install, mContext.getResources().getString(R.string.sure));
                mRemoteView.setOnClickPendingIntent(R.id.button_install, pi);

                mBuilder = new NotificationCompat.Builder(mContext).setContent(mRemoteView)
                        .setSmallIcon(R.drawable.notification_ticker_icon);
                if (needTicker) {
                    mBuilder.setTicker(mTickerText);
                }
                break;
            default:
                break;

        }
        // Posts through the type-to-id mapping in sendNotification.
        sendNotification(mBuilder, type);
    }

    /**
     * Loads up to four icons and posts the notification once the last load has completed or
     * failed.
     */
    private void setupUpdateInstallNotification(List<AppEntry> appList, final int type, final boolean needTicker) {
        // Caps the loads at four because the layout has four icon slots; num keeps the full count
        // for the text. For example 6 apps load 4 icons and the title shows 6.
        int size = 4;
        final int num = appList.size();
        if (num <= 4) {
            size = num;
        }
        LogUtil.i(TAG, "appList.size()  = " + appList.size());
        // Filled by the load callbacks in the order loads finish, so icon slots may not follow
        // list order.
        final List<Bitmap> smallIconList = new ArrayList<Bitmap>();
        for (int i = 0; i < size; i++) {
            LogUtil.i(TAG, "mSmallIconSize = " + size);
            String iconUrl = appList.get(i).getIconUrl();
            LogUtil.i(TAG, "iconUrl = " + iconUrl);
            // Equals the number of loads started; an empty list starts none, so nothing is posted.
            final int iconCount = size;
            ImageLoader.getInstance().loadImage(iconUrl, mAppIconOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        smallIconList.add(loadedImage);
                        LogUtil.i(TAG, "mSmallIconList  = " + String.valueOf(smallIconList));
                    } else {
                        Resources res = mContext.getResources();
                        Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.icon_default);
                        smallIconList.add(bmp);
                    }
                    LogUtil.i(TAG, "onLoadingComplete----imageUri  = " + imageUri);
                    // Each icon of this batch adds one bitmap, so the list's size counts this
                    // batch's finished loads alone.
                    // show the notification once every icon has finished loading
                    if (smallIconList.size() == iconCount) {
                        LogUtil.i(TAG, "count = " + smallIconList.size() + ", size = " + iconCount);
                        RemoteViews mRemoteView;
                        PendingIntent pendingIntent;
                        pendingIntent = setupIntent(type);
                        mRemoteView = setRemoteViewWithIcons(smallIconList, type, num);
                        mRemoteView.setImageViewResource(R.id.app_store_icon, R.mipmap.ic_launcher);
                        mBuilder = new NotificationCompat.Builder(mContext).setSmallIcon(R.drawable.notification_ticker_icon)
                                .setContent(mRemoteView).setContentIntent(pendingIntent);
                        if (needTicker) {
                            mBuilder.setTicker(mTickerText);
                        }
                        sendNotification(mBuilder, type);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // A failed icon counts too, shown as the default one.
                    onLoadingComplete(imageUri, view, null);
                }
            });
        }
    }

    /**
     * Maps each kind to its notification id and posts it. Callers pass the mBuilder field itself,
     * which the auto-cancel calls and build() rely on being the same object.
     */
    private void sendNotification(NotificationCompat.Builder builder, int type) {
        switch (type) {
            case TYPE_WELCOME:
                builder.setAutoCancel(true);
                // Every kind except the reminder is auto-cancelled when tapped.
                mNotificationManager.notify(WELCOME_NOTIFCATION_FLAG, mBuilder.build());
                break;
            case TYPE_NEED_UPDATE:
                // Need-update is posted only when the app-update reminder setting is on; otherwise
                // nothing is shown.
                if (SettingActivity.getRemindAppUpdate(mContext)) {
                    builder.setAutoCancel(true);
                    mNotificationManager.notify(UPDATE_NOTIFCATION_FLAG, mBuilder.build());
                }
                break;
            case TYPE_UPDATE_FAIL:
                builder.setAutoCancel(true);
                mNotificationManager.notify(UPDATE_FAIL_NOTIFCATION_FLAG, mBuilder.build());
                break;
            case TYPE_INSTALL_FAIL:
                builder.setAutoCancel(true);
                mNotificationManager.notify(INSTALL_FAIL_NOTIFCATION_FLAG, mBuilder.build());
                break;
            case TYPE_UPDATE_SUCCESS:
            // Success kinds use the installed app's id as notification id and record it so the
            // status listener can cancel it later; nothing posts when mInstalledApp is null.
            case TYPE_INSTALL_SUCCESS:
                if (mInstalledApp != null) {
                    mInstalledAppIdList.add("" + mInstalledApp.getId());
                    builder.setAutoCancel(true);
                    mNotificationManager.notify(mInstalledApp.getId(), mBuilder.build());
                }
                break;
            case TYPE_DOWNLOAD:
                builder.setAutoCancel(true);
                mNotificationManager.notify(DOWNLOAD_NOTIFCATION_FLAG, mBuilder.build());
                break;
            case TYPE_DOWNLOAD_PAUSE:
                builder.setAutoCancel(true);
                mNotificationManager.notify(DOWNLOAD_PAUSE_NOTIFCATION_FLAG, mBuilder.build());
                break;
            case TYPE_PUSH:
                builder.setAutoCancel(true);
                mNotificationManager.notify(PUSH_NOTIFCATION_FLAG, mBuilder.build());
                break;
            // The reminder is not auto-cancelled; it stays until updateApp cancels the shared
            // update id.
            case TYPE_REMIND:
                mNotificationManager.notify(UPDATE_NOTIFCATION_FLAG, mBuilder.build());
                break;
            case TYPE_AUTO_UPDATE:
                builder.setAutoCancel(true);
                mNotificationManager.notify(AUTO_UPDATE_NOTIFCATION_FLAG, mBuilder.build());
                break;
            default:
                break;
        }

    }

    /**
     * The four icon slot view ids in display order; setRemoteViewWithIcons indexes this list by
     * icon position.
     */
    private List<Integer> getresIdList() {
        List<Integer> mResIdList = new ArrayList<Integer>();
        mResIdList.add(R.id.app_icon1);
        mResIdList.add(R.id.app_icon2);
        mResIdList.add(R.id.app_icon3);
        mResIdList.add(R.id.app_icon4);
        return mResIdList;
    }

    /**
     * Builds the one-icon layout and sets mTickerText for the kind. Kinds without a case get the
     * bare default layout and leave mTickerText unchanged.
     */
    private RemoteViews setDefaultRemoteView(int type, int size) {
        LogUtil.i(TAG, "setDefaultRemoteView size = " + size + ",type=" + type);
        RemoteViews mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.notification_default);
        switch (type) {
            case TYPE_WELCOME:
                mTickerText = mContext.getResources().getString(R.string.title_welcome);
                mRemoteView.setImageViewResource(R.id.app_icon, R.mipmap.ic_launcher);
                mRemoteView.setTextViewText(R.id.notification_title, mTickerText);
                mRemoteView.setTextViewText(R.id.notification_detail, mContext.getResources().getString(R.string.detail_welcome));

                break;

            case TYPE_UPDATE_SUCCESS:
                // Both success kinds set their text only when mInstalledApp is set; otherwise the
                // layout stays blank.
                if (mInstalledApp != null) {
                    mTickerText = mInstalledApp.getName()
                            + mContext.getResources().getString(R.string.detail_install_success);
                    mRemoteView.setImageViewResource(R.id.app_icon, R.mipmap.ic_launcher);
                    mRemoteView.setTextViewText(R.id.notification_title, mInstalledApp.getName());
                    mRemoteView.setTextViewText(R.id.notification_detail,
                            mContext.getResources().getString(R.string.detail_update_success));
                }
                break;
            case TYPE_INSTALL_SUCCESS:
                if (mInstalledApp != null) {
                    mTickerText = mInstalledApp.getName()
                            + mContext.getResources().getString(R.string.detail_install_success);
                    mRemoteView.setImageViewResource(R.id.app_icon, R.mipmap.ic_launcher);
                    mRemoteView.setTextViewText(R.id.notification_title, mInstalledApp.getName());
                    mRemoteView.setTextViewText(R.id.notification_detail,
                            mContext.getResources().getString(R.string.detail_install_success));
                }
                break;
            case TYPE_DOWNLOAD:
                // The count is prefixed to the title; for example size 3 gives "3" followed by the
                // title_download string.
                mTickerText = size + mContext.getResources().getString(R.string.title_download);
                mRemoteView.setImageViewResource(R.id.app_icon, R.drawable.notification_download_icon);
                mRemoteView.setTextViewText(R.id.notification_title, mTickerText);
                mRemoteView.setTextViewText(R.id.notification_detail, mContext.getResources().getString(R.string.detail_download));
                break;
            case TYPE_DOWNLOAD_PAUSE:
                mTickerText = size + mContext.getResources().getString(R.string.title_download_pause);
                mRemoteView.setImageViewResource(R.id.app_icon, R.drawable.notification_download_icon);
                mRemoteView.setTextViewText(R.id.notification_title, mTickerText);
                mRemoteView.setTextViewText(R.id.notification_detail, mContext.getResources().getString(R.string.detail_download));
                break;
            case TYPE_AUTO_UPDATE:
                mTickerText = mContext.getResources().getString(R.string.title_auto_update);
                mRemoteView.setImageViewResource(R.id.app_icon, R.drawable.notification_download_icon);
                mRemoteView.setTextViewText(R.id.notification_title, mTickerText);
                // The auto-update count goes into the detail text through a format argument
                // instead of the title.
                mRemoteView.setTextViewText(R.id.notification_detail, mContext.getResources().getString(R.string.auto_update_size, size));
                break;
            default:
                break;
        }
        return mRemoteView;
    }

    /**
     * Fills the four-slot layout: for example two icons leave slots 1 and 2 visible and hide 3 and
     * 4. The one-click button is shown only for need-update, and moreSize is the full list size
     * used in the title.
     */
    private RemoteViews setRemoteViewWithIcons(List<Bitmap> iconList, int type, int moreSize) {
        RemoteViews mRemoteView;
        mRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.notification_app_update_or_install);
        List<Integer> mResIdList = getresIdList();
        
        int size = iconList.size();
        for (int i = 0; i < 4; i++) {
            if (i < size) {
                mRemoteView.setViewVisibility(mResIdList.get(i), View.VISIBLE);
                mRemoteView.setImageViewBitmap(mResIdList.get(i), iconList.get(i));
            }else{
                mRemoteView.setViewVisibility(mResIdList.get(i), View.GONE);
            }
        }
        // The button sends the whole mUpdateAppList to NotificationService, not only the apps
        // whose icons are shown.
        if (type == TYPE_NEED_UPDATE) {
            Intent intent = new Intent(mContext, NotificationService.class);
            intent.putExtra("service_push", (Serializable)mUpdateAppList);
            intent.setAction("com.jalbelia.appstore.action.PushAppOneClickUpdate");
            PendingIntent pi = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            mRemoteView.setViewVisibility(R.id.button_one_click_update, View.VISIBLE);
            mRemoteView.setOnClickPendingIntent(R.id.button_one_click_update, pi);
        } else {
            mRemoteView.setViewVisibility(R.id.button_one_click_update, View.GONE);
        }
        switch (type) {
            case TYPE_NEED_UPDATE:
                 // Titles prefix the full count, and the detail text switches to the multi wording
                 // above four apps, when some apps have no icon slot.
                 mTickerText = moreSize + mContext.getString(R.string.title_update);
                mRemoteView.setTextViewText(R.id.notification_title, mTickerText);
                if (moreSize > 4) {
                    mRemoteView.setTextViewText(R.id.notification_detail, mContext.getString(R.string.detail_update_multi));
                } else {
                    mRemoteView.setTextViewText(R.id.notification_detail, mContext.getString(R.string.detail_update));
                }
                break;
            case TYPE_UPDATE_FAIL:
                mTickerText = moreSize + mContext.getString(R.string.title_update_fail);
                mRemoteView.setTextViewText(R.id.notification_title, mTickerText);
                if (moreSize > 4) {
                    mRemoteView.setTextViewText(R.id.notification_detail, mContext.getString(R.string.detail_update_fail_multi));
                } else {
                    mRemoteView.setTextViewText(R.id.notification_detail, mContext.getString(R.string.detail_update_fail));
                }
                break;
            case TYPE_INSTALL_FAIL:
                mTickerText = moreSize + mContext.getString(R.string.title_install_fail);
                mRemoteView.setTextViewText(R.id.notification_title,
                        moreSize + mContext.getString(R.string.title_install_fail));
                if (moreSize > 4) {
                    mRemoteView.setTextViewText(R.id.notification_detail, mContext.getString(R.string.detail_install_fail_multi));
                } else {
                    mRemoteView.setTextViewText(R.id.notification_detail, mContext.getString(R.string.detail_install_fail));
                }
                break;
            default:
                break;
        }
        return mRemoteView;
    }

    @Override
    public void informInitComplete(ResultCode status) {
        
    }

    /**
     * Runs once the download manager is ready: copies its update list without notifying, then
     * splits its download list into auto-update and manual entries and posts their notifications.
     */
    @Override
    public void OnInitComplete() {
        // Update entries are merged only; the need-update notification waits for an update check
        // to complete.
        List<AppEntry> updateList = mDownloadRequest.getUpdateAppList();
        if (updateList != null) {
            for (AppEntry app : updateList) {
                if (!containApp(mUpdateAppList, app)) {
                    mUpdateAppList.add(app);
                }
            }
            LogUtil.i(TAG, "OnInitComplete mUpdateAppList=" + mUpdateAppList);
        }
        
        // Manual downloads are collected first and posted once after the loop with the final
        // count.
        List<AppEntry> downloadList = mDownloadRequest.getDownloadList();
        if (downloadList != null) {
            for (AppEntry app : downloadList) {
                int status = mDownloadRequest.getPackageState(app);
                LogUtil.i(TAG, "OnInitComplete"+",status:"+status);
                if (app.isAutoUpdate()) {
                    if (!containApp(mAutoUpdateAppList, app)) {
                        mAutoUpdateAppList.add(app);
                        setupNotification(mAutoUpdateAppList, TYPE_AUTO_UPDATE, true);
                    }
                } else {
                    if (!containApp(mDownloadingAppList, app)) {
                        mDownloadingAppList.add(app);
                    }
                }
            }
            
            if (mAutoUpdateAppList.size() > 0) {
                setupNotification(mAutoUpdateAppList, TYPE_AUTO_UPDATE, true);
                
            }
            
            if(mDownloadingAppList.size()> 0){
                setupNotification(mDownloadingAppList, TYPE_DOWNLOAD, true);
            }
            
            LogUtil.i(TAG, "OnInitComplete"+",mPausedAppList="+mPausedAppList+",mDownloadingAppList="+mDownloadingAppList);
        }
    }

    /**
     * Undoes the constructor's registrations; after this the list and status callbacks stop
     * updating notifications, and the static lists keep their contents.
     */
    public void release(){
        // The status and init listeners are registered under this object.
        mDownloadRequest.unRegisterChangeListener(this);
        mDownloadRequest.unregisterCheckUpdateCompleteListener(mCheckUpdateComplete);
        mDownloadRequest.unregisterUpdateListChangeListener(mUpdateListListener);
        mDownloadRequest.unregisterDownloadListChangeListener(mDownloadListListener);
    }
}
