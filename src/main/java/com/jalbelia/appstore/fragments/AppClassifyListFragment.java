/*
 * Shows a paged list of app, welfare and explore entries for the category passed in the fragment
 * arguments, loading more as the user pulls up. Once informInitComplete reports success,
 * loadCategoryAppLst requests the next page, starting at the current list size. receiveBaseLstInfo
 * appends that page to mAppList, which the adapter shares, and sets the footer state. Each
 * rendered app row reads its AppEntry from the icon view's tag, draws its install button from the
 * download state and registers for state changes, which return through packageStateChange. Button
 * clicks map the package state at click time to start, pause, install or open.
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
import com.jalbelia.appstore.beans.ClassifyEntry;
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

public class AppClassifyListFragment extends BaseFragment implements PullToRefreshListView.IPullToRefreshListViewListener,
																     AppBaseAdapter.OnItemRenderListener,
																	 INetRequest.IBaseLstListener, AdapterView.OnItemClickListener,
																	 IDownloadRequest.IStatusListener {

	/**
	 * Host activity, kept from onAttach and used to build the adapter, start detail screens and
	 * show download toasts.
	 */
	private Activity mActivity;
	private PullToRefreshListView mListView;
	/**
	 * Created on the first non-empty page; later pages only notify it, because it wraps mAppList
	 * itself.
	 */
	private AppListAdapter mAdapter;
	/**
	 * Posts the delayed load-more and refresh runnables; with no looper argument it is bound to
	 * the thread that constructs the fragment.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Re-read from the arguments on every load; its name is also handed to app detail pages on
	 * click.
	 */
	private ClassifyEntry mClassifyEntry;
	/**
	 * Accumulates every page received; its size is the offset of the next request, so it must only
	 * grow by appending whole pages.
	 */
	private List<BaseEntry> mAppList = new ArrayList<BaseEntry>();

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
        View v = inflater.inflate(R.layout.app_classify_list_fragment, container, false);
        mListView = (PullToRefreshListView) v.findViewById(R.id.app_classify_list);
        // Paging happens only through pull-up load-more; pull-down refresh is switched off.
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(false);
        mListView.setPullToRefreshListViewListener(this);
        mListView.setOnItemClickListener(this);
        
        addHintView(v, initHintView());
        // Passes the adapter, still null on first creation, to the base class along with the new
        // list view.
        restoreList(mListView, mAdapter);
        return v;
    }

    /**
     * The adapter is built over the same list object that receives new pages, so once it exists a
     * notify is enough to show appended entries.
     */
    private void setClassifyApp(List<BaseEntry> appList) {
        if (mAdapter == null) {
        	mAdapter = new AppListAdapter(mActivity, 
                                          R.layout.welfare_list_item_ext , 
                                          R.layout.explore_list_item_ext ,
                                          R.layout.app_list_item_common,
    				                      appList, this);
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
        // Drops this fragment as the listener that onItemRender registered for each install
        // button.
        mDownloadRequest.unRegisterChangeListener(this);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		// Click positions count the list's header rows, so the header count is subtracted to index
		// mAppList; with one header, position 1 maps to mAppList.get(0).
		if (parent == mListView) {
		    BaseEntry baseEntry = mAppList.get(position - mListView.getHeaderViewsCount());
		    // Marks the entry as coming from the category page before any detail screen is opened.
		    baseEntry.setUiFstId(INetRequest.APPTYPE_CATEGORY);
		    if (baseEntry instanceof AppEntry) {
		    	AppEntry appEntry = (AppEntry) mAppList.get(position - mListView.getHeaderViewsCount());
		    	appEntry.setCategoryPageName(mClassifyEntry.getName());
		    	BaseApplication.startApplicationDetailActivity(mActivity, appEntry);
		    } else if (baseEntry instanceof WelfareEntry) {
		    	WelfareEntry welfareEntry = (WelfareEntry) baseEntry;
		    	BaseApplication.startWelfareDetailsActivity(mActivity, welfareEntry);
		    } else if (baseEntry instanceof ExploreEntry) {
		    	ExploreEntry exploreEntry = (ExploreEntry) baseEntry;
		    	BaseApplication.startExploreDetailsActivity(mActivity, exploreEntry);
		    }
		}
	}
	
	@Override
	public void onItemRender(AppBaseAdapter.ViewHolder viewHolder, int position) {
		if (viewHolder instanceof AppListAdapter.AppListViewHolder) {
			AppListAdapter.AppListViewHolder mHolder = (AppListAdapter.AppListViewHolder) viewHolder;
			
			mHolder.mAppListItemView.getAppClassifyView().setVisibility(View.INVISIBLE);
	        
			// The row's AppEntry is read back from the icon view's tag, not from mAppList by
			// position.
			AppEntry appEntry = (AppEntry) (mHolder.mAppListItemView.getAppIconView().getTag());
	        ImageLoader.getInstance().displayImage(appEntry.getIconUrl(), mHolder.mAppListItemView.getAppIconView(), mAppIconOptions);
 		    ImageLoader.getInstance().displayImage(appEntry.getExtraIconUrl(), mHolder.mAppListItemView.getAppNotifyIconView(), mDefaultOptions);
	        InstallButton mInstallButton = mHolder.mAppListItemView.getAppDownloadButtonView();
	        
	        // Draws the button for the current state first, then registers this fragment so later
	        // changes for this entry reach packageStateChange with this button as the object.
	        int state = mDownloadRequest.getPackageState(appEntry);
	        updateProgressButton(appEntry,mInstallButton, state);
	        mDownloadRequest.registerChangeListener(this, mInstallButton, appEntry, this);
		    // A fresh listener on each render ties the button to this row's current entry, since
		    // recycled rows change entries.
		    mHolder.mAppListItemView.getAppDownloadButtonView().setDownloadOnClickListener(new OnProgressClickListenner(appEntry));
		} else if (viewHolder instanceof AppListAdapter.WelfareHolder) {
			AppListAdapter.WelfareHolder mHolder = (AppListAdapter.WelfareHolder) viewHolder;
			WelfareEntry welfareEntry = (WelfareEntry) mHolder.mAppListItemView.getAppIconView().getTag();
			welfareEntry.getApp();
			ImageLoader.getInstance().displayImage(welfareEntry.getPreviewUrl(), mHolder.welfarePoster, mOtherOptions);
			// Welfare rows show only the poster; the shared app item view is hidden.
			mHolder.mAppListItemView.setVisibility(View.GONE);
		} else if (viewHolder instanceof AppListAdapter.ExploreHolder) {
			AppListAdapter.ExploreHolder mHolder = (AppListAdapter.ExploreHolder) viewHolder;
			// Explore rows keep the poster URL in the poster view's tag.
			String imageUrl = (String) (mHolder.explorePoster.getTag());
			ImageLoader.getInstance().displayImage(imageUrl, mHolder.explorePoster, mOtherOptions);
		}
	}
	
	/**
	 * Every listed state sets the maximum to the app size scaled by
	 * Utils.convertLongToIntWithScale, and progress uses the same scaling so the bar stays
	 * proportional; downloaded sets progress equal to the maximum for a full bar. States not
	 * listed leave the button unchanged.
	 */
	private void updateProgressButton(AppEntry appEntry, InstallButton mInstallButton, int state) {
		switch (state) {
        case AppEntry.STATUS_DISPLAY:
        case AppEntry.STATUS_DOWNLOAD_FAIL:
        	mInstallButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
        	mInstallButton.setProgress(0);
        	mInstallButton.setText(R.string.download_text);
        	break;
        case AppEntry.STATUS_NEWVERSION:
        	mInstallButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
        	mInstallButton.setProgress(0);
        	mInstallButton.setText(R.string.update_text);
        	break;
        case AppEntry.STATUS_WAITDOWNLOAD:
        	mInstallButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
        	mInstallButton.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()), false);
        	mInstallButton.setText(R.string.wait_downlaod_text);
        	break;
        // Downloading sets no text, so the button keeps whatever text it already shows.
        case AppEntry.STATUS_DOWNLOADING:
        	mInstallButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
        	mInstallButton.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()));
        	break;
        case AppEntry.STATUS_PAUSE:
        	mInstallButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
        	mInstallButton.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()), false);
        	mInstallButton.setText(R.string.continue_text);
        	break;
        case AppEntry.STATUS_DOWNLOADED:
        	mInstallButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
        	mInstallButton.setProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
        	mInstallButton.setText(R.string.installed_text);
        	break;
        case AppEntry.STATUS_WAITINSTALL:
        case AppEntry.STATUS_INSTALLING:
        	mInstallButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
        	mInstallButton.setProgress(0);
        	mInstallButton.setText(R.string.installing_text);
        	break;
        case AppEntry.STATUS_INSTALLED:
        	mInstallButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
        	mInstallButton.setProgress(0);
        	mInstallButton.setText(R.string.open_text);
        	break;
        }
	}

	@Override
	public void packageStateChange(Object obj, AppEntry appEntry) {
		InstallButton install = (InstallButton) obj;
        int state = mDownloadRequest.getPackageState(appEntry);
        updateProgressButton(appEntry, install, state);
        mDownloadRequest.showPauseToast(mActivity, appEntry);
	}
	
	private void onLoad(int errorCode) {
		// Ends the footer's loading state: STATE_NORMAL allows another pull, STATE_FAILED shows
		// the failure.
		mListView.stopLoadMore(errorCode);
	}
	
	private void loadComplete() {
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
		// The next page is requested after LOAD_APP_DELAY, on the handler's thread.
		mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadCategoryAppLst();
            }
        }, LOAD_APP_DELAY);
	}
	
	@Override
	public void informInitComplete(ResultCode resultCode) {
		super.informInitComplete(resultCode);
		if (resultCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			loadCategoryAppLst();
			
		} else if (resultCode.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
				|| resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
				|| resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
				|| resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
			onLoad(PullToRefreshListView.STATE_FAILED);
		}
		showErrorMessage(resultCode, true);
	}
	
	private void loadCategoryAppLst() {
		// Does nothing if the arguments carry no ClassifyEntry or if a request is still
		// outstanding; the flag set here is cleared in receiveBaseLstInfo, which keeps page
		// requests from overlapping.
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey(BaseApplication.APP_CLASSIFY)) {  
        	mClassifyEntry = (ClassifyEntry) bundle.getSerializable(BaseApplication.APP_CLASSIFY);
        	if (mClassifyEntry != null && !isRefresh()) {
        		setRefresh(true);
        	    // The offset is mAppList.size() and the count is LOAD_APP_COUNT; if LOAD_APP_COUNT
        	    // were 20, the request after two full pages would start at 40.
        	    mRequest.getCategoryAppLst(mClassifyEntry.getType(), mClassifyEntry.getPid(), 
                        mClassifyEntry.getId(), mAppList.size(), LOAD_APP_COUNT, mClassifyEntry.getName(), mClassifyEntry.getPidName(), this);
        	}
        } 
	}

	@Override
	public void receiveBaseLstInfo(ArrayList<BaseEntry> baseEntryList, ResultCode resultCode) {
		// Clears the outstanding-request flag first, so a failed or empty result still allows
		// another load.
		setRefresh(false);
		if (resultCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			// A successful but empty page means the end of the list.
			if (baseEntryList == null || baseEntryList.size() == 0) {
                loadComplete();
        	} else {
        		mAppList.addAll(baseEntryList);
        		setClassifyApp(mAppList);
        		// a page shorter than the request size means nothing more to load
        		if (baseEntryList.size() < LOAD_APP_COUNT) {
					loadComplete();
				} else {
				    onLoad(PullToRefreshListView.STATE_NORMAL);
				}
        	}
		} else if (resultCode.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
				|| resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
				|| resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
				|| resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
            onLoad(PullToRefreshListView.STATE_FAILED);
		}
		// The hint stays hidden while any entries are loaded, even if this page failed; the error
		// is shown only for an empty list.
		if (mAppList != null && mAppList.size() > 0) {
			hideHintView();
		} else {
			showErrorMessage(resultCode, false);
		}
	}

	@Override
	public void onClick(View v) {
		// The hint's refresh button shows loading and retries from the current offset.
		if (R.id.hint_refresh_button == v.getId()) {
			showloading();
			loadCategoryAppLst();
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
	 * Install-button handler created per render with that row's entry; it reads the package state
	 * again at click time.
	 */
	private class OnProgressClickListenner implements View.OnClickListener {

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
                    // The queue is started before this entry is added, for a new download, an
                    // update, a resume or a retry after failure.
                    mDownloadRequest.startDownloadQueue();
                    mDownloadRequest.startDownload(mAppEntry, mActivity, true);
                    break;
                // A queued or running download is paused by the same button; the
                // install-in-progress states have no action.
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
            }
        }
    }
}
