package com.jalbelia.appstore.comm.service;

import android.os.Messenger;

import com.jalbelia.appstore.comm.data.CommDataRespond;

/**
 * 返回包装,用于标识
 */
public class CommServiceRespondWrap {
	public Messenger mHost=null;
	public CommDataRespond mRespond=null;
	public int mWhat=-1;
	
	/**
	 * The third argument is stored as the response despite its name.
	 */
	public CommServiceRespondWrap(int what,Messenger host,CommDataRespond request){
		mWhat=what;
		mHost=host;
		mRespond=request;
	}
	
	public Messenger getHostMessenger(){
		return mHost;
	}
	
	/**
	 * Returns the response, not a request.
	 */
	public CommDataRespond getRequestData(){
		return mRespond;
	}
}
