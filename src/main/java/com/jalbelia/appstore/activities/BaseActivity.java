/*
 * Supplies the shared setup for the store's screens. onCreate builds the action bar, gets a
 * network request and the download request from BaseApplication, registers a connectivity
 * receiver, and fixes three image-loading option sets for the activity's lifetime. A subclass that
 * shows a loading panel calls initHintView and then addHintView, and later switches the panel
 * between loading, error and hidden with showloading, showErrorMessage and hideHintView. The empty
 * listener methods and the refresh flag are hooks for subclasses, and onDestroy undoes what
 * onCreate registered.
 */
package com.jalbelia.appstore.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.NetConnectionTypeUtil;
import com.jalbelia.appstore.factory.NetRequestFactory;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.common.imageloader.core.DisplayImageOptions;
import com.jalbelia.common.imageloader.core.display.RoundedBitmapDisplayer;

/**
 * 所有activity的基类， 创建每个界面所共有的相关操作
 *
 */
public class BaseActivity extends Activity implements NetRequestFactory.INetRequestListener,
		View.OnClickListener, IDownloadRequest.IInitListener {

	/**
	 * 应用分页加载，每页应用个数
	 */
	protected static final int LOAD_APP_COUNT = 10;
	/**
	 * 应用分页加载，加载操作延迟时间
	 */
	protected static final int LOAD_APP_DELAY = 0;
	
	/**
	 * Set once by setupActionBar during onCreate, and null when the window has no action bar.
	 */
	private ActionBar mActionBar;
	
	/**
	 * Root of the inflated hint panel; it stays null until initHintView runs, and until then
	 * showloading and hideHintView do nothing.
	 */
	private View mEmptyView;
	
	private Button mHintRefreshButton;
	private ImageView mHintIcon;
	private ProgressBar mHintProgressBar;
	private TextView mHintText;
	
	/**
	 * Subclasses set this before sending a list request and clear it when the reply arrives, so
	 * load-more and retry do not send a second request meanwhile.
	 */
	private boolean mBRefresh = false;
	
	/**
	 * Created per activity in onCreate and released in onDestroy; subclasses send their list
	 * requests through it.
	 */
	public INetRequest mRequest;
	
	/**
	 * Obtained from BaseApplication in onCreate; this activity registers for its init callback and
	 * reports its start and stop to it.
	 */
	public IDownloadRequest mDownloadRequest;
	
	public DisplayImageOptions mAppIconOptions; 
	public DisplayImageOptions mOtherOptions;
	public DisplayImageOptions mDefaultOptions;
	
	/**
	 * True from onCreate until the receiver's first onReceive, so the first connectivity broadcast
	 * after registration is skipped.
	 */
	private boolean isInit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		// The activity is passed for both arguments; it implements
		// NetRequestFactory.INetRequestListener.
		mRequest = NetRequestFactory.getNetRequest(this, this);
		
		mDownloadRequest = BaseApplication.getDownloadUpdateRequest(getApplication());
		mDownloadRequest.registerInitListener(this, this);
		
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);  
		// Must be balanced by the unregisterReceiver in onDestroy, or the receiver outlives the
		// activity.
		registerReceiver(mBroadcastReceiver, filter);
		
		// Set after registering, so the first broadcast that reaches the receiver is ignored;
		// onReceive clears it.
		isInit = true;
		
		NetConnectionTypeUtil.NetType currNetType = NetConnectionTypeUtil.getNetConnectionType(getApplicationContext());
		boolean bSave = SettingActivity.getSaveNetState(getApplicationContext());
		// On mobile data with the saving setting on, this is true; on Wi-Fi it is false whatever
		// the setting. It is computed once, so all three option sets keep this value even if the
		// network changes later.
		boolean saveMobileData = currNetType != NetConnectionTypeUtil.NetType.WIFI && bSave;
		//rounded app icon, cached in memory and on disk
		mAppIconOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_default)
				.showImageForEmptyUri(R.drawable.icon_default)
				.showImageOnFail(R.drawable.icon_default)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.isMoblieData(saveMobileData)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(10))
				.build();
		
		//poster image, cached in memory and on disk
		mOtherOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.poster_default)
				.showImageForEmptyUri(R.drawable.poster_default)
				.showImageOnFail(R.drawable.poster_default)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.isMoblieData(saveMobileData)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
		//image without placeholders, cached in memory and on disk
		mDefaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.isMoblieData(saveMobileData)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with stopOneActivity in onStop, so the download request hears each time this
		// screen becomes visible and each time it is hidden.
		mDownloadRequest.startOneActivity(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mDownloadRequest.stopOneActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mRequest is assigned in onCreate; the check only matters if onCreate did not get that
		// far.
		if (mRequest != null) {
			mRequest.releaseNetRequest();
		}
		unregisterReceiver(mBroadcastReceiver);
	}

	private void setupActionBar() {
		// Shows the back arrow and hides the app icon; onOptionsItemSelected turns the arrow's
		// home id into a back press.
		mActionBar = getActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(false);
		}
	}
	
	protected void setActionBarTitle(String title) {
		// Needs mActionBar from onCreate, so call it only after super.onCreate.
		mActionBar.setTitle(title);
	}
	
	protected void setActionBarTitle(int titleId) {
		mActionBar.setTitle(titleId);
	}
	
	public View initHintView() {
		// Inflated without a parent, so the caller must attach it, normally through addHintView.
		// The refresh button reports to this activity's onClick, which subclasses override to
		// retry.
		View view = LayoutInflater.from(this).inflate(R.layout.app_loading_view, null, false);
		mHintIcon = (ImageView) view.findViewById(R.id.hint_icon);
		mHintProgressBar = (ProgressBar) view.findViewById(R.id.hint_progressbar);
		mHintText = (TextView) view.findViewById(R.id.hint_text);
		mHintRefreshButton = (Button)view.findViewById(R.id.hint_refresh_button);
		mHintRefreshButton.setOnClickListener(this);
		mEmptyView = view;
		return view;
	}
	
	public void addHintView(View parent, View hintView) {
		// parent must be a ViewGroup; the panel fills it and starts in the loading state.
		hintView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		((ViewGroup)parent).addView(hintView);
		showloading();
	}
	
	public void showloading() {
		// The loading layout is the inverse of the error layout: spinner and text visible, icon
		// and refresh button hidden.
		if (mEmptyView != null) {
			mEmptyView.setVisibility(View.VISIBLE);
			mHintText.setText(R.string.hint_loading_text);
			mHintProgressBar.setVisibility(View.VISIBLE);
			mHintIcon.setVisibility(View.GONE);
			mHintRefreshButton.setVisibility(View.GONE);
		}
	}
	
	public void hideHintView() {
		if (mEmptyView != null) {
			mEmptyView.setVisibility(View.GONE);
		}
	}
	
	/**
	 *	 根据错误类型显示界面信息
	 */
	public void showErrorMessage(ResultCode resultCode, int resId) {
		// The text comes only from resId; the panel is switched to the error layout.
		if (mHintText != null) {
			mHintText.setText(resId);
			mHintProgressBar.setVisibility(View.GONE);
			mHintIcon.setVisibility(View.VISIBLE);
			mHintRefreshButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 *	 根据错误类型显示界面信息
	 */
	public void showErrorMessage(ResultCode resultCode, boolean isInit) {
		// 协议请求成功
		if (resultCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			//初始化后直接显示loading，则不隐藏loading界面
			if (isInit == false) {
				// A successful list reply hides the panel.
				this.hideHintView();
			} else {
				// isInit is true right after init succeeds, when the first list request has just
				// been sent, so the spinner stays until that reply arrives.
				this.showloading();
			}
		} else {
			// Defaults to the no-network text. A mCommResult that matches none of the branches
			// keeps it; for example, a failed protocol result with an unlisted comm code still
			// shows no-network.
			int resId = R.string.hint_no_network_text;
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
			
			// If the panel was never inflated, the error is not shown at all.
			if (mHintText != null) {
				mHintText.setText(resId);
				mHintProgressBar.setVisibility(View.GONE);
				mHintIcon.setVisibility(View.VISIBLE);
				mHintRefreshButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		// The up arrow enabled in setupActionBar acts as back.
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * Empty hook; subclasses override it to handle the hint refresh button.
	 */
	@Override
	public void onClick(View v) {

	}

	@Override
	public void OnInitComplete() {
	}
	
	/**
	 * Empty download-init callback; subclasses override it to send their first request once init
	 * succeeds.
	 */
	@Override
	public void informInitComplete(ResultCode resultCode) {

	}
	
	public void setRefresh(boolean bRefresh) {
		mBRefresh = bRefresh;
	}
	
	public boolean isRefresh() {
		return mBRefresh;
	}
	
	/**
	 * Registered in onCreate for connectivity changes and unregistered in onDestroy.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores the first delivery after registration, while isInit is still true.
			if (!isInit && intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo.State wifiState = wifiInfo != null ? wifiInfo.getState() : null;
				NetworkInfo.State mobileState = mobileInfo != null ? mobileInfo.getState() : null;
				// re-initialise once Wi-Fi is connected
				if ((wifiState == null || mobileState == null || NetworkInfo.State.CONNECTED == wifiState
						|| NetworkInfo.State.CONNECTED != mobileState)
						&& (wifiState == null || mobileState == null || NetworkInfo.State.CONNECTED == wifiState
						|| NetworkInfo.State.CONNECTED == mobileState)
						&& wifiState != null && NetworkInfo.State.CONNECTED == wifiState) {
					// The whole condition reduces to the Wi-Fi state being CONNECTED: the last
					// clause requires it, and it alone satisfies both earlier groups. For example,
					// Wi-Fi CONNECTED with mobile DISCONNECTED passes, and Wi-Fi DISCONNECTED
					// never passes.
					mRequest.startInit(true);
				}
			}
			// Cleared on every delivery, including ignored ones, so only the first one is skipped.
			isInit = false;
		};
	};
}
