/*
 * Keeps one lazily opened TCP socket to a single server address and sends queued text requests
 * over it one at a time, writing each request string and reading one line back as the answer.
 * Requests enter a waiting queue through putRequest, are moved in bulk to a processing queue by
 * syncWaitToProcessQueue, then are pulled with takeRequest and handed to sendRequest. sendRequest
 * calls connectServer, which reuses or opens the socket, and turns every outcome into a response
 * posted to the reply Handler through replyRequest. Client Messengers are tracked so that removing
 * the last one invalidates the connection, after which connectServer refuses to connect.
 */
package com.jalbelia.appstore.comm.service.tcp;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.jalbelia.appstore.comm.client.CommPublic;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.comm.data.CommLog;
import com.jalbelia.appstore.comm.data.business.tcp.CommDataRequestTextTcp;
import com.jalbelia.appstore.comm.data.business.tcp.CommDataRespondTextTcp;
import com.jalbelia.appstore.comm.service.CommServiceGlobal;
import com.jalbelia.appstore.comm.service.CommServiceRequestWrap;
import com.jalbelia.appstore.comm.service.CommServiceRespondWrap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * TCP文本连接
 */
public class TextConnectionTcp {

	/**
	 * Result codes of connectServer: negative values are failures, 1 means the existing socket was
	 * reused and 0 means a new one was opened; sendRequest retries after an I/O error only for 1.
	 */
	public static final int CONNECTSERVER_NET_NOTCONNECT = -1;
	public static final int CONNECTSERVER_CHARSET_ERR = -2;
	public static final int CONNECTSERVER_ARGMENT_ERR = -3;
	public static final int CONNECTSERVER_CONNECT_ERR = -4;
	public static final int CONNECTSERVER_SETPROPERTY_ERR = -5;
	public static final int CONNECTSERVER_INVALID = -6;
	public static final int CONNECTSERVER_OLD_SUCCESS = 1;
	public static final int CONNECTSERVER_NEW_SUCCESS = 0;
	
	/**
	 * Holds the code most recently returned by connectServer.
	 */
	private int mConnState = 0;

	
	/**
	 * 工作状态
	 */
	public static final int WORK_STATE_ACTIVE = 0;
	/**
	 * The engine sets ACTIVE when it puts this connection on the active queue; the worker sets
	 * IDLE after draining the processing queue.
	 */
	public static final int WORK_STATE_IDLE = 1;
	
	/**
	 * 实际工作状态
	 */
	private volatile int mWorkState = WORK_STATE_IDLE;
	
	/**
	 * 引擎发现此连接没有任何客户之后将其标注，下次引擎再有请求到来时不再使用此连接
	 */
	private volatile boolean mInvalid = false;
	
	/**
	 * 引擎信息
	 */
	private CommServiceGlobal mGlobalInfo = null;
	
	/**
	 * 发送响应用
	 */
	private Handler mReplyH = null;
	
	/**
	 * 服务器ip地址
	 */
	private final String mServerIp ;
	
	/**
	 * 服务器端口
	 */
	private final int mServerPort ;
	
	/**
	 * 是否在运行完成后自动关闭tcp
	 */
	private final boolean mAutoShut;
	
	/**
	 * 字符集
	 */
	private final String mCharsetName;
	/**
	 * Base connect timeout in milliseconds; connectServer scales it by attempt number, so with
	 * 5000 and RECONNECTSERVER_MAXCOUNT 2 the attempts wait 5000 ms and then 10000 ms.
	 */
	private final int mConnectTimeout;
	/**
	 * Applied with setSoTimeout, so readLine in sendRequest throws a SocketTimeoutException, an
	 * IOException, after 5000 ms without data.
	 */
	private final int mReadTimeout;
	/**
	 * 向服务器请求的最大次数
	 */
	public static final int RECONNECTSERVER_MAXCOUNT = 2;
	
	/**
	 * A null socket tells connectServer to open a new one; writer and reader are rebuilt over each
	 * newly opened socket.
	 */
	private Socket mConnSocket = null;
	private BufferedWriter mWriter = null;
	private BufferedReader mReader = null;
	
