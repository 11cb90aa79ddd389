/*
 * Shows a paged list of entries of type APPTYPE_GAME_HOT that mixes app, welfare and explore
 * items, and loads further pages when the user pulls up. Once base initialisation succeeds,
 * informInitComplete asks for the first page. receiveBaseLstInfo appends each page to mAppList,
 * then creates or refreshes the adapter and sets the list footer state. The base refresh flag
 * (isRefresh/setRefresh) is set before each getBaseLst call and cleared when its result arrives,
 * so load-more and the retry button never overlap requests. Each rendered app row registers its
 * install button with mDownloadRequest, so later download-status changes come back through
 * packageStateChange and repaint that button.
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

/**
 * Serves as its own listener for pull-to-load, adapter row rendering, list results from the
 * network, item clicks and download-status callbacks.
 */
public class GameHotFragment extends BaseFragment implements PullToRefreshListView.IPullToRefreshListViewListener,AppBaseAdapter.OnItemRenderListener,INetRequest.IBaseLstListener,AdapterView.OnItemClickListener, IDownloadRequest.IStatusListener{

    private static final String TAG=GameHotFragment.class.getSimpleName();
    private PullToRefreshListView mListView;
    private AppListAdapter mAdapter;
    private Activity mActivity;
    /**
     * Holds every loaded page in order. Its size is the offset for the next request, and click
     * positions index into it. The adapter is built on this same instance, so appending here and
     * notifying is enough to show new rows.
     */
    private List<BaseEntry> mAppList = new ArrayList<BaseEntry>();
    /**
     * Created with the fragment and used only to delay pull-up loading by LOAD_APP_DELAY.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for building the adapter, starting detail screens and calls to the download
        // manager.
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.game_hot_fragment, container, false);
        mListView=(PullToRefreshListView)v.findViewById(R.id.game_hot_list);
        // Only pull-up paging is enabled; pull-down refresh is switched off.
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(false);
        mListView.setPullToRefreshListViewListener(this);
        mListView.setOnItemClickListener(this);
        addHintView(v, initHintView());
        // On the first view creation mAdapter is still null; after the view is recreated it is the
        // adapter kept from before.
        restoreList(mListView, mAdapter);
        return v;
    }

    /**
     * Every caller passes mAppList. The first call creates the adapter around that list, and later
     * calls only notify it, because the adapter already holds the list that was appended to.
     */
    private void setHotGameApp(List<BaseEntry> appList) {
        if(mAdapter==null){
            mListView.setAdapter(mAdapter=new AppListAdapter(mActivity,R.layout.welfare_list_item_ext,R.layout.explore_list_item_ext,R.layout.app_list_item_classify,appList,this));
        }else{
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
        // Stops the download manager from calling back into this fragment, and into buttons of its
        // destroyed views, after destruction.
        mDownloadRequest.unRegisterChangeListener(this);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mListView) {
            // List positions count header rows, so the header count is subtracted; with one
            // header, position 1 maps to mAppList index 0.
            BaseEntry baseEntry = mAppList.get(position -  mListView.getHeaderViewsCount());
            // The entry is tagged with this list's type before any detail screen is opened.
            // Entries of other types are tagged but open nothing.
            baseEntry.setUiFstId(INetRequest.APPTYPE_GAME_HOT);
            if(baseEntry instanceof AppEntry){
                BaseApplication.startApplicationDetailActivity(mActivity,(AppEntry)baseEntry);
            }else if(baseEntry instanceof WelfareEntry){
                BaseApplication.startWelfareDetailsActivity(mActivity,(WelfareEntry)baseEntry);
            }else if(baseEntry instanceof ExploreEntry){
                BaseApplication.startExploreDetailsActivity(mActivity,(ExploreEntry)baseEntry);
            }
                
        }
    }

