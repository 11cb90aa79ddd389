/*
 * Shows a paged list of store entries (apps, welfare items, explore items) for one list type and
 * drives each app row's install button from its download state. onCreate sets up the list and
 * reads the type from the intent, and informInitComplete maps that type to a request type and asks
 * for the first page. receiveBaseLstInfo appends each page, refreshes the adapter and decides
 * whether more pages remain, while onLoadMore and the hint view's retry button ask for the next
 * page. Each request uses the current list size as its offset. App rows register with
 * mDownloadRequest so that state changes come back through packageStateChange; onDestroy
 * unregisters this activity.
 */
package com.jalbelia.appstore.activities;

import android.content.Intent;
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

public class AppListActivity extends BaseActivity implements AppBaseAdapter.OnItemRenderListener,
		PullToRefreshListView.IPullToRefreshListViewListener, INetRequest.IBaseLstListener,
		AdapterView.OnItemClickListener, IDownloadRequest.IStatusListener {

	private final String TAG = AppListActivity.class.getSimpleName();
	// 列表
	private PullToRefreshListView mListView;

	private Handler mHandler = new Handler();
	private List<BaseEntry> mAppList = new ArrayList<BaseEntry>();
	private AppListAdapter mAdapter;
	private int mRequestAppType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_list);
		mListView = (PullToRefreshListView) findViewById(R.id.app_listview);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mListView.setPullToRefreshListViewListener(this);
		mListView.setOnItemClickListener(this);

		Intent data = getIntent();
		if (data != null) {
			String title = data.getStringExtra(BaseApplication.APP_LIST_TITLE);
			setActionBarTitle(title);
			// Set before init completes, so Retry after a failed start asks for this screen's list.
			int type = data.getIntExtra(BaseApplication.APP_LIST_TYPE, 0);
			// Only 1 or 2 is kept, and any other extra becomes 0, so an extra of 5 yields 0. The
			// raw value stays until a successful informInitComplete replaces it with the matching
			// INetRequest constant.
			mRequestAppType = (type == 1 || type == 2) ? type : 0;
		}

		addHintView(findViewById(R.id.root_layout), initHintView());
	}

	/**
	 * Callers always pass mAppList. The first call creates and attaches the adapter, and later
	 * calls only signal that entries were appended to that same list.
	 */
	private void setAppListAdapter(List<BaseEntry> app) {
		if (mAdapter == null) {
			mListView.setAdapter(mAdapter = new AppListAdapter(this, R.layout.app_list_item_classify, app, this));
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops download state callbacks from reaching this activity's buttons after it is gone.
		mDownloadRequest.unRegisterChangeListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.app_search_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_search) {
			BaseApplication.startSearchActivity(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == mListView) {
			// The position counts list header rows, so they are subtracted to index mAppList; with
			// one header, position 3 maps to entry 2.
			BaseEntry entry = mAppList.get(position - mListView.getHeaderViewsCount());
			// Records which list type the entry was opened from before its detail screen starts.
			entry.setUiFstId(mRequestAppType);
			if (entry instanceof AppEntry) {
				BaseApplication.startApplicationDetailActivity(this, (AppEntry) entry);
			} else if (entry instanceof WelfareEntry) {
				BaseApplication.startWelfareDetailsActivity(this, (WelfareEntry) entry);
			} else if (entry instanceof ExploreEntry) {
				BaseApplication.startExploreDetailsActivity(this, (ExploreEntry) entry);
			}
		}
	}

	@Override
	public void onItemRender(AppBaseAdapter.ViewHolder viewHolder, int direction) {
		if (viewHolder instanceof AppListAdapter.AppListViewHolder) {
			AppListAdapter.AppListViewHolder appHolder = (AppListAdapter.AppListViewHolder) viewHolder;
			// The row's entry travels as the icon view's tag, and the cast assumes app rows carry
			// an AppEntry there.
			final AppEntry appEntry = (AppEntry) appHolder.mAppListItemView.getAppIconView().getTag();

			ImageLoader.getInstance().displayImage(appEntry.getIconUrl(),
					appHolder.mAppListItemView.getAppIconView(), mAppIconOptions);

			ImageLoader.getInstance().displayImage(appEntry.getExtraIconUrl(),
					appHolder.mAppListItemView.getAppNotifyIconView(), mDefaultOptions);

			// The listener is set again on every render, so a recycled row opens the category of
			// its current entry.
			appHolder.mAppListItemView.getAppClassifyView().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					BaseApplication.startAppClassifyActivity(AppListActivity.this, null, appEntry.getCategoryName(), 0,
							appEntry.getCategoryId(), 0);
				}
			});

			InstallButton button = appHolder.mAppListItemView.getAppDownloadButtonView();
			// The button is drawn from the state as it stands now, then registered so that later
			// changes redraw it.
			int status = mDownloadRequest.getPackageState(appEntry);
			updateProgressButton(appEntry, button, status);

			// Links this button to the entry; later changes arrive in packageStateChange with this
			// button as obj.
			mDownloadRequest.registerChangeListener(this, button, appEntry, this);
			appHolder.mAppListItemView.getAppDownloadButtonView().setDownloadOnClickListener(
					new OnProgressClickListenner(appEntry));

		} else if (viewHolder instanceof AppListAdapter.WelfareHolder) {
			AppListAdapter.WelfareHolder welfareHolder = (AppListAdapter.WelfareHolder) viewHolder;
			WelfareEntry welfare = (WelfareEntry) welfareHolder.mAppListItemView.getAppIconView().getTag();
			welfare.getApp();
			ImageLoader.getInstance().displayImage(welfare.getPreviewUrl(), welfareHolder.welfarePoster, mOtherOptions);

			// Hides the app item part of a welfare row so only the poster shows.
			welfareHolder.mAppListItemView.setVisibility(View.GONE);
		} else if (viewHolder instanceof AppListAdapter.ExploreHolder) {
			AppListAdapter.ExploreHolder exploreHolder = (AppListAdapter.ExploreHolder) viewHolder;
			// The explore row carries its poster URL as the poster view's tag.
			String url = (String) exploreHolder.explorePoster.getTag();
			ImageLoader.getInstance().displayImage(url, exploreHolder.explorePoster, mOtherOptions);
		}
	}

	/**
	 * Maps a package state to the button's maximum, progress and label, with every maximum taken
	 * from the entry size. Progress is 0 in idle and install states, the current process while
	 * waiting, downloading or paused, and the full size once downloaded. A state not listed here
	 * leaves the button unchanged.
	 */
	private void updateProgressButton(AppEntry entry, InstallButton button, int status) {
		switch (status) {
		case AppEntry.STATUS_DISPLAY:
		case AppEntry.STATUS_DOWNLOAD_FAIL:
			button.setMaxProgress(Utils.convertLongToIntWithScale(entry.getSize()));
			button.setProgress(0);
			button.setText(R.string.download_text);
			break;
		case AppEntry.STATUS_NEWVERSION:
			button.setMaxProgress(Utils.convertLongToIntWithScale(entry.getSize()));
			button.setProgress(0);
			button.setText(R.string.update_text);
			break;
		case AppEntry.STATUS_WAITDOWNLOAD:
			button.setMaxProgress(Utils.convertLongToIntWithScale(entry.getSize()));
			button.setProgress(Utils.convertLongToIntWithScale(entry.getProcess()), false);
			button.setText(R.string.wait_downlaod_text);
			break;
		case AppEntry.STATUS_DOWNLOADING:
			button.setMaxProgress(Utils.convertLongToIntWithScale(entry.getSize()));
			button.setProgress(Utils.convertLongToIntWithScale(entry.getProcess()));
			// No label is set while downloading, so the button keeps whatever text it already has.
			break;
		case AppEntry.STATUS_PAUSE:
			button.setMaxProgress(Utils.convertLongToIntWithScale(entry.getSize()));
			button.setProgress(Utils.convertLongToIntWithScale(entry.getProcess()), false);
			button.setText(R.string.continue_text);
			break;
		case AppEntry.STATUS_DOWNLOADED:
			button.setMaxProgress(Utils.convertLongToIntWithScale(entry.getSize()));
			button.setProgress(Utils.convertLongToIntWithScale(entry.getSize()));
			button.setText(R.string.installed_text);
			break;
		case AppEntry.STATUS_WAITINSTALL:
		case AppEntry.STATUS_INSTALLING:
			button.setMaxProgress(Utils.convertLongToIntWithScale(entry.getSize()));
			button.setProgress(0);
			button.setText(R.string.installing_text);
			break;
		case AppEntry.STATUS_INSTALLED:
			button.setMaxProgress(Utils.convertLongToIntWithScale(entry.getSize()));
			button.setProgress(0);
			button.setText(R.string.open_text);
			break;
		}
	}

	@Override
	public void packageStateChange(Object obj, AppEntry entry) {
		// obj is the InstallButton handed to registerChangeListener for this entry.
		InstallButton button = (InstallButton) obj;
		int packageState = mDownloadRequest.getPackageState(entry);
		updateProgressButton(entry, button, packageState);
		mDownloadRequest.showPauseToast(this, entry);
	}

	private void onLoad(int code) {
		mListView.stopLoadMore(code);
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
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Skips the load while another request is in flight. The offset is the number of
				// entries already loaded, so with 20 entries the next page starts at 20.
				if (!isRefresh()) {
					setRefresh(true);
					mRequest.getBaseLst(mRequestAppType, mAppList.size(), LOAD_APP_COUNT, AppListActivity.this);
				}
			}
		}, LOAD_APP_DELAY);
	}

	@Override
	public void informInitComplete(ResultCode result) {
		super.informInitComplete(result);

		if (result.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			Intent data = getIntent();
			if (data != null) {
				int type = data.getIntExtra(BaseApplication.APP_LIST_TYPE, 0);
				LogUtil.i(TAG, "informInitComplete,type:" + type);
				String title = null;
				// Type 1 selects the necessary list and type 2 the new list. Any other type keeps
				// the request type set in onCreate and leaves the title null.
				switch (type) {
				case 1:
					mRequestAppType = INetRequest.APPTYPE_BOUTIQUE_NECESSARY;
					title = getApplicationContext().getResources().getString(R.string.app_requisite);
					break;
				case 2:
					mRequestAppType = INetRequest.APPTYPE_BOUTIQUE_NEW;
					title = getApplicationContext().getResources().getString(R.string.app_new);
					break;
				}
				// The flag is raised before requesting, so onLoadMore and the retry button will
				// not send a second request meanwhile.
				setRefresh(true);
				mRequest.getBaseLst(mRequestAppType, mAppList.size(), LOAD_APP_COUNT, AppListActivity.this);
				// 添加外部统计访问的页面
				mDownloadRequest.addAccessPage(title, mRequestAppType);
			}
		} else {
			// Only refused-network and server connection or communication failures switch the
			// footer to the failed state; other errors leave it as it is.
			if (result.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET || result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET || result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
					|| result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
				onLoad(PullToRefreshListView.STATE_FAILED);
			}
		}

		showErrorMessage(result, true);
	}

	@Override
	public void receiveBaseLstInfo(ArrayList<BaseEntry> entries, ResultCode result) {
		// The flag is cleared whatever the outcome, so the next load or retry can run.
		setRefresh(false);

		if (result.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			if (entries == null || entries.size() == 0) {
				loadComplete();
			} else {
				mAppList.addAll(entries);
				setAppListAdapter(mAppList);
				// A page shorter than LOAD_APP_COUNT ends the list. If the count is 20, getting 12
				// marks loading complete, while getting 20 returns the footer to normal so more
				// can load.
				if (entries.size() < LOAD_APP_COUNT) {
					loadComplete();
				} else {
					onLoad(PullToRefreshListView.STATE_NORMAL);
				}
			}
		} else {
			if (result.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET || result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET || result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
					|| result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
				onLoad(PullToRefreshListView.STATE_FAILED);
			}
		}

		// Once any entries are shown, the hint view stays hidden even if a later page fails; the
		// error message appears only while the list is still empty.
		if (mAppList != null && mAppList.size() > 0) {
			hideHintView();
		} else {
			showErrorMessage(result, false);
		}
	}

	@Override
	public void onClick(View v) {
		// The retry button on the hint view asks for the same next page as onLoadMore, using the
		// list size as the offset.
		if (R.id.hint_refresh_button == v.getId()) {
			if (!isRefresh()) {
				showloading();
				setRefresh(true);
				mRequest.getBaseLst(mRequestAppType, mAppList.size(), LOAD_APP_COUNT, AppListActivity.this);
			}
		}
	}

	private class OnAppItemClickListener implements View.OnClickListener {
		private AppEntry mAppEntry;

		public OnAppItemClickListener(AppEntry entry) {
			mAppEntry = entry;
		}

		@Override
		public void onClick(View v) {
			BaseApplication.startApplicationDetailActivity(AppListActivity.this, mAppEntry);
		}
	}

	private class OnProgressClickListenner implements View.OnClickListener {
		private AppEntry mAppEntry;

		public OnProgressClickListenner(AppEntry entry) {
			mAppEntry = entry;
		}

		@Override
		public void onClick(View v) {
			// The state is read at click time, not at render, so the action matches the current
			// state. Idle, new-version, paused and failed states start the download queue and then
			// the download. Waiting and downloading pause it, downloaded installs, installed opens
			// the app, and waiting-to-install or installing do nothing.
			int status = mDownloadRequest.getPackageState(mAppEntry);
			switch (status) {
			case AppEntry.STATUS_DISPLAY:
			case AppEntry.STATUS_NEWVERSION:
			case AppEntry.STATUS_PAUSE:
			case AppEntry.STATUS_DOWNLOAD_FAIL:
				mDownloadRequest.startDownloadQueue();
				mDownloadRequest.startDownload(mAppEntry, AppListActivity.this, true);
				break;
			case AppEntry.STATUS_WAITDOWNLOAD:
			case AppEntry.STATUS_DOWNLOADING:
				mDownloadRequest.pauseDownload(mAppEntry);
				break;
			case AppEntry.STATUS_DOWNLOADED:
				mDownloadRequest.installApp(mAppEntry, AppListActivity.this);
				break;
			case AppEntry.STATUS_INSTALLED:
				mDownloadRequest.openApp(mAppEntry, AppListActivity.this);
				break;
			}
		}
	}
}
