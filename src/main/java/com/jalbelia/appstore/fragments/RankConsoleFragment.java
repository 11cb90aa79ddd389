/*
 * Shows a paged ranking list of mixed entries (apps, welfare posters and explore groups) requested
 * with type APPTYPE_RANK_SINGLEGAME. When init reports success, informInitComplete asks for the
 * first page. receiveBaseLstInfo appends each page to mAppList and creates or refreshes the
 * adapter. Pulling up asks for the next page, offset by how many entries are already held. While
 * rows render, each download button is drawn from its package state and registered with
 * mDownloadRequest, so packageStateChange can redraw that button later. The inherited refresh flag
 * ensures only one list request runs at a time.
 */
package com.jalbelia.appstore.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.adapters.AppBaseAdapter;
import com.jalbelia.appstore.adapters.AppListAdapter;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.beans.ExploreEntry;
import com.jalbelia.appstore.beans.WelfareEntry;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.appstore.utils.Utils;
import com.jalbelia.appstore.views.ExploreAppItemView;
import com.jalbelia.appstore.views.InstallButton;
import com.jalbelia.appstore.views.PullToRefreshListView;
import com.jalbelia.common.imageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment serves as its own row renderer, pull-to-refresh listener, list-result callback,
 * item click listener and download status listener, so every callback reads and writes the same
 * fields.
 */