	/**
	 * putRequest fills the waiting queue and a worker drains it into the processing queue; both
	 * order elements by CommServiceRequestWrap's natural ordering, not arrival order.
	 */
	private PriorityBlockingQueue<CommServiceRequestWrap> mProcessingQueue = new PriorityBlockingQueue<CommServiceRequestWrap>();
	private PriorityBlockingQueue<CommServiceRequestWrap> mWaitingQueue = new PriorityBlockingQueue<CommServiceRequestWrap>();
	
	/**
	 * Distinct client Messengers with requests on this connection; cancelHost invalidates the
	 * connection when this list empties.
	 */
	private ArrayList<Messenger> mHostArray = new ArrayList<Messenger>();
	
	/**
	 * Only stores the target and settings; no socket is opened until the first connectServer call.
	 */
	public TextConnectionTcp(Handler replyH, CommServiceGlobal gInfo, String serverIp, int port, boolean autoShut, String charset){
		
		this.mReplyH = replyH;
		this.mGlobalInfo = gInfo;
		this.mServerIp = serverIp;
		this.mServerPort = port;
		this.mAutoShut = autoShut;
		this.mCharsetName = charset;
		
		//同一使用5秒的连接及读取超时
		this.mConnectTimeout = 5 * 1000;
		this.mReadTimeout = 5 * 1000;
	}
	
