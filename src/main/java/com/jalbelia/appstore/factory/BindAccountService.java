/*
 * Keeps a single process-wide binding to the remote account service, reached through an AIDL
 * interface, and hands its user data to the rest of the app. getInstance builds the binding on
 * first use, but only if the package manager can resolve the service intent. When the service
 * connects, the current user data is fetched and every registered listener is told. A disconnect
 * clears the cached interface and rebinds, unless onDestroy has already set the stop flag and
 * dropped the singleton.
 */
package com.jalbelia.appstore.factory;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.jalbelia.appstore.utils.LogUtil;
import com.jalbelia.register.aidl.IService;
import com.jalbelia.register.aidl.UserData;

import java.util.ArrayList;

public class BindAccountService {
	public interface AccountStateComfirmInterface{
		
		public void informAccount();
	}
	
	/**
	 * Built lazily by getInstance and set back to null in onDestroy, so the next getInstance call
	 * builds and binds a new instance.
	 */
	private static BindAccountService mService;
	
	/**
	 * Only the context passed to the first getInstance call is kept; contexts passed on later
	 * calls are ignored.
	 */
	private Context mContext;
	
	private ArrayList<AccountStateComfirmInterface> mListenLst = new ArrayList<AccountStateComfirmInterface>();
	
	private IService mIService;
	private UserData mData;
	
	/**
	 * Set once in the constructor from whether the service intent resolves; a false value means
	 * bindService was never called.
	 */
	private boolean bSupportAccount = false;
	/**
	 * Raised by onDestroy so that a disconnect after a deliberate unbind does not bind again.
	 */
	private boolean mBStop = false;
	
	private ServiceConnection mConn  = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtil.e("NetRequestFactory", "BindAccoutService servicconnection: disconnected !!");
			// Clearing the interface makes isWorkOn report false and getData return null until the
			// service reconnects.
			mIService = null;
			mData = null;
			// Rebind unless the service was stopped on purpose
			if (!mBStop) {
				Intent mIntent = new Intent("com.jalbelia.register.aidl.ACTION");
				mIntent.setPackage("com.jalbelia.register");
				mContext.bindService(mIntent, mConn, Context.BIND_AUTO_CREATE);
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.e("NetRequestFactory", "BindAccoutService servicconnection: connected !!");
			mIService = IService.Stub.asInterface(service);
			if (mIService != null) {
				try {
					// Listeners are informed only after the user data is read, so if getUserData
					// throws a RemoteException no listener hears of this connection.
					mData = mIService.getUserData();
					LogUtil.v("NetRequestFactory", "BindAccoutService account: " + mData);
					informStateConfirm();
				} catch (RemoteException e) {
				}
			}
		}
	};
	
	private BindAccountService(Context ctx){
		
		mBStop = false;
		mContext = ctx;
		Intent mIntent = new Intent("com.jalbelia.register.aidl.ACTION");
		mIntent.setPackage("com.jalbelia.register");
		PackageManager packageM = mContext.getPackageManager();
		// resolveService gives null when no installed package handles the action in the target
		// package, and then no bind is attempted.
		ResolveInfo mResolver = packageM.resolveService(mIntent, 0);
		if(mResolver!=null){
			bSupportAccount = true;
			mContext.bindService(mIntent, mConn, Context.BIND_AUTO_CREATE);
		} else {
			bSupportAccount = false;
		}
	}
	
	private void informStateConfirm(){
		for(AccountStateComfirmInterface stateListen:mListenLst){
			stateListen.informAccount();
		}
	}
	
	public static BindAccountService getInstance(Context ctx){
		if(mService == null){
			mService = new BindAccountService(ctx);
		}
		return mService; 
	}
	
	public boolean isSupportAccountService(){
		return bSupportAccount;
	}
	
	public boolean isWorkOn() {
		// True only once onServiceConnected has received a usable interface, and false again after
		// a disconnect.
		return mIService != null;
	}
	
	/**
	 * Asks the remote service on every call instead of returning the cached mData, and passes a
	 * non-null result's id to NetProtocol.setUserAccount; returns null when not connected or when
	 * the remote call fails.
	 */
	public UserData getData(){
		
		if (mIService != null) {
			try {
				mData = mIService.getUserData();
				if (mData != null) {
					NetProtocol.setUserAccount(mData.getId());
				}
				return mData;
			} catch (RemoteException e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public void onDestroy() {
		if (mContext != null) {
			try {
				LogUtil.e("NetRequestFactory", "BindAccoutService onDestroy: unbindService !!");
				// On Android, unbinding a connection that was never bound throws
				// IllegalArgumentException, as in the unsupported case; the catch absorbs it.
				mContext.unbindService(mConn);
			} catch (Exception e) {}
		}
		mBStop = true;
		mService = null;
	}
	
	public void registerStateComplete(AccountStateComfirmInterface stateCb){
		// indexOf compares with equals, so registering the same listener twice leaves one entry
		// and one informAccount call per connection.
		if(-1 ==mListenLst.indexOf(stateCb)){
			mListenLst.add(stateCb);
		}
	}
	
	public void unregisterStateComplete(AccountStateComfirmInterface stateCb){
		mListenLst.remove(stateCb);
	}
}
