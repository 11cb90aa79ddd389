/*
 * Keeps the store's download, update and installed-app lists and moves each app entry through
 * download, install and update checks. Installed packages are scanned on a worker thread. Then, on
 * the handler's thread, the queues, the install thread and the package receiver are set up, and
 * saved download and update rows are loaded from the content provider. The manager turns on only
 * after that data is checked and the network request layer reports ready. Callbacks from the
 * queues, the install thread and package broadcasts change the shared maps, write the change back
 * to the database and tell the registered list and status listeners. Entries are keyed by package
 * name, and many operations also need a matching signature before they act on a stored entry.
 */
package com.jalbelia.appstore.manager;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.activities.SettingActivity;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.factory.FileDownloadInfo;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.NetConnectionTypeUtil;
import com.jalbelia.appstore.factory.NetRequestFactory;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.provider.ProviderConfig;
import com.jalbelia.appstore.utils.LogUtil;
import com.jalbelia.appstore.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One shared instance, built through getDownloadRequest. Its maps and listener lists are read and
 * changed from the handler's thread, from package broadcasts and from queue callbacks without any
 * locking, so new code should keep to the same threads.
 */
public class DownloadUpdateManager implements IDownloadRequest {
    public static final String APPSTORE_PACKAGENAME = "com.jalbelia.appstore";
    /**
     * Message codes that mHandler dispatches on. Each value must stay distinct because the switch
     * picks the case by the code alone.
     */
    public static final int INIT_LOCAL_COMPLETE = 4;
    public static final int INIT_MSG = 0;
    public static final int INSTALL_RESULT = 2;
    public static final int INSTALL_START = 1;
    /**
     * Period of the access-record timer in milliseconds, so 10000 makes the tick repeat every 10
     * seconds.
     */
    public static final int TIMER_DURATION = 10000;
    public static final int TIMER_MSG = 3;
    /**
     * Row kinds written to the download_update column and set as the entry's local type. At load,
     * rows with any other value are neither kept in a map nor deleted.
     */
    public static final int TYPE_DOWNLOAD = 0;
    public static final int TYPE_UPDATE = 1;
    /**
     * Built by the first getDownloadRequest call and returned to every later caller.
     */
    private static DownloadUpdateManager sManager = null;
    /**
     * Stays STATE_INIT until initDataComplete sees both flags below. Until then, most public
     * queries return empty results and most actions return false or do nothing.
     */
    private int mState = STATE_INIT;
    /**
     * Set once, by the first readiness callback from the network request layer.
     */
    private boolean bRequestInit = false;
    /**
     * Set once the saved rows are loaded and every download entry sent to the check queue has been
     * resolved, or at once if none needed checking.
     */
    private boolean bDataInit = false;
    /**
     * Download entries keyed by package name. The objects stored here are the ones handed to the
     * queues and the install thread, and their callbacks compare by identity against this map.
     */
    private HashMap<String, AppEntry> mDownLoadAppMap = new HashMap<String, AppEntry>();
    /**
     * Update entries keyed by package name. Ignored entries stay here with their flag set, and
     * getUpdateAppList filters them out.
     */
    private HashMap<String, AppEntry> mUpdateAppMap = new HashMap<String, AppEntry>();
    /**
     * Filled only by the startup scan, with packages that carry FLAG_SYSTEM. The package receiver
     * never adds to it or removes from it.
     */
    private HashMap<String, AppEntry> mLocalSystemAppMap = new HashMap<String, AppEntry>();
    /**
     * Non-system packages from the startup scan, plus every package later added or replaced,
     * system or not.
     */
    private HashMap<String, AppEntry> mLocalAppMap = new HashMap<String, AppEntry>();
    private PackageChangeReceiver mPackageReceiver = null;
    /**
     * Init listeners waiting for STATE_ON, keyed by the caller's object so that
     * unRegisterChangeListener can drop them before they fire.
     */
    private HashMap<Object, IInitListener> mInitMap = new HashMap<Object, IInitListener>();
    /**
     * Status listeners by package name, then by view. registerChangeListener keeps each view under
     * at most one package.
     */
    private HashMap<String, HashMap<Object, StatusListenData>> mStatusMap = new HashMap<String, HashMap<Object, StatusListenData>>();
    /**
     * Views registered under each caller key. unRegisterChangeListener uses it to remove all of
     * those views from mStatusMap in one call.
     */
    private HashMap<Object, ArrayList<Object>> mViewMap = new HashMap<Object, ArrayList<Object>>();
    private ArrayList<IListChangeListner> mDownloadChangerLst = new ArrayList<IListChangeListner>();
    private ArrayList<IListChangeListner> mUpdateChangerLst = new ArrayList<IListChangeListner>();
    private ArrayList<IListChangeListner> mLocalChangerLst = new ArrayList<IListChangeListner>();
    private ArrayList<ICheckUpdateComplete> mCheckUpdateCompleteLst = new ArrayList<ICheckUpdateComplete>();
    private Application mContext = null;
    private INetRequest mRequest = null;
    private AccessRecordTool mRecordTool = null;
    private PackageManager mPm = null;
    /**
     * Hidden PackageManager method looked up by reflection. It stays null when the lookup fails,
     * and then no app size is ever queried.
     */
    private Method mGetPackageSizeInfoMethod = null;
    private InstallTaskThread mInstallTask = null;
    private DownloadUpdateQueryHandler mQueryhandler = null;
    /**
     * One listener object shared by all four queues. It routes their results back into the maps
     * above.
     */
    private ExcuteListenClass excuteListen = new ExcuteListenClass();
    /**
     * The four queues are built in initOthers and stay null until the local scan has finished.
     */
    private DownloadUpdateQueue mInvalidateQueue = null;
    private DownloadUpdateQueue mCheckQueue = null;
    private DownloadUpdateQueue mDownloadQueue = null;
    private DownloadUpdateQueue mNewVersionQueue = null;

