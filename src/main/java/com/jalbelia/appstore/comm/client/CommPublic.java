/*
 * Integer message codes and timing values shared by the communication client. Codes are grouped by
 * thousands: 1000s for TCP, 2000s for HTTP, 3000s for cancel, 4000s for client registration, and
 * separate blocks for the timer, request-id cancel and network change.
 */
package com.jalbelia.appstore.comm.client;

public class CommPublic
{
	// send and listen all request  reply!
	public static final int MSG_SEND_TCP_TEXT_REQUEST = 1000;
	/**
	 * Each reply code is its request code plus one; for example, TCP file request 1002 has reply
	 * 1003.
	 */
	public static final int MSG_SEND_TCP_TEXT_REQUEST_REPLY = 1001;
	public static final int MSG_SEND_TCP_FILE_REQUEST = 1002;
	public static final int MSG_SEND_TCP_FILE_REQUEST_REPLY = 1003;
	
	
	public static final int MSG_SEND_HTTP_TEXT_REQUEST = 2000;
	public static final int MSG_SEND_HTTP_TEXT_REQUEST_REPLY = 2001;
	public static final int MSG_SEND_HTTP_FILE_REQUEST = 2002;
	public static final int MSG_SEND_HTTP_FILE_REQUEST_REPLY = 2003;
	
	
	public static final int MSG_SEND_CANCEL_REQUEST = 3000;
	public static final int MSG_SEND_CANCEL_REQUEST_REPLY = 3001;
	
	
	public static final int MSG_SEND_REGISTER_CLIENT = 4000;
	public static final int MSG_SEND_UNREGISTER_CLIENT = 4001;
	
	
	public static final int MSG_TIMER_CHECK = 5000;
	
	public static final int MSG_SERVICE_NORMAL = 5001;
	
	
	public static final int MSG_CANCEL_REQUESTID = 6000;
	
	
	public static final int MSG_NET_CHANGE = 7000;
	

	
	/**
	 * A fixed key string. Sender and receiver must use the same text for it.
	 */
	public static final String KEY_COMMDATA = "CommunicateService.key.commdata";
	/**
	 * Both values are in milliseconds: 2000 ms for the check interval and 5000 ms for expiry.
	 */
	public static final int CHECK_TIMEOUT_MS = 2000;
	public static final int EXPIRED_TIMEOUT_MS = 5000;

}
