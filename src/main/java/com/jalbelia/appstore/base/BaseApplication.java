/*
 * Application subclass created once per process that keeps itself in a static field and builds
 * three shared services when it starts: a download request object, an account binding service and
 * the global image loader setup. Screens and services reach these through static getters. They
 * open the store's activities through static helpers that pack intent extras under the key
 * constants declared here, so the sending and receiving side must use the same keys. The activity
 * helpers catch only ActivityNotFoundException and log it, so any other launch error reaches the
 * caller.
 */
package com.jalbelia.appstore.base;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.jalbelia.appstore.activities.AppClassifyActivity;
import com.jalbelia.appstore.activities.AppStoreActivity;
import com.jalbelia.appstore.activities.ApplicationDetailActivity;
import com.jalbelia.appstore.activities.ExploreDetailsActivity;
import com.jalbelia.appstore.activities.SearchActivity;
import com.jalbelia.appstore.activities.WelfareDetailsActivity;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.ClassifyEntry;
import com.jalbelia.appstore.beans.ExploreEntry;
import com.jalbelia.appstore.beans.WelfareEntry;
import com.jalbelia.appstore.factory.BindAccountService;
import com.jalbelia.appstore.manager.AutoUpdateDownloadService;
import com.jalbelia.appstore.manager.DownloadUpdateManager;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.common.imageloader.cache.disc.naming.Md5FileNameGenerator;
import com.jalbelia.common.imageloader.core.ImageLoader;
import com.jalbelia.common.imageloader.core.ImageLoaderConfiguration;
import com.jalbelia.common.imageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;

public class BaseApplication extends Application {

    /**
     * Intent extra keys shared between the launch helpers below and the screens that read them;
     * changing a value breaks the receiving side quietly, since a missing extra just reads as its
     * default.
     */
    public static final String PUSH_ENTRY = "service_push";
    public static final String PUSH_ACTION = "push_action";
    public static final String APP_APPENTRY = "app_appentry";

    public static final String APP_WELFARE = "app_welfare";
    public static final String APP_EXPLORE = "app_explore";

    public static final String APP_LIST_TYPE = "app_list_type";
    public static final String APP_LIST_TITLE = "app_list_title";
    public static final String APP_CLASSIFY = "app_classify";
    public static final String APP_CLASSIFY_ID = "app_classify_id";
    public static final String APP_CLASSIFY_TYPE = "app_classify_type";
    public static final String APP_SECOND_CLASSIFY_LIST = "app_second_classify_list";
    public static final String APP_SECOND_CLASSIFY_CURRENT_ITEM = "app_second_classify_current_item";

    public static final String APP_UIFSTID = "uifst_id";
    public static final String APP_UIFSTNETID = "uifstnet_id";
    public static final String APP_UIBANNERPOS = "banner_pos";

    /**
     * List-type codes 1 to 4; nothing in this class reads them.
     */
    public static final int REQUISITE_APP_LIST = 1;
    public static final int NEW_APP_LIST = 2;
    public static final int CASUAL_APP_LIST = 3;
    public static final int CHILDREN_APP_LIST = 4;

    private IDownloadRequest mDownloadUpdateManager;

    /**
     * Set in onCreate and never cleared, so getContext() returns null only before the Application
     * has been created.
     */
    private static BaseApplication mContext;

	private BindAccountService mService;
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the services below are built, so anything those calls reach through
        // getContext() already sees this instance.
        mContext = this;
        mDownloadUpdateManager = DownloadUpdateManager.getDownloadRequest(this);
		mService = BindAccountService.getInstance(mContext);
        initImageLoader(this);
    }

    public static IDownloadRequest getDownloadUpdateRequest(Context context) {
        // Casts the application context, so this throws ClassCastException if the process's
        // Application is not a BaseApplication; the field returned is the one built in onCreate.
        BaseApplication application = (BaseApplication) context.getApplicationContext();
        return application.mDownloadUpdateManager;
    }

    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
                context);
        // Thread.NORM_PRIORITY is 5, so loader threads run at priority 3, below normal work.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        // Keeps only one decoded size per image in the memory cache, so a second size for the same
        // image replaces the first instead of adding to memory use.
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 50 * 1024 * 1024 = 52,428,800 bytes.
        config.diskCacheSize(50 * 1024 * 1024); // 50 M 硬盘缓存空间
        // LIFO loads the most recently requested images first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        // ImageLoader is a process-wide singleton, so this must run before any image display call.
        ImageLoader.getInstance().init(config.build());
    }

    public static BaseApplication getContext() {
        return mContext;
    }

    public static void startExploreDetailsActivity(Context context, ExploreEntry entry) {
        try {
            Intent intent = new Intent(context, ExploreDetailsActivity.class);
            // REORDER_TO_FRONT brings an existing instance of the screen in the task forward
            // instead of stacking a new one; every launcher here uses it except
            // startApplicationDetailActivity.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Unlike startWelfareDetailsActivity there is no null check, so a null entry still
            // opens the screen with a null extra.
            intent.putExtra(APP_EXPLORE, entry);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    public static void startWelfareDetailsActivity(Context context, WelfareEntry entry) {
        // A null entry opens nothing and logs nothing.
        if (entry == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, WelfareDetailsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Sends only the id under APP_APPENTRY, while startApplicationDetailActivity puts a
            // whole AppEntry under the same key, so each receiving screen must read that key as a
            // different type.
            intent.putExtra(APP_APPENTRY, entry.getId());
            intent.putExtra(APP_UIFSTID, entry.getUiFstId());
            // Net id and banner position are always sent as a fixed 0 from this helper.
            intent.putExtra(APP_UIFSTNETID, 0);
            intent.putExtra(APP_UIBANNERPOS, 0);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    public static void startSearchActivity(Context context) {
        try {
            Intent intent = new Intent(context, SearchActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void startAppStoreActivity(Context context) {
        try {
            Intent intent = new Intent();
            intent.setClass(context, AppStoreActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    public static void startAppClassifyActivity(Context context, ArrayList<ClassifyEntry> entries, String listTitle,
            int classifyType, int classifyId, int currentItem) {
        try {
            Intent intent = new Intent(context, AppClassifyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra(BaseApplication.APP_LIST_TITLE, listTitle);
            intent.putExtra(BaseApplication.APP_CLASSIFY_TYPE, classifyType);
            intent.putExtra(BaseApplication.APP_CLASSIFY_ID, classifyId);
            intent.putExtra(BaseApplication.APP_SECOND_CLASSIFY_CURRENT_ITEM, currentItem);
            // The ArrayList goes in as a Serializable extra, so every ClassifyEntry in it must be
            // serializable when the intent is marshalled.
            intent.putExtra(BaseApplication.APP_SECOND_CLASSIFY_LIST, entries);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            e1.printStackTrace();
        }

    }

    public static void startApplicationDetailActivity(Context context, AppEntry entry) {
        try {
            // No reorder flag here, so this call does not bring an already open detail screen
            // forward.
            Intent intent = new Intent(context, ApplicationDetailActivity.class);
            intent.putExtra(APP_APPENTRY, entry);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    public static void startAutoUpdateDownloadService(Context context) {
        // No try/catch here, unlike the activity launchers, so any exception from startService
        // goes to the caller.
        Intent autoIntent = new Intent(context, AutoUpdateDownloadService.class);
        context.startService(autoIntent);
    }

	/**
	 * Returns the service built in onCreate; as an instance method it needs the Application
	 * object, for example from getContext().
	 */
	public BindAccountService getAccountService() {
		return mService;
	}
}
