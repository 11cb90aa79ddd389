/*
 * Runs client HTTP requests on a fixed pool of worker threads and routes the replies back to the
 * clients that sent them. The constructor builds one shared, thread-safe Apache HTTP client and
 * context. It starts 2 to 20 ConnectionHttpThread workers on one task queue and hands the client,
 * the download check tool, global info and the reply Handler to ConnectionHttpTask and
 * ConnHttpAssist through static setters. receiveRequest records each request under its client
 * Messenger and queues HTTP text and file requests as tasks. Download check, cancel and
 * already-finished download requests are answered through the Handler, which also drops final
 * replies from the per-client map and forwards them to the respond listener.
 */
package com.jalbelia.appstore.comm.service.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.jalbelia.appstore.comm.client.CommPublic;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.comm.data.CommLog;
import com.jalbelia.appstore.comm.data.business.http.CommDataRespondFileHttp;
import com.jalbelia.appstore.comm.service.CommServiceGlobal;
import com.jalbelia.appstore.comm.service.CommServiceRequestWrap;
import com.jalbelia.appstore.comm.service.CommServiceRespondWrap;
import com.jalbelia.appstore.comm.service.ICommServiceEngineerRequest;
import com.jalbelia.appstore.comm.service.ICommServiceEngineerRespond;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

public class ConnectionHttpEngineer implements ICommServiceEngineerRequest
{
	/**
	 * Handler message code for a reply built by a task; the reply's request entry is removed from
	 * mClientMap once the result is final.
	 */
	public static final int MSG_REPLY_REQUEST = 0;
	/**  请求确认 */
	public static final int MSG_DOWNLOAD_CHECK = 1;
	/**  请求取消 */
	public static final int MSG_DOWNLOAD_CANCEL = 2;
	/**  请求服务器资源文件下载完毕，可以直接安装 */
	public static final int MSG_DOWNLOADFILE_EXIST = 3;
	
	/** 从连接池获取连接超时 */
	public static final int RETIEVE_CLIENTCONN_TIMEOUT = 10000;
	/** 等待服务器数据连接超时 */
	public static final int READ_WAIT_TIMEOUT = 3000;
	/**
	 * Connect timeout in milliseconds; ConnectionHttpTask also passes it to its retry policy as
	 * the starting timeout.
	 */
	public static final int CONN_WAIT_TIMEOUT = 3000;
	
	public static final int SOCKET_BUFFER_SIZE = 8192;
	public static final boolean TCP_NO_DELAY = false;
	
	/** 允许同时最大连接数量 */
	public static final int MAX_TOTAL_CONN = 20;
	/**
	 * Equal to the total limit, so a single host may take all 20 pooled connections.
	 */
	public static final int MAX_CONN_PER_ROUTE = 20;
	/** 处理线程池数量 */
	public static final int MAX_POOL_SIZE = 20;
	/**
	 * Lower bound for the constructor's clamp of the requested pool size.
	 */
	public static final int MIN_POOL_SIZE = 2;
	
	/**
	 * Passed to ConnHttpAssist through a static setter in the constructor and cleared again in
	 * stop().
	 */
	private CommServiceGlobal mGlobalInfo = null;
	
	/** 回复客户端监听接口 */
	private ICommServiceEngineerRespond mRespondListen = null;
	
	/** 检查下载文件的工具类 */
	private DownloadCheckTool mDownCheckTool = null;
	
	/** http连接使用的客户端 */
	private HttpClient mHttpClient = null;
	/** http连接使用的联接信息 */
	private HttpContext mHttpContext = null;
	
	/**
	 * Set only at the very end of stop(); every public entry and the Handler check it first, so
	 * nothing touches the released fields afterwards.
	 */
	private boolean isStop = false;
	
	/** 保存客户端和对应的请求列表 */
	private HashMap<Messenger, HashMap<Integer, CommServiceRequestWrap>> mClientMap
			= new HashMap<Messenger, HashMap<Integer, CommServiceRequestWrap>>();
	/** 保存待处理的请求任务 */
	private LinkedBlockingQueue<ConnectionHttpTask> mTaskQueue = new LinkedBlockingQueue<ConnectionHttpTask>();
	/** 处理任务的线程 */
	private ConnectionHttpThread[] processThread = null;
	
