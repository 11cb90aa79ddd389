/*
 * Shows one explore entry as a header (poster, title, intro) above a list of its apps that is
 * fetched in pages of 15. onCreate fills the header from the launching intent. informInitComplete
 * asks for the first page, receiveBaseLstInfo appends each page and decides whether more can be
 * loaded, and onLoadMore asks for the next page starting at the current row count.
 * setRefresh/isRefresh bracket each request so that load-more and the retry button don't start a
 * second one while one is pending. Each row's install button is drawn from the package state,
 * redrawn through packageStateChange, and acted on by OnProgressClickListenner.
 */
package com.jalbelia.appstore.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.adapters.AppBaseAdapter;
import com.jalbelia.appstore.adapters.AppListAdapter;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.beans.ExploreEntry;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.appstore.notification.NotificationSetup;
import com.jalbelia.appstore.utils.LogUtil;
import com.jalbelia.appstore.utils.Utils;
import com.jalbelia.appstore.views.InstallButton;
import com.jalbelia.appstore.views.PullToRefreshListView;
import com.jalbelia.common.imageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements row rendering, list-result delivery, pull-to-refresh and package-status callbacks, so
 * this activity is passed as the listener to the adapter, the list view, mRequest and
 * mDownloadRequest.
 */
public class ExploreDetailsActivity extends BaseActivity implements
        AppBaseAdapter.OnItemRenderListener, INetRequest.IBaseLstListener,
        PullToRefreshListView.IPullToRefreshListViewListener, IDownloadRequest.IStatusListener {
    /**
     * Used only to log the server return when a page fails for a network reason.
     */
    private static final String TAG = "com.jalbelia.appstore.activities.ExploreDetailsActivity";
    private PullToRefreshListView mExploreListView;
    /**
     * The same list object is handed to the adapter when it is created, so later pages must be
     * appended to it, or it must be cleared, but it must never be replaced. Its size is the offset
     * of the next page request.
     */
    private List<BaseEntry> mBaseEntryList = new ArrayList<BaseEntry>();
    /**
     * Created lazily by setAppListAdapter on the first page; after that it is only notified.
     */
    private AppListAdapter mAdapter;
    /**
     * Runs the delayed load-more request on the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Id of the shown entry, taken from the intent; it is the first argument of every page
     * request.
     */
    private int mId;
    private LinearLayout mHeadView;
    private TextView mExploreTitle;
    private ImageView mExplorePoster;
    private TextView mExploreIntro;
    private Context mContext;
    /**
     * Entry from the intent; its ui fields and name go with every page request, and it is recorded
     * through addAccessBaseEntry after each successful page.
     */
    ExploreEntry mExploreEntry;

    @Override
    protected void onNewIntent(Intent intent) {
        // Refills the header from the new entry and loads its rows from offset 0 in place of the
        // old entry's rows. getIntent() still returns the launching intent, because setIntent is
        // not called, so the "notificationType" checks read that intent.
        initView(intent);
        // Clearing before setAppListAdapter makes the adapter, which holds this same list, redraw
        // as empty before the new rows arrive.
        mBaseEntryList.clear();
        setAppListAdapter(mBaseEntryList);
        setRefresh(true);
        mRequest.getExploreDetailAppLst(mId, 0, 15,
                mExploreEntry.getUiFstId(),
                mExploreEntry.getUiFstNetId(),mExploreEntry.getName(),
                mExploreEntry.getUiBannerPos(),this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore_details);
        View parentView = findViewById(R.id.explore_details_root_layout);
        addHintView(parentView, initHintView());
        setActionBarTitle(R.string.explore_details_activity);
        mContext = this;
        mExploreListView = (PullToRefreshListView) this
                .findViewById(R.id.explore_details_activity);
        // Pull-down refresh is switched off, so paging only moves forward through onLoadMore and
        // onRefresh can stay empty.
        mExploreListView.setPullRefreshEnable(false);
        mExploreListView.setPullLoadEnable(true);
        mExploreListView.setPullToRefreshListViewListener(this);
        mHeadView = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.explore_detail_headview, null);
        mExploreTitle = (TextView) mHeadView.findViewById(R.id.explore_detail_title);
        mExplorePoster = (ImageView) mHeadView.findViewById(R.id.explore_detail_poster);
        mExploreIntro = (TextView) mHeadView.findViewById(R.id.explore_intro);
        Intent intent = getIntent();
        // Must run after the three header views are looked up, because initView writes into them.
        initView(intent);
        // The header is added before any adapter is set, which older ListView versions require.
        // The header count then shifts row positions in mOnItemClickListener.
        mExploreListView.addHeaderView(mHeadView);
        mExploreListView.setOnItemClickListener(mOnItemClickListener);
    }

    /**
     * Copies the intent's ExploreEntry into mId and mExploreEntry, then shows or hides each header
     * view. The poster is hidden only when its URL is null, while the title and the intro are
     * hidden when they are null or empty. A null intent leaves the previous entry and header
     * unchanged.
     */
    private void initView(Intent intent) {
        if (intent != null) {
            ExploreEntry entry = (ExploreEntry) intent.
                    getSerializableExtra(BaseApplication.APP_EXPLORE);
            mId = entry.getId();
            mExploreEntry = entry;
            String posterUrl = entry.getPreviewUrl();
            if (posterUrl != null) {
                mExplorePoster.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(posterUrl, mExplorePoster,
                        mOtherOptions);
            } else {
                mExplorePoster.setVisibility(View.GONE);
            }

            String title = entry.getName();
            if (title != null && title.length() >= 1) {
                mExploreTitle.setVisibility(View.VISIBLE);
                mExploreTitle.setText(title);
            } else {
                mExploreTitle.setVisibility(View.GONE);
            }

            String intro = entry.getIntroduce();
            if (intro != null && intro.length() > 0) {
                mExploreIntro.setVisibility(View.VISIBLE);
                mExploreIntro.setText(intro);
            } else {
                mExploreIntro.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the row's AppEntry back from the icon view's tag, then loads both icons and binds the
     * category link. It draws the download button from the current package state and registers
     * that button so later state changes can redraw it.
     */
    @Override
    public void onItemRender(AppBaseAdapter.ViewHolder holderView, int position) {
        final AppListAdapter.AppListViewHolder viewHolder = (AppListAdapter.AppListViewHolder) holderView;
        // set app icon
        final AppEntry appEntry = (AppEntry) viewHolder.mAppListItemView
                .getAppIconView().getTag();
        ImageLoader.getInstance().displayImage(appEntry.getIconUrl(),
                viewHolder.mAppListItemView.getAppIconView(), mAppIconOptions);
        ImageLoader.getInstance().displayImage(appEntry.getExtraIconUrl(),
                viewHolder.mAppListItemView.getAppNotifyIconView(), mDefaultOptions);
        viewHolder.mAppListItemView
        .setAppClassifyOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BaseApplication.startAppClassifyActivity(
                        ExploreDetailsActivity.this, null,
                        appEntry.getCategoryName(), 0,
                        appEntry.getCategoryId(), 0);

            }
        });
        InstallButton button = viewHolder.mAppListItemView
                .getAppDownloadButtonView();
        int state = mDownloadRequest.getPackageState(appEntry);
        updateProgressButton(appEntry, button, state);
        // The button passed here is the object handed back to packageStateChange, which casts it
        // to InstallButton.
        mDownloadRequest.registerChangeListener(this, button, appEntry, this);
        viewHolder.mAppListItemView.getAppDownloadButtonView()
                .setDownloadOnClickListener(
                        new OnProgressClickListenner(appEntry));
    }

    // state is the package state reported by the download request
    private void updateProgressButton(AppEntry appEntry,
            InstallButton button, int state) {
        // Every case sets the maximum progress to the scaled package size. A state not listed here
        // leaves the button as it was.
        switch (state) {
        case AppEntry.STATUS_DISPLAY:
        case AppEntry.STATUS_DOWNLOAD_FAIL:
            button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry
                    .getSize()));
            button.setProgress(0);
            button.setText(R.string.download_text);
            break;
        case AppEntry.STATUS_NEWVERSION:
            button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry
                    .getSize()));
            button.setProgress(0);
            button.setText(R.string.update_text);
            break;
        case AppEntry.STATUS_WAITDOWNLOAD:
            button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry
                    .getSize()));
            // The extra false argument is used for the waiting and paused states, while the
            // downloading state calls the one-argument form and keeps its current text.
            button.setProgress(Utils.convertLongToIntWithScale(appEntry
                    .getProcess()), false);
            button.setText(R.string.wait_downlaod_text);
            break;
        case AppEntry.STATUS_DOWNLOADING:
            button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry
                    .getSize()));
            button.setProgress(Utils.convertLongToIntWithScale(appEntry
                    .getProcess()));
            break;
        case AppEntry.STATUS_PAUSE:
            button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry
                    .getSize()));
            button.setProgress(Utils.convertLongToIntWithScale(appEntry
                    .getProcess()), false);
            button.setText(R.string.continue_text);
            break;
        case AppEntry.STATUS_DOWNLOADED:
            button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry
                    .getSize()));
            // Progress equals size here, so a downloaded package shows a full bar.
            button.setProgress(Utils.convertLongToIntWithScale(appEntry
                    .getSize()));
            button.setText(R.string.installed_text);
            break;
        case AppEntry.STATUS_WAITINSTALL:
        case AppEntry.STATUS_INSTALLING:
            button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry
                    .getSize()));
            button.setProgress(0);
            button.setText(R.string.installing_text);
            break;
        case AppEntry.STATUS_INSTALLED:
            button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry
                    .getSize()));
            button.setProgress(0);
            button.setText(R.string.open_text);
            break;
        }

    }
    /**
     * Re-reads the state from mDownloadRequest instead of relying on the entry's fields, redraws
     * the button, and calls showPauseToast on every change.
     */
    @Override
    public void packageStateChange(Object object, AppEntry appEntry) {
        InstallButton button = (InstallButton) object;
        int state = mDownloadRequest.getPackageState(appEntry);
        updateProgressButton(appEntry, button, state);
        mDownloadRequest.showPauseToast(this, appEntry);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.app_search_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.action_search) {
            BaseApplication.startSearchActivity(this);
        } else if (item.getItemId() == android.R.id.home) {
            // When the activity was opened from a push notification, Up finishes it and opens the
            // store's main activity. The -1 default means an intent without the extra takes the
            // normal path.
            Intent intent = getIntent();
            if (intent != null
                    && intent.getIntExtra(NotificationSetup.NOTIFICATION_TYPE, -1) == NotificationSetup.TYPE_PUSH) {
                finish();
                BaseApplication.startAppStoreActivity(this);
            } else {
                result = super.onOptionsItemSelected(item);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back works the same way for a push launch, but super.onKeyUp is still called after
        // finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = getIntent();
            if (intent != null
                    && intent.getIntExtra(NotificationSetup.NOTIFICATION_TYPE, -1) == NotificationSetup.TYPE_PUSH) {
                finish();
                BaseApplication.startAppStoreActivity(this);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The first page is requested only once initialization succeeds. A refused network or a
     * serve-side network, connect or communication error puts the list footer in the failed state
     * instead. showErrorMessage gets true here and false for page results.
     */
    @Override
    public void informInitComplete(ResultCode resultCode) {
        super.informInitComplete(resultCode);
        if(resultCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            setRefresh(true);
            mRequest.getExploreDetailAppLst(mId, 0, 15,
                    mExploreEntry.getUiFstId(),
                    mExploreEntry.getUiFstNetId(),mExploreEntry.getName(),
                    mExploreEntry.getUiBannerPos(),this);
        } else if (resultCode.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
                || resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
                || resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
                || resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
            onLoad(PullToRefreshListView.STATE_FAILED);
        }
        showErrorMessage(resultCode, true);
    }
    @Override
    public void receiveBaseLstInfo(ArrayList<BaseEntry> baseEntryLst,
            ResultCode resultCode) {
        // Clearing the flag first lets the next onLoadMore or retry go ahead, whatever the result.
        setRefresh(false);
        if (resultCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            if (baseEntryLst != null && baseEntryLst.size() > 0) {
                mBaseEntryList.addAll(baseEntryLst);
                setAppListAdapter(mBaseEntryList);
                // A page shorter than the requested 15 marks the list as complete. For example,
                // pages of 15, 15 and 7 are requested at offsets 0, 15 and 30, and the list stops
                // at 37 rows.
                if (baseEntryLst.size() < 15) {
                    loadComplete();
                } else {
                    onLoad(PullToRefreshListView.STATE_NORMAL);
                }
            } else {
                // An empty or null successful page also ends loading.
                loadComplete();
            }
            // Recorded after every successful page, the empty ones included.
            mDownloadRequest.addAccessBaseEntry(mExploreEntry);
        } else if (resultCode.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
                || resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
                || resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
                || resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
            onLoad(PullToRefreshListView.STATE_FAILED);
            LogUtil.i(TAG, resultCode.mServerReturn);
        }
        showErrorMessage(resultCode, false);
    }

    /**
     * Because the adapter keeps the list it was built with, later calls only notify it.
     */
    private void setAppListAdapter(List<BaseEntry> baseEntryLst) {
        if (mAdapter == null) {
            mAdapter = new AppListAdapter(this, R.layout.app_list_item_classify,
                    baseEntryLst, this);
            mExploreListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        // The request waits LOAD_APP_DELAY, and isRefresh is checked when the runnable runs.
        // Triggers during the delay or while a request is pending therefore do not send
        // duplicates.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isRefresh()) {
                    setRefresh(true);
                    // The offset is the number of rows already held, so each page continues where
                    // the last one ended.
                    mRequest.getExploreDetailAppLst(mId, mBaseEntryList.size(),
                            15,
                            mExploreEntry.getUiFstId(),
                            mExploreEntry.getUiFstNetId(),
                            mExploreEntry.getName(),
                            mExploreEntry.getUiBannerPos(),
                            ExploreDetailsActivity.this);
                }
            }
        }, LOAD_APP_DELAY);
    }

    private void onLoad(int resultFlag) {
        // Passes STATE_NORMAL or STATE_FAILED to the list footer after a page.
        mExploreListView.stopLoadMore(resultFlag);
    }

    private void loadComplete() {
        // Marks the list as having no further pages.
        mExploreListView.loadComplete(PullToRefreshListView.STATE_COMPLETED);
    }

    @Override
    protected void onDestroy() {
        // Drops the change listeners registered per row in onItemRender before the activity goes
        // away.
        mDownloadRequest.unRegisterChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // The hint view's retry button shows the loading hint and requests offset 0 again, unless
        // a request is already pending.
        if (R.id.hint_refresh_button == view.getId()) {
            if (!isRefresh()) {
                showloading();
                setRefresh(true);
                mRequest.getExploreDetailAppLst(mId, 0, 15,
                        mExploreEntry.getUiFstId(),
                        mExploreEntry.getUiFstNetId(),mExploreEntry.getName(),
                        mExploreEntry.getUiBannerPos(),this);
            }
        }

    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Positions below the header count belong to the header and are ignored. With the one
            // header added in onCreate, position 3 maps to list index 2.
            if (position >= mExploreListView.getHeaderViewsCount()) {
                BaseEntry baseEntry = mBaseEntryList.get(position
                        - mExploreListView.getHeaderViewsCount());
                // The entry is tagged as opened from explore details before the detail screen
                // starts. Entries that are not AppEntry get the tag but open nothing.
                baseEntry.setUiFstId(INetRequest.APPTYPE_EXPLORED_DETAILS);
                if (baseEntry instanceof AppEntry) {
                    BaseApplication.startApplicationDetailActivity(mContext,
                            (AppEntry) baseEntry);
                }
            }
        }
    };
    /**
     * Reads the package state when the button is clicked rather than when the row is rendered, so
     * the action matches the button's latest text.
     */
    private class OnProgressClickListenner implements View.OnClickListener{

        private AppEntry mAppEntry;
        public OnProgressClickListenner(AppEntry appEntry) {
            mAppEntry = appEntry;
        }
        @Override
        public void onClick(View v) {
            int state = mDownloadRequest.getPackageState(mAppEntry);
            switch (state) {
            case AppEntry.STATUS_DISPLAY:
            case AppEntry.STATUS_NEWVERSION:
            case AppEntry.STATUS_PAUSE:
            case AppEntry.STATUS_DOWNLOAD_FAIL:
                // Display, new-version, paused and failed states start the queue and then the
                // download. Waiting and downloading pause, downloaded installs, and installed
                // opens the app. Waiting-to-install and installing do nothing.
                mDownloadRequest.startDownloadQueue();
                mDownloadRequest.startDownload(mAppEntry,ExploreDetailsActivity.this, true);
                break;
            case AppEntry.STATUS_WAITDOWNLOAD:
            case AppEntry.STATUS_DOWNLOADING:
                mDownloadRequest.pauseDownload(mAppEntry);
                break;
            case AppEntry.STATUS_DOWNLOADED:
                mDownloadRequest.installApp(mAppEntry, mContext);
                break;
            case AppEntry.STATUS_INSTALLED:
                mDownloadRequest.openApp(mAppEntry, mContext);
                break;
            }
        }
    }
}
