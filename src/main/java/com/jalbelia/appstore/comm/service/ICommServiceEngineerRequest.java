/*
 * Contract for an engine that takes wrapped requests, passes results to a registered response
 * listener, drops work for a given client Messenger, and can be stopped.
 */
package com.jalbelia.appstore.comm.service;

import android.os.Messenger;

/***
 * 请求处理工程师接口
 */
public interface ICommServiceEngineerRequest { 
	/***
	 * 请求接收
	 * @param request
	 */
	public void receiveRequest(CommServiceRequestWrap request);
	
	public void setRespondListener(ICommServiceEngineerRespond respond);
	
	public void cancelMessenger(Messenger messenger);
	
	public void stop();
	
	public boolean isStop();
}