	public ConnectionHttpEngineer(Context con, int poolSize, CommServiceGlobal globalInfo)
	{
		mGlobalInfo = globalInfo;
		
		// One parameter set drives both the pooled connection manager and the client, so the
		// limits and timeouts below apply to every connection.
		BasicHttpParams connectionParams = new BasicHttpParams();
		connectionParams.setParameter("http.protocol.allow-circular-redirects", true);		// 允许循环重定向
		
		/** 设置从连接池获取连接的超时 */
		ConnManagerParams.setTimeout(connectionParams, RETIEVE_CLIENTCONN_TIMEOUT);
		
		/** 设置连接同时最大数量信息 */
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(MAX_CONN_PER_ROUTE);
		ConnManagerParams.setMaxConnectionsPerRoute(connectionParams, connPerRoute);
		ConnManagerParams.setMaxTotalConnections(connectionParams, MAX_TOTAL_CONN);
		// Stale checking is off, so a reused pooled connection is not probed before each request.
		HttpConnectionParams.setStaleCheckingEnabled(connectionParams, false);
		
		/** 设置连接超时和读取数据超时时间 */
		HttpConnectionParams.setSoTimeout(connectionParams, READ_WAIT_TIMEOUT);
		HttpConnectionParams.setConnectionTimeout(connectionParams, CONN_WAIT_TIMEOUT);
		HttpConnectionParams.setTcpNoDelay(connectionParams, TCP_NO_DELAY);
		HttpConnectionParams.setSocketBufferSize(connectionParams, SOCKET_BUFFER_SIZE);
		
		/** 设置HTTP协议版本 */
		HttpProtocolParams.setVersion(connectionParams, HttpVersion.HTTP_1_1);
		
		// Only the http and https schemes are registered, on their default ports 80 and 443.
		SchemeRegistry schemeRegistry = new SchemeRegistry();  
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)); 
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));  
		// The thread-safe manager is what lets all worker threads share the single client built
		// below.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(connectionParams, schemeRegistry);  

		// The synchronized context is needed because every task on every worker uses this same
		// context.
		mHttpContext = new SyncBasicHttpContext(new BasicHttpContext());  
		mHttpClient = new DefaultHttpClient(cm, connectionParams); 
        // Clamp into MIN_POOL_SIZE..MAX_POOL_SIZE, e.g. 50 becomes 20 and 1 becomes 2.
        if(poolSize > MAX_POOL_SIZE)
        {
			poolSize = MAX_POOL_SIZE;
		}
        else if(poolSize < MIN_POOL_SIZE)
        {
			poolSize = MIN_POOL_SIZE;
		}
        processThread = new ConnectionHttpThread[poolSize];
		for(int i = 0; i < poolSize; ++i)
		{
			processThread[i] = new ConnectionHttpThread(mTaskQueue);
			processThread[i].start();
		} 
		// mHandler is already built at this point: field initializers run before the constructor
		// body, even though the field is declared further down.
		mDownCheckTool = new DownloadCheckTool(con);
		ConnHttpAssist.setDownloadCheckTool(mDownCheckTool);
		ConnectionHttpTask.setHttpTool(mHttpClient, mHttpContext);
		ConnHttpAssist.setGlobalInfo(mGlobalInfo);
		ConnHttpAssist.setReplyHandler(mHandler);
	}
	
	@Override
	public void receiveRequest(CommServiceRequestWrap requestW)
	{
		// Requests arriving after stop() and null requests are ignored.
		if(isStop || requestW == null)
		{
			return;
		}
		// A download whose file is already complete is answered at once and never queued; an
		// unfinished one falls through and is recorded and queued like any HTTP request.
		if(DownloadCheckTool.isDownRequest(requestW))
		{
			/** 检查文件是否已经下载完成 */
			CommServiceRespondWrap respondW = mDownCheckTool.checkRequest(requestW);
			CommDataRespondFileHttp respond = (CommDataRespondFileHttp)respondW.mRespond;
			if(respond.getFileDownloadState() == CommDataConstant.STATE_FILEDOWNLOAD_COMPLETE)
			{
				Message msg = Message.obtain(mHandler, MSG_DOWNLOADFILE_EXIST);
				msg.obj = respondW;
				msg.sendToTarget();
				return;
			}
		}
		else if(DownloadCheckTool.isCheckRequest(requestW))
		{
			// Check and cancel requests are answered on the Handler's thread and are never
			// recorded in mClientMap.
			Message msg = Message.obtain(mHandler, MSG_DOWNLOAD_CHECK);
			msg.obj = requestW;
			msg.sendToTarget();
			return;
		}
		else if(DownloadCheckTool.isDownloadCancelRequest(requestW))
		{
			Message msg = Message.obtain(mHandler, MSG_DOWNLOAD_CANCEL);
			msg.obj = requestW;
			msg.sendToTarget();
			return;
		}
		/** 把请求添加到等待处理的请求列表 */
		HashMap<Integer, CommServiceRequestWrap> requestMap = mClientMap.get(requestW.mHost);
		// Requests are grouped by client Messenger and keyed by request id; a repeated id replaces
		// the earlier entry.
		if(requestMap == null)
		{
			requestMap = new HashMap<Integer, CommServiceRequestWrap>();
			mClientMap.put(requestW.mHost, requestMap);
		}
		requestMap.put(requestW.mRequest.mId, requestW);
		// Only text and file HTTP requests become tasks; any other kind is recorded but not queued
		// here.
		if(requestW.mWhat == CommPublic.MSG_SEND_HTTP_TEXT_REQUEST
		 || requestW.mWhat == CommPublic.MSG_SEND_HTTP_FILE_REQUEST)
		{
			ConnectionHttpTask task = new ConnectionHttpTask(requestW);
			try
			{
				// The queue is unbounded, so put does not wait for space; it throws only if the
				// calling thread is interrupted, and then the task is logged and not queued.
				mTaskQueue.put(task);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				CommLog.v("ConnectionHttpEngineer: put queue interruptedException id: " 
					+ requestW.mRequest.mId
					+ " from client: " + requestW.mHostName);
			}
		}
	}
	
	/**
	 * 软件帮助类解析完协议数据之后，如果客户端需要回复，就把数据打包然后发给客户端
	 */
	private Handler mHandler = new Handler()
	{
		// Runs on the Looper of the thread that built the engineer, since the Handler was created
		// without an explicit Looper.
		@Override
		public void handleMessage(Message msg) 
		{
			if(isStop)
			{
				return;
			}
			switch(msg.what)
			{
			case MSG_REPLY_REQUEST:
				CommServiceRespondWrap respondW = (CommServiceRespondWrap)msg.obj;
				// Replies for a client already removed by cancelMessenger find no map and are
				// dropped without reaching the listener.
				HashMap<Integer, CommServiceRequestWrap> requestMap = mClientMap.get(respondW.mHost);
				if(requestMap != null)
				{
					// Only a final result removes the entry, so intermediate replies for the same
					// id leave it in place.
					if(respondW.mRespond.isRequestFinalResult())
					{
						requestMap.remove(respondW.mRespond.mId);
					}
					if(mRespondListen != null)
					{
						mRespondListen.receiveRespond(respondW);
					}
				}
				break;
				
			case MSG_DOWNLOAD_CHECK:
				CommServiceRequestWrap requestW = (CommServiceRequestWrap)msg.obj;
				// The check runs here on the Handler thread rather than on the caller's thread.
				CommServiceRespondWrap checkRespondW = mDownCheckTool.checkRequest(requestW);
				if(mRespondListen != null)
				{
					mRespondListen.receiveRespond(checkRespondW);
				}
				break;
				
			case MSG_DOWNLOAD_CANCEL:
				CommServiceRequestWrap cancelRequestW = (CommServiceRequestWrap)msg.obj;
				// Cancelling deletes the download record through the check tool and replies with
				// the tool's result.
				CommServiceRespondWrap cancelRespondW = mDownCheckTool.deleteRequestRecord(cancelRequestW);
				if(mRespondListen != null)
				{
					mRespondListen.receiveRespond(cancelRespondW);
				}
				break;
				
			case MSG_DOWNLOADFILE_EXIST:
				// Carries the respond already built by receiveRequest, so no further check runs.
				CommServiceRespondWrap fileExistRespond = (CommServiceRespondWrap)msg.obj;
				if(mRespondListen != null)
				{
					mRespondListen.receiveRespond(fileExistRespond);
				}
				break;
			}
		}
	};
	
	
	
	@Override
	public void setRespondListener(ICommServiceEngineerRespond respondListen)
	{
		// Until a listener is set, every reply is dropped.
		mRespondListen = respondListen;
	}
	
	@Override
	public void cancelMessenger(Messenger from)
	{
		if(isStop)
		{
			return;
		}
		// The client's whole request map is removed at once, so later replies for its ids are
		// dropped by the Handler.
		HashMap<Integer, CommServiceRequestWrap> requestMap = mClientMap.remove(from);
		
		if(requestMap != null)
		{
			// When the last client leaves, the whole engineer stops instead of cancelling requests
			// one by one.
			if(mClientMap.size() == 0)
			{
				CommLog.v("ConnectionHttpEngineer: stop engineer for cancel messenger");
				stop();
			}
			else
			{
				Set<Integer> keyS = requestMap.keySet();
				Iterator<Integer> keyIt = keyS.iterator();
				while(keyIt.hasNext())
				{
					Integer key = keyIt.next();
					CommServiceRequestWrap requestW = requestMap.get(key);
					requestW.cancelRequest(false);
				}
			}
		}
	}
	
	@Override
	public boolean isStop()
	{
		return isStop;
	}
	
	@Override
	public void stop()
	{
		// A second call returns here.
		if(isStop)
		{
			return;
		}
		// quit() only signals each worker; nothing waits for the threads to end, and a task
		// already in execute() carries on.
		for(int i = 0; i < processThread.length; ++i)
		{
			processThread[i].quit();
		}
		processThread = null;
		mClientMap.clear();
		// Pending tasks are discarded with no reply to their clients.
		mTaskQueue.clear();
		mClientMap = null;
		mTaskQueue = null;
		mDownCheckTool.releaseDownloadRecord();
		mDownCheckTool = null;
		mHttpClient = null;
		mHttpContext = null;
		mGlobalInfo = null;
		mHandler = null;
		// With the static tools cleared, a task still running sees a null client on its next
		// attempt and reports RETURN_ERR_OTHER.
		ConnHttpAssist.setDownloadCheckTool(null);
		ConnectionHttpTask.setHttpTool(null, null);
		ConnHttpAssist.setGlobalInfo(null);
		ConnHttpAssist.setReplyHandler(null);
		// Set last, after every field has been released.
		isStop = true;
	}
}
