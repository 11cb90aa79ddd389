/*
 * Hosts the app's settings screen and its self-update flow. It loads the preference XML, routes
 * every item's clicks and value changes to this activity, and offers static getters so other code
 * can read the stored switch values by the same keys. When the request layer reports that it is
 * ready, the activity asks for the newest store version. The answer fills the version fields and
 * the version label. Clicking the version item offers a download when that version is newer; a
 * finished download is checked for a matching signature, installed on a worker thread, and the
 * result is posted to mhandler, which also shows cache-cleaning progress.
 */
package com.jalbelia.appstore.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.factory.FileDownloadInfo;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.NetConnectionTypeUtil;
import com.jalbelia.appstore.factory.NetRequestFactory;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.appstore.manager.PackageExcuteTool;
import com.jalbelia.appstore.manager.RemindOperate;
import com.jalbelia.appstore.utils.FileCacheUtils;
import com.jalbelia.appstore.utils.LogUtil;
import com.jalbelia.appstore.utils.Network;
import com.jalbelia.appstore.utils.Utils;
import com.jalbelia.appstore.views.DoovAlertDialogManager;
import com.jalbelia.appstore.views.SettingPreference;
import com.jalbelia.appstore.views.SettingSwitchPrefercnce;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Acts as its own listener for preference clicks and changes, network-init results, app-detail
 * replies and file-download progress, so all callbacks share the fields below.
 */
