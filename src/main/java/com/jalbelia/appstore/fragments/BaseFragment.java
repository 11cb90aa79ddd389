/*
 * Base class for the store's list fragments. In onCreate it gets a network request object and the
 * shared download manager, builds the image display options, and registers a connectivity
 * receiver. onAttach must run first, because onCreate uses mActivity. Subclasses build a hint view
 * with initHintView, then add it with addHintView. showloading, showErrorMessage and hideHintView
 * switch that view between its loading, error-with-retry and hidden states. The refresh flag is
 * shared state that subclasses use to avoid overlapping requests. onDestroy releases the request
 * object and unregisters the receiver.
 */
package com.jalbelia.appstore.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.activities.SettingActivity;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.NetConnectionTypeUtil;
import com.jalbelia.appstore.factory.NetRequestFactory;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.common.imageloader.core.DisplayImageOptions;
import com.jalbelia.common.imageloader.core.display.RoundedBitmapDisplayer;

public class BaseFragment extends Fragment implements NetRequestFactory.INetRequestListener,
		View.OnClickListener, IDownloadRequest.IInitListener {

	/**
	 * Page size for each list request.
	 */
	protected static final int LOAD_APP_COUNT = 10;

	/**
	 * A delay of 0 still defers the posted work to a later handler message.
	 */
	protected static final int LOAD_APP_DELAY = 0;

	private static final String TAG = BaseFragment.class.getSimpleName();

	public Activity mActivity;

	public IDownloadRequest mDownloadRequest;

	public INetRequest mRequest;

	public DisplayImageOptions mAppIconOptions;

	public DisplayImageOptions mBannerOptions;

	public DisplayImageOptions mDefaultOptions;

	public DisplayImageOptions mOtherOptions;

	private View mEmptyView;

	private ImageView mHintIcon;

	private ProgressBar mHintProgressBar;

	private TextView mHintText;

	private Button mHintRefreshButton;

	private boolean mBRefresh = false;
	
	/**
	 * Set true at the end of onCreate, after the receiver is registered. Each broadcast clears it,
	 * so only the first broadcast received after registration is skipped.
	 */
	private boolean isInit;
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// After that first broadcast, only a connected Wi-Fi state restarts initialisation.
			// The mobile-only and all-disconnected branches do nothing, and a missing network
			// state skips all three branches.
			if (!isInit) {
				if (intent != null
						&& ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
								.getAction())) {
					ConnectivityManager cm = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					// 获取WIFI网络的连接状态
					NetworkInfo wifiInfo = cm.getNetworkInfo(
							ConnectivityManager.TYPE_WIFI);
					NetworkInfo.State wifiState = wifiInfo != null ? wifiInfo.getState() : null;
					// 获取MOBILE网络的连接状态
					NetworkInfo mobileInfo = cm.getNetworkInfo(
							ConnectivityManager.TYPE_MOBILE);
					NetworkInfo.State mobileState = mobileInfo != null ? mobileInfo.getState() : null;
					if (wifiState != null && mobileState != null
							&& NetworkInfo.State.CONNECTED != wifiState
							&& NetworkInfo.State.CONNECTED == mobileState) {
						// 当wifi未连接上的时候打开了移动网络
					} else if (wifiState != null && mobileState != null
							&& NetworkInfo.State.CONNECTED != wifiState
							&& NetworkInfo.State.CONNECTED != mobileState) {
						// 当网络全都断开的情况
					} else if (wifiState != null
							&& NetworkInfo.State.CONNECTED == wifiState) {
						// 当wifi已经连接的时候开始进行初始化
						mRequest.startInit(true);
					}
				}
			}
			isInit=false;
		}

	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs mActivity, which onAttach sets.
		mRequest = NetRequestFactory.getNetRequest(mActivity, this);
		
		mDownloadRequest = BaseApplication.getDownloadUpdateRequest(mActivity
				.getApplication());

		mDownloadRequest.registerInitListener(this, this);
		
		NetConnectionTypeUtil.NetType currNetType = NetConnectionTypeUtil
				.getNetConnectionType(mActivity.getApplicationContext());
		boolean bSave = SettingActivity.getSaveNetState(mActivity
				.getApplicationContext());

		boolean isMobileData = false;

		// Images are flagged as mobile-data loads only when the current connection is not Wi-Fi
		// and the saving setting is on. This is computed once here; later network changes do not
		// update the options.
		if (NetConnectionTypeUtil.NetType.WIFI != currNetType && bSave) {
			isMobileData = true;
		}

		// The option sets differ as follows. App icons and banners use their own placeholders with
		// a rounded corner radius of 10. Other images use the poster placeholder with a radius of
		// 20. The default set has no placeholders and no displayer.
		mAppIconOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_default)
				.showImageForEmptyUri(R.drawable.icon_default)
				.showImageOnFail(R.drawable.icon_default).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.isMoblieData(isMobileData).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(10)).build();

		mBannerOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.poster_default)
				.showImageForEmptyUri(R.drawable.poster_default)
				.showImageOnFail(R.drawable.poster_default).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.isMoblieData(isMobileData).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(10)).build();

		mOtherOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.poster_default)
				.showImageForEmptyUri(R.drawable.poster_default)
				.showImageOnFail(R.drawable.poster_default).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.isMoblieData(isMobileData).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(20)).build();

		mDefaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.isMoblieData(isMobileData).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		// Unregistered in onDestroy.
		mActivity.registerReceiver(mBroadcastReceiver, filter);
		isInit=true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);

		return v;
	}

	/**
	 * Must be called before the show and hide methods. They check mEmptyView or mHintText first,
	 * and do nothing until this has run.
	 */
	public View initHintView() {
		View view = LayoutInflater.from(mActivity).inflate(
				R.layout.app_loading_view, null, false);
		mHintIcon = (ImageView) view.findViewById(R.id.hint_icon);
		mHintProgressBar = (ProgressBar) view
				.findViewById(R.id.hint_progressbar);
		mHintText = (TextView) view.findViewById(R.id.hint_text);
		mHintRefreshButton = (Button) view
				.findViewById(R.id.hint_refresh_button);

		mHintRefreshButton.setOnClickListener(this);

		mEmptyView = view;

		return view;
	}

	public void addHintView(View parent, View hintView) {
		// parent must be a ViewGroup. The hint view is sized to fill it and starts in the loading
		// state.
		hintView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		((ViewGroup) parent).addView(hintView);
		showloading();
	}

	public void showloading() {
		if (mEmptyView != null) {
			mEmptyView.setVisibility(View.VISIBLE);
			mHintText.setVisibility(View.VISIBLE);
			mHintProgressBar.setVisibility(View.VISIBLE);
			mHintText.setText(R.string.hint_loading_text);
			mHintIcon.setVisibility(View.GONE);
			mHintRefreshButton.setVisibility(View.GONE);
		}
	}

	public void setHintText(String text) {
		mHintText.setText(text);
	}

	public void hideHintView() {
		if (mEmptyView != null) {
			mEmptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * A view rebuilt for a fragment that lives on is given the rows it already holds.
	 */
	protected void restoreList(ListView listView, ListAdapter adapter) {
		// A null adapter means nothing was loaded yet, so the hint view keeps its current state.
		if (adapter != null) {
			listView.setAdapter(adapter);
			hideHintView();
		}
	}

	/**
	 * Shows the error state with a caller-chosen icon, message and button label.
	 */
	public void showErrorMessage(int iconResId, int textResId, int buttonResId) {
		if (mHintText != null) {
			mEmptyView.setVisibility(View.VISIBLE);
			mHintText.setText(textResId);
			mHintProgressBar.setVisibility(View.GONE);
			mHintIcon.setVisibility(View.VISIBLE);
			mHintIcon.setImageResource(iconResId);
			mHintRefreshButton.setVisibility(View.VISIBLE);
			mHintRefreshButton.setText(buttonResId);
		}
	}

	public void showErrorMessage(ResultCode resultCode, boolean isInit) {

		// On success, hides the hint for list results or keeps loading for init results. On
		// failure, maps mCommResult to a message. Example: CONNECTSERVE_FAIL shows
		// network_connectserver_fail, and any unmatched code keeps the no-network text.
		int resId = R.string.hint_no_network_text;
		if (resultCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			if (!isInit) {
				hideHintView();
			} else {
				showloading();
			}
		} else {
			if (resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET) {
				resId = R.string.hint_no_network_text;
			} else if (resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL) {
				resId = R.string.network_connectserver_fail;
			} else if (resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
				resId = R.string.network_communicateserver_fail;
			} else if (resultCode.mCommResult == CommDataConstant.RETURN_ERR_CREATE_FILE_FAIL) {
				resId = R.string.network_createfile_fail;
			} else if (resultCode.mCommResult == CommDataConstant.RETURN_ERR_DISKSPACE_NOTENOUGH) {
				resId = R.string.network_diskspace_low;
			} else if (resultCode.mCommResult == CommDataConstant.RETURN_ERR_BUFF_TOOLARGE) {
				resId = R.string.network_requestbuff_large;
			}

			if (mHintText != null) {
				mEmptyView.setVisibility(View.VISIBLE);
				mHintText.setText(resId);
				mHintProgressBar.setVisibility(View.GONE);
				mHintIcon.setVisibility(View.VISIBLE);
				mHintRefreshButton.setVisibility(View.VISIBLE);
			}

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
		// Releases the request object obtained in onCreate.
		if(mRequest!=null){
			mRequest.releaseNetRequest();
		}
		if(mBroadcastReceiver!=null){
			mActivity.unregisterReceiver(mBroadcastReceiver);
		}
	}

	/**
	 * Empty default; subclasses override it to start their first load.
	 */
	@Override
	public void informInitComplete(ResultCode code) {

	}

	@Override
	public void OnInitComplete() {

	}
	
	@Override
	public void onClick(View v) {
	}

	/**
	 * Subclasses set this before sending a request and clear it when the result arrives.
	 */
	public void setRefresh(boolean bRefresh) {
		this.mBRefresh = bRefresh;
	}

	public boolean isRefresh() {
		return mBRefresh;
	}

}
