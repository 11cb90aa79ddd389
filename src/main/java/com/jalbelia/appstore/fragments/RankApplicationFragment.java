/*
 * Shows a paged ranking list that can mix apps, welfare notices and explore albums, loading each
 * further page through mRequest into mAppList. A page is requested when init succeeds, when the
 * list asks to load more, and when the hint refresh button is tapped. Each reply is appended, and
 * the adapter is created once and only notified afterwards. The isRefresh flag keeps a second
 * request from starting while one is pending, and mAppList.size() is the offset for the next page.
 * Rendering a row loads its images and registers its install buttons with mDownloadRequest, which
 * reports back through packageStateChange to repaint that button.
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
 * One instance serves as the adapter's row renderer, the list's load and click listener, the
 * network callback and the download status listener, so every callback returns to this fragment's
 * state.
 */
public class RankApplicationFragment extends BaseFragment implements
		AppBaseAdapter.OnItemRenderListener,
		PullToRefreshListView.IPullToRefreshListViewListener,
		INetRequest.IBaseLstListener, AdapterView.OnItemClickListener,
		IDownloadRequest.IStatusListener {

	private static final String TAG = RankApplicationFragment.class
			.getSimpleName();

	/**
	 * Kept from onAttach as the context for the adapter, activity launches, installs and toasts.
	 */
	private Activity mActivity;
	private PullToRefreshListView mListView;
	/**
	 * Holds every entry from all pages in order, and its size is the offset sent with the next
	 * request. The adapter is given this same list, so appending to it and notifying is enough to
	 * show a new page.
	 */
	private final List<BaseEntry> mAppList = new ArrayList<BaseEntry>();
	private AppListAdapter mAdapter;
	/**
	 * Only used to delay the load requests by LOAD_APP_DELAY.
	 */
	private final Handler mHandler = new Handler();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.rank_application_fragment,
				container, false);
		mListView = (PullToRefreshListView) v
				.findViewById(R.id.rank_application_list);
		// Only loading more at the bottom is enabled; pull-down refresh is turned off for this
		// list.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mListView.setPullToRefreshListViewListener(this);
		mListView.setOnItemClickListener(this);
		addHintView(v, initHintView());
		// mAdapter is null when the view is first built; if the view is rebuilt while this
		// fragment still holds an adapter, that adapter is passed in.
		restoreList(mListView, mAdapter);
		return v;
	}

	/**
	 * The adapter is built on the first non-empty page and bound to the given list. Later pages
	 * only need notifyDataSetChanged because the adapter already holds mAppList.
	 */
	private void setApplicationRankApp(List<BaseEntry> appList) {
		if (mAdapter == null) {
			mListView
					.setAdapter(mAdapter = new AppListAdapter(mActivity,
							R.layout.app_list_item_classify, appList, this));
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the listener that onItemRender registered with each row's install button.
		mDownloadRequest.unRegisterChangeListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == mListView) {
			// Positions count header views, so they are subtracted to index mAppList: with one
			// header, position 3 reads entry 2.
			BaseEntry baseEntry = mAppList.get(position
					- mListView.getHeaderViewsCount());
			// Tags the entry as opened from the rank list before the detail screen is launched.
			baseEntry.setUiFstId(INetRequest.APPTYPE_RANK_APPLICATION);
			if (baseEntry instanceof AppEntry) {
				// 点击应用跳转。
				BaseApplication.startApplicationDetailActivity(mActivity,
						(AppEntry) baseEntry);
			} else if (baseEntry instanceof WelfareEntry) {
				// 点击公告跳转。
				BaseApplication.startWelfareDetailsActivity(mActivity,
						(WelfareEntry) baseEntry);
			} else if (baseEntry instanceof ExploreEntry) {
				// 点击专辑跳转
				BaseApplication.startExploreDetailsActivity(mActivity,
						(ExploreEntry) baseEntry);
			}
		}
	}

	@Override
	public void onItemRender(AppBaseAdapter.ViewHolder viewHolder, int position) {

		if (viewHolder instanceof AppListAdapter.AppListViewHolder) {
			final AppListAdapter.AppListViewHolder appListViewHolder = (AppListAdapter.AppListViewHolder) viewHolder;
			// The row's entry is read from the tag on its icon view and cast to AppEntry.
			final AppEntry appEntry = (AppEntry) appListViewHolder.mAppListItemView
					.getAppIconView().getTag();
			ImageLoader.getInstance().displayImage(appEntry.getIconUrl(),
					appListViewHolder.mAppListItemView.getAppIconView(),
					mAppIconOptions);

			ImageLoader.getInstance().displayImage(
					appEntry.getExtraIconUrl(),
					appListViewHolder.mAppListItemView.getAppNotifyIconView(),
					mDefaultOptions);

			InstallButton downloadButton = appListViewHolder.mAppListItemView
					.getAppDownloadButtonView();
			// The button is first painted from the current state, then registered so later changes
			// for this entry arrive in packageStateChange with this button as obj.
			int status = mDownloadRequest.getPackageState(appEntry);
			updateProgressButton(appEntry, downloadButton, status);
			mDownloadRequest.registerChangeListener(this, downloadButton,
					appEntry, this);

			appListViewHolder.mAppListItemView.getAppDownloadButtonView()
					.setDownloadOnClickListener(
							new OnProgressClickListenner(appEntry));

			appListViewHolder.mAppListItemView.getAppClassifyView()
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the classify screen for this app's category name and id.
							BaseApplication.startAppClassifyActivity(mActivity,
									null, appEntry.getCategoryName(), 0,
									appEntry.getCategoryId(), 0);
						}
					});

		} else if (viewHolder instanceof AppListAdapter.WelfareHolder) {

			AppListAdapter.WelfareHolder welfareHolder = (AppListAdapter.WelfareHolder) viewHolder;
			final WelfareEntry welfareEntry = (WelfareEntry) welfareHolder.mAppListItemView
					.getAppIconView().getTag();
			welfareEntry.getApp();
			ImageLoader.getInstance().displayImage(
					welfareEntry.getPreviewUrl(),
					welfareHolder.welfarePoster, mOtherOptions);
			// Welfare rows show only the poster; the shared app item view is hidden.
			welfareHolder.mAppListItemView.setVisibility(View.GONE);

		} else if (viewHolder instanceof AppListAdapter.ExploreHolder) {

			AppListAdapter.ExploreHolder holder = (AppListAdapter.ExploreHolder) viewHolder;
			// The explore poster's URL is carried in the poster view's tag.
			final String posterUrlString = (String) holder.explorePoster
					.getTag();
			ImageLoader.getInstance().displayImage(posterUrlString,
					holder.explorePoster, mOtherOptions);
			// At most four app slots are wired: six item views give four, three give three.
			int count = holder.appItemList.size() > 4 ? 4 : holder.appItemList
					.size();
			for (int i = 0; i < count; i++) {
				ExploreAppItemView appItemView = holder.appItemList.get(i);
				final AppEntry appEntry = (AppEntry) appItemView.getTag();
				// A slot with no entry in its tag is left without listeners or icon.
				if (appEntry != null) {
					appItemView
							.setOnClickListener(new OnAppItemClickListener(
									appEntry));
					ImageLoader.getInstance().displayImage(
							appEntry.getIconUrl(), appItemView.getAppIcon(),
							mAppIconOptions);

					InstallButton downloadButton = appItemView
							.getInstallButton();
					int status = mDownloadRequest.getPackageState(appEntry);
					updateProgressButton(appEntry, downloadButton, status);

					mDownloadRequest.registerChangeListener(this,
							downloadButton, appEntry, this);
					appItemView
							.setOnProgressClickListener(new OnProgressClickListenner(
									appEntry));
				}
			}
		}
	}

	// Sets the button's progress and label for the given package state.
	private void updateProgressButton(AppEntry appEntry,
			InstallButton downloadButton, int status) {
		// Every case sets the maximum from the entry size, scaled to an int by
		// Utils.convertLongToIntWithScale, so progress and maximum share one scale.
		switch (status) {
		case AppEntry.STATUS_DISPLAY:
		case AppEntry.STATUS_DOWNLOAD_FAIL: {
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry
					.getSize()));
			downloadButton.setProgress(0);
			downloadButton.setText(R.string.download_text);
			break;
		}
		case AppEntry.STATUS_NEWVERSION: {
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry
					.getSize()));
			downloadButton.setProgress(0);
			downloadButton.setText(R.string.update_text);
			break;
		}
		case AppEntry.STATUS_WAITDOWNLOAD: {
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry
					.getSize()));
			downloadButton.setProgress(
					Utils.convertLongToIntWithScale(appEntry.getProcess()),
					false);
			downloadButton.setText(R.string.wait_downlaod_text);
			break;
		}
		// Downloading only moves the bar and leaves the label unchanged.
		case AppEntry.STATUS_DOWNLOADING: {
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry
					.getSize()));
			downloadButton.setProgress(
					Utils.convertLongToIntWithScale(appEntry.getProcess()));
			break;
		}
		case AppEntry.STATUS_PAUSE: {
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry
					.getSize()));
			downloadButton.setProgress(
					Utils.convertLongToIntWithScale(appEntry.getProcess()),
					false);
			downloadButton.setText(R.string.continue_text);
			break;
		}
		case AppEntry.STATUS_DOWNLOADED: {
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry
					.getSize()));
			// Progress equal to the maximum shows a full bar for a finished download.
			downloadButton.setProgress(Utils.convertLongToIntWithScale(appEntry
					.getSize()));
			downloadButton.setText(R.string.installed_text);
			break;
		}
		case AppEntry.STATUS_WAITINSTALL:
		case AppEntry.STATUS_INSTALLING: {
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry
					.getSize()));
			downloadButton.setProgress(0);
			downloadButton.setText(R.string.installing_text);
			break;
		}
		case AppEntry.STATUS_INSTALLED: {
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry
					.getSize()));
			downloadButton.setProgress(0);
			downloadButton.setText(R.string.open_text);
			break;
		}
		}
	}

	@Override
	public void packageStateChange(Object obj, AppEntry app) {
		// obj is the button passed at registration, so it is cast back; the state is read again
		// from mDownloadRequest rather than taken from app.
		InstallButton downloadButton = (InstallButton) obj;
		int status = mDownloadRequest.getPackageState(app);
		updateProgressButton(app, downloadButton, status);
		mDownloadRequest.showPauseToast(mActivity, app);
	}

	/**
	 * Bound to one entry; the state is read at click time, so a row rendered earlier still acts on
	 * the current state.
	 */
	private class OnProgressClickListenner implements View.OnClickListener {

		private final AppEntry mAppEntry;

		public OnProgressClickListenner(AppEntry appEntry) {
			mAppEntry = appEntry;
		}

		@Override
		public void onClick(View v) {

			int status = mDownloadRequest.getPackageState(mAppEntry);

			// Start, pause, install or open depending on the package state.
			switch (status) {
			case AppEntry.STATUS_DISPLAY:
			case AppEntry.STATUS_NEWVERSION:
			case AppEntry.STATUS_PAUSE:
			case AppEntry.STATUS_DOWNLOAD_FAIL:
				// The queue is started before the download is added to it.
				mDownloadRequest.startDownloadQueue();
				mDownloadRequest.startDownload(mAppEntry, mActivity, true);
				break;
			// Clicks while waiting to install or installing match no case and do nothing.
			case AppEntry.STATUS_WAITDOWNLOAD:
			case AppEntry.STATUS_DOWNLOADING: {
				mDownloadRequest.pauseDownload(mAppEntry);
				break;
			}
			case AppEntry.STATUS_DOWNLOADED:
				mDownloadRequest.installApp(mAppEntry, mActivity);
				break;
			case AppEntry.STATUS_INSTALLED: {
				mDownloadRequest.openApp(mAppEntry, mActivity);
				break;
			}
			}
		}
	}

	private class OnAppItemClickListener implements View.OnClickListener {

		private final AppEntry mAppEntry;

		public OnAppItemClickListener(AppEntry appEntry) {
			mAppEntry = appEntry;
		}

		@Override
		public void onClick(View v) {
			BaseApplication.startApplicationDetailActivity(mActivity, mAppEntry);
		}
	}

	/**
	 * Ends the footer's loading with the given state, such as normal or failed.
	 */
	private void onLoad(int state) {
		mListView.stopLoadMore(state);
	}

	private void loadComplete() {
		// Marks the list as having no more pages.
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
				// Skips the request if one is already pending. The offset is the current list
				// size: with 40 entries loaded, the next page starts at 40 and asks for
				// LOAD_APP_COUNT entries.
				if (!isRefresh()) {
					setRefresh(true);
					mRequest.getBaseLst(INetRequest.APPTYPE_RANK_APPLICATION, mAppList.size(),
							LOAD_APP_COUNT, RankApplicationFragment.this);
				}
			}
		}, LOAD_APP_DELAY);
	}

	@Override
	public void informInitComplete(ResultCode code) {
		super.informInitComplete(code);
		// A successful init starts the first page. Network or connection failures mark the footer
		// failed instead, and the error message is shown in every case.
		if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {

			setRefresh(true);
			mRequest.getBaseLst(INetRequest.APPTYPE_RANK_APPLICATION, mAppList.size(),
					LOAD_APP_COUNT, RankApplicationFragment.this);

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

		// The flag is cleared before anything else so the next load-more or retry can go ahead
		// even when this reply failed.
		setRefresh(false);
		if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {

			if (baseLst != null && baseLst.size() != 0) {
				mAppList.addAll(baseLst);
				setApplicationRankApp(mAppList);
				// A short page means the end: if LOAD_APP_COUNT were 20, a page of 12 completes
				// loading while a full page of 20 allows another load. An empty page also
				// completes.
				if (baseLst.size() < LOAD_APP_COUNT) {
					loadComplete();
				} else {
					onLoad(PullToRefreshListView.STATE_NORMAL);
				}
			} else {
				loadComplete();
			}
		} else if (code.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
				|| code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
				|| code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
				|| code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
			onLoad(PullToRefreshListView.STATE_FAILED);
		}

		// The hint view is hidden whenever some entries are already shown, even if this page
		// failed; the error is shown only on an empty list.
		if (mAppList != null && mAppList.size() > 0) {
			hideHintView();
		} else {
			showErrorMessage(code, false);
		}
	}

	@Override
	public void onClick(View v) {
		// The retry runs only when no request is pending, showing the loading hint before asking
		// for the next page.
		if (R.id.hint_refresh_button == v.getId() && !isRefresh()) {
			showloading();
			setRefresh(true);
			mRequest.getBaseLst(INetRequest.APPTYPE_RANK_APPLICATION, mAppList.size(),
					LOAD_APP_COUNT, RankApplicationFragment.this);
		}
	}
}