    @Override
    public void onItemRender(AppBaseAdapter.ViewHolder viewHolder,int position) {
        if (viewHolder instanceof AppListAdapter.AppListViewHolder) {
            AppListAdapter.AppListViewHolder appListViewHolder=(AppListAdapter.AppListViewHolder)viewHolder;
            // The entry is read from the icon view's tag, not from the position, so a recycled row
            // binds to whatever entry it currently shows.
            final AppEntry appEntry=(AppEntry)appListViewHolder.mAppListItemView.getAppIconView().getTag();
            ImageLoader.getInstance().displayImage(appEntry.getIconUrl(), appListViewHolder.mAppListItemView.getAppIconView(), mAppIconOptions);
            ImageLoader.getInstance().displayImage(appEntry.getExtraIconUrl(), appListViewHolder.mAppListItemView.getAppNotifyIconView(), mDefaultOptions);
            InstallButton downloadButton=appListViewHolder.mAppListItemView.getAppDownloadButtonView();
            // The button is painted from the current state first. Registering afterwards means
            // later changes arrive in packageStateChange with this button as the object.
            int status = mDownloadRequest.getPackageState(appEntry);
            updateProgressButton(appEntry, downloadButton, status);
            mDownloadRequest.registerChangeListener(GameHotFragment.this, downloadButton, appEntry, GameHotFragment.this);
            // A new listener is bound on each render, so a recycled row's button acts on its
            // current entry.
            appListViewHolder.mAppListItemView.getAppDownloadButtonView().setDownloadOnClickListener(new OnProgressClickListenner(appEntry));
            appListViewHolder.mAppListItemView.getAppClassifyView().setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Opens the category screen using this entry's category name and id.
                    BaseApplication.startAppClassifyActivity(mActivity, null, appEntry.getCategoryName(), 0, appEntry.getCategoryId(), 0);
                }
            });
        }else if(viewHolder instanceof AppListAdapter.WelfareHolder){
            final AppListAdapter.WelfareHolder   welfareHolder=(AppListAdapter.WelfareHolder)viewHolder;
            final WelfareEntry welfareEntry=(WelfareEntry)welfareHolder.mAppListItemView.getAppIconView().getTag();
            welfareEntry.getApp();
            // The welfare poster is loaded with the shared non-icon options.
            ImageLoader.getInstance().displayImage(welfareEntry.getPreviewUrl(), welfareHolder.welfarePoster, mOtherOptions);
            // Welfare items show only the poster, the app row is hidden
            welfareHolder.mAppListItemView.setVisibility(View.GONE);
        }else if(viewHolder instanceof AppListAdapter.ExploreHolder){
            AppListAdapter.ExploreHolder exploreHolder=(AppListAdapter.ExploreHolder)viewHolder;
            // Explore rows keep their poster URL as the view tag.
            String posterUrlString=(String)exploreHolder.explorePoster.getTag();
            ImageLoader.getInstance().displayImage(posterUrlString, exploreHolder.explorePoster, mOtherOptions);
        }
    }
    
    /**
     * Maps a download status to the button's maximum, progress and label. Sizes and progress are
     * longs, so each passes through Utils.convertLongToIntWithScale to fit the int progress range.
     * An unknown status leaves the button unchanged.
     */
    private void  updateProgressButton(AppEntry appEntry,InstallButton downloadButton,int status){
        switch (status) {
            case AppEntry.STATUS_DISPLAY:
            case AppEntry.STATUS_DOWNLOAD_FAIL:
                downloadButton.setMaxProgress( Utils.convertLongToIntWithScale(appEntry.getSize()));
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
                downloadButton.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()),false);
                downloadButton.setText(R.string.wait_downlaod_text);
                break;
            // The label is not set here, so the button keeps its current text while only the
            // progress moves.
            case AppEntry.STATUS_DOWNLOADING:
                downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                downloadButton.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()));
                break;
            case AppEntry.STATUS_PAUSE:
                downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                downloadButton.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()),false);
                downloadButton.setText(R.string.continue_text);
                break;
            case AppEntry.STATUS_DOWNLOADED:
                downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
                // A finished download shows the bar full, with progress equal to the size.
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
            default:
                break;
        }
        
    }
    @Override
    public void packageStateChange(Object obj, AppEntry app) {
        // obj is the InstallButton that onItemRender registered together with this entry.
        InstallButton downloadButton=(InstallButton)obj;
        // The status is queried again rather than trusted from the callback, so the button shows
        // the manager's current state.
        int status=mDownloadRequest.getPackageState(app);
        updateProgressButton(app, downloadButton, status);
        // The toast call runs on every state change, leaving it to the manager to decide when a
        // pause message applies.
        mDownloadRequest.showPauseToast(mActivity, app);
    }
    
    private void onLoad(int state) {
        // Stops the footer loading indicator and leaves it in the given state, either normal (more
        // can load) or failed.
        mListView.stopLoadMore(state);
    }
    
    private void loadComplete() {
        // Marks the footer as complete, which signals that no further pages are expected.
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
        // Pull-up loading runs after LOAD_APP_DELAY. The request asks for LOAD_APP_COUNT entries
        // starting at the current list size; for example, with a page size of 20 and two full
        // pages loaded, the offset is 40.
        mHandler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                // Skips the request if one is already in flight, so repeated pulls cannot fetch
                // the same offset twice.
                if(!isRefresh()){
                    setRefresh(true);
                    mRequest.getBaseLst(INetRequest.APPTYPE_GAME_HOT, mAppList.size(), LOAD_APP_COUNT, GameHotFragment.this);
                }
            }
        }, LOAD_APP_DELAY);
    }
    
    
    @Override
    public void informInitComplete(ResultCode code) {
        super.informInitComplete(code);
        // Only a successful initialisation starts the first page. The listed network and server
        // failures mark the footer failed, and any other result leaves it as it is.
        if(code.mProtocolResult==ResultCode.SUCC_REQUEST_RETURN){
            setRefresh(true);
            mRequest.getBaseLst(INetRequest.APPTYPE_GAME_HOT, mAppList.size(), LOAD_APP_COUNT, GameHotFragment.this);
        }else if(code.mProtocolResult==ResultCode.ERR_REQUEST_REFUSE_NET || code.mCommResult==CommDataConstant.RETURN_ERR_SERVE_NET || code.mCommResult==CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL ||code.mCommResult==CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL ){
            onLoad(PullToRefreshListView.STATE_FAILED);
        }
        // Runs for every result, success included, so the base class decides what, if anything, to
        // display.
        showErrorMessage(code, true);
    }
    
    @Override
    public void receiveBaseLstInfo(ArrayList<BaseEntry> baseLst,
            ResultCode code) {
        // The flag is cleared first, so any outcome, error included, allows the next request.
        setRefresh(false);
        if(code.mProtocolResult==ResultCode.SUCC_REQUEST_RETURN){
            if(baseLst!=null && baseLst.size()!=0){
                mAppList.addAll(baseLst);
                setHotGameApp(mAppList);
                // A short page means the end of the data. With a page size of 20, receiving 7
                // entries completes the list, while receiving exactly 20 keeps it open; if the
                // next page then comes back empty, that also completes it.
                if(baseLst.size()<LOAD_APP_COUNT){
                    loadComplete();
                }else {
                    onLoad(PullToRefreshListView.STATE_NORMAL);
                }
            }else{
                loadComplete();
            }
        }else if(code.mProtocolResult==ResultCode.ERR_REQUEST_REFUSE_NET || code.mCommResult==CommDataConstant.RETURN_ERR_SERVE_NET || code.mCommResult==CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL ||code.mCommResult==CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL ){
            onLoad(PullToRefreshListView.STATE_FAILED);
        }
        // Once any entry has loaded, the hint view stays hidden even if a later page fails. The
        // error message is shown only while the list is empty.
        if (mAppList != null && mAppList.size() > 0) {
            hideHintView();
        }else{
            showErrorMessage(code, false);
        }
        
        
    }

    @Override
    public void onClick(View v) {
        // Retry from the hint view shows the loading state and resends the request at the current
        // offset, guarded by the same refresh flag.
        if(R.id.hint_refresh_button==v.getId()){
            if(!isRefresh()){
                showloading();
                setRefresh(true);
                mRequest.getBaseLst(INetRequest.APPTYPE_GAME_HOT, mAppList.size(), LOAD_APP_COUNT, GameHotFragment.this);
            }
        }
        
    }
    
    /**
     * The status is read when the click happens rather than at render time, so one listener stays
     * correct as the download advances.
     */
    private class OnProgressClickListenner implements View.OnClickListener{
        private AppEntry mAppEntry;
        public OnProgressClickListenner(AppEntry appEntry) {
            mAppEntry=appEntry;
        }
        
        @Override
        public void onClick(View v) {
            int status=mDownloadRequest.getPackageState(mAppEntry);
            switch (status) {
                case AppEntry.STATUS_DISPLAY:
                case AppEntry.STATUS_NEWVERSION:
                case AppEntry.STATUS_PAUSE:
                case AppEntry.STATUS_DOWNLOAD_FAIL:
                    // The queue is started before the download is added to it, each time this
                    // branch runs.
                    mDownloadRequest.startDownloadQueue();
                    mDownloadRequest.startDownload( mAppEntry, mActivity, true);
                    break;
                // A waiting or active download is paused by a click, so the button toggles between
                // start and pause.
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
    
    /**
     * Opens the detail screen for the entry bound at construction.
     */
    private class OnAppItemClickListener implements View.OnClickListener{
        private AppEntry mAppEntry;
        public OnAppItemClickListener(AppEntry appEntry) {
            mAppEntry=appEntry;
        }
        @Override
        public void onClick(View v) {
            BaseApplication.startApplicationDetailActivity(mActivity, mAppEntry);
        }
        
    }
}
