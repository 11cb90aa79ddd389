/*
 * The client-side contract for the communication layer. It sends TCP or HTTP text and file
 * requests, cancels one request or all of them, and releases the client. Responses come back
 * through the CommClientRespond listener set with setRespondListen. Each send or cancel returns an
 * int status, and the constants here name those values: 0 for accepted, 100+ for failures when the
 * request is published, and 200+ for failures when its data is checked.
 */
package com.jalbelia.appstore.comm.client;

import com.jalbelia.appstore.comm.data.business.http.CommDataRequestFileHttp;
import com.jalbelia.appstore.comm.data.business.http.CommDataRequestTextHttp;
import com.jalbelia.appstore.comm.data.business.tcp.CommDataRequestFileTcp;
import com.jalbelia.appstore.comm.data.business.tcp.CommDataRequestTextTcp;

public interface ICommClientRequest
{
   // publish 100+
   
   public static final int REQUEST_SUCCESS_ACCEPT = 0;
   
   /**
    * The publish-stage failures run from 100 to 107.
    */
   public static final int REQUEST_FAIL_RELEASE = 100;
   public static final int REQUEST_FAIL_CLIENT_NOLISTEN = 101;
   public static final int REQUEST_FAIL_UNBIND_SERVICE = 102;
   public static final int REQUEST_FAIL_OVER_WAITCACH = 103;
   public static final int REQUEST_FAIL_DATA_NULL = 104;
   public static final int REQUEST_FAIL_DATAID_EXIST = 105;
   public static final int REQUEST_FAIL_CANCELID_NOEXIST = 106;
   public static final int REQUEST_FAIL_CANCELLD_HADCANCEL = 107;
   // check 200+
   
   
   public static final int CHECKDATA_FAIL = 200; // invalidate code
   /**
    * The check-stage codes 201 to 211 line up numerically with CommDataConstant's DATA_ERR_ codes
    * 1 to 11 plus 200. For example, DATA_ERR_HTTPMETHOD (5) corresponds to REQUEST_FAIL_HTTPMETHOD
    * (205).
    */
   public static final int REQUEST_FAIL_PROTOCOL = 201;
   public static final int REQUEST_FAIL_REQUESTTYPE = 202;
   public static final int REQUEST_FAIL_REQUESTCMD = 203;
   public static final int REQUEST_FAIL_HTTPTEXTTYPE = 204;
   public static final int REQUEST_FAIL_HTTPMETHOD = 205;
   public static final int REQUEST_FAIL_HTTPMETHODCMD = 206;
   public static final int REQUEST_FAIL_NO_TARGET = 207;
   public static final int REQUEST_FAIL_NO_REQUEST = 208;
   public static final int REQUEST_FAIL_FILE_NOEXIST = 209;
   public static final int REQUEST_FAIL_FILE_NOTPROVIDE = 210;
   public static final int REQUEST_DOWNLOAD_OUTPUT = 211;
   
   
   
   
   public void releaseCommClient();
   
   public void setRespondListen(CommClientRespond listen);
   
   
   public int sendTcpTextRequest(CommDataRequestTextTcp data);
   
   public int sendTcpFileRequest(CommDataRequestFileTcp data);
  
   public int sendHttpTextRequest(CommDataRequestTextHttp data);
   
   public int sendHttpFileRequest(CommDataRequestFileHttp data);
   
   /**
    * The force flag is passed through to the implementation; it is not interpreted here.
    */
   public int cancelRequest(int requestId, boolean force);
   
   public int cancelAllRequest(boolean force);
   
}
