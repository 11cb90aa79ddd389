/*
 * Pairs a response with the requesting client's Messenger and a message code, so the reply can be
 * routed back to that client.
 */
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
	
	public CommServiceRespondWrap(int what,Messenger host,CommDataRespond respond){
		mWhat=what;
		mHost=host;
		mRespond=respond;
	}
	
	public Messenger getHostMessenger(){
		return mHost;
	}
	
	public CommDataRespond getRespondData(){
		return mRespond;
	}
}
