/*
 * A started service that starts or pauses automatic downloads according to whether the device is
 * on Wi-Fi. In onCreate it fetches the shared download request from BaseApplication, asks for its
 * init-complete callback and listens for connectivity broadcasts. onStartCommand, OnInitComplete
 * and the receiver each set a flag and post a delayed message. When that message fires, the
 * handler reads isInit and isWifi and starts or pauses downloading. Nothing is started or paused
 * until init has completed.
 */
package com.jalbelia.appstore.manager;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.utils.LogUtil;
import com.jalbelia.appstore.utils.Network;

public class AutoUpdateDownloadService extends Service implements
		IDownloadRequest.IInitListener {
	private final String TAG = AutoUpdateDownloadService.class.getSimpleName();

	/**
	 * Set only by OnInitComplete; while it is false the handler ignores every message.
	 */
	private boolean isInit;
	/**
	 * Read when the delayed message fires, not when it is posted, so the handler acts on the
	 * latest network state.
	 */
	private boolean isWifi;
	private IDownloadRequest mDownloadRequest;
	private AutoUpdateWeakRefHandle mWeakRefHandle = new AutoUpdateWeakRefHandle(
			this);

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only ever started.
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.i(TAG, "onCreate");
		mDownloadRequest = BaseApplication
				.getDownloadUpdateRequest(getApplication());
		// Init may complete after onStartCommand has run; in that case OnInitComplete posts the
		// first message instead.
		mDownloadRequest.registerInitListener(this, this);
		// 注册网络广播监听
		IntentFilter dynamic_filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		getApplicationContext().registerReceiver(mBroadcastReceiver,
				dynamic_filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.i(TAG, "onStartCommand" + intent.getAction());
		// 1 表示 WiFi 网络
		isWifi = Network.TYPE_WIFI == Network
				.getNetWorkType(getApplicationContext());
		if (isInit && isWifi) {
			// 2000 ms delay; both this path and OnInitComplete can post, so the handler may run
			// more than once.
			mWeakRefHandle.sendEmptyMessageDelayed(0, 2000);
		}
		// 服务被系统杀死后会重启，并重新传递最后的Intent
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.i(TAG, "onDestroy");
		// Unregister and clear pending messages so no start or pause runs after the service is
		// gone.
		getApplicationContext().unregisterReceiver(mBroadcastReceiver);
		mWeakRefHandle.removeCallbacksAndMessages(null);
	}

	@Override
	public void OnInitComplete() {
		isInit = true;
		// isInit is now true, so a message is posted only if the last onStartCommand saw Wi-Fi.
		if (isInit && isWifi) {
			mWeakRefHandle.sendEmptyMessageDelayed(0, 2000);
		}
		LogUtil.i(TAG, "OnInitComplete");
	}

	public class AutoUpdateWeakRefHandle extends WeakReferenceHandler {

		public AutoUpdateWeakRefHandle(Context context) {
			super(context);
		}

		@Override
		public void handleMessage(Object weakobject, Message msg) {
			LogUtil.i(TAG, "handleMessage isWifi=" + isWifi + ",isInit="
					+ isInit);
			// Example: isInit true and isWifi false pauses; isInit false does nothing, whatever
			// the network.
			if (isInit && isWifi) {
				mDownloadRequest.startAutoDownloadOrUpdate();
			} else if (isInit && !isWifi) {
				mDownloadRequest.pauseAutoDownload();
			}
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new android.content.BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			/**
			 * CONNECTIVITY_ACTION提供了网络的状态，可据此区分WiFi与移动网络环境。
			 */
			ConnectivityManager connectMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// API 21之后getNetworkInfo(int networkType)方法被弃用
			// 获取网络连接信息
			NetworkInfo wifiInfo = connectMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo.State wifiState = wifiInfo.getState();
			NetworkInfo mobileInfo = connectMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// null on a device without mobile data
			NetworkInfo.State mobileState = mobileInfo == null ? null : mobileInfo.getState();
			LogUtil.i(TAG, "onReceive wifiState=" + wifiState
					+ ",mobileState=" + mobileState);
			// Example: Wi-Fi DISCONNECTED and mobile CONNECTED takes this branch, sets isWifi
			// false and pauses about 2 s later. If mobileState is null (no mobile data), the first
			// two branches are skipped and only a connected Wi-Fi is acted on.
			if ((wifiState != null && mobileState != null)
					&& NetworkInfo.State.CONNECTED != wifiState
					&& NetworkInfo.State.CONNECTED == mobileState) {
				// 手机网络连接成功
				Toast.makeText(getApplicationContext(),
						R.string.network_nettype_mobile, Toast.LENGTH_SHORT)
						.show();
				isWifi = false;
				LogUtil.i(TAG, "onReceive mobile net");
				mWeakRefHandle.sendEmptyMessageDelayed(0, 2000);
			} else if ((wifiState != null && mobileState != null)
					&& NetworkInfo.State.CONNECTED != wifiState
					&& NetworkInfo.State.CONNECTED != mobileState) {
				// 手机没有任何的网络
				LogUtil.i(TAG, "onReceive no net");
			} else if (wifiState != null
					&& NetworkInfo.State.CONNECTED == wifiState) {
				// 无线网络连接成功
				Toast.makeText(getApplicationContext(),
						R.string.network_nettype_wifi, Toast.LENGTH_SHORT)
						.show();
				// The no-network branch above leaves isWifi unchanged and posts nothing; only this
				// branch switches back to Wi-Fi and resumes.
				isWifi = true;
				LogUtil.i(TAG, "onReceive wifi net");
				mWeakRefHandle.sendEmptyMessageDelayed(0, 2000);
			}
		}
	};
}
