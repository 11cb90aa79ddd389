/*
 * Shows a paged list of popular entries that mixes apps, welfare items and explore items, loading
 * each further page from mRequest as the user reaches the bottom. The first request is sent from
 * informInitComplete, and later ones from onLoadMore or the hint view's retry button; every
 * request asks for LOAD_APP_COUNT entries starting at mAppList.size(). receiveBaseLstInfo appends
 * each page to mAppList, creates or refreshes the adapter, and sets the footer state. The
 * inherited refresh flag is set before each request and cleared when a result arrives; onLoadMore
 * and the retry button send nothing while it is set. For app rows, onItemRender binds an install
 * button whose text and progress follow the download state, and packageStateChange repaints that
 * same button whenever the state changes.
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

public class ApplicationHotFragment extends BaseFragment implements
		AppBaseAdapter.OnItemRenderListener,
		PullToRefreshListView.IPullToRefreshListViewListener,
		INetRequest.IBaseLstListener, AdapterView.OnItemClickListener,
		IDownloadRequest.IStatusListener {

	private static final String TAG = ApplicationHotFragment.class
			.getSimpleName();

	/**
	 * Holds every entry loaded so far, in arrival order. Its size is the offset for the next page
	 * request. The adapter is built over this same list object, so later appends are followed only
	 * by notifyDataSetChanged.
	 */
	private List<BaseEntry> mAppList = new ArrayList<BaseEntry>();

	private PullToRefreshListView mListView;

	private AppListAdapter mAdapter;

	/**
	 * Hides BaseFragment's public mActivity field. Both fields are set in onAttach, because
	 * super.onAttach runs before the local assignment.
	 */
	private Activity mActivity;

	/**
	 * Runs the load-more and refresh runnables. With LOAD_APP_DELAY at 0, they run on the next
	 * pass of this handler's message loop.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.application_hot_fragment, container,
				false);

		mListView = (PullToRefreshListView) v
				.findViewById(R.id.application_hot_list);
		mListView.setPullLoadEnable(true);
		// Only loading more at the bottom is enabled, which is why onRefresh posts an empty
		// runnable.
		mListView.setPullRefreshEnable(false);
		mListView.setPullToRefreshListViewListener(this);
		mListView.setOnItemClickListener(this);

		// The hint view starts in its loading state. If the fragment instance survived and only
		// its view was rebuilt, restoreList reattaches the existing adapter and hides the hint.
		addHintView(v, initHintView());
		restoreList(mListView, mAdapter);

		return v;
	}

	/**
	 * The first call creates the adapter, with one row layout each for welfare, explore and app
	 * entries, and this fragment as the render listener. Later calls ignore appList and only
	 * notify the adapter, so they must always pass the same list.
	 */
	private void setHotApplicationApp(List<BaseEntry> appList) {
		if (mAdapter == null) {
			mListView.setAdapter(mAdapter = new AppListAdapter(
					mActivity,
					R.layout.welfare_list_item_ext,
					R.layout.explore_list_item_ext,
					R.layout.app_list_item_classify, appList, this));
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
		// Removes this fragment from the change listeners that onItemRender registers for each
		// install button.
		mDownloadRequest.unRegisterChangeListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (parent == mListView) {

			// List positions count header views, so they are shifted to index mAppList. Example:
			// with one header, a click at position 3 opens mAppList.get(2).
			BaseEntry baseEntry = mAppList.get(position
					- mListView.getHeaderViewsCount());

			// Tags the entry as opened from the popular list before it is handed to a detail
			// screen.
			baseEntry.setUiFstId(INetRequest.APPTYPE_APP_HOT);
			if (baseEntry instanceof AppEntry) {
				BaseApplication.startApplicationDetailActivity(mActivity,
						(AppEntry) baseEntry);

			} else if (baseEntry instanceof WelfareEntry) {
				BaseApplication.startWelfareDetailsActivity(mActivity,
						(WelfareEntry) baseEntry);
			} else if (baseEntry instanceof ExploreEntry) {
				BaseApplication.startExploreDetailsActivity(
						mActivity, (ExploreEntry) baseEntry);
			}
		}
	}

	@Override
	public void onItemRender(AppBaseAdapter.ViewHolder viewHolder, int position) {

		if (viewHolder instanceof AppListAdapter.AppListViewHolder) {

			final AppListAdapter.AppListViewHolder appListViewHolder = (AppListAdapter.AppListViewHolder) viewHolder;
			// Relies on the row's icon view carrying its AppEntry as its tag.
			final AppEntry appEntry = (AppEntry) appListViewHolder.mAppListItemView
					.getAppIconView().getTag();
			ImageLoader.getInstance().displayImage(appEntry.getIconUrl(),
					appListViewHolder.mAppListItemView.getAppIconView(),
					mAppIconOptions);
			ImageLoader.getInstance().displayImage(appEntry.getExtraIconUrl(),
					appListViewHolder.mAppListItemView.getAppNotifyIconView(),
					mDefaultOptions);

			InstallButton downloadButton = appListViewHolder.mAppListItemView
					.getAppDownloadButtonView();
			// The button first shows the current state. Registering it afterwards makes later
			// state changes arrive in packageStateChange, with this button as obj.
			int status = mDownloadRequest.getPackageState(appEntry);
			updateProgressButton(appEntry, downloadButton, status);

			mDownloadRequest.registerChangeListener(this, downloadButton,
					appEntry, this);

			appListViewHolder.mAppListItemView.getAppDownloadButtonView()
					.setDownloadOnClickListener(
							new OnProgressClickListenner(appEntry));
			
			// Opens the category screen with the entry's category name and id. The remaining
			// arguments are passed as null and zeros.
			appListViewHolder.mAppListItemView.getAppClassifyView().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					BaseApplication.startAppClassifyActivity(mActivity,
							null, appEntry.getCategoryName(), 0, appEntry.getCategoryId(), 0);
				}
			});


		} else if (viewHolder instanceof AppListAdapter.WelfareHolder) {

			AppListAdapter.WelfareHolder welfareHolder = (AppListAdapter.WelfareHolder) viewHolder;

			WelfareEntry welfareEntry = (WelfareEntry) welfareHolder.mAppListItemView
					.getAppIconView().getTag();

			welfareEntry.getApp();

			ImageLoader.getInstance().displayImage(welfareEntry.getPreviewUrl(), welfareHolder.welfarePoster,
					mOtherOptions);

			// A welfare row shows only its poster, so the embedded app item view is hidden.
			welfareHolder.mAppListItemView.setVisibility(View.GONE);

		} else if (viewHolder instanceof AppListAdapter.ExploreHolder) {
			AppListAdapter.ExploreHolder holder = (AppListAdapter.ExploreHolder) viewHolder;
			// The poster URL is read from the poster view's tag.
			String posterUrlString = (String) holder.explorePoster.getTag();
			ImageLoader.getInstance().displayImage(posterUrlString,
					holder.explorePoster, mOtherOptions);

		}
	}

	/**
	 * Sets the button's maximum to the entry size and chooses its progress and label from the
	 * status. Example: PAUSE sets progress to the amount downloaded, scaled the same way, with the
	 * continue label. The WAITDOWNLOAD and PAUSE branches pass false as a second argument to
	 * setProgress. An unknown status leaves the button unchanged.
	 */
	private void updateProgressButton(AppEntry appEntry,
			InstallButton downloadButton, int status) {
		switch (status) {
		case AppEntry.STATUS_DISPLAY:
		case AppEntry.STATUS_DOWNLOAD_FAIL:
			downloadButton.setMaxProgress(Utils
					.convertLongToIntWithScale(appEntry.getSize()));
			downloadButton.setProgress(0);
			downloadButton.setText(R.string.download_text);
			break;

		case AppEntry.STATUS_NEWVERSION:
			downloadButton.setMaxProgress(Utils
					.convertLongToIntWithScale(appEntry.getSize()));
			downloadButton.setProgress(0);
			downloadButton.setText(R.string.update_text);
			break;

		case AppEntry.STATUS_WAITDOWNLOAD:
			downloadButton.setMaxProgress(Utils
					.convertLongToIntWithScale(appEntry.getSize()));
			downloadButton.setProgress(Utils.convertLongToIntWithScale(appEntry
					.getProcess()), false);
			downloadButton.setText(R.string.wait_downlaod_text);
			break;

		// While downloading, only the progress moves, and the label keeps whatever text it already
		// had.
		case AppEntry.STATUS_DOWNLOADING:
			downloadButton.setMaxProgress(Utils
					.convertLongToIntWithScale(appEntry.getSize()));
			downloadButton.setProgress(Utils.convertLongToIntWithScale(appEntry
					.getProcess()));
			break;

		case AppEntry.STATUS_PAUSE:
			downloadButton.setMaxProgress(Utils
					.convertLongToIntWithScale(appEntry.getSize()));
			downloadButton.setProgress(Utils.convertLongToIntWithScale(appEntry
					.getProcess()), false);
			downloadButton.setText(R.string.continue_text);
			break;

		case AppEntry.STATUS_DOWNLOADED:
			downloadButton.setMaxProgress(Utils
					.convertLongToIntWithScale(appEntry.getSize()));
			// Progress equals the maximum here, so the bar shows as full.
			downloadButton.setProgress(Utils.convertLongToIntWithScale(appEntry
					.getSize()));
			downloadButton.setText(R.string.installed_text);
			break;

		case AppEntry.STATUS_WAITINSTALL:
		case AppEntry.STATUS_INSTALLING:
			downloadButton.setMaxProgress(Utils
					.convertLongToIntWithScale(appEntry.getSize()));
			downloadButton.setProgress(0);
			downloadButton.setText(R.string.installing_text);
			break;

		case AppEntry.STATUS_INSTALLED:
			downloadButton.setMaxProgress(Utils
					.convertLongToIntWithScale(appEntry.getSize()));
			downloadButton.setProgress(0);
			downloadButton.setText(R.string.open_text);
			break;

		default:
			break;
		}
	}

	@Override
	public void packageStateChange(Object obj, final AppEntry app) {

		// obj is the button given to registerChangeListener in onItemRender. The state is re-read
		// from mDownloadRequest rather than taken from app.
		InstallButton downloadButton = (InstallButton) obj;
		int status = mDownloadRequest.getPackageState(app);
		updateProgressButton(app, downloadButton, status);
		mDownloadRequest.showPauseToast(mActivity, app);

	}

	private void onLoad(int state) {

		mListView.stopLoadMore(state);
	}

	private void loadComplete() {
		// Marks the footer as having no further pages.
		mListView.loadComplete(PullToRefreshListView.STATE_COMPLETED);
	}

	@Override
	public void onRefresh() {

		// Pull-to-refresh is disabled in onCreateView, so nothing is done here.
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

				// Skips the request while another is pending. Otherwise it asks for the next
				// LOAD_APP_COUNT entries after those already held.
				if (!isRefresh()) {
					setRefresh(true);
					mRequest.getBaseLst(INetRequest.APPTYPE_APP_HOT, mAppList.size(), LOAD_APP_COUNT,
							ApplicationHotFragment.this);
				}

			}
		}, LOAD_APP_DELAY);

	}

	@Override
	public void informInitComplete(ResultCode code) {
		super.informInitComplete(code);
		// On success the first page is requested. On any of the four network errors the footer
		// shows as failed. The hint then shows loading on success, or the matching error message.
		if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			setRefresh(true);
			mRequest.getBaseLst(INetRequest.APPTYPE_APP_HOT, mAppList.size(), LOAD_APP_COUNT,
					ApplicationHotFragment.this);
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
		// Cleared first so that a later load-more or retry can start, whatever the result.
		setRefresh(false);
		if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			if (baseLst == null || baseLst.size() == 0) {
				loadComplete();
			} else {
				mAppList.addAll(baseLst);
				setHotApplicationApp(mAppList);
				// A short page means the end of the list. Example: with LOAD_APP_COUNT at 10, a
				// page of 7 completes the list, while a page of 10 leaves load-more enabled.
				if (baseLst.size() < LOAD_APP_COUNT) {
					loadComplete();
				} else {
					onLoad(PullToRefreshListView.STATE_NORMAL);
				}

			}
		} else if ((code.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET)
				|| (code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET)
				|| (code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL)
				|| (code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL)) {
			onLoad(PullToRefreshListView.STATE_FAILED);
		}

		// Once any rows exist, the hint is hidden. With no rows, an empty successful page also
		// hides it, because showErrorMessage with isInit false hides the hint on success.
		if (null != mAppList && mAppList.size() > 0) {
			hideHintView();
		} else {
			showErrorMessage(code, false);
		}

	}

	@Override
	public void onClick(View v) {
		// The hint's retry button shows loading again and re-requests from the current offset. It
		// does nothing while a request is pending.
		if (R.id.hint_refresh_button == v.getId() && !isRefresh()) {
			showloading();
			setRefresh(true);
			mRequest.getBaseLst(INetRequest.APPTYPE_APP_HOT, mAppList.size(), LOAD_APP_COUNT,
					ApplicationHotFragment.this);
		}
	}

	/**
	 * TO control the progress button clicks
	 * 
	 */
	private class OnProgressClickListenner implements View.OnClickListener {

		private AppEntry mAppEntry;

		public OnProgressClickListenner(AppEntry appEntry) {
			mAppEntry = appEntry;
		}

		@Override
		public void onClick(View v) {
			// The action follows the state at click time, not at bind time. WAITINSTALL,
			// INSTALLING and unknown states do nothing.
			int status = mDownloadRequest.getPackageState(mAppEntry);
			switch (status) {
			case AppEntry.STATUS_DISPLAY:
			case AppEntry.STATUS_NEWVERSION:
			case AppEntry.STATUS_PAUSE:
			case AppEntry.STATUS_DOWNLOAD_FAIL:
				// The download queue is started before this entry's download is added.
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

	/**
	 * Opens the app detail screen for the entry given at construction.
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
