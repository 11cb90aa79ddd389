/*
 * Shows the results of one keyword search as a list, where app rows carry an install button linked
 * to the download manager. The keyword comes from the arguments bundle. Either informInitComplete
 * or the refresh button sets mNetworkConnected and calls getSearchResult. The reply reaches
 * receiveBaseLstInfo, which appends entries to mAppResultList and binds them through setData. As
 * rows render, onItemRender draws each button from the current package state and registers it, so
 * later changes come back through packageStateChange; onDestroy removes that registration.
 */
package com.jalbelia.appstore.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.activities.SearchActivity;
import com.jalbelia.appstore.adapters.AppBaseAdapter;
import com.jalbelia.appstore.adapters.SearchAppAdapter;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.appstore.utils.LogUtil;
import com.jalbelia.appstore.utils.Network;
import com.jalbelia.appstore.utils.Utils;
import com.jalbelia.appstore.views.InstallButton;
import com.jalbelia.common.imageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索结果界面
 * 
 */
public class SearchResultFragment extends BaseFragment implements INetRequest.IBaseLstKeywordsListener,
        IDownloadRequest.IStatusListener, AppBaseAdapter.OnItemRenderListener{

    /**
     * logcat用的TAG
     */
    private static final String TAG = "com.jalbelia.appstore.fragments.SearchResultFragment";
    
    /**
     * 搜索结果列表
     */
    private ListView mResultListView;
    
    /**
     * 搜索结果数据
     */
    private List<BaseEntry> mAppResultList = new ArrayList<BaseEntry>();
    
    /**
     * 搜索ADAPTER
     */
    private SearchAppAdapter mResultAdapter;
    /**
     * 当前网络状态 true-online false-offline
     */
    private Boolean mNetworkConnected = false;
    
    /**
     * 搜索输入关键字
     */
    private String mSearchInput;
    
    /**
     * 无搜索结果显示
     */
    private TextView mNoResultDisplay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_result_fragment, container, false);
        mResultListView = (ListView) view.findViewById(R.id.search_result_list);
        mResultListView.setOnItemClickListener(mResultItemClickListener);
        mNoResultDisplay = (TextView) view.findViewById(R.id.search_no_result_display);
        // The keyword is read from the bundle that newInstance fills, so the fragment is meant to
        // be created through newInstance; getArguments() is dereferenced directly here.
        mSearchInput = getArguments().getString(SearchActivity.SEARCH_INPUT);
        addHintView(view, initHintView());
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerChangeListener calls in onItemRender, which pass this fragment as
        // the listener.
        mDownloadRequest.unRegisterChangeListener(this);
    }

    /**
     * 搜索结果列表点击响应函数
     */
    private AdapterView.OnItemClickListener mResultItemClickListener = new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // List view positions count header views, so the header count is subtracted to index
            // mAppResultList; with one header, row position 3 maps to entry 2. Only AppEntry items
            // open the detail screen; other entries ignore the tap.
            BaseEntry baseEntryData = mAppResultList.get(position - mResultListView.getHeaderViewsCount());
            //应用类型的item启动详情界面
            if(baseEntryData instanceof AppEntry){
                AppEntry app = (AppEntry)baseEntryData;
                BaseApplication.startApplicationDetailActivity(mActivity, app);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Only the hint view's refresh button is handled, and isRefresh blocks a second request
        // while one is still pending.
        if (R.id.hint_refresh_button == v.getId()) {
            if(!isRefresh()){
                showloading();
                setRefresh(true);
                // The flag is set so that getSearchResult passes its network gate when the user
                // retries; connectivity is not checked here.
                mNetworkConnected = true;
                getSearchResult(mSearchInput);
            }
        }
    }

    /**
     * 数据绑定
     */
    private void setData() {
        // The first call creates the adapter over mAppResultList and attaches it. Later calls only
        // notify it, because the adapter was given the same list that receiveBaseLstInfo appends
        // to.
        if (null == mResultAdapter) {
            mResultAdapter = new SearchAppAdapter(getActivity(), mAppResultList, this);
            mResultListView.setAdapter(mResultAdapter);
        } else {
            mResultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemRender(AppBaseAdapter.ViewHolder viewHolder, int position) {
        SearchAppAdapter.SearchAppHolder appHolder = (SearchAppAdapter.SearchAppHolder)viewHolder;
        // The icon URL is taken from the icon view's tag, not from the entry.
        String url = (String) appHolder.appIcon.getTag();
        ImageLoader.getInstance().displayImage(url, appHolder.appIcon,
                mAppIconOptions);
        
        InstallButton button = appHolder.appDownloadButton;
        // Only entries of type TYPE_APP get download handling, and the AppEntry cast on the next
        // line relies on this check.
        if (null != button  && mAppResultList.get(position).getType() == BaseEntry.TYPE_APP) {
            AppEntry app = (AppEntry) mAppResultList.get(position);
            if (null != app) {
                //更新游戏包的状态
                int status = mDownloadRequest.getPackageState(app);
                
                // The button is drawn from the state read just above. The fragment then registers
                // so that later changes arrive in packageStateChange with this button as viewObj.
                // Finally a click listener bound to this entry is attached.
                updateProgressButton(app, button, status);
                
                //监听下载状态变化
                mDownloadRequest.registerChangeListener(this, button, app, this);
                //设置下载按钮点击监听
                button.setDownloadOnClickListener(new OnProgressClickListenner(app));
            }
        }
        
    }
    
    /**
     * 处理下载点击事件
     */
    private class OnProgressClickListenner implements View.OnClickListener {
        /**
         * This is the entry this listener acts on. It is fixed when the row is rendered, so each
         * button acts on its own app.
         */
        private AppEntry mAppEntry;

        /**
         * 构造函数
         * @param app 当前app对象
         */
        public OnProgressClickListenner(AppEntry app) {
            mAppEntry = app;
        }

        @Override
        public void onClick(View v) {
            // The state is read again at click time rather than taken from render time, so the
            // action matches the latest state.
            int state = mDownloadRequest.getPackageState(mAppEntry);

            // Installed opens the app and downloaded installs it. Not-started, new-version, paused
            // or failed states start a download. Waiting or downloading states pause it. Any other
            // state, such as waiting to install or installing, does nothing.
            switch (state) {
            case AppEntry.STATUS_INSTALLED:
                mDownloadRequest.openApp(mAppEntry, getActivity());
                break;
            case AppEntry.STATUS_DOWNLOADED:
                mDownloadRequest.installApp(mAppEntry, getActivity());
                break;
            case AppEntry.STATUS_DISPLAY:
            case AppEntry.STATUS_NEWVERSION:
            case AppEntry.STATUS_PAUSE:
            case AppEntry.STATUS_DOWNLOAD_FAIL:
                // The download queue is started before this entry's download is requested.
                mDownloadRequest.startDownloadQueue();
                mDownloadRequest.startDownload(mAppEntry, getActivity(), true);
                break;
            case AppEntry.STATUS_WAITDOWNLOAD:
            case AppEntry.STATUS_DOWNLOADING:
                mDownloadRequest.pauseDownload(mAppEntry);
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * 更新 button progress状态
     * @param app 当前app
     * @param button button view
     * @param status 当前状态
     */
    private void updateProgressButton(AppEntry app, InstallButton button,
            int status) {
        // Every state sets the maximum to the app size scaled by Utils.convertLongToIntWithScale,
        // so progress must use the same scaling. States with no download so far show 0, active and
        // paused states show the scaled getProcess, and downloaded shows the full size.
        switch (status) {
        case AppEntry.STATUS_DISPLAY:
        case AppEntry.STATUS_DOWNLOAD_FAIL:
            button.setMaxProgress(Utils.convertLongToIntWithScale(app.getSize()));
            button.setProgress(0);
            button.setText(R.string.download_text);     
            break;
        case AppEntry.STATUS_NEWVERSION:
            button.setMaxProgress(Utils.convertLongToIntWithScale(app.getSize()));
            button.setProgress(0);
            button.setText(R.string.update_text);     
            break;
        case AppEntry.STATUS_WAITINSTALL:
        case AppEntry.STATUS_INSTALLING:
            button.setMaxProgress(Utils.convertLongToIntWithScale(app.getSize()));
            button.setProgress(0);
            button.setText(R.string.installing_text);        
            break;
        case AppEntry.STATUS_INSTALLED:
            button.setMaxProgress(Utils.convertLongToIntWithScale(app.getSize()));
            button.setProgress(0);
            button.setText(R.string.open_text);
            break;
        case AppEntry.STATUS_WAITDOWNLOAD:
            button.setMaxProgress(Utils.convertLongToIntWithScale(app.getSize()));
            // The waiting and paused states use the two-argument setProgress with false; the
            // downloading state uses the one-argument form.
            button.setProgress(Utils.convertLongToIntWithScale(app.getProcess()), false);
            button.setText(R.string.wait_downlaod_text);
            break;
        // The downloading state updates only the progress and leaves the button text as it was.
        case AppEntry.STATUS_DOWNLOADING:
            button.setMaxProgress(Utils.convertLongToIntWithScale(app.getSize()));
            button.setProgress(Utils.convertLongToIntWithScale(app.getProcess()));
            break;
        case AppEntry.STATUS_PAUSE:
            button.setMaxProgress(Utils.convertLongToIntWithScale(app.getSize()));
            button.setProgress(Utils.convertLongToIntWithScale(app.getProcess()), false);
            button.setText(R.string.continue_text);
            break;
        case AppEntry.STATUS_DOWNLOADED:
            button.setMaxProgress(Utils.convertLongToIntWithScale(app.getSize()));
            // Progress is set equal to the maximum, so the bar shows as full.
            button.setProgress(Utils.convertLongToIntWithScale(app.getSize()));
            button.setText(R.string.installed_text);
            break;
        default:
            break;
        }
    }
    
    @Override
    public void packageStateChange(Object viewObj, AppEntry app) {
        // viewObj is the button passed to registerChangeListener in onItemRender, which makes this
        // cast hold.
        InstallButton button = (InstallButton) viewObj;
        // 更新按钮状态并显示提示信息
        int state = mDownloadRequest.getPackageState(app);
        updateProgressButton(app, button, state);
        // showPauseToast is called after every state update, not only on a pause.
        mDownloadRequest.showPauseToast(mActivity, app);
    }

    /**
     * 获取搜索结果
     * @param searchInput 搜索关键字
     */
    public void getSearchResult(String searchInput) {
        // No request is made until mNetworkConnected has been set by informInitComplete or
        // onClick.
        if (!mNetworkConnected) {
            return;
        }
        if (searchInput != null) {
            // The keyword is trimmed and then every space is removed, so " weather app " becomes
            // "weatherapp". The raw mSearchInput, not the cleaned keyword, is what gets saved as
            // search history.
            String keyword = searchInput.trim();
            keyword = keyword.replace(" ", "");
            // String.replace does not return null, so an input of only spaces still reaches the
            // request, as an empty keyword.
            if (keyword != null) {
                setRefresh(true);
                //添加用户搜索历史
                mDownloadRequest.addSearchRecord(mSearchInput);
                // The reply is delivered to receiveBaseLstInfo, because this fragment is passed as
                // the listener.
                mRequest.getSearchResultLst(keyword, 0, 40, this);
            }
        }
    }
    
    @Override
    public void informInitComplete(ResultCode resultCode) {
        super.informInitComplete(resultCode);
        // Success marks the network as connected and starts the search. The listed network errors
        // clear the flag, and any other failure leaves it unchanged.
        if (resultCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            mNetworkConnected = true;
            getSearchResult(mSearchInput);
        } else if (resultCode.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
                || resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
                || resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
                || resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
            mNetworkConnected = false;
        }
        // showErrorMessage runs for every result code. On success, the hint text is then replaced
        // with the searching message.
        showErrorMessage(resultCode, true);
        if (resultCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            setHintText(mActivity.getResources().getString(R.string.searching));
        }
    }

    @Override
    public void receiveBaseLstInfo(String keyWordID, ArrayList<BaseEntry> result, ResultCode resultCode) {
        LogUtil.i(TAG, "receiveBaseLstInfo code.mProtocolResult = "+resultCode.mProtocolResult);
        // The refresh flag is cleared before any branch runs, so the refresh button can retry
        // whatever the outcome.
        setRefresh(false);
        if (resultCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            if (result != null && result.size() > 0) {
                // Results are appended, not replaced, so a second successful reply adds to the
                // entries already shown.
                mAppResultList.addAll(result);
                
                setData();
                mResultListView.setVisibility(View.VISIBLE);
                mNoResultDisplay.setVisibility(View.GONE);
            } else {
                mResultListView.setVisibility(View.GONE);
                mNoResultDisplay.setVisibility(View.VISIBLE);
            }
            
            // A page access is recorded only after a successful reply, and only while a network is
            // available.
            if (mDownloadRequest != null && Network.checkNetWork(mActivity.getApplicationContext())) {
                mDownloadRequest.addAccessPage(mActivity.getApplicationContext().getString(R.string.search_result_list_page),
                        12);
            }
        } else if(resultCode.mProtocolResult == ResultCode.ERR_PARSE_RETURN_DATA) {
            //搜不到结果
            resultCode.mProtocolResult = ResultCode.SUCC_REQUEST_RETURN;
            // A parse error is shown as an empty result, and its code is rewritten to success
            // before showErrorMessage below sees it.
            mResultListView.setVisibility(View.GONE);
            mNoResultDisplay.setVisibility(View.VISIBLE);
        } else if(resultCode.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
                || resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
                || resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
                || resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
            // Network failures are only logged here; showErrorMessage is then called with false.
            LogUtil.i(TAG, resultCode.mServerReturn);
        }
        showErrorMessage(resultCode, false);
    }
    
    /**
     * @param searchInput 搜索关键字
     * @return 返回自身实例
     */
    public static SearchResultFragment newInstance(String searchInput)
    {
        Bundle args = new Bundle();
        // The keyword is stored under SearchActivity.SEARCH_INPUT, which is the key onCreateView
        // reads.
        args.putString(SearchActivity.SEARCH_INPUT, searchInput);
        SearchResultFragment fragment = new SearchResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

}