public class RankConsoleFragment extends BaseFragment implements AppBaseAdapter.OnItemRenderListener,
        PullToRefreshListView.IPullToRefreshListViewListener, INetRequest.IBaseLstListener,
        AdapterView.OnItemClickListener, IDownloadRequest.IStatusListener {

    @SuppressWarnings("unused")
    private static final String TAG = RankConsoleFragment.class.getSimpleName();

    /**
     * Holds every page received so far. Its size is the offset for the next request, and the
     * adapter is built over this same instance, so appending and then notifying is enough to show
     * new rows.
     */
    private List<BaseEntry> mAppList;
    private PullToRefreshListView mListView;
    private AppListAdapter mAdapter;

    /**
     * Created in the constructor and used only to post the delayed refresh and load-more
     * runnables.
     */
    private Handler mHandler;

    /**
     * Set in onAttach and used as the context for the adapter and for every activity launch; it is
     * null until the fragment is attached.
     */
    private Activity mActivity;


    /**
     * The list and handler are created here rather than in onCreateView, so they outlive view
     * recreation and restoreList can reattach earlier data.
     */
    public RankConsoleFragment() {
        mAppList = new ArrayList<BaseEntry>();
        mHandler = new Handler();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rank_console_fragment, container, false);

        mListView = (PullToRefreshListView) v.findViewById(R.id.rank_console_list);
        // Only pull-up paging is enabled; pull-down refresh is turned off, which matches the empty
        // body that onRefresh posts.
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(false);
        mListView.setPullToRefreshListViewListener(this);
        mListView.setOnItemClickListener(this);

        addHintView(v, initHintView());
        // mAdapter is null on first creation; after the view is recreated it still holds the
        // earlier rows, which are put back on the new list view.
        restoreList(mListView, mAdapter);
        return v;
    }

    /**
     * The first call builds the adapter over the list it is given and attaches it. Later calls
     * only notify, which works because the only caller always passes the same mAppList instance.
     */
    private void setConsoleRankApp(List<BaseEntry> appList) {
        if (mAdapter == null) {
            mAdapter = new AppListAdapter(mActivity, R.layout.app_list_item_classify, appList,
                    this);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerChangeListener calls made for each rendered button in
        // onItemRender.
        mDownloadRequest.unRegisterChangeListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mListView) {
            // The position counts header rows, so the header count is subtracted to index
            // mAppList; with one header, tapping position 3 reads mAppList.get(2).
            BaseEntry baseEntry = mAppList.get(position - mListView.getHeaderViewsCount());
            // Each tapped entry is stamped with the rank type before dispatch, even if its
            // concrete class matches none of the branches below and nothing opens.
            baseEntry.setUiFstId(INetRequest.APPTYPE_RANK_SINGLEGAME);
            if (baseEntry instanceof AppEntry) {
                BaseApplication.startApplicationDetailActivity(mActivity, ((AppEntry) baseEntry));
            } else if (baseEntry instanceof WelfareEntry) {
                BaseApplication.startWelfareDetailsActivity(mActivity, (WelfareEntry) baseEntry);
            } else if (baseEntry instanceof ExploreEntry) {
                BaseApplication.startExploreDetailsActivity(mActivity, (ExploreEntry) baseEntry);
            }
        }
    }

    /**
     * Called by the adapter for each row it binds. The entry is read from the view tags rather
     * than from mAppList by position, and the branch is chosen by the holder class.
     */
    @Override
    public void onItemRender(AppBaseAdapter.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof AppListAdapter.AppListViewHolder) {
            final AppListAdapter.AppListViewHolder appListViewHolder = (AppListAdapter.AppListViewHolder) viewHolder;

            final AppEntry appEntry = (AppEntry) appListViewHolder.mAppListItemView.getAppIconView().getTag();

            ImageLoader.getInstance().displayImage(appEntry.getIconUrl(),
                    appListViewHolder.mAppListItemView.getAppIconView(), mAppIconOptions);
            ImageLoader.getInstance().displayImage(appEntry.getExtraIconUrl(),
                    appListViewHolder.mAppListItemView.getAppNotifyIconView(), mDefaultOptions);

            final InstallButton downloadButton = appListViewHolder.mAppListItemView.getAppDownloadButtonView();
            // The state is read, the button is drawn from it, and then the button is registered,
            // so any later change reaches packageStateChange with this exact button.
            int status = mDownloadRequest.getPackageState(appEntry);

            updateProgressButton(appEntry, downloadButton, status);
            mDownloadRequest.registerChangeListener(this, downloadButton, appEntry, this);

            // A new listener is attached on every render because row views are reused for other
            // entries.
            appListViewHolder.mAppListItemView.getAppDownloadButtonView().setDownloadOnClickListener(
                    new OnProgressClickListenner(appEntry));

            // The category link opens the classify screen using this entry's category name and id.
            appListViewHolder.mAppListItemView.getAppClassifyView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseApplication.startAppClassifyActivity(mActivity, null, appEntry.getCategoryName(), 0,
                            appEntry.getCategoryId(), 0);
                }
            });
        } else if (viewHolder instanceof AppListAdapter.WelfareHolder) {
            AppListAdapter.WelfareHolder welfareViewHolder = (AppListAdapter.WelfareHolder) viewHolder;

            final WelfareEntry welfareEntry = (WelfareEntry) welfareViewHolder.mAppListItemView.getAppIconView()
                    .getTag();
            welfareEntry.getApp();

            ImageLoader.getInstance().displayImage(welfareEntry.getPreviewUrl(), welfareViewHolder.welfarePoster,
                    mOtherOptions);
            // For welfare rows the app row view is hidden, leaving only the poster.
            welfareViewHolder.mAppListItemView.setVisibility(View.GONE);
        } else if (viewHolder instanceof AppListAdapter.ExploreHolder) {
            AppListAdapter.ExploreHolder exploreHolder = (AppListAdapter.ExploreHolder) viewHolder;
            // The explore poster URL is taken from the poster view's tag.
            String posterUrlString = (String) exploreHolder.explorePoster.getTag();
            ImageLoader.getInstance().displayImage(posterUrlString, exploreHolder.explorePoster, mOtherOptions);

            // at most four apps are shown per explore item
            int count = exploreHolder.appItemList.size() > 4 ? 4 : exploreHolder.appItemList.size();
            // Loops over the first count item views; with six views, count is 4 and the last two
            // are left untouched.
            for (int index = 0; index < count; index++) {
                ExploreAppItemView appItemView = exploreHolder.appItemList.get(index);
                AppEntry appEntry = (AppEntry) appItemView.getTag();
                // Views with no entry in their tag get no click listener, icon or button binding.
                if (appEntry != null) {
                    appItemView.setOnClickListener(new OnAppItemClickListener(appEntry));
                    ImageLoader.getInstance().displayImage(appEntry.getIconUrl(), appItemView.getAppIcon(),
                            mAppIconOptions);

                    InstallButton downloadButton = appItemView.getInstallButton();
                    int status = mDownloadRequest.getPackageState(appEntry);
                    updateProgressButton(appEntry, downloadButton, status);
                    mDownloadRequest.registerChangeListener(this, downloadButton, appEntry, this);
                    appItemView.setOnProgressClickListener(new OnProgressClickListenner(appEntry));
                }
            }
        }
    }

    /**
     * Maps a package state to the button's maximum, progress and label. Both maximum and progress
     * go through the same scaling helper, so the fill ratio matches bytes done over size. The
     * downloading case keeps the current label. Any state not listed leaves the button as it was.
     */
    private void updateProgressButton(final AppEntry appEntry, InstallButton downloadButton, int status) {
        switch (status) {
            case AppEntry.STATUS_DISPLAY:// default
            case AppEntry.STATUS_DOWNLOAD_FAIL:
                downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                downloadButton.setProgress(0);
                downloadButton.setText(R.string.download_text);
                break;
            case AppEntry.STATUS_NEWVERSION:// can update
                downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                downloadButton.setProgress(0);
                downloadButton.setText(R.string.update_text);
                break;
            case AppEntry.STATUS_WAITDOWNLOAD:
                downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                // The waiting and paused cases use the two-argument setProgress with false, while
                // the downloading case uses the one-argument form.
                downloadButton.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()), false);
                downloadButton.setText(R.string.wait_downlaod_text);
                break;
            case AppEntry.STATUS_DOWNLOADING:// downloading
                downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                downloadButton.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()));
                break;

            case AppEntry.STATUS_PAUSE:// stop download
                downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                downloadButton.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()), false);
                downloadButton.setText(R.string.continue_text);
                break;
            case AppEntry.STATUS_DOWNLOADED:// downloaded APK
                // A downloaded package shows a full bar, because progress is set to the size.
                downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                downloadButton.setProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                downloadButton.setText(R.string.installed_text);
                break;
            case AppEntry.STATUS_WAITINSTALL:
            case AppEntry.STATUS_INSTALLING:
                downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                downloadButton.setProgress(0);
                downloadButton.setText(R.string.installing_text);
                break;
            case AppEntry.STATUS_INSTALLED:
                downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                downloadButton.setProgress(0);
                downloadButton.setText(R.string.open_text);
                break;
        }
    }

    /**
     * obj is the button given at registration. The state is read again from mDownloadRequest
     * rather than taken from fields of app.
     */
    @Override
    public void packageStateChange(Object obj, AppEntry app) {
        InstallButton button = (InstallButton) obj;
        int status = mDownloadRequest.getPackageState(app);

        updateProgressButton(app, button, status);
        // After every redraw, app is also passed to showPauseToast.
        mDownloadRequest.showPauseToast(mActivity, app);
    }

    /**
     * Chooses the action from the state read at click time, not at render time, so a stale label
     * cannot pick the wrong action.
     */
    private class OnProgressClickListenner implements View.OnClickListener {

        private AppEntry mAppEntry;

        public OnProgressClickListenner(AppEntry appEntry) {
            mAppEntry = appEntry;
        }

        @Override
        public void onClick(View v) {
            int status = mDownloadRequest.getPackageState(mAppEntry);

            switch (status) {
                case AppEntry.STATUS_DISPLAY:
                case AppEntry.STATUS_NEWVERSION:
                case AppEntry.STATUS_PAUSE:
                case AppEntry.STATUS_DOWNLOAD_FAIL:
                    // The queue is started before the entry is handed to startDownload; this path
                    // covers first download, update, resume and retry after failure.
                    mDownloadRequest.startDownloadQueue();
                    mDownloadRequest.startDownload(mAppEntry, mActivity, true);
                    break;
                case AppEntry.STATUS_WAITDOWNLOAD:
                case AppEntry.STATUS_DOWNLOADING:// waiting or downloading: pause download
                    mDownloadRequest.pauseDownload(mAppEntry);
                    break;
                case AppEntry.STATUS_DOWNLOADED:// downloaded APK
                    // install download
                    mDownloadRequest.installApp(mAppEntry, mActivity);
                    break;
                case AppEntry.STATUS_INSTALLED:// can open
                    mDownloadRequest.openApp(mAppEntry, mActivity);
                    break;
                // Both install states ignore clicks.
                case AppEntry.STATUS_INSTALLING:
                    break;
                case AppEntry.STATUS_WAITINSTALL:
                    break;
            }
        }
    }

    /**
     * Ends the load-more footer with the given state (normal or failed).
     */
    private void onLoad(int state) {
        mListView.stopLoadMore(state);
    }

    /**
     * Puts the footer in its completed state; paging ends there.
     */
    private void loadComplete() {
        mListView.loadComplete(PullToRefreshListView.STATE_COMPLETED);
    }

    @Override
    public void onRefresh() {

        // The delayed runnable has no body, so a refresh only waits LOAD_APP_DELAY.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

            }
        }, LOAD_APP_DELAY);
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag blocks a second request while one is pending, and receiveBaseLstInfo
                // clears it. The offset is the current size: with 20 entries held, the next page
                // starts at 20.
                if (!isRefresh()) {
                    setRefresh(true);
                    mRequest.getBaseLst(INetRequest.APPTYPE_RANK_SINGLEGAME, mAppList.size(), LOAD_APP_COUNT, RankConsoleFragment.this);
                }

            }

        }, LOAD_APP_DELAY);
    }

    /**
     * On success, the first page request is issued. On the listed network errors, the footer is
     * marked failed. showErrorMessage is called with true whatever the result.
     */
    @Override
    public void informInitComplete(ResultCode code) {
        super.informInitComplete(code);
        if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            setRefresh(true);
            mRequest.getBaseLst(INetRequest.APPTYPE_RANK_SINGLEGAME, mAppList.size(), LOAD_APP_COUNT, this);
        } else if (code.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
                || code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
                || code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
                || code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
            onLoad(PullToRefreshListView.STATE_FAILED);
        }
        showErrorMessage(code, true);

    }

    @Override
    public void receiveBaseLstInfo(ArrayList<BaseEntry> baseLst, ResultCode code) {
        // The flag is cleared before the result is checked, so a failed request does not block
        // later ones.
        setRefresh(false);
        if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            if (baseLst == null || baseLst.size() == 0) {
                loadComplete();
            } else {
                mAppList.addAll(baseLst);
                setConsoleRankApp(mAppList);
                // A short page means no more data: if LOAD_APP_COUNT is 20 and 12 arrive, paging
                // completes. A full page of 20 keeps paging open, and an empty page next time
                // completes it at 345.
                if (baseLst.size() < LOAD_APP_COUNT) {
                    loadComplete();
                } else {
                    onLoad(PullToRefreshListView.STATE_NORMAL);
                }
            }
        } else if (code.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
                || code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
                || code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
                || code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
            onLoad(PullToRefreshListView.STATE_FAILED);
        }
        // Once any rows exist, the hint is hidden even if this request failed; the error message
        // shows only when the list is still empty.
        if (mAppList != null && mAppList.size() > 0) {
            hideHintView();
        } else {
            showErrorMessage(code, false);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the hint's retry button is handled. It shows the loading state and requests from
        // the current size, unless a request is already pending.
        if (R.id.hint_refresh_button == v.getId()) {
            if (!isRefresh()) {
                showloading();
                setRefresh(true);
                mRequest.getBaseLst(INetRequest.APPTYPE_RANK_SINGLEGAME, mAppList.size(), LOAD_APP_COUNT, this);
            }
        }
    }

    /**
     * Opens the detail screen for one app inside an explore row. Unlike onItemClick, it does not
     * stamp the rank type on the entry.
     */
    private class OnAppItemClickListener implements View.OnClickListener {

        private AppEntry mAppEntry;

        public OnAppItemClickListener(AppEntry app) {
            mAppEntry = app;
        }

        @Override
        public void onClick(View v) {
            BaseApplication.startApplicationDetailActivity(mActivity, mAppEntry);
        }

    }
}
