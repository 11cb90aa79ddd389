/*
 * Shows one welfare event, with its poster, title, linked app, reward, intro, rule, contact and
 * date sections or an H5 page, above an install button driven by the download manager. onCreate
 * reads the event id and three UI ids from the launching intent and keeps the content hidden
 * behind a hint view. When informInitComplete reports success, the details are requested, and
 * receiveDetailWelfareInfo fills the views and wires the button to the linked app's package state.
 * Later state changes come back through packageStateChange. onDestroy unregisters, releases the
 * WebView and clears the WebView config callback through reflection.
 */
package com.jalbelia.appstore.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.WelfareEntry;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.appstore.notification.NotificationSetup;
import com.jalbelia.appstore.utils.LogUtil;
import com.jalbelia.appstore.utils.Utils;
import com.jalbelia.appstore.views.InstallButton;
import com.jalbelia.common.imageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.text.DecimalFormat;

/**
 * Acts as the detail-request callback and as the download-status listener, so both network results
 * and package state changes arrive here.
 */
public class WelfareDetailsActivity extends BaseActivity implements INetRequest.IDetailWelfareListener,
        IDownloadRequest.IStatusListener {

    private static final String TAG = "com.jalbelia.appstore.activities.WelfareDetailsActivity";

    /**
     * Used when the intent has no APP_APPENTRY extra; every detail request is skipped while mId
     * holds this value.
     */
    private static final int GET_ID_FAIL = -1;

    /**
     * Read from the intent in initView; the last three default to 0 and are passed unchanged to
     * every getWelfareDetailInfo call.
     */
    private int mId, mUiFstId, mUiFstNetId, mUiBannerPos;

    /**
     * The application context set in initView; installApp and openApp are given this rather than
     * the activity.
     */
    private Context mContext;

    /**
     * Null until a successful detail response, so updateProgressButton shows the over label before
     * then.
     */
    private WelfareEntry mWelfareEntry;

    /**
     * Set from the loaded event's app and again by the OnProgressClickListenner constructor; while
     * null, the install button is never wired up.
     */
    private AppEntry mAppEntry;

    private InstallButton mButton;

    private ImageView mWelfarePoster;

    private TextView mWelfareSlogan;

    private RelativeLayout mRootLayout;

    private RelativeLayout mButtonLayout;

    private ScrollView mScrollView;

    private ImageView mAppIcon;

    private RatingBar mAppRating;

    private TextView mAppSize;

    private TextView mAppDesc;

    private TextView mAppName;

    private RelativeLayout mAppItemLayout;

    private TextView mDetailsRewards;

    private TextView mDetailsIntro;

    private TextView mDetailsRules;

    private TextView mDetailsContact;

    private TextView mDetailsDeadline;

    private LinearLayout mLayoutRewards, mLayoutIntro, mLayoutRules, mLayoutContact,
            mLayoutDeadline;

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welfare_details);
        setActionBarTitle(R.string.welfare_details_activity);
        // The app-item and description views are looked up before anything can fill them in
        // receiveDetailWelfareInfo.
        findAppItemView();
        findDescprionView();
        mWelfarePoster = (ImageView)findViewById(R.id.welfare_details_poster);
        mWelfareSlogan = (TextView)findViewById(R.id.welfare_details_slogan);
        mScrollView = (ScrollView)findViewById(R.id.welfare_details);
        mButton = (InstallButton)findViewById(R.id.install_button);
        mButtonLayout = (RelativeLayout)findViewById(R.id.layout_button);
        mRootLayout = (RelativeLayout)findViewById(R.id.welfare_root_layout);
        Intent intent = getIntent();
        // Only stores ids here; the first request waits for informInitComplete.
        initView(intent);

        setScrollViewHeight();
        // Kept hidden until a successful response makes it visible, so empty sections never show.
        mScrollView.setVisibility(View.GONE);
        addHintView(findViewById(R.id.welfare_root_layout), initHintView());
        // The application's window manager is handed to the reflected callback; onDestroy later
        // passes null to drop it.
        setConfigCallback((WindowManager)getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE));

    }

    // Sets the window manager of WebView's static config callback through reflection
    public void setConfigCallback(WindowManager windowManager) {

        Field field;

        try {
            // Each lookup uses the type of the field found one step before, walking WebView to its
            // core, its frame and then the static callback.
            field = WebView.class.getDeclaredField("mWebViewCore");

            field = field.getType().getDeclaredField("mBrowserFrame");

            field = field.getType().getDeclaredField("sConfigCallback");

            field.setAccessible(true);

            // The callback field is static, so it is read with a null receiver.
            Object configCallback = field.get(null);

            // If no callback instance exists yet, there is no window manager to replace.
            if (null == configCallback) {
                return;
            }

            field = field.getType().getDeclaredField("mWindowManager");

            field.setAccessible(true);

            // Any missing field or access error throws into the empty catch, so on platforms
            // without this field chain the method does nothing.
            field.set(configCallback, windowManager);

        } catch (Exception e) {
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The ids are replaced and the new event's details are requested at once, as the refresh
        // button does.
        initView(intent);
        // setIntent is not called, so getIntent() in the back and home handlers still returns the
        // launching intent.
        if (mId != GET_ID_FAIL) {
            showloading();
            mRequest.getWelfareDetailInfo(mId, mUiFstId, mUiFstNetId, mUiBannerPos, this);
        }
    }

    private void initView(Intent intent) {
        // A missing event id becomes GET_ID_FAIL, which blocks every later request.
        mId = intent.getIntExtra(BaseApplication.APP_APPENTRY, GET_ID_FAIL);
        mUiFstId = intent.getIntExtra(BaseApplication.APP_UIFSTID, 0);
        mUiFstNetId = intent.getIntExtra(BaseApplication.APP_UIFSTNETID, 0);
        mUiBannerPos = intent.getIntExtra(BaseApplication.APP_UIBANNERPOS, 0);
        mContext = getApplicationContext();
    }

    private void setupInstallProgress() {
        // The button is drawn from the current state first, so it is correct before any change
        // event arrives.
        int statue = mDownloadRequest.getPackageState(mAppEntry);
        updateProgressButton(mAppEntry, mButton, statue);
        // The button is registered as the listener object, and packageStateChange receives it back
        // as obj.
        mDownloadRequest.registerChangeListener(this, mButton, mAppEntry, this);
        mButton.setDownloadOnClickListener(new OnProgressClickListenner(mAppEntry));

    }

    /**
     * Progress look, used while a download waits, runs or is paused.
     */
    private void setButtonProgressBackground(InstallButton button) {
        button.setProgressBackground(getResources().getDrawable(R.drawable.bottom_button_backgroud));
        button.setProgressDrawable(getResources().getDrawable(R.drawable.bottom_progress_selector));
    }

    /**
     * Plain look, used for every state that shows no partial progress.
     */
    private void setButtonInitBackground(InstallButton button) {
        button.setProgressBackground(getResources().getDrawable(R.drawable.fastinstall_button));
    }

    private void updateProgressButton(AppEntry appEntry, InstallButton button, int statue) {
        // Any status not listed here leaves the button untouched.
        switch (statue) {
            case AppEntry.STATUS_DISPLAY:
            case AppEntry.STATUS_DOWNLOAD_FAIL:
                // Max and current progress both pass through the same conversion of the app's size
                // and process values, so the bar shows their ratio.
                button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                button.setProgress(0);
                setButtonInitBackground(button);
                // The join label needs a loaded event with more than 0 remaining days; 0 days or
                // no event yet gives the over label.
                if (mWelfareEntry != null && mWelfareEntry.getRemainDays() > 0) {
                    button.setText(R.string.join_button);
                } else {
                    button.setText(R.string.over_button);
                }
                break;

            case AppEntry.STATUS_NEWVERSION:
                button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                button.setProgress(0);
                setButtonInitBackground(button);
                button.setText(R.string.update_text);
                break;

            case AppEntry.STATUS_WAITDOWNLOAD:
                button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                button.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()), false);
                setButtonProgressBackground(button);
                button.setText(R.string.wait_downlaod_text);
                break;

            case AppEntry.STATUS_DOWNLOADING:
                button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                button.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()));
                setButtonProgressBackground(button);
                // Only progress and background change here; the text is not set in this branch.
                break;

            case AppEntry.STATUS_PAUSE:
                button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                button.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()), false);
                setButtonProgressBackground(button);
                button.setText(R.string.continue_text);
                break;

            case AppEntry.STATUS_DOWNLOADED:
                button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                // Progress is set to the size itself, so the bar is full.
                button.setProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                setButtonInitBackground(button);
                button.setText(R.string.installed_text);
                break;

            case AppEntry.STATUS_WAITINSTALL:
            case AppEntry.STATUS_INSTALLING:
                button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                button.setProgress(0);
                setButtonInitBackground(button);
                button.setText(R.string.installing_text);
                break;

            case AppEntry.STATUS_INSTALLED:
                button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                button.setProgress(0);
                setButtonInitBackground(button);
                button.setText(R.string.open_text);
                break;
        }
    }

    @Override
    public void packageStateChange(Object obj, AppEntry appEntry) {
        // obj is the InstallButton given to registerChangeListener in setupInstallProgress.
        InstallButton button = (InstallButton)obj;
        int statue = mDownloadRequest.getPackageState(appEntry);
        updateProgressButton(appEntry, button, statue);
        // Called on every state change; the download manager decides whether a pause toast
        // applies.
        mDownloadRequest.showPauseToast(this, appEntry);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the search action handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.app_search_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            BaseApplication.startSearchActivity(this);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            Intent intent = getIntent();
            // Opened from a push notification, home closes this screen and opens the store's main
            // screen instead of returning to whatever lay beneath; -1 means the extra is missing.
            if (intent != null
                    && NotificationSetup.TYPE_PUSH == intent.getIntExtra(NotificationSetup.NOTIFICATION_TYPE, -1)) {
                finish();
                BaseApplication.startAppStoreActivity(this);
                return true;
            }
        }
        // The search item is handled above; home outside the push case and all other items go to
        // the base class.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back from a push-opened screen takes the same route to the store as the home button.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Intent intent = getIntent();
            if (intent != null
                    && NotificationSetup.TYPE_PUSH == intent.getIntExtra(NotificationSetup.NOTIFICATION_TYPE, -1)) {
                finish();
                BaseApplication.startAppStoreActivity(this);
                return true;
            }
        }
        // All other keys, and back outside the push case, go to the base class.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Looks up the linked-app row; setAppItemView fills it once the event has loaded.
     */
    private void findAppItemView() {
        mAppItemLayout = (RelativeLayout)findViewById(R.id.welfare_app_item_layout);
        mAppIcon = (ImageView)findViewById(R.id.welfare_app_icon);
        mAppRating = (RatingBar)findViewById(R.id.welfare_app_rb_stars);
        mAppSize = (TextView)findViewById(R.id.welfare_app_mb_total);
        mAppDesc = (TextView)findViewById(R.id.welfare_app_desc);
        mAppName = (TextView)findViewById(R.id.welfare_app_name);
    }

    private void setAppItemView() {
        // Requires mAppEntry to be set; it is only called after a successful response has assigned
        // it.
        ImageLoader.getInstance().displayImage(mAppEntry.getIconUrl(), mAppIcon, mAppIconOptions);
        mAppName.setText(mAppEntry.getName());
        mAppRating.setRating((float)mAppEntry.getScore());
        // Bytes to megabytes, with the cast first so the fraction survives; 1,572,864 bytes gives
        // 1.5.
        float appSize = (float)mAppEntry.getSize() / (1024 * 1024);
        // Always two decimals with at least one integer digit: 1.5 shows as 1.50MB and 0.5 as
        // 0.50MB.
        mAppSize.setText(new DecimalFormat("##0.00").format(appSize) + "MB");
        mAppDesc.setText(mAppEntry.getBrief());
        mAppItemLayout.setOnClickListener(mAppItemClickListener);
    }

    /**
     * The layouts are kept apart from their texts so a whole section, heading included, can be
     * hidden.
     */
    private void findDescprionView() {
        mLayoutRewards = (LinearLayout)findViewById(R.id.layout_activity_awards);
        mDetailsRewards = (TextView)findViewById(R.id.details_activity_awards);
        mLayoutDeadline = (LinearLayout)findViewById(R.id.layout_activity_deadline);
        mDetailsDeadline = (TextView)findViewById(R.id.details_activity_deadline);
        mLayoutIntro = (LinearLayout)findViewById(R.id.layout_activity_intro);
        mDetailsIntro = (TextView)findViewById(R.id.details_activity_intro);
        mLayoutRules = (LinearLayout)findViewById(R.id.layout_activity_rules);
        mDetailsRules = (TextView)findViewById(R.id.details_activity_rules);
        mLayoutContact = (LinearLayout)findViewById(R.id.layout_activity_contact);
        mDetailsContact = (TextView)findViewById(R.id.details_activity_contact);
        // Shown instead of the text sections when the event has an H5 URL.
        mWebView = (WebView)findViewById(R.id.layout_WebView);
    }

    private View.OnClickListener mAppItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (mAppEntry != null) {
                // Marks the app as opened from welfare details before handing it to the app detail
                // screen.
                mAppEntry.setUiFstId(INetRequest.APPTYPE_WELFARE_DETAILS);
                BaseApplication.startApplicationDetailActivity(WelfareDetailsActivity.this,
                        mAppEntry);
            }
        }
    };

    @Override
    public void informInitComplete(ResultCode errorCode) {
        // The base class handles the init result before the detail request is made.
        super.informInitComplete(errorCode);
        if (errorCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            if (mId != GET_ID_FAIL) {
                // The first detail request goes out only after init succeeds and an event id was
                // given.
                mRequest.getWelfareDetailInfo(mId, mUiFstId, mUiFstNetId, mUiBannerPos, this);
            }
        }
        // Runs for success and failure alike; the base class decides what to show.
        showErrorMessage(errorCode, true);
    }

    @Override
    public void receiveDetailWelfareInfo(WelfareEntry welfareEntry, ResultCode errorCode) {

        // On any non-success result, or a null entry, the views keep their previous state.
        if (errorCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            if (welfareEntry != null) {
                mWelfareEntry = welfareEntry;
                mAppEntry = welfareEntry.getApp();
                // Each text field counts as absent when it is null, the literal string "null", or
                // empty; its whole section is then hidden.
                if (welfareEntry.getPreviewUrl() != null
                        && !"null".equals(welfareEntry.getPreviewUrl())
                        && !"".equals(welfareEntry.getPreviewUrl())) {
                    mWelfarePoster.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(welfareEntry.getPreviewUrl(),
                            mWelfarePoster, mOtherOptions);
                } else {
                    mWelfarePoster.setVisibility(View.GONE);
                }

                // The event name fills the title line under the poster.
                mWelfareSlogan.setText(welfareEntry.getName());

                // Needs mAppEntry to have been assigned just above.
                setAppItemView();

                if (welfareEntry.getReward() != null && !"null".equals(welfareEntry.getReward())
                        && !"".equals(welfareEntry.getReward())) {
                    mLayoutRewards.setVisibility(View.VISIBLE);
                    mDetailsRewards.setText(welfareEntry.getReward());
                } else {
                    mLayoutRewards.setVisibility(View.GONE);
                }

                if (welfareEntry.getIntroduce() != null && !"null".equals(welfareEntry.getIntroduce())
                        && !"".equals(welfareEntry.getIntroduce())) {
                    mLayoutIntro.setVisibility(View.VISIBLE);
                    mDetailsIntro.setText(welfareEntry.getIntroduce());
                } else {
                    mLayoutIntro.setVisibility(View.GONE);
                }

                if (welfareEntry.getRule() != null && !"null".equals(welfareEntry.getRule())
                        && !"".equals(welfareEntry.getRule())) {
                    mLayoutRules.setVisibility(View.VISIBLE);
                    mDetailsRules.setText(welfareEntry.getRule());
                } else {
                    mLayoutRules.setVisibility(View.GONE);
                }

                if (welfareEntry.getContact() != null && !"null".equals(welfareEntry.getContact())
                        && !"".equals(welfareEntry.getContact())) {
                    mLayoutContact.setVisibility(View.VISIBLE);
                    mDetailsContact.setText(welfareEntry.getContact());
                } else {
                    mLayoutContact.setVisibility(View.GONE);
                }

                if (welfareEntry.getEndTime() != null && !"null".equals(welfareEntry.getEndTime())
                        && !"".equals(welfareEntry.getEndTime())) {
                    mLayoutDeadline.setVisibility(View.VISIBLE);
                    // Only the end time is checked; the start time is joined in as it comes, with
                    // the localized "to" between the two.
                    mDetailsDeadline.setText(welfareEntry.getStartTime() + " "
                            + getResources().getString(R.string.to) + " " + welfareEntry.getEndTime());
                } else {
                    mLayoutDeadline.setVisibility(View.GONE);
                }

                // An H5 URL overrides all five text sections, which are hidden even if filled
                // above, and the page loads with caching turned off.
                if (welfareEntry.getH5Url() != null && !"null".equals(welfareEntry.getH5Url())
                        && !"".equals(welfareEntry.getH5Url())) {
                    mLayoutRewards.setVisibility(View.GONE);
                    mLayoutIntro.setVisibility(View.GONE);
                    mLayoutRules.setVisibility(View.GONE);
                    mLayoutContact.setVisibility(View.GONE);
                    mLayoutDeadline.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                    mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    mWebView.loadUrl(welfareEntry.getH5Url());
                } else {
                    mWebView.setVisibility(View.GONE);
                }

                // The loaded event is passed to the download manager before the content is shown.
                mDownloadRequest.addAccessBaseEntry(welfareEntry);
                // The only place the content becomes visible.
                mScrollView.setVisibility(View.VISIBLE);
            }
        }

        // Outside the success check, so a failed refresh still wires the button to an app from an
        // earlier successful load.
        if (mAppEntry != null) {
            setupInstallProgress();
        }

        // false here, unlike the true passed after init.
        showErrorMessage(errorCode, false);
    }

    /**
     * Fits the scroll view into the space the bottom button bar leaves free.
     */
    private void setScrollViewHeight() {
        mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams lp = mScrollView.getLayoutParams();
                // With a 1800-pixel root and a 150-pixel button bar, the scroll view gets 1650
                // pixels. The listener is never removed, so this runs on every layout pass.
                lp.height = mRootLayout.getHeight() - mButtonLayout.getHeight();
                LogUtil.i(TAG, "mRootLayout.getHeight() = " + mRootLayout.getHeight()
                        + ", mButtonLayout.getHeight() = " + mButtonLayout.getHeight());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no state change reaches a button that is being torn down.
        mDownloadRequest.unRegisterChangeListener(this);
        
        if (mWebView != null) {
            // Child views are removed before the WebView is destroyed, and both happen before
            // super.onDestroy.
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        super.onDestroy(); //super destroy after webView being released
        // Clears the window manager set in onCreate from the static WebView callback.
        setConfigCallback(null);
    }

    /**
     * Turns a tap into the action that fits the app's current package state.
     */
    private class OnProgressClickListenner implements View.OnClickListener {

        public OnProgressClickListenner(AppEntry appEntry) {
            // Writes the outer activity's mAppEntry, so onClick reads that shared field, not a
            // copy.
            mAppEntry = appEntry;
        }

        @Override
        public void onClick(View v) {
            // The state is read again on each tap rather than cached, so the action always follows
            // the latest download state.
            int statue = mDownloadRequest.getPackageState(mAppEntry);
            switch (statue) {
                case AppEntry.STATUS_DISPLAY:
                case AppEntry.STATUS_PAUSE:
                case AppEntry.STATUS_NEWVERSION:
                case AppEntry.STATUS_DOWNLOAD_FAIL:
                    // The queue is started before the app is added to it; display, pause, new
                    // version and failed states all begin or resume the download.
                    mDownloadRequest.startDownloadQueue();
                    mDownloadRequest.startDownload(mAppEntry, WelfareDetailsActivity.this, true);
                    break;
                case AppEntry.STATUS_DOWNLOADING:
                case AppEntry.STATUS_WAITDOWNLOAD:
                    // A tap while waiting or downloading pauses it.
                    mDownloadRequest.pauseDownload(mAppEntry);
                    break;
                case AppEntry.STATUS_DOWNLOADED:
                    mDownloadRequest.installApp(mAppEntry, mContext);
                    break;
                // Waiting-to-install and installing states fall through with no action.
                case AppEntry.STATUS_INSTALLED:
                    mDownloadRequest.openApp(mAppEntry, mContext);
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the hint view's refresh button is handled; other ids are ignored.
        if (R.id.hint_refresh_button == view.getId()) {
            if (mId != GET_ID_FAIL) {
                // Shows the loading hint, then repeats the same request made after init.
                showloading();
                mRequest.getWelfareDetailInfo(mId, mUiFstId, mUiFstNetId, mUiBannerPos, this);
            }
        }
    }

}
