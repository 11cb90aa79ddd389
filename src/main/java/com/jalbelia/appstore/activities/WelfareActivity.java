/*
 * Shows a paged list of welfare entries, each row with a poster, an app icon and an install button
 * driven by download state. Once the base class reports that initialisation is done,
 * informInitComplete asks for the first page, and receiveBaseLstInfo appends each returned page to
 * mWelfareList and updates the list footer. Every request sends the current list size as its
 * offset, and the isRefresh/setRefresh flag stops a second request from starting while one is in
 * flight. onItemRender binds each row and registers its button with mDownloadRequest, which
 * reports changes back through packageStateChange until onDestroy unregisters this activity.
 */
package com.jalbelia.appstore.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.adapters.AppBaseAdapter;
import com.jalbelia.appstore.adapters.AppListAdapter;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.beans.WelfareEntry;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.appstore.utils.LogUtil;
import com.jalbelia.appstore.utils.Utils;
import com.jalbelia.appstore.views.InstallButton;
import com.jalbelia.appstore.views.PullToRefreshListView;
import com.jalbelia.common.imageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class WelfareActivity extends BaseActivity implements
		PullToRefreshListView.IPullToRefreshListViewListener,
		INetRequest.IBaseLstListener,AppBaseAdapter.OnItemRenderListener,IDownloadRequest.IStatusListener{

	private final static String TAG = WelfareActivity.class.getName();
	private PullToRefreshListView mWelfareListView;
	private AppListAdapter mAdapter;

	private Context mContext;
	/**
	 * Holds all pages in arrival order. Its size is the offset for the next page request, and it
	 * is the list handed to the adapter.
	 */
	private List<BaseEntry> mWelfareList = new ArrayList<BaseEntry>();
	/**
	 * Used only to delay load-more requests onto this activity's thread.
	 */
	private Handler mHandler = new Handler();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welfare);
		setActionBarTitle(R.string.welfare_activity);
		mWelfareListView = (PullToRefreshListView) findViewById(R.id.welfare_list);
		// Paging works only by load-more at the list end, and onRefresh does nothing.
		mWelfareListView.setPullRefreshEnable(false);
		mWelfareListView.setPullLoadEnable(true);
		mWelfareListView.setPullToRefreshListViewListener(this);
		mContext = this;
		// The hint view's refresh button is handled in onClick.
		addHintView(findViewById(R.id.welfare_root_layout), initHintView());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.app_search_menu, menu);
        return true;
	}
	
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
        	BaseApplication.startSearchActivity(this);
        	return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
	/**
	 * The busy flag is set before the first request so that onClick and onLoadMore cannot send a
	 * duplicate. The listed network failures put the footer into its failed state.
	 * showErrorMessage runs for every result, with true here and false after a page load.
	 */
	public void informInitComplete(ResultCode resultCode) {
		super.informInitComplete(resultCode);
		LogUtil.i(TAG, "request data");
		if (resultCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			LogUtil.i(TAG, "request success");
			setRefresh(true);
			// The offset is the list size, so it is 0 unless pages were already loaded.
			mRequest.getWelfareLst(mWelfareList.size(), LOAD_APP_COUNT, this);
			mDownloadRequest.addAccessPage(getApplicationContext().getResources().
					getString(R.string.welfare_activity), 15);
		} else if (resultCode.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
				|| resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
				|| resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
				|| resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL){
			onLoad(PullToRefreshListView.STATE_FAILED);
		}
		showErrorMessage(resultCode, true);
	}

	/**
	 * The adapter is built once over mWelfareList. Later pages only notify it, because they were
	 * appended to that same list.
	 */
	private void setAppListAdapter(List<BaseEntry> appList) {
		if (mAdapter == null) {
			mAdapter = new AppListAdapter(this,0, appList,this);
			mWelfareListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public  void onClick(View v) {
		// This reacts only to the hint refresh button, and not while a request is outstanding.
		if (R.id.hint_refresh_button == v.getId()) {
			if (!isRefresh()) {
				showloading();
				setRefresh(true);
				mRequest.getWelfareLst(mWelfareList.size(), LOAD_APP_COUNT, this);
			}
		}
	}

	@Override
	public void receiveBaseLstInfo(ArrayList<BaseEntry> baseLst, ResultCode resultCode) {
		// Clearing the busy flag first lets any outcome, including a failure, allow the next
		// request.
		setRefresh(false);
		if (resultCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			LogUtil.i(TAG, "receive success");
			if (null != baseLst && baseLst.size() != 0) {
				mWelfareList.addAll(baseLst);
				setAppListAdapter(mWelfareList);
				
				// A new but equivalent listener replaces the old one after each non-empty page.
				mWelfareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position counts header views, so they are subtracted. For example,
						// with one header, position 1 maps to index 0.
						BaseEntry baseEntry = mWelfareList.get(position - mWelfareListView.getHeaderViewsCount());
						// The entry is tagged with the welfare list type before its details open.
						// Entries that are not WelfareEntry are tagged but open nothing.
						baseEntry.setUiFstId(INetRequest.APPTYPE_WELFARELST);
						if (baseEntry instanceof WelfareEntry) {
							BaseApplication.startWelfareDetailsActivity(mContext, (WelfareEntry) baseEntry);
						}
					}
				});
				
				// A page shorter than the requested 10 is the last one. An empty or null page
				// stops paging in the else branch.
				if (baseLst.size() < LOAD_APP_COUNT) {
					loadComplete();
				} else {
					onLoad(PullToRefreshListView.STATE_NORMAL);
				}
			} else {
				loadComplete();
			}
		} else if (resultCode.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
				|| resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
				|| resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
				|| resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
			// Other errors leave the footer as it is and only reach showErrorMessage.
			onLoad(PullToRefreshListView.STATE_FAILED);
			LogUtil.i(TAG, resultCode.mServerReturn);
		}
		showErrorMessage(resultCode, false);
	}

	@Override
	public void onItemRender(AppBaseAdapter.ViewHolder holder, int pos) {
		// Other holder types are left as the adapter rendered them.
		if (holder instanceof AppListAdapter.WelfareHolder) {
			AppListAdapter.WelfareHolder itemHolder = (AppListAdapter.WelfareHolder) holder;
			
			// This relies on the icon view's tag holding a WelfareEntry, and the cast fails
			// otherwise.
			WelfareEntry welfareEntry = (WelfareEntry) itemHolder.mAppListItemView.getAppIconView().getTag();
			AppEntry appEntry = welfareEntry.getApp();
			
			final String uri = welfareEntry.getPreviewUrl();
	        ImageLoader.getInstance().displayImage( uri, itemHolder.welfarePoster, mOtherOptions);
			
			String iconUrl = appEntry.getIconUrl();
			ImageLoader.getInstance().displayImage(iconUrl, itemHolder.mAppListItemView.getAppIconView(), mAppIconOptions);
			
			InstallButton downloadButton = itemHolder.mAppListItemView.getAppDownloadButtonView();
			// The button shows the current state first. It is then registered so that
			// packageStateChange later receives this same button as obj.
			int status = mDownloadRequest.getPackageState(appEntry);
			updateProgressButton(appEntry, downloadButton, status);
			mDownloadRequest.registerChangeListener(this, downloadButton, appEntry, this);
			// Each render installs a listener bound to this row's entry, so a recycled view acts
			// on the entry it last displayed.
			downloadButton.setDownloadOnClickListener(new OnProgressClickListenner(appEntry));
		}
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// The busy check runs when the delay ends, not when the pull happens, so pulls within one
		// LOAD_APP_DELAY window send at most one request.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isRefresh()) {
					setRefresh(true);
					mRequest.getWelfareLst(mWelfareList.size(), LOAD_APP_COUNT, WelfareActivity.this);
				}
			}
		}, LOAD_APP_DELAY);
	}
	
	private void onLoad(int LoadState) {
		mWelfareListView.stopLoadMore(LoadState);
	}

	private void loadComplete() {
		mWelfareListView.loadComplete(PullToRefreshListView.STATE_COMPLETED);
	}
	
	// status is the package state reported by mDownloadRequest.getPackageState()
	private void updateProgressButton(AppEntry appEntry, InstallButton downloadButton, int status) {
		LogUtil.i(TAG, "updateProgressButton status " + status);
		switch (status) {

		case AppEntry.STATUS_DISPLAY:
		case AppEntry.STATUS_DOWNLOAD_FAIL:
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
		// obj is the InstallButton passed to registerChangeListener in onItemRender.
		InstallButton downloadButton=(InstallButton) obj;
		int status = mDownloadRequest.getPackageState(app);
		updateProgressButton(app,downloadButton,status);
		// The toast call runs on every state change, and mDownloadRequest decides whether anything
		// shows.
		mDownloadRequest.showPauseToast(this, app);
	}
	
	@Override
	protected void onDestroy() {		
		// This drops the listeners registered in onItemRender before the activity is torn down.
		mDownloadRequest.unRegisterChangeListener(this);
		super.onDestroy();
	}
	
	/**
	 * Maps the state at click time to an action: start or resume, pause, open, or install.
	 * Waiting-to-install and installing states do nothing.
	 */
	private class OnProgressClickListenner implements View.OnClickListener {
		private AppEntry mAppEntry;

		public OnProgressClickListenner(AppEntry appEntry) {
			mAppEntry = appEntry;
		}

		@Override
		public void onClick(View v) {
			int status=mDownloadRequest.getPackageState(mAppEntry);
			switch (status) {
			case AppEntry.STATUS_DISPLAY:
			case AppEntry.STATUS_DOWNLOAD_FAIL:
			case AppEntry.STATUS_NEWVERSION:
			case AppEntry.STATUS_PAUSE:
				// The queue is started before the download is added to it.
				mDownloadRequest.startDownloadQueue();
				mDownloadRequest.startDownload(mAppEntry, WelfareActivity.this, true);
				break;
			case AppEntry.STATUS_WAITDOWNLOAD:
			case AppEntry.STATUS_DOWNLOADING:
				mDownloadRequest.pauseDownload(mAppEntry);
				break;
			case AppEntry.STATUS_INSTALLED:
				mDownloadRequest.openApp(mAppEntry,mContext);
				break;
			case AppEntry.STATUS_DOWNLOADED:
				mDownloadRequest.installApp(mAppEntry,mContext);
				break;
			}
		}
	}
}
