/*
 * Shows a paged list of mixed entries (apps, welfare posters and explore posters) under a list
 * header that holds four category shortcuts and a grid of banners. Once init succeeds,
 * informInitComplete requests the first page of entries and the banners. receiveBaseLstInfo
 * appends each page to mAppList and creates or refreshes the list adapter, and
 * receiveBannerLstInfo replaces mBannerList in place. onLoadMore asks for the next page, using the
 * number of entries already held as the offset, and the inherited refresh flag stops two list
 * requests from overlapping. Each app row's install button is drawn from the download manager's
 * state, redrawn through packageStateChange, and on a tap performs the action for that state.
 */
package com.jalbelia.appstore.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.activities.AppListActivity;
import com.jalbelia.appstore.activities.ExploreActivity;
import com.jalbelia.appstore.activities.ExploreDetailsActivity;
import com.jalbelia.appstore.activities.WelfareActivity;
import com.jalbelia.appstore.activities.WelfareDetailsActivity;
import com.jalbelia.appstore.adapters.AppBaseAdapter;
import com.jalbelia.appstore.adapters.AppListAdapter;
import com.jalbelia.appstore.adapters.BannerAdapter;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.BannerEntry;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.beans.ExploreEntry;
import com.jalbelia.appstore.beans.LinkEntry;
import com.jalbelia.appstore.beans.WelfareEntry;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.appstore.utils.Utils;
import com.jalbelia.appstore.views.CircleFlowIndicator;
import com.jalbelia.appstore.views.InstallButton;
import com.jalbelia.appstore.views.NoSlideGrideView;
import com.jalbelia.appstore.views.PullToRefreshListView;
import com.jalbelia.appstore.views.ViewFlow;
import com.jalbelia.common.imageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class BoutiqueFragment extends BaseFragment implements
		AppBaseAdapter.OnItemRenderListener,
		PullToRefreshListView.IPullToRefreshListViewListener,
		View.OnClickListener, AdapterView.OnItemClickListener,
		INetRequest.IBaseLstListener, INetRequest.IBannerLstListener,
		IDownloadRequest.IStatusListener {
	private static final String TAG = BoutiqueFragment.class.getSimpleName();

	/**
	 * Set in onAttach and used as the context for every inflation, resource lookup, adapter and
	 * intent, so the views and requests below depend on the fragment being attached first.
	 */
	private Activity mActivity;
	/**
	 * Created with the fragment and used only to delay load-more requests by LOAD_APP_DELAY.
	 */
	private Handler mHandler = new Handler();
	private NoSlideGrideView mBannerGridView;
	private PullToRefreshListView mListView;
	private AppListAdapter mAdapter;
	private BannerAdapter mBannerAdapter;
	/**
	 * Holds every page received so far: pages are appended, never replaced. Its size is the offset
	 * of the next request, so it must grow only by whole server pages.
	 */
	private List<BaseEntry> mAppList = new ArrayList<BaseEntry>();
	/**
	 * Cleared and refilled in place rather than reassigned, so the BannerAdapter built from this
	 * list object keeps working with the same list. Grid positions index straight into it in
	 * onItemClick.
	 */
	private List<BannerEntry> mBannerList = new ArrayList<BannerEntry>();
	private ViewFlow mViewFlow;
	private CircleFlowIndicator mCircleFlowIndicator;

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
		View v = inflater.inflate(R.layout.boutique_fragment, container, false);
		initViews(v);
		addHintView(v, initHintView());
		// A view rebuilt for a fragment that lives on is given the banners and rows it already
		// holds.
		if (mBannerAdapter != null) {
			// initViews has just built a new grid, so the surviving adapter is attached to it
			// again. setBanner then takes its notify branch and sizes the new grid.
			mBannerGridView.setAdapter(mBannerAdapter);
			setBanner(mBannerList);
		}
		// On the first creation no page has arrived yet, so mAdapter is still null here.
		restoreList(mListView, mAdapter);
		return v;
	}

	private void initViews(View rootView) {
		// The layout is inflated without a parent because it becomes a list header rather than
		// part of rootView. It holds the four shortcut buttons and the banner grid, and this
		// fragment handles their clicks.
		View bannerLayout = LayoutInflater.from(mActivity).inflate(
				R.layout.boutique_banner, null, false);
		bannerLayout.findViewById(R.id.classify_requisite)
				.setOnClickListener(this);
		bannerLayout.findViewById(R.id.classify_new).setOnClickListener(this);
		bannerLayout.findViewById(R.id.classify_explore).setOnClickListener(
				this);
		bannerLayout.findViewById(R.id.classify_welfare).setOnClickListener(
				this);
		mBannerGridView = (NoSlideGrideView) bannerLayout
				.findViewById(R.id.banner_gridview);
		mBannerGridView.setOnItemClickListener(this);

		mListView = (PullToRefreshListView) rootView
				.findViewById(R.id.boutique_list);
		// Only loading more at the bottom is enabled; pull-down refresh is switched off.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mListView.setPullToRefreshListViewListener(this);
		// The header is added here, before the adapter is set in setBoutiqueApp; older ListView
		// versions reject headers added after setAdapter. It is not selectable, so a tap on it
		// never reaches onItemClick.
		mListView.addHeaderView(bannerLayout, null, false);
		mListView.setOnItemClickListener(this);
	}

	/**
	 * Reads the grid margins and spacing in pixels. On the first call it binds a new BannerAdapter
	 * to the given list, with this fragment as its render listener. In both branches it recomputes
	 * the grid's height from its children, because the item count may have changed.
	 */
	private void setBanner(List<BannerEntry> bannerList) {
		int marginLR = mActivity
				.getResources()
				.getDimensionPixelSize(R.dimen.banner_gridview_margin_l_r);
		int marginTB = mActivity
				.getResources()
				.getDimensionPixelSize(R.dimen.banner_gridview_margin_t_b);
		int spacing = mActivity.getResources().getDimensionPixelSize(
				R.dimen.banner_gridview_spacing);
		if (mBannerAdapter == null) {
			mBannerGridView.setAdapter(mBannerAdapter = new BannerAdapter(
					mActivity, bannerList, this));
			NoSlideGrideView.setListViewHeightBasedOnChildren(mBannerGridView,
					marginLR, marginTB, spacing);
		} else {
			mBannerAdapter.notifyDataSetChanged();
			NoSlideGrideView.setListViewHeightBasedOnChildren(mBannerGridView,
					marginLR, marginTB, spacing);
		}
	}

	/**
	 * Only the first call uses appList, to build an AppListAdapter with three row layouts
	 * (welfare, explore and app) and this fragment as its render listener. Later calls just
	 * notify, relying on mAppList having been appended to beforehand.
	 */
	private void setBoutiqueApp(List<BaseEntry> appList) {
		if (mAdapter == null) {
			mListView.setAdapter(mAdapter = new AppListAdapter(mActivity,
					R.layout.welfare_list_item_ext,
					R.layout.explore_list_item_ext,
					R.layout.app_list_item_boutique, appList, this));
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
		// Row buttons register this fragment as a state listener in onItemRender; this drops the
		// fragment so no state callbacks arrive after it is destroyed.
		mDownloadRequest.unRegisterChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Retry from the hint view. The isRefresh guard stops a second tap from sending duplicate
		// requests. The offset is the current list size, which is 0 when the first load failed.
		// Banners are requested again alongside the list.
		case R.id.hint_refresh_button:
			if (!isRefresh()) {
				showloading();
				setRefresh(true);
				mRequest.getBaseLst(INetRequest.APPTYPE_BOUTIQUE_ROOT, mAppList.size(), 40, this);
				mRequest.getBannerLst(this);
			}
			break;
		// Both list shortcuts open AppListActivity and differ only in the title string and the
		// list-type extra. The explore and welfare shortcuts open their own screens with no
		// extras.
		case R.id.classify_requisite:
			Intent intent = new Intent(mActivity, AppListActivity.class);
			intent.putExtra(BaseApplication.APP_LIST_TITLE, mActivity.getResources().getString(R.string.app_requisite));
			intent.putExtra(BaseApplication.APP_LIST_TYPE, BaseApplication.REQUISITE_APP_LIST);
			startActivity(intent);
			break;
		case R.id.classify_new:
            Intent newAppsIntent = new Intent(mActivity, AppListActivity.class);
            newAppsIntent.putExtra(BaseApplication.APP_LIST_TITLE, mActivity.getResources().getString(R.string.app_new));
            newAppsIntent.putExtra(BaseApplication.APP_LIST_TYPE, BaseApplication.NEW_APP_LIST);
            startActivity(newAppsIntent);
			break;
		case R.id.classify_explore:
			Intent exploreIntent = new Intent(mActivity, ExploreActivity.class);
			startActivity(exploreIntent);
			break;
		case R.id.classify_welfare:
		    Intent welfareIntent = new Intent(mActivity, WelfareActivity.class);
            startActivity(welfareIntent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == mBannerGridView) {
			// The banner adapter was built on mBannerList, so the grid position is the list index.
			// Every branch below records position + 1, so the first banner (position 0) is
			// reported as 1.
			BannerEntry bannerEntry = mBannerList.get(position);
			if (bannerEntry != null) {
				switch (bannerEntry.getType()) {
				// Builds an AppEntry from the banner fields alone, with fixed values for the
				// remaining tracking fields and a score of 5.0, then opens the app detail screen
				// with it.
				case BannerEntry.TYPE_APP:
				    AppEntry appEntry = new AppEntry();
				    appEntry.setType(BaseEntry.TYPE_APP);
				    appEntry.setName(bannerEntry.getName());
				    appEntry.setSource(bannerEntry.getSource());
				    appEntry.setPackageName(bannerEntry.getPackageName());
				    appEntry.setUiFstId(bannerEntry.getUiFstId());
				    appEntry.setUiFstNetId(0);
				    appEntry.setUiSndType(1);
				    appEntry.setUiSndName("");
				    appEntry.setUiSndId(0);
				    appEntry.setUiBannerPos(position + 1);
				    appEntry.setScore(5.0);
					BaseApplication.startApplicationDetailActivity(mActivity, appEntry);
					break;
				case BannerEntry.TYPE_WELFARE:
				    // Only the content id is passed, under the APP_APPENTRY key, together with the
				    // tracking extras. If no activity can be found, the exception is printed and
				    // the tap does nothing.
				    try {
				        Intent intent = new Intent(mActivity, WelfareDetailsActivity.class);
	                    intent.putExtra(BaseApplication.APP_APPENTRY, bannerEntry.getContentId()); // welfareid
	                    intent.putExtra(BaseApplication.APP_UIFSTID, bannerEntry.getUiFstId());
	                    intent.putExtra(BaseApplication.APP_UIFSTNETID, 0);
	                    intent.putExtra(BaseApplication.APP_UIBANNERPOS,position + 1);
	                    startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
					break;
                case BannerEntry.TYPE_EXPLORE:
                    // The explore detail screen receives a whole ExploreEntry built from the
                    // banner's explore fields, rather than an id.
                    try {
                        Intent intent = new Intent(mActivity, ExploreDetailsActivity.class);
                        ExploreEntry exploreEntry = new ExploreEntry();
                        exploreEntry.setType(BaseEntry.TYPE_EXPLORE);
                        exploreEntry.setId(bannerEntry.getContentId());
                        exploreEntry.setName(bannerEntry.getExploreName());
                        exploreEntry.setIntroduce(bannerEntry.getExploreIntroduce());
                        exploreEntry.setPreviewUrl(bannerEntry.getExplorePreviewUrl());
                        exploreEntry.setUiFstId(bannerEntry.getUiFstId());
                        exploreEntry.setUiFstNetId(0);
                        exploreEntry.setUiSndType(3);
                        exploreEntry.setUiSndName("");
                        exploreEntry.setUiSndId(0);
                        exploreEntry.setUiBannerPos(position+1);
                        intent.putExtra(BaseApplication.APP_EXPLORE, exploreEntry);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
                case BannerEntry.TYPE_LINK:
                    // The link is recorded with addAccessBaseEntry only after startActivity
                    // returns. An address that no app can open throws first, so it is never
                    // recorded.
                    try {
                        Uri uri = Uri.parse(bannerEntry.getLinkAddr());
                       startActivity(new Intent(Intent.ACTION_VIEW, uri));
                       LinkEntry linkE = new LinkEntry();
                       linkE.setType(BaseEntry.TYPE_LINK);
                       linkE.setUiFstId(bannerEntry.getUiFstId());
                       linkE.setUiFstNetId(0);
                       linkE.setUiSndType(4);
                       linkE.setUiSndName("");
                       linkE.setUiSndId(0);
                       linkE.setUiBannerPos(position+1);
                       linkE.setLinkAddr(bannerEntry.getLinkAddr());
                       mDownloadRequest.addAccessBaseEntry(linkE);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;

				}
			}
		} else if (parent == mListView) {
			// Positions count header rows, so the header count is subtracted to get the mAppList
			// index. With the banner layout as the only header, position 1 maps to index 0.
			BaseEntry baseEntry = mAppList.get(position - mListView.getHeaderViewsCount());
			// This writes the root list id onto the shared list entry itself, before it is handed
			// to a detail screen.
			baseEntry.setUiFstId(INetRequest.APPTYPE_BOUTIQUE_ROOT);
			// Entries of any other type open nothing.
			if(baseEntry instanceof AppEntry) {
				BaseApplication.startApplicationDetailActivity(mActivity, (AppEntry) baseEntry);
			} else if(baseEntry instanceof WelfareEntry) {
				BaseApplication.startWelfareDetailsActivity(mActivity, (WelfareEntry) baseEntry);
			} else if(baseEntry instanceof ExploreEntry) {
				BaseApplication.startExploreDetailsActivity(mActivity, (ExploreEntry) baseEntry);
			}
		}
	}

	@Override
	public void onItemRender(AppBaseAdapter.ViewHolder viewHolder, int position) {
		// Both adapters call back here for every row they draw, so the holder's class decides
		// which branch runs. Each branch reads its entry or URL from the tag the adapter left on
		// the view.
		if (viewHolder instanceof AppListAdapter.AppListViewHolder) {
			AppListAdapter.AppListViewHolder appListViewHolder = (AppListAdapter.AppListViewHolder) viewHolder;
			final AppEntry appEntry = (AppEntry) appListViewHolder.mAppListItemView
					.getAppIconView().getTag();
			ImageLoader.getInstance().displayImage(appEntry.getIconUrl(),
					appListViewHolder.mAppListItemView.getAppIconView(),
					mAppIconOptions);
			ImageLoader
					.getInstance()
					.displayImage(
							appEntry.getExtraIconUrl(),
							appListViewHolder.mAppListItemView
									.getAppNotifyIconView(), mDefaultOptions);
			// A new listener is set on every render, so a recycled row opens the category of the
			// app it now shows.
			appListViewHolder.mAppListItemView.getAppClassifyView().setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    BaseApplication.startAppClassifyActivity(mActivity, null, appEntry.getCategoryName(), 0, appEntry.getCategoryId(), 0);
                }
			    
			});
			InstallButton downloadButton = appListViewHolder.mAppListItemView
					.getAppDownloadButtonView();
			// The current state is drawn at once. The button is then registered as the object that
			// packageStateChange hands back, so later state changes redraw the same button.
			int status = mDownloadRequest.getPackageState(appEntry);
			updateProgressButton(appEntry, downloadButton, status);
			mDownloadRequest.registerChangeListener(this, downloadButton,
					appEntry, this);
			// Bound to this render's entry, so a recycled button acts on the app it currently
			// shows.
			appListViewHolder.mAppListItemView.getAppDownloadButtonView()
					.setDownloadOnClickListener(
							new OnProgressClickListenner(appEntry));
		} else if (viewHolder instanceof AppListAdapter.WelfareHolder) {
			AppListAdapter.WelfareHolder welfareHolder = (AppListAdapter.WelfareHolder) viewHolder;
			final WelfareEntry welfareEntry = (WelfareEntry) welfareHolder.mAppListItemView.getAppIconView().getTag();
			welfareEntry.getApp();
			ImageLoader.getInstance().displayImage(welfareEntry.getPreviewUrl(),
					welfareHolder.welfarePoster, mOtherOptions);
			// Welfare rows show only the poster; the embedded app item view is hidden.
			welfareHolder.mAppListItemView.setVisibility(View.GONE);
		} else if (viewHolder instanceof AppListAdapter.ExploreHolder) {
            AppListAdapter.ExploreHolder holder = (AppListAdapter.ExploreHolder)viewHolder;
            String posterUrlString = (String) holder.explorePoster.getTag();
            ImageLoader.getInstance().displayImage(posterUrlString, holder.explorePoster, mOtherOptions);
        } else if (viewHolder instanceof BannerAdapter.BannerViewHolder) {
			BannerAdapter.BannerViewHolder bannerViewHolder = (BannerAdapter.BannerViewHolder) viewHolder;
			String url = (String) bannerViewHolder.mBannerImageView.getTag();
			ImageLoader.getInstance().displayImage(url,
					bannerViewHolder.mBannerImageView, mBannerOptions);
		}
	}

	/**
	 * Maps a package state to the button's maximum, progress and label. The maximum is the app
	 * size, and progress is the downloaded amount, both passed through
	 * Utils.convertLongToIntWithScale. A state not listed leaves the button unchanged.
	 */
	private void updateProgressButton(AppEntry appEntry,
			InstallButton downloadButton, int status) {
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
			downloadButton.setProgress(
					Utils.convertLongToIntWithScale(appEntry.getProcess()), false);
			downloadButton.setText(R.string.wait_downlaod_text);
			break;
		case AppEntry.STATUS_DOWNLOADING:
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
			// While downloading, only the bar moves; the label keeps whatever it showed before.
			downloadButton.setProgress(
					Utils.convertLongToIntWithScale(appEntry.getProcess()));
			break;
		case AppEntry.STATUS_PAUSE:
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
			downloadButton.setProgress(
					Utils.convertLongToIntWithScale(appEntry.getProcess()), false);
			downloadButton.setText(R.string.continue_text);
			break;
		case AppEntry.STATUS_DOWNLOADED:
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
			// A finished download fills the bar, since progress is set to the full size.
			downloadButton.setProgress(
                    Utils.convertLongToIntWithScale(appEntry.getSize()));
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

	/**
	 * Chooses the action from the state at tap time, not from the button's label. While waiting to
	 * install or installing, a tap falls to default and does nothing.
	 */
	private class OnProgressClickListenner implements View.OnClickListener {

		private AppEntry mAppEntry;

		public OnProgressClickListenner(AppEntry appEntry) {
			this.mAppEntry = appEntry;
		}

		@Override
		public void onClick(View v) {
			int status = mDownloadRequest.getPackageState(mAppEntry);
			switch (status) {
			case AppEntry.STATUS_DISPLAY:
			case AppEntry.STATUS_NEWVERSION:
			case AppEntry.STATUS_PAUSE:
			case AppEntry.STATUS_DOWNLOAD_FAIL:
				// The download queue is started before this entry is added to it, whether the
				// download is new, an update, resumed or retried after failure.
				mDownloadRequest.startDownloadQueue();
				mDownloadRequest.startDownload(mAppEntry, mActivity,
						true);
				break;
			case AppEntry.STATUS_DOWNLOADED:
				mDownloadRequest.installApp(mAppEntry, mActivity);
				break;
			case AppEntry.STATUS_WAITDOWNLOAD:
			case AppEntry.STATUS_DOWNLOADING:
				// Tapping a waiting or active download pauses it; tapping again starts it through
				// the PAUSE case above.
				mDownloadRequest.pauseDownload(mAppEntry);
				break;
			case AppEntry.STATUS_INSTALLED:
				mDownloadRequest.openApp(mAppEntry, mActivity);
				break;
			default:
				break;
			}
		}
	}

	private class OnAppItemClickListener implements View.OnClickListener {

		private AppEntry mAppEntry;

		public OnAppItemClickListener(AppEntry appEntry) {
			this.mAppEntry = appEntry;
		}

		@Override
		public void onClick(View v) {
			BaseApplication.startApplicationDetailActivity(mActivity,
					mAppEntry);
		}
	}

	/**
	 * Ends the current load-more with the given outcome state.
	 */
	private void onLoad(int state) {
		mListView.stopLoadMore(state);
	}

	/**
	 * Marks the list as having no more pages. Called when a page comes back empty or short.
	 */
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
		// The isRefresh check runs when the delayed task fires, so a request started during the
		// delay makes this one skip. The offset is the number of entries held; for example, with
		// 40 entries the next page starts at 40.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isRefresh()) {
					setRefresh(true);
					mRequest.getBaseLst(INetRequest.APPTYPE_BOUTIQUE_ROOT, mAppList.size(), LOAD_APP_COUNT,
							BoutiqueFragment.this);
				}
			}
		}, LOAD_APP_DELAY);
	}

	@Override
	public void informInitComplete(ResultCode code) {
		super.informInitComplete(code);
		// Success starts the first page and the banners. The flag is set without a check because
		// no list request has been made before init completes.
		if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			setRefresh(true);
			mRequest.getBaseLst(INetRequest.APPTYPE_BOUTIQUE_ROOT, mAppList.size(), LOAD_APP_COUNT, this);
			mRequest.getBannerLst(this);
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
		// The flag is cleared before the result is examined, so a later load-more or retry can run
		// even after a failure.
		setRefresh(false);
		if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			if (baseLst == null || baseLst.size() == 0) {
				loadComplete();
			} else {
				mAppList.addAll(baseLst);
				setBoutiqueApp(mAppList);
				// A page shorter than LOAD_APP_COUNT is taken as the last one; for instance, if
				// LOAD_APP_COUNT were 20, a page of 12 entries would end paging.
				if (baseLst.size() < LOAD_APP_COUNT) {
					loadComplete();
				} else {
					onLoad(PullToRefreshListView.STATE_NORMAL);
				}
			}
		} else if (code.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
				|| code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
				|| code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
				|| code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
			onLoad(PullToRefreshListView.STATE_FAILED);
		}

		// The error hint appears only when nothing is held, so a failed later page keeps the rows
		// already shown.
		if (mAppList == null || mAppList.size() <= 0) {
			showErrorMessage(code, false);
		} else {
			hideHintView();
		}
	}

	@Override
	public void receiveBannerLstInfo(ArrayList<BannerEntry> bannerLst,
			ResultCode code) {
		// Banners are replaced only on success; any error leaves the current banners in place.
		if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			mBannerList.clear();
			mBannerList.addAll(bannerLst);
			setBanner(mBannerList);
		} else if (code.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
				|| code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
				|| code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
				|| code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
		}
	}
}
