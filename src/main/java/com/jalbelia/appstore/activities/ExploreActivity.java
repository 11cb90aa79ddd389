/*
 * Shows the discovery list, loaded five entries per page. The download-init callback sends the
 * first page request, and each reply is appended to one list behind a single adapter. Reaching the
 * end of the list, or pressing the hint's refresh button, asks for the next page starting at the
 * current list size, with the refresh flag blocking those two while a request is pending. As rows
 * render, their app tiles get icons, click handlers and an install button whose label follows the
 * download state, and the download request reports later changes back through packageStateChange.
 */
package com.jalbelia.appstore.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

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
import com.jalbelia.appstore.utils.LogUtil;
import com.jalbelia.appstore.utils.Utils;
import com.jalbelia.appstore.views.ExploreAppItemView;
import com.jalbelia.appstore.views.InstallButton;
import com.jalbelia.appstore.views.PullToRefreshListView;
import com.jalbelia.common.imageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现界面
 * 
 */
public class ExploreActivity extends BaseActivity implements PullToRefreshListView.IPullToRefreshListViewListener,
		INetRequest.IBaseLstListener, AppBaseAdapter.OnItemRenderListener, IDownloadRequest.IStatusListener {
	private static final String TAG = "com.jalbelia.appstore.activities.ExploreActivity";

	private PullToRefreshListView mExploreListView;
	/**
	 * The adapter holds this same list, so appended pages appear after notifyDataSetChanged; its
	 * size is the offset for the next page.
	 */
	private List<BaseEntry> mEntryList = new ArrayList<BaseEntry>();
	private AppListAdapter mAdapter;
	private Handler mHandler = new Handler();
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explore);
		setActionBarTitle(R.string.explore_activity);

		mExploreListView = (PullToRefreshListView) findViewById(R.id.explore_list);
		
		// Pull-down refresh is off; only load-more at the bottom is used, which drives onLoadMore.
		mExploreListView.setPullRefreshEnable(false);
		mExploreListView.setPullLoadEnable(true);
		mExploreListView.setPullToRefreshListViewListener(this);
		mContext = this;
		// The hint panel starts in the loading state and covers the list until the first reply.
		addHintView(findViewById(R.id.explore_root_layout), this.initHintView());
	}

	@Override
	public void onItemRender(AppBaseAdapter.ViewHolder viewHolder, int position) {
		// Holders of other types are ignored.
		if (viewHolder instanceof AppListAdapter.ExploreHolder) {
			AppListAdapter.ExploreHolder holder = (AppListAdapter.ExploreHolder)viewHolder;
				
			// The poster URL is read from the view's tag rather than from the entry.
			String posterUrlString = (String) holder.explorePoster.getTag();
			ImageLoader.getInstance().displayImage(posterUrlString, holder.explorePoster, mOtherOptions);
			
			// At most four tiles are filled; for example, six tiles give a count of 4, and three
			// give 3.
			int count = 0;
			if (holder.appItemList.size() <= 4) {
				count = holder.appItemList.size();
			} else {
				count = 4;
			}
			for (int i = 0; i < count; i++) {
				ExploreAppItemView appItemView = holder.appItemList.get(i);
				// Tiles without an AppEntry tag are left as they are.
				AppEntry appEntry = (AppEntry) appItemView.getTag();
				if (appEntry != null) {
					appItemView.setOnClickListener(new OnAppItemClickListener(appEntry));
					ImageLoader.getInstance().displayImage(appEntry.getIconUrl(), appItemView.getAppIcon(), mAppIconOptions);
					InstallButton downloadButton = appItemView.getInstallButton();
					int status = mDownloadRequest.getPackageState(appEntry);
					updateProgressButton(appEntry, downloadButton, status);
					// The button is registered so that packageStateChange gets it back as obj and
					// redraws only that tile; onDestroy unregisters this activity.
					mDownloadRequest.registerChangeListener(ExploreActivity.this, downloadButton, appEntry, ExploreActivity.this);
					appItemView.setOnProgressClickListener(new OnProgressClickListenner(appEntry));
				}
			}
		}
	}
	
	/**
	 * 更新下载框进度
	 * @param appEntry
	 * @param downloadButton
	 * @param status
	 */
	private void updateProgressButton(AppEntry appEntry, InstallButton downloadButton, int status) {
		// Sizes and progress are converted by Utils.convertLongToIntWithScale into the int values
		// the button takes.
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
		// Only the progress is updated here; the label keeps its current text.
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
			// The bar is shown full, with progress equal to the size.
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
		// Unknown states leave the button unchanged.
		default:
			break;
		}
	}
	
	@Override
	public void packageStateChange(Object obj, AppEntry app) {
		// obj is the InstallButton that onItemRender passed to registerChangeListener. The state
		// is read again from the download request.
		InstallButton downloadButton = (InstallButton) obj;
		int status = mDownloadRequest.getPackageState(app);
		updateProgressButton(app, downloadButton, status);
		mDownloadRequest.showPauseToast(this, app);
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// With LOAD_APP_DELAY at 0, the request runs on a later pass of the main loop, after the
		// current event finishes.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skipped while another page request is pending; receiveBaseLstInfo clears the
				// flag.
				if (isRefresh() == false) {
					setRefresh(true);
					// The offset is the number of entries already held; for example, after two
					// full pages it asks for entries starting at 10.
					mRequest.getExploreLst(mEntryList.size(), 5, ExploreActivity.this);
				}
			}
		}, LOAD_APP_DELAY);
	}

	private void onLoad(int state) {
		mExploreListView.stopLoadMore(state);
	}

	private void loadComplete() {
		// Puts the footer in STATE_COMPLETED; this is used when a page comes back short or empty.
		mExploreListView.loadComplete(PullToRefreshListView.STATE_COMPLETED);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.app_search_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		if (item.getItemId() == R.id.action_search) {
			BaseApplication.startSearchActivity(this);
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void informInitComplete(ResultCode resultCode) {
		super.informInitComplete(resultCode);
		// The flag is set before the first page request at offset 0, so load-more cannot send a
		// duplicate.
		if (resultCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			this.setRefresh(true);
			mRequest.getExploreLst(0, 5, this);
			LogUtil.i(TAG, "request data");
			mDownloadRequest.addAccessPage(getApplicationContext().getResources().getString(R.string.explore_activity), 14);
		} else if (resultCode.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET || resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET ||
				resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL ||
				resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
			// Network-type failures put the footer in STATE_FAILED; other failures only update the
			// hint panel below.
			onLoad(PullToRefreshListView.STATE_FAILED);
		}
		// isInit true keeps the loading panel after success, because the list reply has not
		// arrived yet.
		showErrorMessage(resultCode, true);
	}

	private void setAppListAdapter(List<BaseEntry> appList) {
		// Created once over mEntryList; later pages only need a notify, because the adapter holds
		// the same list.
		if (mAdapter == null) {
			mAdapter = new AppListAdapter(this, R.layout.explore_list_item, appList, this);
			mExploreListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void receiveBaseLstInfo(ArrayList<BaseEntry> baseLst, ResultCode resultCode) {
		// Cleared first, so a failed reply also lets the next load-more or retry go through.
		this.setRefresh(false);
		if (resultCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			LogUtil.i(TAG, "receive success");
			if (baseLst != null && baseLst.size() != 0) {
				mEntryList.addAll(baseLst);
				setAppListAdapter(mEntryList);
				// The listener is replaced on each page, and it reads mEntryList at click time, so
				// it sees every appended entry.
				mExploreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Header rows are subtracted to map position to a list index; for example,
						// with one header, position 3 is entry 2.
						BaseEntry baseEntry = mEntryList.get(position - mExploreListView.getHeaderViewsCount());
						baseEntry.setUiFstId(INetRequest.APPTYPE_EXPLORELST);
						if (baseEntry instanceof ExploreEntry) {
							BaseApplication.startExploreDetailsActivity(mContext, (ExploreEntry)baseEntry);
						}
					}
				});
				// A page shorter than the requested five ends loading; for example, 3 entries stop
				// it, and 5 allow another load-more.
				if (baseLst.size() < 5) {
					loadComplete();
				} else {
					onLoad(PullToRefreshListView.STATE_NORMAL);
				}
			} else {
				// An empty page also ends loading.
				loadComplete();
			}
		} else if (resultCode.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET || resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET ||
				resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL ||
				resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
			onLoad(PullToRefreshListView.STATE_FAILED);
			LogUtil.i(TAG, resultCode.mServerReturn);
		}
		// isInit false hides the panel on success, or shows the matching error otherwise.
		showErrorMessage(resultCode, false);
	}

	private class OnAppItemClickListener implements View.OnClickListener {

		private AppEntry mAppEntry;

		public OnAppItemClickListener(AppEntry appEntry) {
			this.mAppEntry = appEntry;
		}

		@Override
		public void onClick(View v) {
			BaseApplication.startApplicationDetailActivity(ExploreActivity.this, mAppEntry);
		}
	};

	private class OnProgressClickListenner implements View.OnClickListener {

		private AppEntry mAppEntry;

		public OnProgressClickListenner(AppEntry appEntry) {
			this.mAppEntry = appEntry;
		}

		@Override
		public void onClick(View v) {
			// The state is read at click time, not captured at render. The waiting-to-install and
			// installing states match no case, so clicks do nothing then.
			int status = mDownloadRequest.getPackageState(mAppEntry);
			switch (status) {
			case AppEntry.STATUS_DISPLAY:
			case AppEntry.STATUS_PAUSE:
			case AppEntry.STATUS_DOWNLOAD_FAIL:
			case AppEntry.STATUS_NEWVERSION:
				mDownloadRequest.startDownloadQueue();
				mDownloadRequest.startDownload(mAppEntry, ExploreActivity.this, true);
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

	};
	
	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, which releases mRequest and the receiver.
		mDownloadRequest.unRegisterChangeListener(this);
		super.onDestroy();
	}
	
	public void onClick(View v) {
		// Only the hint refresh button is handled. It retries from mEntryList.size(), which is 0
		// if no page has arrived yet, and it is ignored while a request is pending.
		if (R.id.hint_refresh_button == v.getId()) {
			if (isRefresh() == false) {
				this.showloading();
				this.setRefresh(true);
				mRequest.getExploreLst(mEntryList.size(), 5, this);
			}
		}
	}
}
