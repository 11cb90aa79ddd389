/*
 * Shows a paged list of web game entries and keeps each app row's install button in step with the
 * download manager. Pages are fetched through mRequest.getBaseLst, first from informInitComplete
 * and later from onLoadMore or the hint refresh button, and the current size of mAppList is used
 * as the offset. receiveBaseLstInfo appends each page to mAppList and decides whether the footer
 * may load again. The refresh flag is set before each request and cleared when any reply arrives,
 * so only one page request is outstanding at a time. Rendering an app row registers this fragment
 * with mDownloadRequest for that row's button, and packageStateChange redraws the button from the
 * new package state.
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
import com.jalbelia.appstore.views.InstallButton;
import com.jalbelia.appstore.views.PullToRefreshListView;
import com.jalbelia.common.imageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GameNetworkFragment extends BaseFragment implements AppBaseAdapter.OnItemRenderListener,
        PullToRefreshListView.IPullToRefreshListViewListener, INetRequest.IBaseLstListener,
        IDownloadRequest.IStatusListener, AdapterView.OnItemClickListener {

    private static final String TAG = GameNetworkFragment.class.getSimpleName();

    private Activity mActivity;

    private AppListAdapter mAdapter;

    private PullToRefreshListView mListView;

    /**
     * Every entry received so far, in arrival order. Its size is the offset of the next page
     * request, and its indices match list rows once the header views are skipped.
     */
    private List<BaseEntry> mAppList = new ArrayList<BaseEntry>();

    /**
     * Bound to the looper of the thread that constructs the fragment; it only delays the load-more
     * request by LOAD_APP_DELAY.
     */
    private Handler mHandler = new Handler();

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
        View v = inflater.inflate(R.layout.game_network_fragment, container, false);
        mListView = (PullToRefreshListView) v.findViewById(R.id.game_network_list);
        // Only loading at the bottom is enabled and pull-to-refresh is off, so new pages arrive
        // through onLoadMore.
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(false);
        mListView.setPullToRefreshListViewListener(this);
        mListView.setOnItemClickListener(this);

        addHintView(v, initHintView());
        restoreList(mListView, mAdapter);
        return v;
    }

    /**
     * The appList argument is used only when the adapter is first built. Later calls just notify
     * the existing adapter, and every call passes mAppList.
     */
    private void setNetworkGameApp(List<BaseEntry> appList) {
        if (mAdapter == null) {
            mListView.setAdapter(mAdapter = new AppListAdapter(mActivity, R.layout.welfare_list_item_ext,
                    R.layout.explore_list_item_ext, R.layout.app_list_item_classify, appList, this));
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
        // Pairs with the registerChangeListener calls made for each rendered row, so the download
        // manager stops calling back into a destroyed fragment.
        mDownloadRequest.unRegisterChangeListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mListView) {
            // List positions include header views. With one header, a tap on position 1 reads
            // mAppList index 0.
            BaseEntry baseEntry = mAppList.get(position - mListView.getHeaderViewsCount());
            // The entry is tagged with the game-web type before the matching detail screen is
            // opened for its concrete class.
            baseEntry.setUiFstId(INetRequest.APPTYPE_GAME_WEB);
            if (baseEntry instanceof AppEntry) {
                BaseApplication.startApplicationDetailActivity(mActivity, (AppEntry) baseEntry);
            } else if (baseEntry instanceof WelfareEntry) {
                BaseApplication.startWelfareDetailsActivity(mActivity, (WelfareEntry) baseEntry);
            } else if (baseEntry instanceof ExploreEntry) {
                BaseApplication.startExploreDetailsActivity(mActivity, (ExploreEntry) baseEntry);
            }
        }
    }

    @Override
    public void onItemRender(AppBaseAdapter.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof AppListAdapter.AppListViewHolder) {
            final AppListAdapter.AppListViewHolder appListViewHolder = (AppListAdapter.AppListViewHolder) viewHolder;

            // The adapter stores the row's AppEntry as the tag of the icon view, and the rest of
            // this branch reads everything from it.
            final AppEntry appEntry = (AppEntry) appListViewHolder.mAppListItemView.getAppIconView().getTag();

            ImageLoader.getInstance().displayImage(appEntry.getIconUrl(),
                    appListViewHolder.mAppListItemView.getAppIconView(), mAppIconOptions);

            ImageLoader.getInstance().displayImage(appEntry.getExtraIconUrl(),
                    appListViewHolder.mAppListItemView.getAppNotifyIconView(), mDefaultOptions);

            InstallButton downloadButton = appListViewHolder.mAppListItemView.getAppDownloadButtonView();

            // The button is drawn from the current state first. The registration on the next lines
            // then passes downloadButton as the object that packageStateChange later receives and
            // casts back to InstallButton.
            int status = mDownloadRequest.getPackageState(appEntry);

            updateProgressButton(appEntry, downloadButton, status);

            /* Add downloadButton as tag */
            mDownloadRequest.registerChangeListener(this, downloadButton, appEntry, this);
            // A new listener is attached on every render and reads the package state only when
            // clicked, so a recycled row acts on the entry it was last rendered with.
            appListViewHolder.mAppListItemView.getAppDownloadButtonView().setDownloadOnClickListener(
                    new OnProgressClickListenner(appEntry));

            appListViewHolder.mAppListItemView.getAppClassifyView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens the classify screen for this app's category, passing the category name
                    // and id.
                    BaseApplication.startAppClassifyActivity(mActivity, null, appEntry.getCategoryName(), 0,
                            appEntry.getCategoryId(), 0);
                }
            });
        } else if (viewHolder instanceof AppListAdapter.WelfareHolder) {
            AppListAdapter.WelfareHolder welfareHolder = (AppListAdapter.WelfareHolder) viewHolder;
            WelfareEntry welfareEntry = (WelfareEntry) welfareHolder.mAppListItemView.getAppIconView().getTag();
            welfareEntry.getApp();
            ImageLoader.getInstance().displayImage(welfareEntry.getPreviewUrl(), welfareHolder.welfarePoster,
                    mOtherOptions);
            // Welfare rows show only the poster image; the shared app item view is hidden.
            welfareHolder.mAppListItemView.setVisibility(View.GONE);
        } else if (viewHolder instanceof AppListAdapter.ExploreHolder) {
            AppListAdapter.ExploreHolder holder = (AppListAdapter.ExploreHolder) viewHolder;
            // For explore rows the poster URL itself is stored as the tag of the poster view.
            String posterUrlString = (String) holder.explorePoster.getTag();
            ImageLoader.getInstance().displayImage(posterUrlString, holder.explorePoster, mOtherOptions);
        }
    }

    /**
     * Maps a package state to the button's maximum, progress and label. A state with no case
     * leaves the button as it was.
     */
    private void updateProgressButton(AppEntry appEntry, InstallButton downloadButton, int status) {
        switch (status) {
            case AppEntry.STATUS_DISPLAY:
            case AppEntry.STATUS_DOWNLOAD_FAIL:
                // Size and progress both go through the same conversion to an int, so the maximum
                // and the progress stay on one scale.
                downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                downloadButton.setProgress(0);
                downloadButton.setText(R.string.download_text);
                break;
            case AppEntry.STATUS_NEWVERSION:
                downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                downloadButton.setProgress(0);
                downloadButton.setText(R.string.update_text);
                break;
            case AppEntry.STATUS_WAITDOWNLOAD:
                downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                downloadButton.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()), false);
                downloadButton.setText(R.string.wait_downlaod_text);
                break;
            case AppEntry.STATUS_DOWNLOADING:
                downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                downloadButton.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()));
                break;
            case AppEntry.STATUS_PAUSE:
                downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                downloadButton.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()), false);
                downloadButton.setText(R.string.continue_text);
                break;
            case AppEntry.STATUS_DOWNLOADED:
                downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                // A finished download fills the bar by setting progress equal to the size.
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

    @Override
    public void packageStateChange(Object obj, AppEntry app) {
        InstallButton downloadButton = (InstallButton) obj;
        int status = mDownloadRequest.getPackageState(app);
        updateProgressButton(app, downloadButton, status);
        mDownloadRequest.showPauseToast(mActivity, app);
    }

    private void onLoad(int state) {
        // Stops the footer's loading state and shows the given state, for example STATE_FAILED
        // after a network error.
        mListView.stopLoadMore(state);
    }

    private void loadComplete() {
        // Puts the footer into its completed state once the server has no further entries.
        mListView.loadComplete(PullToRefreshListView.STATE_COMPLETED);
    }

    @Override
    public void onRefresh() {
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
                // The refresh flag is checked when the delayed task runs, not when the pull
                // happened, so a request started in the meantime blocks this one.
                if (!isRefresh()) {
                    setRefresh(true);
                    // The offset is the number of entries already held. After two full pages of
                    // LOAD_APP_COUNT, the next request starts at 2 * LOAD_APP_COUNT.
                    mRequest.getBaseLst(INetRequest.APPTYPE_GAME_WEB, mAppList.size(),
                            LOAD_APP_COUNT, GameNetworkFragment.this);
                }
            }
        }, LOAD_APP_DELAY);
    }

    @Override
    public void informInitComplete(ResultCode code) {
        super.informInitComplete(code);
        // A successful init starts the first page request.
        if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            setRefresh(true);
            mRequest.getBaseLst(INetRequest.APPTYPE_GAME_WEB, mAppList.size(), LOAD_APP_COUNT,
                    this);
        } else if ((code.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET) || (code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET)
                || (code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL) || (code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL)) {
            // Only these network-related codes mark the footer as failed; any other failure leaves
            // it unchanged.
            onLoad(PullToRefreshListView.STATE_FAILED);
        }
        // Called for every result code, including success.
        showErrorMessage(code, true);
    }

    @Override
    public void receiveBaseLstInfo(ArrayList<BaseEntry> baseLst, ResultCode code) {
        // Cleared before the result is inspected, so a failed reply also lets the next request go
        // out.
        setRefresh(false);
        if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            if ((baseLst != null) && (baseLst.size() != 0)) {
                mAppList.addAll(baseLst);
                setNetworkGameApp(mAppList);
                // A page shorter than LOAD_APP_COUNT is taken as the last one, so the footer is
                // marked complete instead of ready for more.
                if (baseLst.size() < LOAD_APP_COUNT) {
                    loadComplete();
                } else {
                    onLoad(PullToRefreshListView.STATE_NORMAL);
                }
            } else {
                // An empty page also ends loading.
                loadComplete();
            }
        } else if ((code.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET) || (code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET)
                || (code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL) || (code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL)) {
            onLoad(PullToRefreshListView.STATE_FAILED);
        }
        // The hint stays hidden whenever earlier pages are present, even if this request failed;
        // the error message appears only while the list is empty.
        if ((mAppList != null) && (mAppList.size() > 0)) {
            hideHintView();
        } else {
            showErrorMessage(code, false);
        }
    }

    @Override
    public void onClick(View v) {
        // Same guard as onLoadMore, so a tap while a request is in flight does nothing.
        if ((R.id.hint_refresh_button == v.getId()) && (!isRefresh())) {
            showloading();
            setRefresh(true);
            mRequest.getBaseLst(INetRequest.APPTYPE_GAME_WEB, mAppList.size(), LOAD_APP_COUNT,
                    this);
        }
    }

    /**
     * Chooses the action for the stored entry from its package state at click time.
     * Waiting-to-install, installing and unknown states do nothing.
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
                    // The download queue is started before each new or resumed download is added.
                    mDownloadRequest.startDownloadQueue();
                    mDownloadRequest.startDownload(mAppEntry, mActivity, true);
                    break;
                case AppEntry.STATUS_WAITDOWNLOAD:
                case AppEntry.STATUS_DOWNLOADING: {
                    mDownloadRequest.pauseDownload(mAppEntry);
                    break;
                }
                case AppEntry.STATUS_DOWNLOADED:
                    mDownloadRequest.installApp(mAppEntry, mActivity);
                    break;
                case AppEntry.STATUS_INSTALLED:
                    mDownloadRequest.openApp(mAppEntry, mActivity);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Opens the application detail screen for the entry it was built with.
     */
    private class OnAppItemClickListener implements View.OnClickListener {
        private AppEntry mAppEntry;

        public OnAppItemClickListener(AppEntry appEntry) {
            mAppEntry = appEntry;
        }

        @Override
        public void onClick(View v) {
            BaseApplication.startApplicationDetailActivity(mActivity, mAppEntry);
        }
    }
}