    /**
     * Built with no Looper argument, so it binds to the thread that creates the manager, which
     * must have a looper. initOthers and the install results run there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // INIT_MSG carries the listener that registerInitListener posted after the manager was
            // already on.
            case INIT_MSG: {
                IInitListener listen = (IInitListener) msg.obj;
                listen.OnInitComplete();
            }
                break;
            // The install thread gets mHandler in initOthers and reports each task through
            // INSTALL_START and INSTALL_RESULT. The app it carries is checked by identity against
            // the download map.
            case INSTALL_START: {
                InstallTaskThread.InstallApp task = (InstallTaskThread.InstallApp) msg.obj;
                AppEntry app = task.getApp();
                appInstallStart(app);
            }
                break;
            case INSTALL_RESULT: {
                InstallTaskThread.InstallApp task = (InstallTaskThread.InstallApp) msg.obj;
                AppEntry app = task.getApp();
                boolean bResult = task.isResult();
                appInstallComplete(bResult, app);
            }
                break;
            // Ticks the record tool and posts itself again. After the first post from initOthers,
            // the tick repeats every TIMER_DURATION milliseconds for as long as the handler lives.
            case TIMER_MSG: {
                mRecordTool.triggerTimer(TIMER_DURATION);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMER_MSG),
                        TIMER_DURATION);
            }
                break;
            // Posted by the constructor's worker thread once the installed-package scan is done,
            // so the rest of setup starts only after both local maps are filled.
            case INIT_LOCAL_COMPLETE:
                initOthers();
                break;
            default:
                break;
            }
        };
    };

    /**
     * Starts two initialisations that do not depend on each other. The request callback sets
     * bRequestInit, and the worker thread scans packages and then posts INIT_LOCAL_COMPLETE.
     * Either may finish first, and initDataComplete waits until both flags are set.
     */
    public DownloadUpdateManager(Application app) {
        mContext = app;
        mState = STATE_INIT;
        mRequest = NetRequestFactory.getAppNetRequest(mContext,
                new NetRequestFactory.INetRequestListener() {
                    public void informInitComplete(ResultCode code) {
                        // Later readiness callbacks are ignored, so initDataComplete is driven
                        // from here at most once.
                        if (!bRequestInit) {
                            bRequestInit = true;
                            initDataComplete();
                        }
                    }
                });
        // The record tool shares the same request object, so its uploads go through the same
        // network layer.
        mRecordTool = new AccessRecordTool(app, mRequest);
        // The package scan loads the label, icon and three signature digests of every installed
        // package, and it runs here rather than on the handler's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initLocalAppInfo();
                mHandler.sendMessage(mHandler.obtainMessage(INIT_LOCAL_COMPLETE));
            }
        }).start();
    }

    /**
     * The first call builds the manager with the given Application. Later calls return that same
     * instance and ignore their argument.
     */
    public static IDownloadRequest getDownloadRequest(Application app) {
        if (sManager != null) {
            return sManager;
        }
        sManager = new DownloadUpdateManager(app);
        return sManager;
    }

    /**
     * Copies only the id, type, progress, status, category and UI placement fields. Name, package,
     * version and signature fields of the destination are left as they were.
     */
    public static void copyLocalInfoAppToAnother(AppEntry src, AppEntry des) {
        des.setId(src.getId());
        des.setLocalType(src.getLocalType());
        des.setProcess(src.getProcess());
        des.setStatus(src.getStatus());

        des.setCategoryId(src.getCategoryId());
        des.setCategoryName(src.getCategoryName());
        des.setUiFstId(src.getUiFstId());
        des.setUiFstNetId(src.getUiFstNetId());
        des.setUiSndType(src.getUiSndType());
        des.setUiSndId(src.getUiSndId());
        des.setUiSndName(src.getUiSndName());
        des.setUiBannerPos(src.getUiBannerPos());
    }
    
    /**
     * Copies identity, version, URL, path, digest, size, state, category and UI fields. Fields not
     * listed here, such as update info, the ignore, auto-update and wifi flags, the minimum SDK
     * and the last update time, stay as the destination had them.
     */
    public static void copyAppToAnother(AppEntry src, AppEntry des) {
        des.setId(src.getId());
        des.setName(src.getName());
        des.setPackageName(src.getPackageName());
        des.setSource(src.getSource());
        des.setBrief(src.getBrief());
        des.setVersionName(src.getVersionName());
        des.setVersionCode(src.getVersionCode());
        des.setDownloadUrl(src.getDownloadUrl());
        des.setIconUrl(src.getIconUrl());
        des.setExtraIconUrl(src.getExtraIconUrl());
        des.setLocalPath(src.getLocalPath());
        des.setFileMd5(src.getFileMd5());
        des.setSignature360Md5(src.getSignature360Md5());
        des.setSignatureQqMd5(src.getSignatureQqMd5());
        des.setSignatureDoovMd5(src.getSignatureDoovMd5());
        des.setSignatureMd5(src.getSignatureMd5());
        des.setSize(src.getSize());
        des.setLocalType(src.getLocalType());
        des.setProcess(src.getProcess());
        des.setStatus(src.getStatus());

        des.setCategoryId(src.getCategoryId());
        des.setCategoryName(src.getCategoryName());
        des.setUiFstId(src.getUiFstId());
        des.setUiFstNetId(src.getUiFstNetId());
        des.setUiSndType(src.getUiSndType());
        des.setUiSndId(src.getUiSndId());
        des.setUiSndName(src.getUiSndName());
        des.setUiBannerPos(src.getUiBannerPos());
    }
    
    /**
     * Returns false if either entry is null or the package names differ. Otherwise the answer
     * comes from PackageSignatureTool.isSignatureEqualWithLine, so two entries for one package can
     * still count as different apps.
     */
    public static boolean isLineAppEqual(AppEntry src, AppEntry des){
        if (src == null || des == null ){
            return false;
        }
        
        if (src.getPackageName().equals(des.getPackageName())){
            return PackageSignatureTool.isSignatureEqualWithLine(src, des);
        }
        return false;
    }

    /**
     * Returns an empty list while initialising. Unlike the update and local lists, the entries
     * returned here are the stored objects themselves, so callers that change them change the
     * manager's state.
     */
    @Override
    public ArrayList<AppEntry> getDownloadList() {
        if (mState == STATE_INIT) {
            return new ArrayList<AppEntry>();
        }

        return getDownloadListPrivate();
    }

    /**
     * Also used during loading before STATE_ON, which is why it skips the state check. The store's
     * own package is never listed.
     */
    private ArrayList<AppEntry> getDownloadListPrivate() {
        ArrayList<AppEntry> downloadLst = new ArrayList<AppEntry>();
        for (Iterator<Map.Entry<String, AppEntry>> appIt = mDownLoadAppMap
                .entrySet().iterator(); appIt.hasNext();) {
            Map.Entry<String, AppEntry> ent = appIt.next();
            AppEntry app = ent.getValue();
            if (!app.getPackageName().equals(APPSTORE_PACKAGENAME)) {
                downloadLst.add(app);
            }
        }
        // Newest row first: stored ids 5, 12 and 9 come out as 12, 9, 5.
        DownloadSortComparator comparator = new DownloadSortComparator();
        Collections.sort(downloadLst, comparator);
        return downloadLst;
    }

    /**
     * Skips the store itself and ignored entries, and returns clones, so callers can change the
     * items without touching the update map.
     */
    @Override
    public ArrayList<AppEntry> getUpdateAppList() {
        if (mState == STATE_INIT) {
            return new ArrayList<AppEntry>();
        }
        ArrayList<AppEntry> newAppLst = new ArrayList<AppEntry>();
        for (Iterator<Map.Entry<String, AppEntry>> appIt = mUpdateAppMap
                .entrySet().iterator(); appIt.hasNext();) {
            Map.Entry<String, AppEntry> ent = appIt.next();
            AppEntry app = ent.getValue();
            if (!app.getPackageName().equals(APPSTORE_PACKAGENAME)
                    && !app.isIgnoreUpdate()) {
                // AppEntry.clone() is cast back because clone returns Object.
                newAppLst.add((AppEntry)(app.clone()));
            }
        }
        return newAppLst;
    }

    /**
     * Lists installed non-system packages and any added since startup. It filters them by a
     * launcher query made on each call, so the cost grows with the number of packages.
     */
    @Override
    public ArrayList<AppEntry> getLocalAppList() {
        if (mState == STATE_INIT) {
            return new ArrayList<AppEntry>();
        }
        ArrayList<AppEntry> localAppLst = new ArrayList<AppEntry>();
        for (Iterator<Map.Entry<String, AppEntry>> appIt = mLocalAppMap
                .entrySet().iterator(); appIt.hasNext();) {
            Map.Entry<String, AppEntry> ent = appIt.next();
            AppEntry app = ent.getValue();
            if (!app.getPackageName().equals(APPSTORE_PACKAGENAME)) {
                // The launcher check is repeated here instead of using the stored hasLaunch flag,
                // so the list reflects the launchers as they are at call time.
                if (existLaunch(mPm, app.getPackageName())) {
                    localAppLst.add((AppEntry)(app.clone()));
                }
            }
        }
        // Most recently installed or updated first: update times of 300, 900 and 500 are ordered
        // 900, 500, 300.
        SortComparator comparator = new SortComparator();
        Collections.sort(localAppLst, comparator);
        return localAppLst;
    }

    @Override
    public int getWorkStatus() {
        return mState;
    }

    /**
     * Once on, the listener is posted rather than called, so it never runs inside this call.
     * Before that, it waits in mInitMap and replaces any listener stored under the same key.
     */
    @Override
    public void registerInitListener(Object keyO, IInitListener listen) {
        if (mState == STATE_ON) {
            Message msg = Message.obtain(mHandler, INIT_MSG, listen);
            msg.sendToTarget();
        } else {
            mInitMap.put(keyO, listen);
        }
    }

    /**
     * The contains check keeps each listener at most once, so it is told of each change only once,
     * in the order it was registered.
     */
    @Override
    public void registerDownloadListChangeListener(IListChangeListner listen) {
        if (!mDownloadChangerLst.contains(listen)) {
            mDownloadChangerLst.add(listen);
        }
    }

    @Override
    public void unregisterDownloadListChangeListener(IListChangeListner listen) {
        mDownloadChangerLst.remove(listen);
    }

    @Override
    public void registerUpdateListChangeListener(IListChangeListner listen) {
        if (!mUpdateChangerLst.contains(listen)) {
            mUpdateChangerLst.add(listen);
        }
    }

    @Override
    public void unregisterUpdateListChangeListener(IListChangeListner listen) {
        mUpdateChangerLst.remove(listen);
    }
    
    @Override
    public void registerCheckUpdateCompleteListener(ICheckUpdateComplete listen) {
        if (!mCheckUpdateCompleteLst.contains(listen)) {
            mCheckUpdateCompleteLst.add(listen);
        }
    }

    @Override
    public void unregisterCheckUpdateCompleteListener(
            ICheckUpdateComplete listen) {
        mCheckUpdateCompleteLst.remove(listen);
    }

    @Override
    public void registerLocalListChangeListener(IListChangeListner listen) {
        if (!mLocalChangerLst.contains(listen)) {
            mLocalChangerLst.add(listen);
        }
    }

    @Override
    public void unregisterLocalListChangeListener(IListChangeListner listen) {
        mLocalChangerLst.remove(listen);
    }

    /**
     * Keyed by package name alone, so listeners for a package hear about every entry with that
     * name, whatever its signature.
     */
    private String getStatusListenKey(AppEntry app) {
        return app.getPackageName();
    }

    /**
     * v is the object passed back to the listener on every change, and keyObj groups views for
     * later unregistering. Re-registering a view replaces its listener and app.
     */
    @Override
    public void registerChangeListener(Object keyObj, Object v, AppEntry app,
            IStatusListener listen) {
        // Nothing is stored for a null app, not even the view under keyObj.
        if (app == null) {
            return;
        }

        ArrayList<Object> viewLst = mViewMap.get(keyObj);
        if (viewLst == null) {
            viewLst = new ArrayList<Object>();
            mViewMap.put(keyObj, viewLst);
        }

        if (!viewLst.contains(v)) {
            viewLst.add(v);
        }

        String statusKey = getStatusListenKey(app);
        HashMap<Object, StatusListenData> listenMap = mStatusMap.get(statusKey);
        if (listenMap == null) {
            listenMap = new HashMap<Object, StatusListenData>();
            mStatusMap.put(statusKey, listenMap);
        }

        // 确保appentry 对应的viewmap只保留一份
        for (Iterator<Map.Entry<String, HashMap<Object, StatusListenData>>> iter = mStatusMap
                .entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, HashMap<Object, StatusListenData>> entry = iter.next();
            // Example: a view first registered for package A and then for B is removed from A's
            // map here and added under B, so it stops hearing about A.
            if (!entry.getKey().equals(statusKey)) {
                HashMap<Object, StatusListenData> oldMap = entry.getValue();
                oldMap.remove(v);
            }
        }

        listenMap.put(v, new StatusListenData(app, listen));
    }

    /**
     * Also cancels a pending init listener stored under the same key. Package maps left empty stay
     * in mStatusMap.
     */
    @Override
    public void unRegisterChangeListener(Object keyObj) {
        mInitMap.remove(keyObj);

        ArrayList<Object> viewLst = mViewMap.remove(keyObj);
        if (viewLst != null) {
            // Each view of the key is removed from every package's map, because the view may be
            // registered under any package.
            for (Iterator<Map.Entry<String, HashMap<Object, StatusListenData>>> iter = mStatusMap
                    .entrySet().iterator(); iter.hasNext();) {
                Map.Entry<String, HashMap<Object, StatusListenData>> entry = iter
                        .next();
                HashMap<Object, StatusListenData> listenMap = entry.getValue();
                for (Iterator<Object> t = viewLst.iterator(); t.hasNext();) {
                    listenMap.remove(t.next());
                }
            }
        }
    }

    /**
     * Sets the status on the caller's entry as well as returning it. A matching download entry
     * wins over installed state, and installed state wins over plain display.
     */
    @Override
    public int getPackageState(AppEntry app) {
        int state = 0;
        // Before init the status is UNKNOWN and 0 is returned, not a real status.
        if (mState == STATE_INIT) {
            app.setStatus(AppEntry.STATUS_UNKNOWN);
            return state;
        }

        AppEntry downloadApp = mDownLoadAppMap.get(getPackageKey(app));
        // Any download entry for the package short-circuits the check: with the same signature the
        // caller mirrors its status, progress and path, and with a different one it shows DISPLAY.
        if (downloadApp != null) {
            // 下载列表中存在相同包名和签名的应用，则显示下载对应的状态，下载和更新拥有相同签名的应用不应该同时存在
            if (isLineAppEqual(downloadApp, app)) {
                app.setStatus(downloadApp.getStatus());
                app.setProcess(downloadApp.getProcess());
                app.setLocalPath(downloadApp.getLocalPath());
                state = downloadApp.getStatus();
            } else {
                app.setStatus(AppEntry.STATUS_DISPLAY);
                state = AppEntry.STATUS_DISPLAY;
            }

            return state;
        }

        // 本地存在该应用
        if (isExistLocalApp(app)) {
            // 不是新版本则显示已安装
            // 是新版本则显示更新，并且如果更新列表中不存在该应用，则更新更新列表
            if (isNewVersionApp(app)) {
                app.setStatus(AppEntry.STATUS_NEWVERSION);
                // The first time a newer version is seen, or when the ignore setting resets the
                // flag, the update list listeners are told.
                if (pushNewAppMap(app)) {
                    informListAppend(mUpdateChangerLst, app);
                }
                state = AppEntry.STATUS_NEWVERSION;
            } else {
                app.setStatus(AppEntry.STATUS_INSTALLED);
                state = AppEntry.STATUS_INSTALLED;
            }

            return state;
        }

        // Neither being downloaded nor installed with a matching signature.
        app.setStatus(AppEntry.STATUS_DISPLAY);
        state = AppEntry.STATUS_DISPLAY;
        return state;
    }

    /**
     * Copies the progress into the caller's entry. It is 0 before init, when nothing is being
     * downloaded, or when the stored download has another signature.
     */
    @Override
    public long getDownloadProgress(AppEntry app) {
        long progress = 0;
        if (mState == STATE_INIT) {
            app.setProcess(progress);
            return progress;
        }

        AppEntry downloadApp = mDownLoadAppMap.get(getPackageKey(app));
        if (downloadApp != null && isLineAppEqual(downloadApp, app)) {
            app.setProcess(downloadApp.getProcess());
            progress = downloadApp.getProcess();
        } else {
            app.setProcess(progress);
        }

        return progress;
    }
    
    /**
     * With an activity and bRemind, a confirmation dialog decides and the ignore runs only on
     * RESULT_OK. Otherwise the ignore runs at once.
     */
    @Override
    public void ignoreUpdateApp(final AppEntry app, final Activity act,
            boolean bRemind) {
        if (mState == STATE_INIT) {
            return;
        }

        if (act != null && bRemind) {
            RemindOperate remindOperate = new RemindOperate(
                    RemindOperate.TYPE_IGNORE_UPDATE, app, act,
                    new RemindOperate.RemindListener() {

                        @Override
                        public void onClick(int result, Object data, Activity act) {
                            if (result == RemindOperate.RESULT_OK) {
                                // data is the entry that was handed to RemindOperate.
                                ignoreUpdateApp((AppEntry) data);
                            }
                        }
                    });
            remindOperate.excute();
        } else {
            ignoreUpdateApp(app);
        }
    }
    
    /**
     * Any download of the app is cancelled first, so an ignored update cannot go on downloading.
     */
    private void ignoreUpdateApp(AppEntry app) {
        if (mState == STATE_INIT) {
            return;
        }
        
        cancelDownload(app);
        
        AppEntry newApp = mUpdateAppMap.get(getPackageKey(app));
        // Only a stored update with the same signature that is not yet ignored is changed, so
        // repeat calls do nothing.
        if (newApp != null && isLineAppEqual(app, newApp)
                && !newApp.isIgnoreUpdate()) {
            newApp.setIgnoreUpdate(true);
            updateAppEntryToDb(TYPE_UPDATE, newApp);
            // 从更新列表中删除
            mUpdateAppMap.put(getPackageKey(newApp), newApp);
            informListDelete(mUpdateChangerLst, newApp);
            newApp.setStatus(AppEntry.STATUS_DISPLAY);
            informStatusChange(newApp);
        }        
    }

    @Override
    public boolean startDownload(final AppEntry app, final Activity act, boolean bRemind) {
        if (mState == STATE_INIT || app == null) {
            return false;
        }
        
        // The reminder and save-mode settings and the network type are read on each call, so a
        // change in settings applies to the next download.
        boolean bNeedRemind = SettingActivity.getDownloadRemindMobileNet(mContext);
        boolean bSave = SettingActivity.getSaveNetState(mContext);
        NetConnectionTypeUtil.NetType ntype = mRequest.getCurrentNetType();
        dumpLog("update remind: " + bRemind + "  save mode: " + bSave);
        // The dialog is shown only when the mobile-network reminder setting is on, an activity is
        // given, bRemind is true, and the network is neither WIFI nor NONE. In that case the
        // returned true only means the dialog was shown. The choice is made in the callback:
        // result 1 starts the download at once, as for the other callers of this dialog, and any
        // other result books it for wifi.
        if (bNeedRemind && act != null && bRemind 
                && ntype != NetConnectionTypeUtil.NetType.WIFI
                && ntype != NetConnectionTypeUtil.NetType.NONE) {
            // 如果检测到在3g或者2g情况下， 需要温馨提醒
            RemindOperate remindOperate = new RemindOperate(
                    RemindOperate.TYPE_DOWNLOAD, app, act,
                    new RemindOperate.RemindListener() {
                        @Override
                        public void onClick(int result, Object data, Activity act) {
                            if (result != RemindOperate.RESULT_OK) {
                                // 下载对应的app(预约下载方式)
                                makeAppointementWifiDownload((AppEntry) data, true);
                            } else {
                                // 判定为立即下载方式
                                startDownload((AppEntry) data, app.isAutoUpdate());
                            }
                        }
                    });
            remindOperate.excute();
        } else {
            // The synchronous path, whose result is whether a download entry was started or
            // already matched.
            return startDownload(app, app.isAutoUpdate());
        }

        return true;
    }

    /**
     * Books the app for wifi by keeping it in the download map in PAUSE with the flag set.
     * startAutoDownloadOrUpdate later picks out flagged entries and starts them.
     */
    public boolean makeAppointementWifiDownload(AppEntry app,
            boolean isAppointementWifi) {
        if (mState == STATE_INIT || app == null) {
            return false;
        }
        AppEntry downApp = mDownLoadAppMap.get(getPackageKey(app));

        if (downApp != null && isLineAppEqual(downApp, app)) {
            // An existing entry with a matching signature keeps its progress and is only
            // re-flagged and paused.
            downApp.setAppointementWifi(isAppointementWifi);

            // 发现该应用在下载队列中，并且签名相同， 修改状态
            int status = downApp.getStatus();
            if (status != AppEntry.STATUS_PAUSE) {
                downApp.setStatus(AppEntry.STATUS_PAUSE);
                app.setStatus(AppEntry.STATUS_PAUSE);
            }
            updateAppEntryToDb(TYPE_DOWNLOAD, downApp);
            mDownloadQueue.pauseDownload(downApp);
            // A pause return value of 12 makes showPauseToast stay silent for this entry.
            downApp.setPauseReturnVal(12);
            informStatusChange(downApp);
        } 
        else if (app != null) {
            // 发现不存在该应用， 则新建任务，并添入数据库
            AppEntry downApp1 = (AppEntry)app.clone();
            // A new entry is a clone, so the caller's object never becomes the stored one.
            downApp1.setAppointementWifi(isAppointementWifi);

            downApp1.setStatus(AppEntry.STATUS_PAUSE);
            app.setStatus(AppEntry.STATUS_PAUSE);
            // The insert is synchronous and sets the entry's id before the queue and the map see
            // it.
            insertAppEntryToDb(TYPE_DOWNLOAD, downApp1);
            // The task is added to the queue and then paused at once, so the queue holds it
            // without downloading until startDownload moves it to WAITDOWNLOAD.
            mDownloadQueue.addNewTask(downApp1);
            mDownLoadAppMap.put(getPackageKey(app), downApp1);
            mDownloadQueue.pauseDownload(downApp1);
            downApp1.setPauseReturnVal(12);
            informStatusChange(downApp1);
            informListAppend(mDownloadChangerLst, app);
        }
        else  {
            return false;
        }
        return true;
    }

    /**
     * Returns true when a matching entry was resumed or found, or a new one was queued. It returns
     * false when off, when the stored entry has another signature, or when isAllowInstalled
     * refuses the app.
     */
    private boolean startDownload(AppEntry app, boolean isAutoUpdate) {
        if (mState == STATE_INIT) {
            return false;
        }

        AppEntry downApp = mDownLoadAppMap.get(getPackageKey(app));

        // 下载列表中存在，则开始工作
        if (downApp != null) {
            downApp.setAutoUpdate(isAutoUpdate);
            // The same object is put back under the same key, which leaves the map unchanged.
            mDownLoadAppMap.put(getPackageKey(app), downApp);
            
            // 发现该应用在下载队列中，并且签名相同， 修改状态 ，并启动下载
            if (isLineAppEqual(downApp, app)) {
                int status = downApp.getStatus();
                dumpLog("DownloadUpdateManager startDownload status=" + status);
                // A paused task is still in the queue, so setting WAITDOWNLOAD and notifying the
                // queue is enough to resume it.
                if (status == AppEntry.STATUS_PAUSE) {
                    // 预约下载
                    downApp.setStatus(AppEntry.STATUS_WAITDOWNLOAD);
                    mDownloadQueue.notifyChange();// 告诉下载线程，某个任务的状态改变了
                    informStatusChange(downApp);
                    updateAppEntryToDb(TYPE_DOWNLOAD, downApp);
                } else if (status == AppEntry.STATUS_DISPLAY
                        || status == AppEntry.STATUS_NEWVERSION || status == AppEntry.STATUS_DOWNLOAD_FAIL) {
                    // 重新加入任务队列
                    app.setStatus(AppEntry.STATUS_WAITDOWNLOAD);
                    // These states mean the task is no longer in the queue, so it is added again.
                    downApp.setStatus(AppEntry.STATUS_WAITDOWNLOAD);
                    mDownloadQueue.addNewTask(downApp);
                    informStatusChange(downApp);
                    updateAppEntryToDb(TYPE_DOWNLOAD, downApp);
                } else {
                    app.setStatus(downApp.getStatus());
                    app.setProcess(downApp.getProcess());
                }
                
                return true;
            } else {
                return false;
            }
        }

        // 发现不存在该应用， 则新建任务，并拷入数据库
        if (isAllowInstalled(app)) {
            // Not in the download map: the app must pass the SDK and version checks before a new
            // task is made.
            AppEntry downApp1 = (AppEntry)app.clone();
            downApp1.setAutoUpdate(isAutoUpdate);
            // The start is recorded as an update, or as automatic when auto-update is set, if the
            // app is newer than an installed copy, and otherwise as a new download.
            if (isNewVersionApp(downApp1)) {
                mRecordTool.addDownloadRecord(AccessRecordTool.DOWNLOAD_ACT_START,
                        isAutoUpdate ? AccessRecordTool.DOWNLOAD_MODE_AUTO : AccessRecordTool.DOWNLOAD_MODE_UPDATE,
                        downApp1);
            } else {
                mRecordTool.addDownloadRecord(AccessRecordTool.DOWNLOAD_ACT_START, AccessRecordTool.DOWNLOAD_MODE_NEW, downApp1);

            }

            dumpLog("DownloadUpdateManager startdowlaod name=" + app.getName());
            
            app.setStatus(AppEntry.STATUS_WAITDOWNLOAD);
            downApp1.setStatus(AppEntry.STATUS_WAITDOWNLOAD);
            // The entry goes into the map before the queue gets it, so the queue's first callback
            // finds it there by identity.
            mDownLoadAppMap.put(getPackageKey(app), downApp1);
            mDownloadQueue.addNewTask(downApp1);
            informStatusChange(downApp1);
            informListAppend(mDownloadChangerLst, downApp1);
            // The row is inserted after the listeners are told, and the insert sets the id on
            // downApp1.
            insertAppEntryToDb(TYPE_DOWNLOAD, downApp1);
            return true;
        }

        return false;

    }

    /**
     * Only WAITDOWNLOAD and DOWNLOADING entries change. The result is true whenever a matching
     * entry exists, even if it was already paused or finished.
     */
    @Override
    public boolean pauseDownload(AppEntry app) {
        if (mState == STATE_INIT) {
            return false;
        }

        AppEntry downApp = mDownLoadAppMap.get(getPackageKey(app));
        if (downApp != null && isLineAppEqual(downApp, app)) {
            // 只有等待和下载中的状态才暂停
            int status = downApp.getStatus();
            if (status == AppEntry.STATUS_WAITDOWNLOAD || status == AppEntry.STATUS_DOWNLOADING) {
                downApp.setStatus(AppEntry.STATUS_PAUSE);
                app.setStatus(AppEntry.STATUS_PAUSE);
                if (status != AppEntry.STATUS_PAUSE) {
                    updateAppEntryToDb(TYPE_DOWNLOAD, downApp);
                }
                mDownloadQueue.pauseDownload(downApp);
                // 12 keeps showPauseToast silent for this pause.
                downApp.setPauseReturnVal(12);
                informStatusChange(downApp);
            }
            return true;
        }

        return false;
    }

    /**
     * Same dialog pattern as the public ignoreUpdateApp. With the dialog, the return value only
     * means it was shown.
     */
    @Override
    public boolean cancelDownload(final AppEntry app, final Activity act, boolean bRemind) {
        if (mState == STATE_INIT) {
            return false;
        }

        if (act != null && bRemind) {
            RemindOperate remindOperate = new RemindOperate(RemindOperate.TYPE_CANCEL_DOWNLOAD, app, act, new RemindOperate.RemindListener() {
                @Override
                public void onClick(int result, Object data, Activity act) {
                    if (result == RemindOperate.RESULT_OK){
                        cancelDownload((AppEntry) data);
                    }
                }
            });
            remindOperate.excute();
        } else {
            return cancelDownload(app);
        }

        return true;
    }
    
    /**
     * After a cancel, the status falls back to NEWVERSION if the app is newer than an installed
     * copy, and otherwise to DISPLAY. The database row is deleted in each branch that removes the
     * entry.
     */
    private boolean cancelDownload(AppEntry app) {
        if (mState != STATE_INIT) {
            AppEntry downApp = mDownLoadAppMap.get(getPackageKey(app));
            if (downApp != null && isLineAppEqual(downApp, app)) {
                int status = downApp.getStatus();
                // States still held by the download queue are withdrawn from it directly.
                if (status == AppEntry.STATUS_WAITDOWNLOAD
                        || status == AppEntry.STATUS_PAUSE
                        || status == AppEntry.STATUS_DOWNLOADING) {
                    // 处于下载队列中的任务，直接从等待队列中删除就可以了，无须等下载线程处理
                    mDownLoadAppMap.remove(getPackageKey(app));
                    mDownloadQueue.cancelDownload(downApp);
                    informListDelete(mDownloadChangerLst, downApp);
                    if (isNewVersionApp(downApp)) {
                        deleteAppEntryFromDb(downApp);
                        downApp.setStatus(AppEntry.STATUS_NEWVERSION);
                        informStatusChange(downApp);
                    } else {
                        deleteAppEntryFromDb(downApp);
                        downApp.setStatus(AppEntry.STATUS_DISPLAY);
                        informStatusChange(downApp);
                    }
                } else if (status == AppEntry.STATUS_DOWNLOADED
                        || status == AppEntry.STATUS_DOWNLOAD_FAIL
                        || status == AppEntry.STATUS_INSTALL_FAIL
                        || status == AppEntry.STATUS_DISPLAY
                        || status == AppEntry.STATUS_NEWVERSION) {
                    // 其他状态的任务交由无效队列处理
                    mDownLoadAppMap.remove(getPackageKey(app));
                    // Entries the download queue no longer holds go to the invalidate queue
                    // instead.
                    mInvalidateQueue.addNewTask(downApp);
                    informListDelete(mDownloadChangerLst, downApp);
                    if (isNewVersionApp(downApp)) {
                        deleteAppEntryFromDb(downApp);
                        downApp.setStatus(AppEntry.STATUS_NEWVERSION);
                        informStatusChange(downApp);
                    } else {
                        deleteAppEntryFromDb(downApp);
                        downApp.setStatus(AppEntry.STATUS_DISPLAY);
                        informStatusChange(downApp);
                    }
                } else if (status == AppEntry.STATUS_WAITINSTALL) {
                    // A task waiting to install is cancelled only if the install thread still
                    // holds it. Otherwise the entry is left as it is.
                    if (mInstallTask.removeTask(downApp)) {
                        mDownLoadAppMap.remove(getPackageKey(app));
                        mInvalidateQueue.addNewTask(downApp);

                        informListDelete(mDownloadChangerLst, downApp);
                        if (isNewVersionApp(downApp)) {
                            deleteAppEntryFromDb(downApp);
                            downApp.setStatus(AppEntry.STATUS_NEWVERSION);
                            informStatusChange(downApp);
                        } else {
                            deleteAppEntryFromDb(downApp);
                            downApp.setStatus(AppEntry.STATUS_DISPLAY);
                            informStatusChange(downApp);
                        }
                    }
                }
                // true means a matching entry was found, even if the waiting-install branch
                // removed nothing.
                return true;
            }
        }

        return false;
    }

    /**
     * Lets the download queue start working the tasks it holds. It is built in the paused state.
     */
    @Override
    public void startDownloadQueue() {
        mDownloadQueue.setWorkStatus(true);
    }

    /**
     * Needs the network request layer to be on and the queues to exist. The version queue turns on
     * here and stays on.
     */
    @Override
    public void startCheckNewVersion() {
        if (mRequest.getWorkStatus() != INetRequest.STATE_ON) {
            return;
        }
        dumpELog("DownloadUpdateManager startCheckNewVersion");
        if (mNewVersionQueue != null) {
            mNewVersionQueue.setWorkStatus(true);
        } else {
            return;
        }
        
        // getLocalAppList returns clones and only launchable apps, and is empty before STATE_ON.
        ArrayList<AppEntry> appLst = getLocalAppList();
        for (AppEntry appEntry : appLst) {
            // An app is queued if it has an update entry, or if it has no download entry. So only
            // apps being downloaded without an update entry are skipped.
            AppEntry updateApp = mUpdateAppMap.get(getPackageKey(appEntry));
            if (updateApp != null) {
                mNewVersionQueue.addNewTask((AppEntry) appEntry.clone());
            } else {
                // 下载列表中存在，则忽略轮询
                boolean bExist = mDownLoadAppMap
                        .containsKey(getPackageKey(appEntry));
                if (!bExist) {
                    mNewVersionQueue.addNewTask((AppEntry) appEntry.clone());
                }
            }
        }
        // A check that queues no task completes at once, as an empty check would.
        if (mNewVersionQueue.getTaskCount() == 0) {
            excuteListen.completeCheckNewApp(new ResultCode(ResultCode.SUCC_REQUEST_RETURN, 0, null));
        }
    }
    
    /**
     * Needs a local file path. The result comes from PackageExcuteTool.normalInstall.
     */
    @Override
    public boolean installApp(AppEntry app, Context context) {
        if (app == null || app.getLocalPath() == null){
            return false;
        }
        boolean result = PackageExcuteTool.normalInstall(app.getLocalPath(), context);
        return result;
    }

    /**
     * Hands the package name to PackageExcuteTool.normalUninstall.
     */
    @Override
    public boolean uninstallApp(AppEntry app, Activity act) {
        if (app == null) {
            return false;
        }
        boolean result = PackageExcuteTool.normalUninstall(app.getPackageName(), act);
        return result;
    }
    
    /**
     * Returns true only if the package is installed and has at least one launcher activity.
     */
    @Override
    public boolean openApp(AppEntry app, Context context) {
        if (app == null) {
            return false;
        }
        
        PackageInfo packageinfo = null;
        try {
            packageinfo = context.getPackageManager().getPackageInfo(
                    app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed leaves packageinfo null, and the method returns
            // false.
            e.printStackTrace();
        }
        if (packageinfo != null) {
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(packageinfo.packageName);

            List<ResolveInfo> resolveinfoList = context.getPackageManager()
                    .queryIntentActivities(resolveIntent, 0);
            // 只启动第一个入口
            Iterator<ResolveInfo> it = resolveinfoList.iterator();
            // Only the first launcher activity returned by the query is started.
            if (it.hasNext()) {
                ResolveInfo resolveinfo = it.next();
                if (resolveinfo != null) {
                    String packageName = resolveinfo.activityInfo.packageName;
                    String className = resolveinfo.activityInfo.name;
                    PackageExcuteTool.openApp(packageName, className, context);
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    public INetRequest getBuiltInRequst() {
        return mRequest;
    }
    
    /**
     * Shows a toast only for a paused entry whose return value is not 12, and only while the
     * record tool still counts the activity as started.
     */
    @Override
    public void showPauseToast(Activity act, AppEntry app) {
        // 预约下载的toast 在这里提示一下
        if (app != null
                && app.getStatus() == AppEntry.STATUS_PAUSE
                && app.getPauseReturnVal() != 12) {
            //如果列表页被销毁，则不通知
            if (!mRecordTool.existActivityStart(act)){
                return;
            }
            // The three network failure codes share one message, and any code not listed gets the
            // generic failure text.
            int returnVal = app.getPauseReturnVal();
            String toastMsg = null;
            if (returnVal == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL) {
                toastMsg = mContext.getResources().getString(
                        R.string.network_net_no);
            } else if (returnVal == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
                toastMsg = mContext.getResources().getString(
                        R.string.network_net_no);
            } else if (returnVal == CommDataConstant.RETURN_ERR_SERVE_NET) {
                toastMsg = mContext.getResources().getString(
                        R.string.network_net_no);
            } else if (returnVal == CommDataConstant.RETURN_ERR_DISKSPACE_NOTENOUGH) {
                toastMsg = mContext.getResources().getString(
                        R.string.network_diskspace_low);
            } else if (returnVal == CommDataConstant.RETURN_ERR_CREATE_FILE_FAIL){
                toastMsg = mContext.getResources().getString(
                        R.string.network_createfile_fail);
            } else{
                toastMsg = mContext.getResources().getString(
                        R.string.network_other_fail);
            }
            Utils.showToast(act, toastMsg, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Runs on the handler's thread after the package scan. The receiver, queues and install thread
     * must exist before queryAppEntryFromDb, because its callback fills the invalidate and check
     * queues.
     */
    private void initOthers() {
        mPackageReceiver = new PackageChangeReceiver();
        IntentFilter InF = new IntentFilter();
        InF.addAction("android.intent.action.PACKAGE_ADDED");
        InF.addAction("android.intent.action.PACKAGE_REMOVED");
        InF.addAction("android.intent.action.PACKAGE_REPLACED");
        InF.addDataScheme("package");
        // Registered on the Application context and listening for add, remove and replace
        // broadcasts with a package data scheme, so it stays registered for the life of the
        // manager.
        mContext.registerReceiver(mPackageReceiver, InF);
        // The invalidate queue works at once, so the rows rejected while loading are handled
        // straight away.
        mInvalidateQueue = new DownloadUpdateQueue(mContext,
                DownloadUpdateQueue.TYPE_INVALIDATE, mRequest,
                3, excuteListen);
        // 开启无效队列
        mInvalidateQueue.setWorkStatus(true);

        // The download queue starts paused. initDataComplete fills it, but it works only after
        // startDownloadQueue or startAutoDownloadOrUpdate.
        mDownloadQueue = new DownloadUpdateQueue(mContext,
                DownloadUpdateQueue.TYPE_DOWNLOAD, mRequest,
                2, excuteListen);
        // 暂停下载队列
        mDownloadQueue.setWorkStatus(false);

        // The check queue must work at once, since bDataInit is set only when it runs out of
        // tasks.
        mCheckQueue = new DownloadUpdateQueue(mContext,
                DownloadUpdateQueue.TYPE_CHECK, mRequest,
                3, excuteListen);
        // 开启检测队列
        mCheckQueue.setWorkStatus(true);

        // Turned on by startCheckNewVersion.
        mNewVersionQueue = new DownloadUpdateQueue(mContext,
                DownloadUpdateQueue.TYPE_NEWVERSION_CHECK, mRequest,
                1, excuteListen);
        mNewVersionQueue.setWorkStatus(false);

        // The install thread reports back through mHandler with INSTALL_START and INSTALL_RESULT.
        mInstallTask = new InstallTaskThread(mHandler);
        mInstallTask.start();
        mQueryhandler = new DownloadUpdateQueryHandler(
                mContext.getContentResolver());
        // Loading the saved rows is the last setup step before the timer, so every map and queue
        // it uses already exists.
        queryAppEntryFromDb();

        // First tick of the timer loop, which then posts itself again.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMER_MSG),
                TIMER_DURATION);
    }

    /**
     * Runs on the constructor's worker thread before initOthers. It fills mPm, the size method and
     * both local maps that the load checks rely on.
     */
    private void initLocalAppInfo() {
        mPm = mContext.getPackageManager();
        try {
            // getPackageSizeInfo is hidden, so it is looked up by reflection. If it is missing,
            // the sizes are simply left unset.
            mGetPackageSizeInfoMethod = mPm.getClass().getMethod(
                    "getPackageSizeInfo", String.class,
                    IPackageStatsObserver.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        List<PackageInfo> pakageinfos = mPm.getInstalledPackages(0);
        for (PackageInfo packageInfo : pakageinfos) {
            // Packages without FLAG_SYSTEM go into mLocalAppMap, and all others into
            // mLocalSystemAppMap.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                AppEntry app = new AppEntry();
                app.setLastUpdateTime(packageInfo.lastUpdateTime);
                app.setName(packageInfo.applicationInfo
                        .loadLabel(mPm).toString());
                app.setPackageName(packageInfo.packageName);
                app.setVersionName(packageInfo.versionName);
                app.setVersionCode(packageInfo.versionCode);
                app.setIconDrawable(packageInfo.applicationInfo.loadIcon(mPm));
                app.setHasLaunch(existLaunch(mPm, packageInfo.packageName));
                String signatureMd5 = PackageSignatureTool.getSignatureMd5By360(mContext,
                        packageInfo.packageName);
                app.setSignature360Md5(signatureMd5);
                signatureMd5 = PackageSignatureTool.getSignatureMd5ByQq(mContext,
                        packageInfo.packageName);
                app.setSignatureQqMd5(signatureMd5);
                signatureMd5 = PackageSignatureTool.getSignatureMd5ByDoov(mContext,
                        packageInfo.packageName);
                app.setSignatureDoovMd5(signatureMd5);
                // The size query is asynchronous: SizeObserver later writes the size into this
                // same entry and tells the listeners.
                if (mGetPackageSizeInfoMethod != null) {
                    try {
                        mGetPackageSizeInfoMethod.invoke(mPm,
                                app.getPackageName(), new SizeObserver(app));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
                mLocalAppMap.put(packageInfo.packageName, app);
            } else {
                // System packages get the same fields except the size, which is never queried for
                // them.
                AppEntry app = new AppEntry();
                app.setLastUpdateTime(packageInfo.lastUpdateTime);
                app.setName(packageInfo.applicationInfo
                        .loadLabel(mPm).toString());
                app.setPackageName(packageInfo.packageName);
                app.setVersionName(packageInfo.versionName);
                app.setVersionCode(packageInfo.versionCode);
                app.setIconDrawable(packageInfo.applicationInfo.loadIcon(mPm));
                app.setHasLaunch(existLaunch(mPm, packageInfo.packageName));
                String signatureMd5 = PackageSignatureTool.getSignatureMd5By360(mContext,
                        packageInfo.packageName);
                app.setSignature360Md5(signatureMd5);
                signatureMd5 = PackageSignatureTool.getSignatureMd5ByQq(mContext,
                        packageInfo.packageName);
                app.setSignatureQqMd5(signatureMd5);
                signatureMd5 = PackageSignatureTool.getSignatureMd5ByDoov(mContext,
                        packageInfo.packageName);
                app.setSignatureDoovMd5(signatureMd5);
                mLocalSystemAppMap.put(packageInfo.packageName, app);
            }
        }
    }

    /**
     * Tells each view registered for the entry's package, passing the view key and the changed
     * entry itself, not a copy.
     */
    private void informStatusChange(AppEntry app) {
        HashMap<Object, StatusListenData> listenMap = mStatusMap
                .get(getStatusListenKey(app));
        if (listenMap != null) {
            for (Iterator<Map.Entry<Object, StatusListenData>> it = listenMap
                    .entrySet().iterator(); it.hasNext();) {
                Map.Entry<Object, StatusListenData> ent = it.next();
                StatusListenData listenDate = ent.getValue();
                // A registration with a null listener is skipped.
                if (listenDate.listen != null) {
                    listenDate.listen.packageStateChange(ent.getKey(), app);
                }
            }
        }
    }

    /**
     * Download and update maps share this key, so one package has at most one download entry and
     * one update entry.
     */
    private String getPackageKey(AppEntry app) {
        return app.getPackageName();
    }

    /**
     * True when the entry's signature matches the installed user copy or, failing that, the system
     * copy.
     */
    private boolean isExistLocalApp(AppEntry app) {
        boolean result = true;
        // 在本地安装列表中找到对应签名
        AppEntry localApp = mLocalAppMap.get(app.getPackageName());
        if (localApp == null || !PackageSignatureTool.isSignatureEqualWithLocal(app, localApp)) {
            // 在系统安装列表中找到对应签名
            AppEntry localSystemApp = mLocalSystemAppMap.get(app.getPackageName());
            if (localSystemApp == null || !PackageSignatureTool.isSignatureEqualWithLocal(app, localSystemApp)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * The user copy decides when it exists, and the system copy is consulted only when the package
     * has no user entry. A package that is not installed is never a new version.
     */
    private boolean isNewVersionApp(AppEntry app) {
        boolean newAppVersion = false;
        AppEntry localApp = mLocalAppMap.get(app.getPackageName());
        if (localApp != null) {
            newAppVersion = PackageSignatureTool.isNewAppVersion(app, localApp, true);
        } else {
            AppEntry localSystemApp = mLocalSystemAppMap.get(app.getPackageName());
            if (localSystemApp != null) {
                newAppVersion = PackageSignatureTool.isNewAppVersion(app, localSystemApp, true);
            }
        }
        
        return newAppVersion;
    }

    /**
     * Rejects apps whose minimum SDK is above the device's, for example 21 on a device at 19.
     * Otherwise the system copy is checked before the user copy, so an older or equal version is
     * refused, and an app that is not installed passes.
     */
    private boolean isAllowInstalled(AppEntry app) {
        boolean result = true;

        // 根据系统版本判定是否允许安装
        if (app.getMinVersionCode() > Build.VERSION.SDK_INT) {
            return false;
        }

        // 如果系统应用中已经存在该应用，如果非更版本，则不允许安装
        AppEntry sysApp = mLocalSystemAppMap.get(app.getPackageName());
        if (sysApp != null) {
            result = PackageSignatureTool.isNewAppVersion(app, sysApp, true);
        }
        else {
            AppEntry localApp = mLocalAppMap.get(app.getPackageName());
            if (localApp != null) {
                result = PackageSignatureTool.isNewAppVersion(app, localApp, true);
            }
        }

        return result; 
    }

    /**
     * Returns whether the update list listeners should hear of an append. A new entry always
     * returns true. A replaced entry returns true only when the detection setting is checked,
     * which also clears its ignore flag.
     */
    private boolean pushNewAppMap(AppEntry newApp) {
        AppEntry app = mUpdateAppMap.get(getPackageKey(newApp));
        dumpLog("DownloadUpdateManager pushNewAppMap app=" + app);
        if (app != null) {
            boolean checked = Utils.isChecked(mContext, "detection_udate", false);
            AppEntry updateApp = (AppEntry)(newApp.clone());
            // The replacement keeps the stored row id so that the update reaches the same database
            // row.
            updateApp.setId(app.getId());
            updateApp.setIgnoreUpdate(checked ? false : app.isIgnoreUpdate());
            // Update info falls back to the brief, or to an empty string when both are missing.
            if (TextUtils.isEmpty(updateApp.getUpdateInfo())) {
                updateApp.setUpdateInfo(newApp.getBrief() != null ? newApp.getBrief() : "");
            }
            mUpdateAppMap.put(getPackageKey(newApp), updateApp);
            updateAppEntryToDb(TYPE_UPDATE, updateApp);
            return checked;
        } else {
            AppEntry updateApp = (AppEntry)(newApp.clone());
            updateApp.setIgnoreUpdate(false);
            if (TextUtils.isEmpty(updateApp.getUpdateInfo())) {
                updateApp.setUpdateInfo(newApp.getBrief() != null ? newApp.getBrief() : "");
            }
            mUpdateAppMap.put(getPackageKey(newApp), updateApp);
            insertAppEntryToDb(TYPE_UPDATE, updateApp);
            return true;
        }
    }

    /**
     * Does nothing until both the request layer and the data load are ready. It runs at most once,
     * because later calls find the flags already set but the init listeners cleared.
     */
    private void initDataComplete() {
        if (bDataInit && bRequestInit) {
            mState = STATE_ON;
            // mState is set first, because getDownloadList returns an empty list while the state
            // is still STATE_INIT.
            ArrayList<AppEntry> downList = getDownloadList();
            for (AppEntry appEntry : downList) {
                int status = appEntry.getStatus();
                if (status == AppEntry.STATUS_WAITDOWNLOAD || status == AppEntry.STATUS_DOWNLOADING
                        || status == AppEntry.STATUS_PAUSE) {
                    // Stored entries go straight to the queue, so the queue's callbacks report on
                    // the same objects that the map holds.
                    mDownloadQueue.addNewTask(appEntry);
                } else if (status == AppEntry.STATUS_UNKNOWN) {
                    dumpELog("initDataComplete app STATUS_UNKNOWN: "
                            + appEntry.getPackageName());
                }
            }
            // Listeners are called directly on this thread, in map order, then forgotten.
            for (Iterator<Map.Entry<Object, IInitListener>> it = mInitMap
                    .entrySet().iterator(); it.hasNext();) {
                Map.Entry<Object, IInitListener> ent = it.next();
                IInitListener listen = ent.getValue();
                if (listen != null) {
                    listen.OnInitComplete();
                }
            }
            mInitMap.clear();
        }
    }

    /**
     * Only an entry that processDownloadAppTask has just moved to WAITINSTALL is handed to the
     * install thread, as a fresh task that is not cancelled.
     */
    private void appDownloadComplete(AppEntry app) {
        if (app.getStatus() == AppEntry.STATUS_WAITINSTALL) {
            InstallTaskThread.InstallApp task = mInstallTask.new InstallApp();
            task.setApp(app);
            task.setCancel(false);
            task.setResult(false);
            mInstallTask.addTask(task);
        }
    }

    /**
     * The identity check drops reports for entries that were cancelled or replaced since the task
     * was queued. INSTALLING is written to the database so that a restart can see it.
     */
    private void appInstallStart(AppEntry app) {
        AppEntry installApp = mDownLoadAppMap.get(getPackageKey(app));
        if (installApp != null && app == installApp) {
            installApp.setStatus(AppEntry.STATUS_INSTALLING);
            updateAppEntryToDb(TYPE_DOWNLOAD, installApp);
            informStatusChange(installApp);
        } else {
            dumpELog("processDownloadAppTask no found app or app != installApp");
        }
    }

    /**
     * Success is left to the package broadcast, which removes the entry. On failure the file is
     * handed to installApp, and the entry falls back to DOWNLOADED.
     */
    private void appInstallComplete(boolean bSuccess, AppEntry app) {
        AppEntry installApp = mDownLoadAppMap.get(getPackageKey(app));
        if (installApp != null && app == installApp) {
            LogUtil.i("androidtest", "appInstallComplete bSuccess=" + bSuccess);
            if (!bSuccess) {
                // 安装失败， 则修改状态
                installApp(installApp, mContext);
                installApp.setStatus(AppEntry.STATUS_DOWNLOADED);
                updateAppEntryToDb(TYPE_DOWNLOAD, installApp);
                informStatusChange(installApp);
            }
        } else {
            dumpELog("processDownloadAppTask no found app or app != installApp");
        }
    }
    
    /**
     * Listeners are called in registration order, on the caller's thread.
     */
    private void informListAppend(ArrayList<IListChangeListner> changerList,
            AppEntry app) {
        for (IListChangeListner iListChangeListner : changerList) {
            iListChangeListner.onAppended(app);
        }
    }

    private void informListDelete(ArrayList<IListChangeListner> changerList,
            AppEntry app) {
        for (IListChangeListner iListChangeListner : changerList) {
            iListChangeListner.onDeleted(app);
        }
    }

    /**
     * Every registered listener gets the same result code.
     */
    private void informCheckUpdateComplete(ResultCode code) {
        for (ICheckUpdateComplete iCheckUpdateComplete : mCheckUpdateCompleteLst) {
            iCheckUpdateComplete.onCheckUpdateComplete(code);
        }
    }

    /**
     * Loads every saved row asynchronously, newest id first. Rows are sorted into the maps or
     * rejected, and the kept download entries are sent to the check queue, whose results drive
     * bDataInit.
     */
    private void queryAppEntryFromDb() {
        String[] projection = new String[] {
                "_id",
                "name",
                "package_name",
                "source_id",
                "brief",
                "update_info",
                "version",
                "version_code",
                "icon",
                "extra_icon",
                "download_url",
                "file_path",
                "file_md5",
                "signmd5",
                "size",
                "catename",
                "cateid",
                "uifstid",
                "uifstnetid",
                "uisndtype",
                "uisndname",
                "uisndid",
                "uibannerpos",
                "status",
                "ignore_update",
                "download_update",
                "auto_update",
                "appointement_wifi" };

        // The same token ties the query to the result interface registered below.
        int token = mQueryhandler.getToken();
        final Uri uri = ProviderConfig.DownloadUpdate.CONTENT_URI;
        final String orderBy = "_id desc";

        mQueryhandler.startQuery(token, null, uri, projection, null, null,
                orderBy);

        mQueryhandler.registerQueryResult(token,
                new DownloadUpdateQueryHandler.QueryResultInterface() {
                    public void onQueryComplete(int token, Object cookie,
                            Object result) {
                        ArrayList<AppEntry> InvalidateLst = new ArrayList<AppEntry>();
                        // A null result is treated like an empty table, and loading still goes on
                        // to the init checks.
                        if (result != null) {
                            Cursor cur = (Cursor) result;
                            // On an empty cursor isAfterLast is true at once, so the loop body
                            // never runs.
                            cur.moveToFirst();
                            String name;
                            int id;
                            String packageName;
                            int source;
                            String brief;
                            String updateInfo;
                            String version;
                            int versionCode;
                            String icon;
                            String extraIcon;
                            String downUrl;
                            String filePath;
                            String fileMd5;
                            String signMd5;
                            String cateName;
                            int cateId;
                            int uifstId, uifstnetId, uisndType;
                            String uisndName;
                            int uisndId,uibannerPos;
                            long size;
                            int status;
                            int ignore;
                            int downloadupdate;
                            int autoUpdate;
                            int appointementWifi;

                            while (!cur.isAfterLast()) {
                                id = cur.getInt(cur
                                        .getColumnIndex("_id"));
                                name = cur
                                        .getString(cur
                                                .getColumnIndex("name"));
                                packageName = cur
                                        .getString(cur
                                                .getColumnIndex("package_name"));
                                source = cur
                                        .getInt(cur
                                                .getColumnIndex("source_id"));
                                brief = cur
                                        .getString(cur
                                                .getColumnIndex("brief"));
                                updateInfo = cur
                                        .getString(cur
                                                .getColumnIndex("update_info"));
                                version = cur
                                        .getString(cur
                                                .getColumnIndex("version"));
                                versionCode = cur
                                        .getInt(cur
                                                .getColumnIndex("version_code"));
                                icon = cur
                                        .getString(cur
                                                .getColumnIndex("icon"));
                                extraIcon = cur
                                        .getString(cur
                                                .getColumnIndex("extra_icon"));
                                downUrl = cur
                                        .getString(cur
                                                .getColumnIndex("download_url"));
                                filePath = cur
                                        .getString(cur
                                                .getColumnIndex("file_path"));
                                fileMd5 = cur
                                        .getString(cur
                                                .getColumnIndex("file_md5"));
                                signMd5 = cur
                                        .getString(cur
                                                .getColumnIndex("signmd5"));
                                cateName = cur
                                        .getString(cur
                                                .getColumnIndex("catename"));
                                cateId = cur
                                        .getInt(cur
                                                .getColumnIndex("cateid"));
                                uifstId = cur.getInt(cur.getColumnIndex("uifstid"));
                                uifstnetId = cur.getInt(cur.getColumnIndex("uifstnetid"));
                                uisndType = cur.getInt(cur.getColumnIndex("uisndtype"));
                                uisndName = cur.getString(cur.getColumnIndex("uisndname"));
                                uisndId = cur.getInt(cur.getColumnIndex("uisndid"));
                                uibannerPos = cur.getInt(cur.getColumnIndex("uibannerpos"));

                                size = cur
                                        .getLong(cur
                                                .getColumnIndex("size"));
                                status = cur
                                        .getInt(cur
                                                .getColumnIndex("status"));
                                ignore = cur
                                        .getInt(cur
                                                .getColumnIndex("ignore_update"));
                                downloadupdate = cur.getInt(cur
                                        .getColumnIndex("download_update"));
                                autoUpdate = cur
                                        .getInt(cur
                                                .getColumnIndex("auto_update"));
                                appointementWifi = cur.getInt(cur
                                        .getColumnIndex("appointement_wifi"));

                                AppEntry app = new AppEntry();
                                app.setId(id);
                                app.setName(name);
                                app.setPackageName(packageName);
                                app.setSource(source);
                                app.setBrief(brief);
                                app.setUpdateInfo(updateInfo);
                                app.setVersionName(version);
                                app.setVersionCode(versionCode);
                                app.setIconUrl(icon);
                                app.setExtraIconUrl(extraIcon);
                                app.setDownloadUrl(downUrl);
                                app.setLocalPath(filePath);
                                app.setFileMd5(fileMd5);
                                app.setSignatureMd5(signMd5);
                                app.setSize(size);
                                app.setCategoryName(cateName);
                                app.setCategoryId(cateId);
                                app.setUiFstId(uifstId);
                                app.setUiFstNetId(uifstnetId);
                                app.setUiSndType(uisndType);
                                app.setUiSndName(uisndName);
                                app.setUiSndId(uisndId);
                                app.setUiBannerPos(uibannerPos);
                                app.setStatus(status);
                                app.setIgnoreUpdate(ignore == 0 ? false : true);
                                app.setAutoUpdate(autoUpdate == 0 ? false : true);
                                app.setLocalType(downloadupdate);
                                app.setAppointementWifi(appointementWifi == 0 ? false
                                        : true);
                                // 检测结果
                                if (!isAllowInstalled(app)) {
                                    // A rejected download row is also given to the invalidate
                                    // queue. Every rejected row, of either kind, is deleted from
                                    // the database below.
                                    if (downloadupdate == TYPE_DOWNLOAD) {
                                        mInvalidateQueue.addNewTask(app);
                                    }
                                    InvalidateLst.add(app);
                                } else {

                                    // Rows come in descending id order, so if two rows share a
                                    // package name, the later put, with the smaller id, stays in
                                    // the map.
                                    String key = getPackageKey(app);
                                    if (downloadupdate == TYPE_DOWNLOAD) {
                                        mDownLoadAppMap.put(key, app);
                                    } else if (downloadupdate == TYPE_UPDATE) {
                                        // An update row is kept only while the app is still
                                        // installed with a matching signature, and it is shown as
                                        // NEWVERSION.
                                        if (isExistLocalApp(app)) {
                                            app.setStatus(AppEntry.STATUS_NEWVERSION);
                                            mUpdateAppMap.put(key, app);
                                            dumpLog("DownloadUpdateManager queryAppEntryFromDb mUpdateAppMap="
                                                            + mUpdateAppMap);
                                        } else {
                                            InvalidateLst.add(app);
                                        }
                                    }
                                }

                                cur.moveToNext();
                            }

                            cur.close();
                        }

                        // Rejected rows are deleted only after the cursor is closed.
                        for (Iterator<AppEntry> iter = InvalidateLst
                                .iterator(); iter.hasNext();) {
                            AppEntry invalidateApp = iter.next();
                            deleteAppEntryFromDb(invalidateApp);
                        }

                        // 已下载安装的app列表全部检测
                        ArrayList<AppEntry> downLoadLst = getDownloadListPrivate();
                        // With no download entries there is nothing to check, and the data counts
                        // as loaded at once.
                        if (downLoadLst.size() == 0) {
                            bDataInit = true;
                            initDataComplete();
                        } else {
                            boolean bHaveCheck = false;
                            for (Iterator<AppEntry> iter = downLoadLst
                                    .iterator(); iter.hasNext();) {
                                AppEntry downloadApp = iter.next();
                                // An install that was running when the app stopped is sent back to
                                // waiting-install.
                                if (downloadApp.getStatus() == AppEntry.STATUS_INSTALLING) {
                                    downloadApp
                                            .setStatus(AppEntry.STATUS_WAITINSTALL);
                                }
                                // These states are verified by the check queue before init
                                // completes. Entries in other states are neither checked nor
                                // requeued.
                                if (downloadApp.getStatus() == AppEntry.STATUS_DISPLAY
                                        || downloadApp.getStatus() == AppEntry.STATUS_DOWNLOAD_FAIL
                                        || downloadApp.getStatus() == AppEntry.STATUS_WAITDOWNLOAD
                                        || downloadApp.getStatus() == AppEntry.STATUS_DOWNLOADED
                                        || downloadApp.getStatus() == AppEntry.STATUS_DOWNLOADING
                                        || downloadApp.getStatus() == AppEntry.STATUS_PAUSE
                                        || downloadApp.getStatus() == AppEntry.STATUS_WAITINSTALL) {
                                    bHaveCheck = true;
                                    mCheckQueue
                                            .addNewTask(downloadApp);
                                }
                            }

                            // If no entry needed checking, completeCheckAppTask will never fire,
                            // so the data is marked loaded here.
                            if (!bHaveCheck) {
                                bDataInit = true;
                                initDataComplete();
                            }
                        }
                    }
                });
    }

    /**
     * Writes every column of the entry to its row by id, asynchronously. Failures are only logged
     * when the callback reports a count other than 1.
     */
    private void updateAppEntryToDb(final int type, final AppEntry app) {
        ContentValues values = new ContentValues();
        values.put("name", app.getName());
        values.put("package_name", app.getPackageName());
        values.put("source_id", app.getSource());
        values.put("brief", app.getBrief());
        values.put("update_info", app.getUpdateInfo());
        values.put("version", app.getVersionName());
        values.put("version_code", app.getVersionCode());
        values.put("icon", app.getIconUrl());
        values.put("extra_icon", app.getExtraIconUrl());
        values.put("download_url", app.getDownloadUrl());
        values.put("file_path", app.getLocalPath());
        values.put("file_md5", app.getFileMd5());
        values.put("signmd5",
                app.getSignatureMd5());
        values.put("size", app.getSize());
        values.put("catename",
                app.getCategoryName());
        values.put("cateid", app.getCategoryId());
        values.put("uifstid", app.getUiFstId());
        values.put("uifstnetid", app.getUiFstNetId());
        values.put("uisndtype", app.getUiSndType());
        values.put("uisndname", app.getUiSndName());
        values.put("uisndid", app.getUiSndId());
        values.put("uibannerpos", app.getUiBannerPos());
        values.put("status", app.getStatus());
        values.put("ignore_update",
                app.isIgnoreUpdate() ? 1 : 0);
        values.put("download_update", type);
        values.put("auto_update",
                app.isAutoUpdate() ? 1 : 0);
        values.put("appointement_wifi",
                app.isAppointementWifi() ? 1 : 0);

        int token = mQueryhandler.getToken();
        final Uri uri = ProviderConfig.DownloadUpdate.CONTENT_URI;
        // The row is chosen by the id that was set at insert or load, so an entry must have been
        // inserted before it is updated.
        final String selection = "_id=" + app.getId();

        // The entry is passed as the cookie so that the failure log can name its id.
        mQueryhandler.startUpdate(token, app, uri, values, selection, null);

        mQueryhandler.registerQueryResult(token,
                new DownloadUpdateQueryHandler.QueryResultInterface() {
                    public void onUpdateComplete(int token, Object cookie,
                            int result) {
                        if (result != 1) {
                            AppEntry updateApp = (AppEntry) cookie;
                            dumpELog("update downloadupdate record fail: "
                                    + updateApp.getId());
                        }
                    }
                });
    }

    /**
     * Runs synchronously on the caller's thread, because the new row id is needed at once. On
     * success the id is written into the entry, and on failure the old id is kept and the failure
     * logged.
     */
    private void insertAppEntryToDb(int type, AppEntry app) {
        ContentValues values = new ContentValues();
        values.put("name", app.getName());
        values.put("package_name", app.getPackageName());
        values.put("source_id", app.getSource());
        values.put("brief", app.getBrief());
        values.put("update_info", app.getUpdateInfo());
        values.put("version", app.getVersionName());
        values.put("version_code", app.getVersionCode());
        values.put("icon", app.getIconUrl());
        values.put("extra_icon", app.getExtraIconUrl());
        values.put("download_url", app.getDownloadUrl());
        values.put("file_path", app.getLocalPath());
        values.put("file_md5", app.getFileMd5());
        values.put("signmd5",
                app.getSignatureMd5());
        values.put("size", app.getSize());
        values.put("catename",
                app.getCategoryName());
        values.put("cateid", app.getCategoryId());
        values.put("uifstid", app.getUiFstId());
        values.put("uifstnetid", app.getUiFstNetId());
        values.put("uisndtype", app.getUiSndType());
        values.put("uisndname", app.getUiSndName());
        values.put("uisndid", app.getUiSndId());
        values.put("uibannerpos", app.getUiBannerPos());
        values.put("status", app.getStatus());
        values.put("ignore_update",
                app.isIgnoreUpdate() ? 1 : 0);
        values.put("download_update", type);
        values.put("auto_update",
                app.isAutoUpdate() ? 1 : 0);
        values.put("appointement_wifi",
                app.isAppointementWifi() ? 1 : 0);


        final Uri uri = ProviderConfig.DownloadUpdate.CONTENT_URI;
        ContentResolver contentR = mContext.getContentResolver();
        // parseId reads the trailing number of the returned URI, so a row URI ending in 42 sets
        // the id to 42.
        Uri newRowUrl = contentR.insert(uri, values);
        if (newRowUrl != null) {
            int id = (int) (ContentUris.parseId(newRowUrl));
            app.setId(id);
        } else {
            dumpELog("insert downloadupdate record fail: "
                    + app.getPackageName());
        }
    }

    /**
     * Deletes by the row URI built from the entry's id, asynchronously, and only logs a result
     * other than 1.
     */
    private void deleteAppEntryFromDb(AppEntry app) {
        int token = mQueryhandler.getToken();
        final Uri uri = ContentUris.withAppendedId(
                ProviderConfig.DownloadUpdate.CONTENT_URI, app.getId());

        mQueryhandler.startDelete(token, app, uri, null, null);

        mQueryhandler.registerQueryResult(token,
                new DownloadUpdateQueryHandler.QueryResultInterface() {
                    public void onDeleteComplete(int token, Object cookie,
                            int result) {
                        if (result != 1) {
                            AppEntry deleteApp = (AppEntry) cookie;
                            dumpELog("delete downloadupdate record fail: "
                                    + deleteApp.getId());
                        }
                    }
                });
    }

    /**
     * True when the package has at least one launcher activity. A null package manager or an empty
     * package name gives false.
     */
    private boolean existLaunch(PackageManager pm, String packageName) {
        boolean result = false;

        if (pm != null && !TextUtils.isEmpty(packageName)) {
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(packageName);

            List<ResolveInfo> resolveinfoList = pm.queryIntentActivities(
                    resolveIntent, 0);
            // The loop stops on its first pass, so it only tests whether the list is non-empty.
            for (ResolveInfo resolveinfo : resolveinfoList) {
                result = true;
                break;
            }
        }

        return result;
    }
    
    /**
     * The access and record methods below only pass their arguments to the record tool.
     */
    @Override
    public void addAccessBaseEntry(BaseEntry entry) {
        mRecordTool.addAccessBaseEntry(entry);
    }
    
    @Override
    public void addAccessPage(String pageName, int pos) {
        mRecordTool.addAccessPage(pageName, pos);
    }
    
    @Override
    public void addAccessAd(String pageName, boolean isExposure,
            boolean isJump) {
        mRecordTool.addAccessAd(pageName, isExposure, isJump);
    }
    
    @Override
    public void addPushArrive(int id, String name) {
        mRecordTool.addPushArrive(id, name);
    }
    
    @Override
    public void addSearchRecord(String searchKey) {
        mRecordTool.addSearchRecord(searchKey);
    }

    @Override
    public void startOneActivity(Activity act) {
        mRecordTool.startOneActivity(act);
    }

    @Override
    public void stopOneActivity(Activity act) {
        mRecordTool.stopOneActivity(act);
    }
    
    @Override
    public void recordBugLog(String log) {
        mRecordTool.recordBugLog(log);
    }
    
    @Override
    public void startAutoDownloadOrUpdate() {
        //开启自动下载队列, 启动下载
        mDownloadQueue.setWorkStatus(true);
        //挑选出预约的进行下载
        ArrayList<AppEntry> downloadLst = getDownloadList();
        // getDownloadList returns the stored entries, so each one is passed to startDownload as
        // the map's own object.
        dumpLog("DownloadUpdateManager startAutoDownloadOrUpdate downloadLst:" + downloadLst);
        for (int index = 0; index < downloadLst.size(); index++) {
            AppEntry appEntry = downloadLst.get(index);
            // 预约状态下载
            if (appEntry != null && appEntry.isAppointementWifi()) {
                // Wifi-booked entries resume with the auto-update flag cleared, since
                // startDownload stores the flag it is given.
                startDownload(appEntry, false);
            }
        }
        
        //开始更新
        boolean bAutoUpdate =  SettingActivity.getAutoUpdateForWifiNet(mContext);
        // The wifi auto-update setting decides whether pending updates start as well.
        if (bAutoUpdate){
            //开启自动下载队列, 启动下载
            mDownloadQueue.setWorkStatus(true);
            ArrayList<AppEntry> updateLst = getUpdateAppList();
            dumpLog("DownloadUpdateManager startAutoDownloadOrUpdate updateLst:" + updateLst);
            for (int index = 0; index < updateLst.size(); index++) {
                // Update entries come as clones, so startDownload makes a new download entry for
                // each one that is not yet downloading, recorded as automatic.
                startDownload(updateLst.get(index), bAutoUpdate);
            }
        }
    }

    /**
     * Pauses every listed download that is waiting or downloading. Other states are left alone by
     * pauseDownload.
     */
    @Override
    public void pauseAutoDownload() {
        ArrayList<AppEntry> downloadLst = getDownloadList();
        for (int index = 0; index < downloadLst.size(); index++) {
            pauseDownload(downloadLst.get(index));
        }
    }

    /**
     * Both log helpers only pass the text to NetRequestFactory.
     */
    private void dumpELog(String log) {
        NetRequestFactory.dumpELog(log);
    }

    private void dumpLog(String log) {
        NetRequestFactory.dumpLog(log);
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread. It keeps the local,
     * download and update maps in step with installs and removals.
     */
    private class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
                    || intent.getAction().equals(
                            Intent.ACTION_PACKAGE_REPLACED)) {
                // The data string has the form package:name, so for package:com.example.app the
                // eight-character prefix is cut, leaving com.example.app.
                String packageName = intent.getDataString();
                String suffix = new String("package:");
                packageName = packageName.substring(suffix.length());
                Log.v("androidtest", "安装了:" + packageName + "包名的程序");
                PackageInfo packageInfo = null;
                try {
                    packageInfo = mPm.getPackageInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
                    // Every added or replaced package lands in mLocalAppMap, whether or not it has
                    // FLAG_SYSTEM. An append notice goes out only for a new, launchable entry, once
                    // its fields are set. An existing entry is updated in place, and clones handed
                    // out earlier keep their old values.
                    AppEntry app = mLocalAppMap.get(packageName);
                    boolean bNewApp = app == null;
                    if (app == null) {
                        app = new AppEntry();
                        mLocalAppMap.put(packageName, app);
                    }

                    app.setLastUpdateTime(packageInfo.lastUpdateTime);
                    app.setName(packageInfo.applicationInfo
                            .loadLabel(mPm).toString());
                    app.setPackageName(packageInfo.packageName);
                    app.setVersionName(packageInfo.versionName);
                    app.setVersionCode(packageInfo.versionCode);
                    app.setIconDrawable(packageInfo.applicationInfo
                            .loadIcon(mPm));
                    app.setHasLaunch(existLaunch(mPm, packageName));
                    String signatureMd5 = PackageSignatureTool.getSignatureMd5By360(mContext,
                            packageInfo.packageName);
                    app.setSignature360Md5(signatureMd5);
                    signatureMd5 = PackageSignatureTool.getSignatureMd5ByQq(mContext,
                            packageInfo.packageName);
                    app.setSignatureQqMd5(signatureMd5);
                    signatureMd5 = PackageSignatureTool.getSignatureMd5ByDoov(mContext,
                            packageInfo.packageName);
                    app.setSignatureDoovMd5(signatureMd5);
                    if (bNewApp && existLaunch(mPm, packageName)) {
                        informListAppend(mLocalChangerLst, app);
                    }
                    
                    // A successful install ends the download entry. It is recorded as installed,
                    // its row is deleted, and it is shown as INSTALLED.
                    AppEntry downApp = mDownLoadAppMap
                            .remove(getPackageKey(app));
                    if (null != downApp) {
                        mRecordTool.addInstallRecord(AccessRecordTool.INSTALL_RESULT_SUCC, downApp);
                        deleteAppEntryFromDb(downApp);
                        // The file is handed to the invalidate queue only when the package-delete
                        // reminder setting is on.
                        if (SettingActivity.getRemindPackageDelete(mContext)){
                            mInvalidateQueue.addNewTask(downApp);
                        }
                        informListDelete(mDownloadChangerLst, downApp);
                        downApp.setStatus(AppEntry.STATUS_INSTALLED);
                        informStatusChange(downApp);
                    }

                    AppEntry updateApp = mUpdateAppMap.remove(getPackageKey(app));
                    if (updateApp != null) {
                        deleteAppEntryFromDb(updateApp);
                        informListDelete(mUpdateChangerLst, updateApp);
                        // The install is recorded only once: from the download entry if there was
                        // one, and otherwise from the update entry.
                        if (downApp == null) {
                            mRecordTool.addInstallRecord(AccessRecordTool.INSTALL_RESULT_SUCC, updateApp);
                            updateApp.setStatus(AppEntry.STATUS_INSTALLED);
                            informStatusChange(updateApp);
                        }
                    }

                    // The size is queried again, since an update may change it.
                    if (mGetPackageSizeInfoMethod != null) {
                        try {
                            mGetPackageSizeInfoMethod.invoke(mPm, app
                                    .getPackageName(), new SizeObserver(app));
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that is gone by the time it is looked up changes none of the maps.
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // An update removes the old package first; it is not an uninstall.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    return;
                }
                // The data string is cut in the same way as for an install.
                String packageName = intent.getDataString();
                String suffix = new String("package:");
                packageName = packageName.substring(suffix.length());
                Log.v("androidtest", "卸载了:" + packageName + "包名的程序");
                // Only packages held in mLocalAppMap are handled. A removed system package stays
                // in mLocalSystemAppMap, and download entries are left as they are.
                AppEntry app = mLocalAppMap.get(packageName);
                if (app != null) {
                    mLocalAppMap.remove(packageName);
                    informListDelete(mLocalChangerLst, app);
                    app.setStatus(AppEntry.STATUS_DISPLAY);
                    informStatusChange(app);

                    // An update for an app that is no longer installed has no meaning, so the
                    // entry and its row go.
                    AppEntry updateApp = mUpdateAppMap
                            .remove(getPackageKey(app));
                    if (updateApp != null) {
                        deleteAppEntryFromDb(updateApp);
                        informListDelete(mUpdateChangerLst, updateApp);
                    }

                    mRecordTool.addUninstallRecord(app.getName(), packageName);
                }
            }
        }
    }

    /**
     * Sorts by row id, highest first. The explicit comparisons avoid the overflow that subtracting
     * ids could cause, and equal ids give 0.
     */
    private class DownloadSortComparator implements Comparator<BaseEntry> {
        @Override
        public int compare(BaseEntry lhs, BaseEntry rhs) {
            AppEntry app1 = (AppEntry) lhs;
            AppEntry app2 = (AppEntry) rhs;
            if (app1.getId() > app2.getId()) {
                return -1;
            } else if (app1.getId() < app2.getId()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Sorts by last update time, newest first. The times are longs compared without subtraction,
     * so large gaps cannot overflow an int result.
     */
    private class SortComparator implements Comparator<BaseEntry> {
        @Override
        public int compare(BaseEntry lhs, BaseEntry rhs) {
            AppEntry app1 = (AppEntry) lhs;
            AppEntry app2 = (AppEntry) rhs;
            if (app1.getLastUpdateTime() > app2.getLastUpdateTime()) {
                return -1;
            } else if (app1.getLastUpdateTime() < app2.getLastUpdateTime()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Called by the package manager on a binder thread; a failed query leaves the size as it was.
     * The listeners hear of the size on mHandler's thread.
     * Example: code 20,000,000 plus data 3,000,000 plus cache 500,000, with all external parts 0,
     * stores 23,500,000.
     */
    private class SizeObserver extends IPackageStatsObserver.Stub {
        /**
         * The same entry object that sits in a local map, so the size set here is what later
         * clones copy.
         */
        private AppEntry appInfo;

        public SizeObserver(AppEntry appInfo) {
            this.appInfo = appInfo;
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                throws RemoteException {
            if (!succeeded || pStats == null) {
                return;
            }
            // Internal and external sizes are added into a long, so a large total does not
            // overflow.
            long size = pStats.cacheSize;
            size += pStats.externalCacheSize;
            size += pStats.dataSize;
            size += pStats.externalDataSize;
            size += pStats.codeSize;
            size += pStats.externalCodeSize;
            appInfo.setSize(size);

            // 更新UI
            mHandler.post(new Runnable() {
                public void run() {
                    informStatusChange(appInfo);
                }
            });
        }
    }

    /**
     * Pairs a view's listener with the entry it registered for. informStatusChange passes the
     * changed entry rather than the one stored here.
     */
    private class StatusListenData {
        AppEntry app;
        IStatusListener listen;

        StatusListenData(AppEntry app, IStatusListener listen) {
            this.app = app;
            this.listen = listen;
        }
    }

    /**
     * Receives every queue result on whatever thread the queue calls from, and updates the shared
     * maps and listeners from there.
     */
    private class ExcuteListenClass implements DownloadUpdateQueue.ExecuteListener {

        @Override
        public void completeCheckAppTask(AppEntry app, FileDownloadInfo info,
                ResultCode code) {
            // A mismatch is only logged, and the result below is still applied to the app that was
            // passed in.
            AppEntry checkApp = mDownLoadAppMap.get(getPackageKey(app));
            if (checkApp == null || app != checkApp) {
                dumpELog("completeCheckAppTask no found app or app != checkApp");
            }
            dumpLog("DownloadUpdateManager completeCheckAppTask info.mAction="
                    + info.mAction + ",code.mProtocolResult="
                    + code.mProtocolResult);
            // Only a successful check changes the entry: no file or a paused file becomes PAUSE
            // with the known progress, and a complete file becomes DOWNLOADED. These changes stay
            // in memory.
            if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
                if (info.mAction == FileDownloadInfo.ACTION_NONE) {
                    app.setProcess(0);
                    app.setStatus(AppEntry.STATUS_PAUSE);
                } else if (info.mAction == FileDownloadInfo.ACTION_PAUSE) {
                    app.setProcess(info.mProgress);
                    app.setSize(info.mTotal);
                    app.setStatus(AppEntry.STATUS_PAUSE);
                } else if (info.mAction == FileDownloadInfo.ACTION_PROGRESS
                        || info.mAction == FileDownloadInfo.ACTION_START) {
                    dumpELog("completeCheckAppTask err state FileDownloadInfo.ACTION_PROGRESS || FileDownloadInfo.ACTION_START");
                } else if (info.mAction == FileDownloadInfo.ACTION_COMPLETE) {
                    app.setStatus(AppEntry.STATUS_DOWNLOADED);
                }
            } else {
                dumpELog("completeCheckAppTask return err: " + code);
            }

            // 检测队列已经检测完毕， 可以初始化完成
            if (mCheckQueue.getTaskCount() == 0) {
                // The last pending check completes the data load, and initDataComplete requeues
                // entries that are waiting, downloading or paused.
                bDataInit = true;
                initDataComplete();
            }
        }

        /**
         * Only logs the outcome; no state is changed for a pause result.
         */
        @Override
        public void completePauseAppTask(AppEntry app, FileDownloadInfo info,
                ResultCode code) {
            dumpLog("DownloadUpdateManager completePauseAppTask info.mAction="
                    + info.mAction + ",code.mProtocolResult="
                    + code.mProtocolResult);
            if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {

            }
        }

        /**
         * Only logs the outcome; no state is changed for a cancel result.
         */
        @Override
        public void completeCancelAppTask(AppEntry app, FileDownloadInfo info,
                ResultCode code) {
            dumpLog("DownloadUpdateManager completeCancelAppTask info.mAction="
                    + info.mAction + ",code.mProtocolResult="
                    + code.mProtocolResult);
            if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {

            }
        }

        /**
         * Applies progress, pause, completion and failure from the download queue to the live
         * entry, writes status changes to the database and tells the status listeners.
         */
        @Override
        public void processDownloadAppTask(AppEntry app, FileDownloadInfo info,
                ResultCode code) {
            AppEntry downApp = mDownLoadAppMap.get(getPackageKey(app));
            // Reports for entries that were cancelled or replaced since they were queued are
            // dropped.
            if (downApp == null || app != downApp) {
                dumpELog("processDownloadAppTask no found app or app != downApp");
                return;
            }
            
            boolean isAutoDownload = downApp.isAutoUpdate();

            dumpLog("DownloadUpdateManager  processDownloadAppTask info.mAction="
                    + info.mAction
                    + ",code.mProtocolResult="
                    + code.mProtocolResult
                    + ",isAutoDownload=" + isAutoDownload);
            if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
                if (info.mAction == FileDownloadInfo.ACTION_PROGRESS) {
                    // Progress that arrives after a pause has been asked for is ignored, so a
                    // paused entry does not flip back to downloading.
                    if (app.getStatus() != AppEntry.STATUS_PAUSE) {
                        // Only the first progress report writes DOWNLOADING to the database. Later
                        // ones change memory and listeners only.
                        if (app.getStatus() != AppEntry.STATUS_DOWNLOADING) {
                            app.setStatus(AppEntry.STATUS_DOWNLOADING);
                            updateAppEntryToDb(TYPE_DOWNLOAD, app);
                        }

                        app.setProcess(info.mProgress);
                        app.setSize(info.mTotal);
                        informStatusChange(app);
                    }
                } else if (info.mAction == FileDownloadInfo.ACTION_PAUSE) {
                    // The status is written before the progress is set, so only the status reaches
                    // the row.
                    app.setStatus(AppEntry.STATUS_PAUSE);
                    updateAppEntryToDb(TYPE_DOWNLOAD, app);
                    app.setPauseReturnVal(12);
                    app.setProcess(info.mProgress);
                    app.setSize(info.mTotal);
                    informStatusChange(app);
                } else if (info.mAction == FileDownloadInfo.ACTION_COMPLETE) {
                    // WAITINSTALL must be set before appDownloadComplete, which queues installs
                    // only in that state.
                    app.setStatus(AppEntry.STATUS_WAITINSTALL);
                    updateAppEntryToDb(TYPE_DOWNLOAD, app);

                    informStatusChange(app);

                    if (isExistLocalApp(app)) {
                        mRecordTool
                                .addDownloadRecord(
                                        AccessRecordTool.DOWNLOAD_ACT_COMPLETE,
                                        isAutoDownload ? AccessRecordTool.DOWNLOAD_MODE_AUTO : AccessRecordTool.DOWNLOAD_MODE_UPDATE,
                                        downApp);
                        // Download type 2 marks an update of an installed app, and 1 marks a new
                        // app.
                        app.setDownloadType(2);
                    } else {
                        mRecordTool
                                .addDownloadRecord(
                                        AccessRecordTool.DOWNLOAD_ACT_COMPLETE,
                                        AccessRecordTool.DOWNLOAD_MODE_NEW,
                                        downApp);
                        app.setDownloadType(1);
                    }

                    // 下载完成后加入安装任务
                    appDownloadComplete(app);
                } else if (info.mAction == FileDownloadInfo.ACTION_START) {
                }

            } else {
                // Any failed result is recorded by mode, and the entry is paused so that it can
                // resume later.
                if (isExistLocalApp(app)) {
                    mRecordTool
                            .addDownloadRecord(
                                    AccessRecordTool.DOWNLOAD_ACT_FAIL,
                                    isAutoDownload ? AccessRecordTool.DOWNLOAD_MODE_AUTO : AccessRecordTool.DOWNLOAD_MODE_UPDATE,
                                    downApp);
                } else {
                    mRecordTool.addDownloadRecord(
                            AccessRecordTool.DOWNLOAD_ACT_FAIL,
                            AccessRecordTool.DOWNLOAD_MODE_NEW, downApp);
                }

                app.setStatus(AppEntry.STATUS_PAUSE);
                updateAppEntryToDb(TYPE_DOWNLOAD, app);
                // With a known total, the partial progress is kept: 300 of 1000 stays 300 with
                // size 1000. A total of 0 resets the progress to 0 and leaves the size alone.
                if (info.mTotal != 0) {
                    app.setProcess(info.mProgress);
                    app.setSize(info.mTotal);
                } else {
                    app.setProcess(0);
                }

                // 方便UI提示
                app.setPauseReturnVal(code.mCommResult);
                informStatusChange(app);
            }
        }

        /**
         * An entry that is the live download object is only saved and shown. Any other newer
         * version is merged into the update map.
         */
        @Override
        public void discoverAppNewVersion(AppEntry newApp) {
            dumpLog("DownloadUpdateManager discoverAppNewVersion");
            AppEntry checkApp = mDownLoadAppMap.get(getPackageKey(newApp));
            if (newApp != null && newApp == checkApp) {
                dumpELog("discoverAppNewVersion found app in download appmap");
                updateAppEntryToDb(TYPE_DOWNLOAD, newApp);
                informStatusChange(newApp);
            } else if (isNewVersionApp(newApp)) {
                dumpLog("DownloadUpdateManager discoverAppNewVersion newApp="
                        + newApp);

                // 在本地安装列表中找到对应签名以及更新版本
                boolean bInsert = pushNewAppMap(newApp);
                // Listeners hear of the update only when pushNewAppMap reports a new or re-enabled
                // entry.
                if (bInsert) {
                    informListAppend(mUpdateChangerLst, newApp);
                    newApp.setStatus(AppEntry.STATUS_NEWVERSION);
                    informStatusChange(newApp);
                }
            }
        }

        /**
         * Runs after a version check, including the empty one from startCheckNewVersion. It tells
         * the listeners, then starts the auto-update download service.
         */
        @Override
        public void completeCheckNewApp(ResultCode code) {
            // 发现新版本轮询完成
            dumpLog("DownloadUpdateManager completeCheckNewApp");
            informCheckUpdateComplete(code);
            BaseApplication.startAutoUpdateDownloadService(mContext);
        }

    }
}