public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener,
Preference.OnPreferenceChangeListener, NetRequestFactory.INetRequestListener, INetRequest.IDetailAppListener,
FileDownloadInfo.IFileDownloadInfoReturn {
    private static final String TAG = "SettingActivity";
    /**
     * Key of the preference group in the settings XML; initView needs it to remove an item from
     * the screen.
     */
    private static final String SETTING_PREFERENCE_ROOT = "setting_preference_root";

    /**
     * These keys are also the SharedPreferences keys read by the static getters below, so renaming
     * one orphans the value already stored under the old key.
     */
    private static final String NOTIFI_REMIMD_APPUPDATE = "notifi_remimd_appupdate";
    private static final String NOTIFI_REMIMD_RECOMMEND_CONTENT = "notifi_remimd_recommend_content";
    private static final String NOTIFI_REMIMD_MOBILE_NET = "notifi_remimd_mobile_net";
    private static final String NOTIFI_REMIMD_DESKTOP_REMIND = "notifi_remimd_desktop_remind";

    private static final String OTHER_SETTING_WIFI_AUTO = "other_setting_wifi_auto";
    private static final String OTHER_SETTING_SAVE_NET = "other_setting_save_net";
    private static final String OTHER_SETTING_DELETE_PACKAGE = "other_setting_delete_package";
    private static final String OTHER_SETTING_FEED_BACK = "other_setting_feed_back";
    private static final String OTHER_SETTING_DOOV_SHOP = "other_setting_doov_shop";
    private static final String OTHER_SETTING_VERSION = "other_setting_version";
    private static final String OTHER_SETTING_CLEAN_CACHE = "other_setting_clean_cache";
    /**
     * Root group found by SETTING_PREFERENCE_ROOT; used only to take the desktop-remind switch off
     * the screen.
     */
    private PreferenceGroup mPreferenceRoot;

    private SettingSwitchPrefercnce mSwitchAppUpdate;
    private SettingSwitchPrefercnce mSwitchRecommendContent;
    private SettingSwitchPrefercnce mSwitchMobileNet;
    private SettingSwitchPrefercnce mSwitchDesktopRemind;
    private SettingSwitchPrefercnce mSwitchWifiAuto;
    private SettingSwitchPrefercnce mSwitchSaveNet;
    private SettingSwitchPrefercnce mSwitchDeletePackage;

    private SettingPreference mFeedBack;
    private SettingPreference mDoovShop;
    private SettingPreference mClearCache;

    private SettingPreference mVersionPreference;
    /**
     * Text of the download dialog; it is null until showDownloadDialog has run, and
     * receiveFileDownloadInfo writes to it once a download completes.
     */
    private TextView mDownloadTex;
    /**
     * Inflated toast layout shared by the cache-cleaning progress and the "already newest"
     * message; its progress bar is shown or hidden depending on which one is displayed.
     */
    private View mView;
    private ProgressBar mProgressBar;
    private TextView mProgressBarText;
    private LinearLayout mProgressBarLl;
    private AlertDialog mDownloadDialog;
    private AlertDialog.Builder mInstallBuilder;
    private LinearLayout layout;
    /**
     * A single toast built with the application context at field setup and reused; each use sets
     * mView again before calling show().
     */
    private Toast toast = new Toast(BaseApplication.getContext());

    private AlertDialog updateDialog;

    private PackageManager mPm;
    private String mLocalVerName;
    /**
     * Filled from this package's own PackageInfo in onCreate; stays 0 and null if the lookup
     * fails.
     */
    private int mLocalVerCode;
    private String mNewVerName;
    /**
     * Stays 0 until receiveDetailAppInfo stores a server reply, so any version check made before
     * that reply sees no newer version.
     */
    private int mNewVerCode;
    private String mUpdateInfo;
    /**
     * Target path of the downloaded APK, built when the update button is pressed and later read by
     * the signature check, the installer thread and the fallback install.
     */
    private String mDownloadDir;
    /**
     * Boxed size from the server reply; it is null until a reply arrives, and showUpdateDialog
     * only reads it after a newer version was received.
     */
    private Long mUpdateSize;
    public static final int PROGRESSBAR_MAX = 100;
    /**
     * Server entry for the newest version; its version name and download URL are read when the
     * update button is pressed.
     */
    private AppEntry mAppEntry;

    public static final int DOWNLOAD_NEW_VESION = 9;
    /**
     * Message code for mhandler; arg1 carries INSTALL_RESULT_SUCCESS or INSTALL_RESULT_FAIL from
     * the installer thread.
     */
    public static final int INSTALL_RESULT_MSG = 4;
    public static final int INSTALL_RESULT_SUCCESS = 5;
    public static final int INSTALL_RESULT_FAIL = 6;
    public static final int VERSION_UPDATE_MSG = 7;
    /**
     * Sent by mhandler to itself after a successful install to open FastInstallActivity.
     */
    public static final int START_ACTIVITY_MSG = 8;

    /**
     * Cache-cleaning codes, handled by mhandler after it is passed to FileCacheUtils.cleanCache;
     * UPDATE carries progress in arg1 and COMPLETE switches the toast to its done text. Their
     * values are distinct from the install codes, so one handler can switch on all of them.
     */
    public static final int HANDLE_MSG_UPDATE = 0;
    public static final int HANDLE_MSG_COMPLETE = 1;

    /**
     * Network request object created in onCreate with this activity as listener; it is used for
     * the version query, the network type and the file download.
     */
    public INetRequest mRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be loaded before initView, because every findPreference call there
        // would return null otherwise.
        addPreferencesFromResource(R.xml.setting_perference);
        initView();
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        // Passing this activity as the listener means informInitComplete is called back on it, and
        // that callback starts the version query.
        mRequest = NetRequestFactory.getNetRequest(this, this);
        mPm = getPackageManager();
        try {
            // Flags 0 reads only the version fields; on NameNotFoundException the local code stays
            // 0, so any positive server code counts as newer.
            PackageInfo packageInfo = mPm.getPackageInfo(getPackageName(), 0);
            mLocalVerCode = packageInfo.versionCode;
            mLocalVerName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean boResult = true;
        int nID = item.getItemId();
        // The action-bar up arrow behaves like Back; any other item goes to the default handling.
        if (nID == android.R.id.home) {
            onBackPressed();
        } else {
            boResult = super.onOptionsItemSelected(item);
        }
        return boResult;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers this activity with the shared download-update request; onStop unregisters it,
        // so the two calls stay paired across every start and stop.
        IDownloadRequest downloadRequest = BaseApplication.getDownloadUpdateRequest(getApplication());
        downloadRequest.startOneActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        IDownloadRequest downloadRequest = BaseApplication.getDownloadUpdateRequest(getApplication());
        downloadRequest.stopOneActivity(this);
    }

    /**
     * Initialize the view.
     */
    private void initView() {
        // Each cast requires the XML to declare the matching custom preference type; a missing key
        // yields null and a NullPointerException on the setter calls below.
        mPreferenceRoot = (PreferenceGroup) findPreference(SETTING_PREFERENCE_ROOT);

        mSwitchAppUpdate = (SettingSwitchPrefercnce) findPreference(NOTIFI_REMIMD_APPUPDATE);
        mSwitchRecommendContent = (SettingSwitchPrefercnce) findPreference(NOTIFI_REMIMD_RECOMMEND_CONTENT);
        mSwitchMobileNet = (SettingSwitchPrefercnce) findPreference(NOTIFI_REMIMD_MOBILE_NET);
        mSwitchDesktopRemind = (SettingSwitchPrefercnce) findPreference(NOTIFI_REMIMD_DESKTOP_REMIND);

        mSwitchWifiAuto = (SettingSwitchPrefercnce) findPreference(OTHER_SETTING_WIFI_AUTO);
        mSwitchSaveNet = (SettingSwitchPrefercnce) findPreference(OTHER_SETTING_SAVE_NET);
        mSwitchDeletePackage = (SettingSwitchPrefercnce) findPreference(OTHER_SETTING_DELETE_PACKAGE);

        mSwitchAppUpdate.setContentName(getResources().getString(R.string.notifi_remimd_appupdate));
        mSwitchAppUpdate.setContentDes(getResources().getString(R.string.notifi_remimd_appupdate_summary));
        mSwitchRecommendContent.setContentName(getResources().getString(R.string.notifi_remimd_recommend_content));
        mSwitchRecommendContent.setContentDes(getResources().getString(R.string.notifi_remimd_recommend_content_summary));
        mSwitchMobileNet.setContentName(getResources().getString(R.string.notifi_remimd_mobile_net));
        // Takes the desktop-remind switch off the screen; the field still holds the object, so the
        // listener calls on it further down still run.
        mPreferenceRoot.removePreference(mSwitchDesktopRemind);

        mSwitchWifiAuto.setContentName(getResources().getString(R.string.other_setting_wifi_auto));
        mSwitchSaveNet.setContentName(getResources().getString(R.string.other_setting_save_net));
        mSwitchSaveNet.setContentDes(getResources().getString(R.string.other_setting_save_net_summary));
        mSwitchDeletePackage.setContentName(getResources().getString(R.string.other_setting_delete_package));

        mFeedBack = (SettingPreference) findPreference(OTHER_SETTING_FEED_BACK);
        mDoovShop = (SettingPreference) findPreference(OTHER_SETTING_DOOV_SHOP);
        mClearCache = (SettingPreference) findPreference(OTHER_SETTING_CLEAN_CACHE);
        mVersionPreference = (SettingPreference) findPreference(OTHER_SETTING_VERSION);
        // Inflated with no parent because the layout becomes the shared toast's view, not part of
        // the activity's hierarchy.
        mView = getLayoutInflater().inflate(R.layout.setting_clean_cache_toast, null);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.setting_progressbar);
        mProgressBarText = (TextView) mView.findViewById(R.id.setting_progressbar_text);
        mProgressBarLl = (LinearLayout) mView.findViewById(R.id.setting_progressbar_ll);
        // Starts the cache-cleaning bar at zero before any progress message arrives.
        mProgressBar.setProgress(0);

        // Every item sends clicks and changes to this activity; onPreferenceClick dispatches by
        // key and onPreferenceChange by object identity.
        mSwitchAppUpdate.setOnPreferenceClickListener(this);
        mSwitchAppUpdate.setOnPreferenceChangeListener(this);
        mSwitchRecommendContent.setOnPreferenceClickListener(this);
        mSwitchRecommendContent.setOnPreferenceChangeListener(this);
        mSwitchMobileNet.setOnPreferenceClickListener(this);
        mSwitchMobileNet.setOnPreferenceChangeListener(this);
        mSwitchDesktopRemind.setOnPreferenceClickListener(this);
        mSwitchDesktopRemind.setOnPreferenceChangeListener(this);

        mSwitchWifiAuto.setOnPreferenceClickListener(this);
        mSwitchWifiAuto.setOnPreferenceChangeListener(this);
        mSwitchSaveNet.setOnPreferenceClickListener(this);
        mSwitchSaveNet.setOnPreferenceChangeListener(this);
        mSwitchDeletePackage.setOnPreferenceClickListener(this);
        mSwitchDeletePackage.setOnPreferenceChangeListener(this);

        mFeedBack.setOnPreferenceClickListener(this);
        mFeedBack.setOnPreferenceChangeListener(this);
        mClearCache.setOnPreferenceClickListener(this);
        mClearCache.setOnPreferenceChangeListener(this);
        mVersionPreference.setOnPreferenceClickListener(this);
        mVersionPreference.setOnPreferenceChangeListener(this);
        mDoovShop.setOnPreferenceClickListener(this);
        mDoovShop.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = null;
        // Dispatches on the preference key; the switch keys need no click action because their
        // toggles are handled in onPreferenceChange.
        switch (preference.getKey()) {
            case NOTIFI_REMIMD_APPUPDATE:
            case NOTIFI_REMIMD_RECOMMEND_CONTENT:
            case NOTIFI_REMIMD_MOBILE_NET:
            case NOTIFI_REMIMD_DESKTOP_REMIND:
                break;
            case OTHER_SETTING_WIFI_AUTO:
            case OTHER_SETTING_SAVE_NET:
            case OTHER_SETTING_DELETE_PACKAGE:
                break;
            case OTHER_SETTING_FEED_BACK:
                intent = new Intent(SettingActivity.this, UserFeedbackActivity.class);
                startActivity(intent);
                break;
            case OTHER_SETTING_VERSION:
                showdDetection();
                break;
            case OTHER_SETTING_DOOV_SHOP:
                intent = new Intent(SettingActivity.this, DisBlameActivity.class);
                startActivity(intent);
                break;
            case OTHER_SETTING_CLEAN_CACHE:
                // Hands mhandler to the cache cleaner, whose UPDATE and COMPLETE messages drive
                // the toast; the progress row is made visible right away.
                FileCacheUtils.cleanCache(getApplicationContext(), mhandler);
                mProgressBarLl.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // Returning true marks every click as consumed, including those on keys that do nothing
        // here.
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true accepts the new value so the framework stores it; a change from any other
        // preference, such as the plain entries, is rejected.
        boolean handled = false;
        if ((preference == mSwitchAppUpdate) || (preference == mSwitchRecommendContent) || (preference == mSwitchMobileNet)
                || (preference == mSwitchDesktopRemind)) {
            handled = true;
        } else if (preference == mSwitchWifiAuto) {
            // Starts the auto-update download service on every wifi-auto toggle, in either
            // direction; this runs before the framework stores the new value, which happens only
            // after this listener returns true.
            BaseApplication.startAutoUpdateDownloadService(this);
            handled = true;
        } else if ((preference == mSwitchSaveNet) || (preference == mSwitchDeletePackage)) {
            handled = true;
        }
        return handled;
    }

    /**
     * Static so other components can read the setting without this screen; it defaults to true
     * when the user has never toggled the switch.
     */
    public static boolean getRemindAppUpdate(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean updateRemind = sp.getBoolean(NOTIFI_REMIMD_APPUPDATE, true);
        LogUtil.i("devAppStore", "updateRemind: " + updateRemind);
        return updateRemind;
    }

    public static boolean getRemindRecommendContent(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean recommendContent = sp.getBoolean(NOTIFI_REMIMD_RECOMMEND_CONTENT, true);
        LogUtil.i("devAppStore", "updateRemind: " + recommendContent);
        return recommendContent;
    }

    /**
     * Read when the update button is pressed to decide whether a mobile-data warning appears
     * first; defaults to true.
     */
    public static boolean getDownloadRemindMobileNet(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean mobileNet = sp.getBoolean(NOTIFI_REMIMD_MOBILE_NET, true);
        LogUtil.i("devAppStore", "updateRemind: " + mobileNet);
        return mobileNet;
    }

    /**
     * Defaults to false, unlike the other switches, so the save-data mode is off until the user
     * enables it.
     */
    public static boolean getSaveNetState(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean saveNet = sp.getBoolean(OTHER_SETTING_SAVE_NET, false);
        LogUtil.i("devAppStore", "saveNet: " + saveNet);
        return saveNet;
    }

    public static boolean getRemindPackageDelete(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean packageDelete = sp.getBoolean(OTHER_SETTING_DELETE_PACKAGE, true);
        LogUtil.i("devAppStore", "packageDelete: " + packageDelete);
        return packageDelete;
    }

    /**
     * Reads the same key as getAutoUpdateForWifiNet but with default true; if the key was never
     * stored, this returns true while the other returns false.
     */
    public static boolean getAutoDownloadForWifiNet(Context context) {
         return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OTHER_SETTING_WIFI_AUTO, true);
    }

    public static boolean getAutoUpdateForWifiNet(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OTHER_SETTING_WIFI_AUTO, false);
    }

    /**
     * apply() writes asynchronously; the in-memory value changes at once, so a later getter call
     * in the same process already sees it.
     */
    public static void setAutoUpdateForWifiNet(Context context, boolean isAutoUpdate) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putBoolean(OTHER_SETTING_WIFI_AUTO, isAutoUpdate).apply();
    }

    /**
     * Created at field setup on the UI thread, so messages posted from the installer thread and by
     * the cache cleaner are handled on the UI thread and may touch views.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INSTALL_RESULT_MSG:
                    int installResult = msg.arg1;
                    // The download dialog is closed whatever the install outcome, since the
                    // install step has finished.
                    if ( mDownloadDialog != null && mDownloadDialog.isShowing() ) {
                        mDownloadDialog.dismiss();
                    }
                    if (installResult == INSTALL_RESULT_SUCCESS) {
                        LogUtil.i(TAG, "install auto complete");
                        mhandler.sendEmptyMessage(START_ACTIVITY_MSG);
                    } else if (installResult == INSTALL_RESULT_FAIL) {
                        // A failed silent install falls back to a normal install of the same
                        // downloaded file.
                        PackageExcuteTool.normalInstall(mDownloadDir, SettingActivity.this);
                        LogUtil.i(TAG, "normalinstall  complete");
                    }
                    // Runs after either outcome, in addition to the call made before the install
                    // thread starts.
                    Utils.clearSharedPreference(SettingActivity.this);
                    break;
                case START_ACTIVITY_MSG:
                    Intent intent = new Intent(getApplicationContext(), FastInstallActivity.class);
                    startActivity(intent);
                    break;

                case HANDLE_MSG_UPDATE: // update
                    int progress = msg.arg1;
                    // arg1 is read against the maximum of PROGRESSBAR_MAX; for example, arg1 = 40
                    // shows the bar at 40 of 100.
                    mProgressBar.setProgress(progress);
                    mProgressBarText.setText(getResources().getString(R.string.cleaning_cache));
                    mProgressBar.setVisibility(View.VISIBLE);
                    // The view is set again on each message, because the same toast and view are
                    // also used for the version message.
                    toast.setView(mView);
                    mProgressBar.setMax(PROGRESSBAR_MAX);
                    toast.show();
                    LogUtil.d(TAG, "clean  handler progress=" + progress);
                    break;

                case HANDLE_MSG_COMPLETE: // complete
                    mProgressBarText.setText(getResources().getString(R.string.clean_cache));
                    // Hides the bar so only the centred completion text shows in the short toast.
                    mProgressBar.setVisibility(View.GONE);
                    mProgressBarText.setGravity(Gravity.CENTER);
                    toast.setView(mView);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Show newest code to check view .
     */
    private void showdDetection() {
        // Compares only cached codes and makes no request; for example, with local code 12 and no
        // reply yet, 0 > 12 is false and the "newest version" toast appears.
        if(Network.checkNetWork(this)) {
            if (mNewVerCode > mLocalVerCode) {
                showUpdateDialog();
            } else {
                // Reuses the cache toast layout with its bar hidden to show a centred text-only
                // message.
                mProgressBar.setVisibility(View.GONE);
                mProgressBarText.setText(getResources().getText(R.string.newest_versioncode));
                mProgressBarText.setGravity(Gravity.CENTER);
                toast.setView(mView);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            Toast.makeText(this, R.string.no_network_versioncode, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * show update dialog.
     */
    private void showUpdateDialog() {
        // Checks the network again because the dialog leads straight to a download.
        if(Network.checkNetWork(this)) {
            // This local layout shadows the field of the same name, which showDownloadDialog uses.
            LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.app_version_update_prompt_dialog, null);
            CheckBox appCheckBox = (CheckBox) layout.findViewById(R.id.prompt_check);
            // The checkbox and its label in the shared prompt layout are not used on this screen,
            // so both are hidden.
            appCheckBox.setVisibility(View.GONE);
            TextView appCheckBoxText = (TextView) layout.findViewById(R.id.prompt_check_text);
            appCheckBoxText.setVisibility(View.GONE);
            TextView appVer = (TextView) layout.findViewById(R.id.app_version);
            // If either text view is missing from the layout, only a log line is written and no
            // dialog is shown.
            if (appVer == null) {
                LogUtil.i(TAG, "appVer is null");
            } else {
                String appSize = Utils.formatAppSize(mUpdateSize);
                // Fills the version line from the stored new version name and the formatted
                // download size.
                appVer.setText(getResources().getString(R.string.update_version, mNewVerName, appSize));
                TextView appDes = (TextView) layout.findViewById(R.id.app_update_desc);
                if (appDes == null) {
                    LogUtil.i(TAG, "appDes is null");
                } else {
                    appDes.setText(getResources().getString(R.string.app_version_update_sumary_title)
                            + mUpdateInfo);
                    DoovAlertDialogManager dialogMgr = new DoovAlertDialogManager(this, true);
                    dialogMgr.setDivider(false);
                    // The dialog is taken from the manager before the content and buttons are set;
                    // both button handlers close this instance.
                    updateDialog = dialogMgr.getDialog();
                    dialogMgr.setDialogContentView(layout);
                    dialogMgr.setRightButton(R.string.app_version_update, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean bNeedRemind = getDownloadRemindMobileNet(SettingActivity.this);
                            NetConnectionTypeUtil.NetType ntype = mRequest.getCurrentNetType();
                            FileCacheUtils fileUtils = new FileCacheUtils(SettingActivity.this);
                            // Builds the path as download directory + "/" + package + "_" +
                            // version name + ".apk"; for a version name of 2.1 the file ends in
                            // "_2.1.apk".
                            mDownloadDir = fileUtils.getDownloadDirectory() + "/"
                                    + getPackageName() + "_" + mAppEntry.getVersionName() + ".apk";
                            final String appStoreUrl = mAppEntry.getDownloadUrl();
                            // Warns only when the reminder is on and the connection is neither
                            // WIFI nor NONE; with no network the download is requested directly.
                            if (bNeedRemind && (ntype != NetConnectionTypeUtil.NetType.WIFI)
                                    && ntype != NetConnectionTypeUtil.NetType.NONE) {
                                RemindOperate remindOperate = new RemindOperate(RemindOperate.TYPE_DOWNLOAD, appStoreUrl,
                                        SettingActivity.this, new RemindOperate.RemindListener() {
                                            @Override
                                            public void onClick(int result, Object data, Activity act) {
                                                // On RESULT_OK the download starts as it does
                                                // without the warning; any other result passes the
                                                // prompt's activity to Utils.setWifiLink.
                                                if (result == RemindOperate.RESULT_OK) {
                                                    mRequest.getFileFromUrl(appStoreUrl, mDownloadDir, 2, false,
                                                            SettingActivity.this);
                                                    showDownloadDialog();
                                                } else {
                                                    Utils.setWifiLink(act);
                                                }
                                            }
                                        });
                                // The download dialog appears only after the user confirms the
                                // warning, not when the prompt opens.
                                remindOperate.excute();
                            } else {
                                // Progress and completion come back through
                                // receiveFileDownloadInfo, because this activity is passed as the
                                // callback.
                                mRequest.getFileFromUrl(appStoreUrl, mDownloadDir,
                                        2, false, SettingActivity.this);
                                showDownloadDialog();
                            }
                            // Closes the update prompt right after the click on both paths; the
                            // warning prompt, if shown, continues on its own.
                            updateDialog.dismiss();
                        }
                    });
                    dialogMgr.setLeftButton(R.string.app_version_no_update, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateDialog.dismiss();
                        }
                    });
                    updateDialog.show();
                }
            }
        } else {
            Toast.makeText(this, R.string.no_network_versioncode, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void informInitComplete(ResultCode result) {
        // Starts the version query only after the request layer reports successful setup; this
        // activity is passed as the listener for the answer.
        if (result.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            if (mRequest != null) {
                mRequest.getAppStoreNewVersion(this);
            }
        } else if (result.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET || result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
                || result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL || result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {

            // On network-type failures the label falls back to the installed version name; other
            // failure codes leave the label unchanged.
            mVersionPreference.setVerName(mLocalVerName);
        }

    }

    @Override
    public void receiveDetailAppInfo(int requestType, String appPackage, AppEntry appInfo, ResultCode result) {
        // Checks the same network failures as informInitComplete before looking at a successful
        // reply.
        if (result.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET || result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
                || result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL || result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {

            mVersionPreference.setVerName(mLocalVerName);
        } else if (result.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            // A successful reply with no entry leaves the stored new-version fields untouched and
            // shows the local version name.
            if (appInfo == null) {
                mVersionPreference.setVerName(mLocalVerName);
                LogUtil.i(TAG, "appInfo is null ");
            } else {
                mNewVerName = appInfo.getVersionName();
                mNewVerCode = appInfo.getVersionCode();
                mUpdateInfo = appInfo.getUpdateInfo();
                mUpdateSize = appInfo.getSize();
                mAppEntry = appInfo;
                // The label shows the server name only when its code is strictly higher; for
                // example, local 12 and server 13 shows the new name, while server 12 shows the
                // local name.
                if (mNewVerCode > mLocalVerCode) {
                    mVersionPreference.setVerName(mNewVerName);
                } else {
                    mVersionPreference.setVerName(mLocalVerName);
                }
            }
        }
    }

    @Override
    public void receiveFileDownloadInfo(FileDownloadInfo downloadInfo, ResultCode result) {
        if (result.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            // Only a completed download is checked; the signature must match before anything is
            // installed.
            if (downloadInfo.mAction == FileDownloadInfo.ACTION_COMPLETE) {
                if (isSignedAsInstalledApp(mDownloadDir)) {
                    // mDownloadTex exists at this point because showDownloadDialog ran when the
                    // download started.
                    mDownloadTex.setText(getResources().getText(R.string.install_new_verion));
                    oneTaskInstall();
                } else {
                    if ( mDownloadDialog != null && mDownloadDialog.isShowing() ) {
                        mDownloadDialog.dismiss();
                    }
                    // A file whose signature does not match is deleted and nothing is installed.
                    new File(mDownloadDir).delete();
                    LogUtil.i(TAG, "appStore update package signature mismatch");
                }
            } else if (downloadInfo.mAction == FileDownloadInfo.ACTION_FAIL) {
                if ( mDownloadDialog != null && mDownloadDialog.isShowing() ) {
                    mDownloadDialog.dismiss();
                }
                LogUtil.i(TAG, "appStore download fail");
            }
        } else {
            if ( mDownloadDialog != null && mDownloadDialog.isShowing() ) {
                mDownloadDialog.dismiss();
            }
            LogUtil.i(TAG, "appStore receiveFileDownloadInfo error");
        }
    }

    /**
     * Returns true only when the APK at apkPath parses, declares this app's package name, and
     * carries exactly the same set of signatures as the installed app.
     */
    private boolean isSignedAsInstalledApp(String apkPath) {
        if (apkPath == null) {
            return false;
        }
        PackageInfo archiveInfo = mPm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        // Any unreadable archive, a different package name, or an archive with no signatures ends
        // the check with false before the installed app is looked up.
        if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)
                || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo ownInfo = mPm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (ownInfo.signatures == null || ownInfo.signatures.length == 0) {
                return false;
            }
            // Compares sets, so order and duplicates do not matter; for example, installed {A}
            // against archive {A, B} gives false, while {A, B} against {B, A} gives true.
            return new HashSet<Signature>(Arrays.asList(ownInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * install new version .
     */
    private void oneTaskInstall() {
        // Clears the stored preferences before installing; the handler clears them again after the
        // result arrives.
        Utils.clearSharedPreference(this);
        // The install runs on a worker thread so the UI thread is not blocked, and its result goes
        // back through mhandler to the UI thread.
        new Thread(new Runnable() {
            public void run() {
                boolean installResult = PackageExcuteTool.installApp(mDownloadDir);
                Message message = mhandler.obtainMessage(INSTALL_RESULT_MSG);
                // Converts the boolean into the INSTALL_RESULT codes that mhandler switches on.
                message.arg1 = installResult ? INSTALL_RESULT_SUCCESS : INSTALL_RESULT_FAIL;
                message.sendToTarget();
                LogUtil.i(TAG, " appstore install is not autoInstall");
            }
        }).start();
    }

    private void showDownloadDialog() {
        // A new builder and layout are made on each download, and mDownloadTex is repointed to the
        // new text view.
        mInstallBuilder = new AlertDialog.Builder(this);
        layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_appstore_install, null);
        mDownloadTex = (TextView) layout.findViewById(R.id.dialog_download_text);
        mDownloadTex.setText(getResources().getString(R.string.download_new_verion));
        mInstallBuilder.setView(layout);
        // The dialog cannot be cancelled by the user; only the download and install callbacks
        // dismiss it.
        mInstallBuilder.setCancelable(false);
        mDownloadDialog = mInstallBuilder.create();
        mDownloadDialog.show();
        // The size is applied after show(), which stretches the dialog window to the full display
        // width and height.
        WindowManager.LayoutParams params = mDownloadDialog.getWindow().getAttributes();
        Display defDisplay = getWindowManager().getDefaultDisplay();
        params.width = defDisplay.getWidth();
        params.height = defDisplay.getHeight();
        mDownloadDialog.getWindow().setAttributes(params);
    }
}
