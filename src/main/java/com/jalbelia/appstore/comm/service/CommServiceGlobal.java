/*
 * Tracks whether the device currently has a connected network. The constructor reads the active
 * network once and registers a receiver for connectivity broadcasts. On each broadcast the
 * receiver refreshes the volatile flag and posts MSG_NET_CHANGE to the supplied handler. Other
 * code reads mIsConnectNet directly, and release unregisters the receiver that the constructor
 * registered.
 */
package com.jalbelia.appstore.comm.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.jalbelia.appstore.comm.client.CommPublic;
import com.jalbelia.appstore.comm.data.CommLog;

/**
 * 全局信息
 */
public class CommServiceGlobal {
	private Context mCon=null;
    private Handler mHandler=null;  
    private NetworkListenerRev mNetworkReceiver=null; 
    
    /**
     * Written by the receiver on broadcast delivery and read from request code, so it is volatile.
     */
    public volatile boolean mIsConnectNet=false;
	
	
	public CommServiceGlobal(Context con,Handler handler){
		mCon=con;
		mHandler=handler;
		 ConnectivityManager cm=(ConnectivityManager)mCon.getSystemService(Context.CONNECTIVITY_SERVICE);
	     NetworkInfo info=cm.getActiveNetworkInfo();
	     // A null NetworkInfo means there is no active network, so it counts as disconnected.
	     mIsConnectNet=(info==null)?false:info.isConnected();
		
	     mNetworkReceiver = new NetworkListenerRev();  
	     IntentFilter iFilter = new IntentFilter();  
	     iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);  
	     mCon.registerReceiver(mNetworkReceiver, iFilter);
	}
	
	public void release(){
		// Android throws IllegalArgumentException when the receiver is not registered, so call
		// this only once per instance.
		mCon.unregisterReceiver(mNetworkReceiver);
	}
	
	private class NetworkListenerRev extends BroadcastReceiver {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
        	ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo info=cm.getActiveNetworkInfo();
		    mIsConnectNet=(info==null)?false:info.isConnected();
		    
		    CommLog.v("current net work connect open: " + mIsConnectNet);
        	
        	// With a null handler only the flag is updated and no change message is posted.
        	if(mHandler!=null){
        		Message msg=mHandler.obtainMessage(CommPublic.MSG_NET_CHANGE);   //网络连接状态变化通知
		    	msg.sendToTarget();
        	}
        }
     
    }

}
