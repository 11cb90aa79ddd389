/*
 * Shows a paged list of ranked entries of the APPTYPE_RANK_WEBGAME type, each with an install
 * button. informInitComplete sends the first request, and onLoadMore sends each later one; each
 * request uses mAppList.size() as its offset. receiveBaseLstInfo appends each page to mAppList,
 * updates the adapter and sets the footer state. The adapter calls onItemRender for each row,
 * which binds images and the button state and registers this fragment with mDownloadRequest, so
 * that packageStateChange redraws that button. A row click opens a detail screen chosen by the
 * entry's subtype, and a button click makes OnProgressClickListenner pick start, pause, install or
 * open from the current package state.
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

public class RankNetworkGameFragment extends BaseFragment implements
        AppBaseAdapter.OnItemRenderListener, PullToRefreshListView.IPullToRefreshListViewListener,
        INetRequest.IBaseLstListener, AdapterView.OnItemClickListener, IDownloadRequest.IStatusListener {

    private static final String TAG = RankNetworkGameFragment.class.getSimpleName();

    /**
     * Holds every page received so far. Its size is the offset of the next request, and the
     * adapter wraps this same instance, so entries appended in place appear after
     * notifyDataSetChanged.
     */
    private List<BaseEntry> mAppList = new ArrayList<BaseEntry>();
    private PullToRefreshListView mListView;
    private AppListAdapter mAdapter;
    private Handler mHandler = new Handler();
    private Activity mActivity;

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
        View view = inflater.inflate(R.layout.rank_network_game_fragment, container, false);
        mListView = (PullToRefreshListView) view.findViewById(R.id.rank_network_list);
        // Only load-more is enabled. Pull-to-refresh is off, which matches the empty runnable in
        // onRefresh.
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(false);
        mListView.setPullToRefreshListViewListener(this);

        mListView.setOnItemClickListener(this);

        addHintView(view, initHintView());
        // On the first creation mAdapter is still null. After the view is rebuilt, the existing
        // adapter, built over mAppList, is handed back to the base class's restoreList.
        restoreList(mListView, mAdapter);

        return view;
    }

    private void setNetworkGameRankApp(List<BaseEntry> appList) {
        // The first call wraps appList in a new adapter. Later calls only notify, which depends on
        // appList being the same mAppList instance that receiveBaseLstInfo appends to.
        if (mAdapter == null) {
            mAdapter = new AppListAdapter(mActivity, R.layout.app_list_item_classify, appList, this);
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
        // Drops the per-row registrations made in onItemRender, so the download manager stops
        // calling packageStateChange on this fragment.
        mDownloadRequest.unRegisterChangeListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mListView) {
            // List positions count header rows, so the header count is subtracted. For example,
            // with one header, position 1 maps to mAppList index 0.
            BaseEntry baseEntry = mAppList.get(position - mListView.getHeaderViewsCount());
            // Tags the entry with the rank type before it is handed to a detail screen.
            baseEntry.setUiFstId(INetRequest.APPTYPE_RANK_WEBGAME);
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
            // The adapter stores the row's entry as the tag of the icon view, and app rows are
            // read back as AppEntry.
            final AppEntry appEntry = (AppEntry) appListViewHolder.mAppListItemView.getAppIconView()
                    .getTag();
            ImageLoader.getInstance().displayImage(appEntry.getIconUrl(),
                    appListViewHolder.mAppListItemView.getAppIconView(), mAppIconOptions);
            ImageLoader.getInstance().displayImage(appEntry.getExtraIconUrl(),
                    appListViewHolder.mAppListItemView.getAppNotifyIconView(), mDefaultOptions);
            InstallButton button = appListViewHolder.mAppListItemView
                    .getAppDownloadButtonView();
            // The button is first drawn from the current package state. It is then registered so
            // that later state changes arrive in packageStateChange with this button as the
            // object.
            int state = mDownloadRequest.getPackageState(appEntry);
            updateProgressButton(appEntry, button, state);
            mDownloadRequest.registerChangeListener(this, button, appEntry, this);
            appListViewHolder.mAppListItemView.getAppDownloadButtonView().setDownloadOnClickListener(
                    new OnProgressClickListenner(appEntry));
            appListViewHolder.mAppListItemView.getAppClassifyView().setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            BaseApplication
                                    .startAppClassifyActivity(mActivity, null,
                                            appEntry.getCategoryName(), 0, appEntry.getCategoryId(),
                                            0);
                        }
                    });
        } else if (viewHolder instanceof AppListAdapter.WelfareHolder) {
            AppListAdapter.WelfareHolder welfareHolder = (AppListAdapter.WelfareHolder) viewHolder;
            WelfareEntry welfareEntry = (WelfareEntry) welfareHolder.mAppListItemView
                    .getAppIconView().getTag();
            welfareEntry.getApp();
            ImageLoader.getInstance().displayImage(welfareEntry.getPreviewUrl(),
                    welfareHolder.welfarePoster, mOtherOptions);
            // Welfare rows show only the poster; the app row part is hidden.
            welfareHolder.mAppListItemView.setVisibility(View.GONE);
        } else if (viewHolder instanceof AppListAdapter.ExploreHolder) {
            AppListAdapter.ExploreHolder holder = (AppListAdapter.ExploreHolder) viewHolder;
            String url = (String) holder.explorePoster.getTag();
            ImageLoader.getInstance().displayImage(url, holder.explorePoster, mOtherOptions);
            // At most four app item views are bound. For example, six views give size 4, and three
            // views give size 3.
            int size = holder.appItemList.size() > 4 ? 4 : holder.appItemList.size();
            for (int i = 0; i < size; i++) {
                ExploreAppItemView appItemView = holder.appItemList.get(i);
                AppEntry appEntry = (AppEntry) appItemView.getTag();
                // Item views with no AppEntry tag get no listener, image or button state.
                if (appEntry != null) {
                    appItemView.setOnClickListener(new OnAppItemClickListener(appEntry));
                    ImageLoader.getInstance().displayImage(appEntry.getIconUrl(),
                            appItemView.getAppIcon(), mAppIconOptions);
                    InstallButton button = appItemView.getInstallButton();
                    int state = mDownloadRequest.getPackageState(appEntry);
                    updateProgressButton(appEntry, button, state);
                    mDownloadRequest.registerChangeListener(this, button, appEntry, this);
                    appItemView.setOnProgressClickListener(new OnProgressClickListenner(appEntry));
                }
            }
        }
    }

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

    /**
     * Maps a package state to the button's maximum, progress and label, with byte counts passed
     * through Utils.convertLongToIntWithScale to fit the int progress API. DOWNLOADING updates
     * only the bar and keeps the current label. WAITDOWNLOAD and PAUSE pass false as the second
     * setProgress argument. DOWNLOADED fills the bar to the full size. Any state not listed leaves
     * the button unchanged.
     */
    private void updateProgressButton(AppEntry appEntry, InstallButton button, int state) {
        switch (state) {
            case AppEntry.STATUS_DISPLAY:
            case AppEntry.STATUS_DOWNLOAD_FAIL:
                button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                button.setProgress(0);
                button.setText(R.string.download_text);
                break;
            case AppEntry.STATUS_NEWVERSION:
                button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                button.setProgress(0);
                button.setText(R.string.update_text);
                break;
            case AppEntry.STATUS_WAITDOWNLOAD:
                button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                button.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()), false);
                button.setText(R.string.wait_downlaod_text);
                break;
            case AppEntry.STATUS_DOWNLOADING:
                button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                button.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()));
                break;
            case AppEntry.STATUS_PAUSE:
                button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                button.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()), false);
                button.setText(R.string.continue_text);
                break;
            case AppEntry.STATUS_DOWNLOADED:
                button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                button.setProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                button.setText(R.string.installed_text);
                break;
            case AppEntry.STATUS_WAITINSTALL:
            case AppEntry.STATUS_INSTALLING:
                button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                button.setProgress(0);
                button.setText(R.string.installing_text);
                break;
            case AppEntry.STATUS_INSTALLED:
                button.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                button.setProgress(0);
                button.setText(R.string.open_text);
                break;
            default:
                break;
        }
    }

    @Override
    public void packageStateChange(Object object, AppEntry appEntry) {
        // The object is the InstallButton given to registerChangeListener in onItemRender, which
        // is what makes this cast hold for registrations made here.
        InstallButton button = (InstallButton) object;
        int state = mDownloadRequest.getPackageState(appEntry);
        updateProgressButton(appEntry, button, state);
        // Runs on every state change. Whether anything is shown is left to mDownloadRequest.
        mDownloadRequest.showPauseToast(mActivity, appEntry);
    }

    private void onLoad(int result) {
        mListView.stopLoadMore(result);
    }

    private void loadComplete() {
        // STATE_COMPLETED tells the footer that no further pages will be requested.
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
                // isRefresh guards against a second request while one is in flight.
                // receiveBaseLstInfo clears the flag whatever the result.
                if (!isRefresh()) {
                    setRefresh(true);
                    // The offset is the count already held. For example, after two full pages it
                    // is 2 × LOAD_APP_COUNT, so the server returns the next page.
                    mRequest.getBaseLst(INetRequest.APPTYPE_RANK_WEBGAME,
                            mAppList.size(), LOAD_APP_COUNT, RankNetworkGameFragment.this);
                }
            }
        }, LOAD_APP_DELAY);
    }

    @Override
    public void informInitComplete(ResultCode result) {
        super.informInitComplete(result);
        // On success, the first page is requested. On a refused or failed network, the footer is
        // set to failed. showErrorMessage runs in every case.
        if (result.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            setRefresh(true);
            mRequest.getBaseLst(INetRequest.APPTYPE_RANK_WEBGAME,
                    mAppList.size(), LOAD_APP_COUNT, this);
        } else if (result.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
                || result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
                || result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
                || result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
            onLoad(PullToRefreshListView.STATE_FAILED);
        }
        showErrorMessage(result, true);
    }

    @Override
    public void receiveBaseLstInfo(ArrayList<BaseEntry> appLst, ResultCode result) {
        // The flag is cleared before the result is checked, so a failed page still allows another
        // load-more.
        setRefresh(false);
        if (result.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            if (appLst == null || appLst.size() == 0) {
                loadComplete();
            } else {
                mAppList.addAll(appLst);
                setNetworkGameRankApp(mAppList);
                // A short page marks the end of the list. For example, with LOAD_APP_COUNT of 10,
                // seven entries complete the list, while exactly ten keep it open. An empty next
                // page then also completes it.
                if (appLst.size() < LOAD_APP_COUNT) {
                    loadComplete();
                } else {
                    onLoad(PullToRefreshListView.STATE_NORMAL);
                }
            }
        } else if (result.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
                || result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
                || result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
                || result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
            onLoad(PullToRefreshListView.STATE_FAILED);
        }

        // Once any entries are held, the hint stays hidden, so a failed later page keeps the list
        // visible. An error message is shown only when the list is empty.
        if (mAppList != null && mAppList.size() > 0) {
            hideHintView();
        } else {
            showErrorMessage(result, false);
        }
    }

    @Override
    public void onClick(View v) {
        // The hint's retry button requests again from the current offset, unless a request is
        // already pending.
        if (R.id.hint_refresh_button == v.getId()) {
            if (!isRefresh()) {
                showloading();
                setRefresh(true);
                mRequest.getBaseLst(INetRequest.APPTYPE_RANK_WEBGAME,
                        mAppList.size(), LOAD_APP_COUNT, this);
            }
        }

    }

    private class OnProgressClickListenner implements View.OnClickListener {

        private AppEntry mAppEntry;

        public OnProgressClickListenner(AppEntry appEntry) {
            mAppEntry = appEntry;
        }

        @Override
        public void onClick(View v) {
            int state = mDownloadRequest.getPackageState(mAppEntry);
            // The current package state chooses the action. The download queue is started before
            // the entry is queued. WAITINSTALL and INSTALLING fall to the default case and do
            // nothing.
            switch (state) {
                case AppEntry.STATUS_DISPLAY:
                case AppEntry.STATUS_NEWVERSION:
                case AppEntry.STATUS_PAUSE:
                case AppEntry.STATUS_DOWNLOAD_FAIL:
                    mDownloadRequest.startDownloadQueue();
                    mDownloadRequest.startDownload(mAppEntry, mActivity, true);
                    break;
                case AppEntry.STATUS_WAITDOWNLOAD:
                case AppEntry.STATUS_DOWNLOADING:
                    mDownloadRequest.pauseDownload(mAppEntry);
                    break;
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
    }
}