	/**
	 * 连接服务端
	 * <p>如果此链接不是有效的（引擎已将其取消），那么返回无效
	 * @return 连接结果，CONNECTSERVER_开头的常量
	 */
	public synchronized int connectServer(){
		
		// Checked first, so after invalidate no socket is ever opened again, whatever the network
		// state.
		if(mInvalid)
		{
			mConnState = CONNECTSERVER_INVALID;
			return mConnState;
		}
		
		// With the network reported down, any existing socket is closed and dropped so a later
		// call starts fresh; a null mGlobalInfo skips this check.
		if(mGlobalInfo != null && !mGlobalInfo.mIsConnectNet){
			
			if(mConnSocket != null){
				
				try {
					mConnSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mConnSocket = null;
			CommLog.v("TextConnection: net not connect");
			mConnState = CONNECTSERVER_NET_NOTCONNECT;
			return mConnState;
		}
		/**
		 * 已有连接
		 */
		else if(mConnSocket != null){
			
			/**
			 * 这里有些问题
			 * 1、如果服务器主动断开连接，客户端检查到的状态也是连接
			 * 2、在服务器断开连接之后客户端写入，写入猝死，读取则返回null
			 */
			if(mConnSocket.isConnected()){
				
				CommLog.v("TextConnection: socket (mConnSocket != null connect for ip+port: "+ mServerIp + mServerPort);
				// A reused socket is reported as OLD_SUCCESS, which lets sendRequest reconnect
				// once if writing or reading on it fails.
				mConnState = CONNECTSERVER_OLD_SUCCESS;
				return mConnState;	
			}
			else{
				CommLog.v("TextConnection: err: socket connect is not connect: " + mServerIp + mServerPort);
				mConnSocket = null;
			}
		}
		/**
		 * 以下是需要重新连接
		 */
		//获取字符集
		Charset cs = null;
		try {
			// Both charset name errors leave cs null, so CHARSET_ERR is returned before any socket
			// is created.
			cs = Charset.forName(mCharsetName);
			
		} catch (IllegalCharsetNameException e) {
			cs = null;
			e.printStackTrace();
		} catch (UnsupportedCharsetException e) {
			cs = null;
			e.printStackTrace();
		}
	
		if(cs == null){
			CommLog.v("TextConnection: charset is err: " + mCharsetName);
			mConnState = CONNECTSERVER_CHARSET_ERR;
			return mConnState;
		}
	
		// Each failed attempt leaves mConnSocket null, so a null socket after the loop means every
		// attempt failed.
		for(int i = 0; i < RECONNECTSERVER_MAXCOUNT; i++){
			
			try {
				
				mConnSocket = new Socket();
				SocketAddress remoteAddr = new InetSocketAddress(mServerIp, mServerPort);
				
				//每次重试的连接超时递增
				mConnSocket.connect(remoteAddr, mConnectTimeout + mConnectTimeout * i);
				mWriter = new BufferedWriter(new OutputStreamWriter(mConnSocket.getOutputStream(), cs));
				mReader = new BufferedReader(new InputStreamReader(mConnSocket.getInputStream(), cs));
				
				//连接成功则不再重试
				break;
				
			} catch (IllegalArgumentException e) {
				// Raised for a bad address or port, for example a port outside 0 to 65535;
				// retrying cannot help, so it returns at once.
				e.printStackTrace();
				CommLog.v("TextConnection: socket connect err beacause argument for ip+port: " + mServerIp + mServerPort);
				
				mConnSocket = null;
				mConnState = CONNECTSERVER_ARGMENT_ERR;
				return mConnState;
				
			} catch (IOException e) {
				
				try {
					if(mConnSocket.isConnected())
					{
						mConnSocket.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				CommLog.v("TextConnection: socket connect throw ioexception for ip+port: " + mServerIp + mServerPort);
				mConnSocket = null;
				e.printStackTrace();
			}
		}
		
		if(mConnSocket == null){
			CommLog.v("TextConnection: socket connect get scream is err");
			mConnState = CONNECTSERVER_CONNECT_ERR;
			return mConnState;
		}
		
		//设置读取超时
		try {
			// A failure here discards the fresh socket and yields SETPROPERTY_ERR;
			// setTcpNoDelay(false) keeps Nagle's algorithm on.
			mConnSocket.setSoTimeout(mReadTimeout);
			mConnSocket.setTcpNoDelay(false);
		} catch (SocketException e) {
			e.printStackTrace();
			try {
				if(mConnSocket.isConnected())
				{
					mConnSocket.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			mConnSocket = null;
		}
		
		if(mConnSocket == null){
			CommLog.v("TextConnection: socket setProperty is err");
			mConnState = CONNECTSERVER_SETPROPERTY_ERR;
			return mConnState;
		}
		
		CommLog.v("TextConnection: socket connect success for ip+port: " + mServerIp + mServerPort);
		mConnState = CONNECTSERVER_NEW_SUCCESS;
		return mConnState;
	}

	/**
	 * Closes and clears the socket so the next connectServer reconnects; unlike invalidate it
	 * leaves the connection usable.
	 */
	public synchronized void shutConnect(){
		
		if(mConnSocket != null){
			try {
				mConnSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mConnSocket = null;
	}
	
	/**
	 * 后续不再使用此连接对象
	 */
	public synchronized void invalidate(){
		
		if(mConnSocket != null){
			try {
				mConnSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// From here connectServer returns INVALID, so requests still queued get a connect-fail
		// reply instead of being sent.
		mInvalid = true;
		mConnSocket = null;
	}
	
	/**
	 * 查询此链接是否有效
	 */
	public boolean isInvalid(){
		
		return mInvalid;
	}
	
	/**
	 * 回复请求
	 * @param requestId 请求id
	 * @param requestMode 请求模式
	 * @param returnVal 返回值
	 * @param respondStr 请求结果字符串
	 * @param host 回复目标
	 */
	public void replyRequest(int requestId, int requestMode, int returnVal, String respondStr, Messenger host){
		
		// Wraps the result and posts MSG_REPLY_REQUEST to mReplyH, so the engine handles it on the
		// handler's thread, not on the worker calling this.
		CommDataRespondTextTcp respond = new CommDataRespondTextTcp(requestId, requestMode, returnVal, respondStr);
		CommServiceRespondWrap respondW = new CommServiceRespondWrap(CommPublic.MSG_SEND_TCP_TEXT_REQUEST_REPLY, host, respond);
		Message msg = Message.obtain(mReplyH, TextConnectionTcpEngineer.MSG_REPLY_REQUEST);
		msg.obj = respondW;
		msg.sendToTarget();
	}
	
	/**
	 * Runs on a worker thread. Cancelled or empty requests are answered without touching the
	 * socket; otherwise the request is written and a single line is read, and the shown paths each
	 * set COMPLETE and post one final reply.
	 */
	public void sendRequest(CommServiceRequestWrap requestW){
		
		CommDataRequestTextTcp request = (CommDataRequestTextTcp)requestW.mRequest;
		String requestStr = request.mRequestStr;
		
		if(requestW.isCancelRequest()){
			
			requestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
			replyRequest(request.mId, request.mRequestMode, CommDataConstant.RETURN_SUCC_CANCEL, null, requestW.mHost);
		}
		else if(requestStr == null){
			
			requestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
			replyRequest(request.mId, request.mRequestMode, CommDataConstant.RETURN_ERR_DATA, null, requestW.mHost);
		}
		else{
			
			CommLog.v("TextConnection: launch request for id: " + requestW.mRequest.mId + " from client: " + requestW.mHostName);
			requestW.setState(CommServiceRequestWrap.STATE_ONING);
			
			//开启进度回复
			if((request.mNeedProgress & CommDataConstant.INTERMEDIATE_LAUNCH_NEED) != 0){
				
				// The launch notice is an extra, non-final reply sent before any connect attempt.
				this.replyRequest(request.mId, request.mRequestMode, CommDataConstant.RETURN_SUCC_LAUNCH, null, requestW.mHost);
			}
			int returnVal;
			
			// Runs at most twice: when a reused socket fails, shutConnect has nulled it, so the
			// second connectServer can only open a new socket or fail, and both cases break out.
			while(true)
			{
				returnVal = this.connectServer();
				
				//连接失败
				if(returnVal != CONNECTSERVER_OLD_SUCCESS && returnVal != CONNECTSERVER_NEW_SUCCESS){
		
					//网络未连接
					if(returnVal == CONNECTSERVER_NET_NOTCONNECT){
						
						requestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
						replyRequest(request.mId, request.mRequestMode, CommDataConstant.RETURN_ERR_SERVE_NET, null, requestW.mHost);
					}
					//数据或字符集错误，或是参数不对
					else if(returnVal == CONNECTSERVER_CHARSET_ERR || returnVal == CONNECTSERVER_ARGMENT_ERR){
						
						requestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
						replyRequest(request.mId, request.mRequestMode, CommDataConstant.RETURN_ERR_SERVE_CONNECTPARAM_FAIL, null, requestW.mHost);
					}
					//其他连接错误
					else if(returnVal == CONNECTSERVER_CONNECT_ERR){
						
						requestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
						replyRequest(request.mId, request.mRequestMode, CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL, null, requestW.mHost);
					}
					else{
						
						// The remaining codes, INVALID and SETPROPERTY_ERR, share the connect-fail
						// reply.
						requestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
						replyRequest(request.mId, request.mRequestMode, CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL, null, requestW.mHost);
					}
					break;
				}
				else{
					
					try {
						
						// The string is written as given with no line terminator added; readLine
						// then blocks until the server ends a line, closes the stream or the read
						// timeout fires.
						mWriter.write(requestStr);
						mWriter.flush();
						//为了免除正确、错误的标识符，在此处使用readline而不是循环读
						String respondStr = mReader.readLine();
						
						//如果无返回
						if(respondStr == null){
							
							//关闭连接
							mConnSocket.close();
							// A null line means the server closed its side, so the socket is
							// dropped and the next request reconnects.
							mConnSocket = null;
						}
						
						CommLog.v("TextConnection: write&readline complete respondstr: " + respondStr + " for id: " + requestW.mRequest.mId + " from client: " + requestW.mHostName);
	
						if(respondStr == null){
							
							requestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
							replyRequest(request.mId, request.mRequestMode, CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL, null, requestW.mHost);
						}
						//成功
						else{
							
							requestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
							replyRequest(request.mId, request.mRequestMode, CommDataConstant.RETURN_SUCC_COMPLETE, respondStr, requestW.mHost);
						}
						break;
						
					} catch (IOException e) {
						//网络错误，后续判断是否需要继续重新连接
						e.printStackTrace();
						// Closing and nulling the socket, under the lock that invalidate takes, makes
						// the next connectServer open a fresh one.
						shutConnect();
					}
					
					//是新链接又错误则返回
					if(returnVal == CONNECTSERVER_NEW_SUCCESS){
						
						// A socket opened just now failing is not retried; the reply rechecks the
						// network flag to choose between a network error and a communication
						// error.
						CommLog.v("TextConnection: write&readline throw ioexception then return for id: " + requestW.mRequest.mId + " from client: " + requestW.mHostName);
						if(mGlobalInfo.mIsConnectNet){
							
							requestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
							replyRequest(request.mId, request.mRequestMode, CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL, null, requestW.mHost);
						}
						else{

							requestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
							replyRequest(request.mId, request.mRequestMode, CommDataConstant.RETURN_ERR_SERVE_NET, null, requestW.mHost);
						}
						break;
					}
					//是旧链接但中断了
					else if(returnVal == CONNECTSERVER_OLD_SUCCESS){
						
						// Falls through to the top of the loop, where connectServer opens a new
						// socket for the same request.
						CommLog.v("TextConnection: write&readline throw ioexception then reconnectserver for id: " + requestW.mRequest.mId + " from client: " + requestW.mHostName);
					}
				}
			}
		}
	}
	
	public void putRequest(CommServiceRequestWrap requestW){
		
		mWaitingQueue.put(requestW);
		// The contains check keeps each Messenger in the list once, however many requests it
		// sends.
		if(!mHostArray.contains(requestW.mHost)){
			
			mHostArray.add(requestW.mHost);
		}
	}
	
	public void cancelHost(Messenger from){
		
		// remove(Object) drops the first matching entry; an empty list then invalidates the
		// connection even if requests are still waiting.
		mHostArray.remove(from);
		if(mHostArray.size() == 0){
			
			CommLog.v("TextConnectionTcp: no host, will invalidate");
			invalidate();
		}
	}
	
	public boolean waitingQueueNoEmpty(){
		
		int size = mWaitingQueue.size();
		if(size > 0){
			
			return true;
		}
		return false;	
	}
	
	public void syncWaitToProcessQueue(){
		
		// Moves everything waiting at this moment in one step; requests put afterwards wait until
		// the engine reactivates the connection on MSG_REPLY_CONN_COMPLETE.
		mWaitingQueue.drainTo(mProcessingQueue);
	}
	
	public CommServiceRequestWrap takeRequest(){
		
		// poll returns null when the processing queue is empty, which ends the worker's inner
		// loop.
		return mProcessingQueue.poll();
	}

	/**
	 * 引擎设置工作状态
	 * @param state 状态标识
	 */
	public void setWorkState(int state){
		
		this.mWorkState = state;
	}
	
	/**
	 * 获得实际工作状态
	 */
	public int getState(){
		
		return mWorkState;
	}
	
	/**
	 * 是否自动关闭<p>
	 */
	public boolean getAutoShut(){
			
			return mAutoShut;
	}
	
	/**
	 * 获取此链接的唯一标识
	 */
	public String getConnectTag(){
		
		// The key is the ip followed directly by the port with no separator, e.g. "srv" and 80
		// give "srv80"; a null ip gives just "80". It must match the static overload so map
		// lookups find the same connection.
		String key = null;
		if(mServerIp != null){
			
			key = mServerIp + mServerPort;
		}
		else{
			
			key = "" + mServerPort;
		}
		return key;
	}
	
	/**
	 * 获取此请求的链接唯一标识
	 * @param requestW
	 */
	public static String getConnectTag(CommServiceRequestWrap requestW){
		
		// Same formula from the request's own fields, letting the engine find a connection before
		// one exists for the tag.
		CommDataRequestTextTcp request = (CommDataRequestTextTcp)requestW.mRequest;
		String key = null;
		if(request.mServerIp != null){
			
			key = request.mServerIp + request.mServerPort;
		}
		else{
			
			key = "" + request.mServerPort;
		}
		return key;
	}
}
