/*
 * Routes text TCP requests from client Messengers to one TextConnectionTcp per server tag and runs
 * them on a fixed pool of worker threads. receiveRequest records each request by client and id in
 * mClientMap, finds or creates the connection for the tag, queues the request on it, and puts an
 * idle connection on the shared active queue the workers block on. Replies and connection-done
 * notices return as messages on mHandler: replies go to the respond listener, and a drained
 * connection is requeued if more requests waited, or invalidated and dropped when auto-shut.
 * cancelMessenger removes a client and cancels its requests, and stop tears everything down.
 */
package com.jalbelia.appstore.comm.service.tcp;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.jalbelia.appstore.comm.data.CommLog;
import com.jalbelia.appstore.comm.data.business.tcp.CommDataRequestTextTcp;
import com.jalbelia.appstore.comm.service.CommServiceGlobal;
import com.jalbelia.appstore.comm.service.CommServiceRequestWrap;
import com.jalbelia.appstore.comm.service.CommServiceRespondWrap;
import com.jalbelia.appstore.comm.service.ICommServiceEngineerRequest;
import com.jalbelia.appstore.comm.service.ICommServiceEngineerRespond;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * TCP文本连接工程师
 */
@SuppressLint("UseSparseArrays")
public class TextConnectionTcpEngineer implements ICommServiceEngineerRequest {

	/**
	 * 线程池大小范围
	 */
	public static final int MAX_POOL_SIZE = 20;
	/**
	 * The constructor clamps the requested thread count into this range, e.g. 1 becomes 2 and 50
	 * becomes 20.
	 */
	public static final int MIN_POOL_SIZE = 2;

	/**
	 * 引擎信息
	 */
	private CommServiceGlobal mGlobalInfo = null;
	
	/**
	 * 响应监听
	 */
	private ICommServiceEngineerRespond mRespondListen = null;
	
	/**
	 * 处理线程
	 */
	private TextConnectionTcpThread[] proccessThread = null;
	private boolean isStop = false;

	/**
	 * tcp文本连接map——标签，tcptextconnection
	 */
	private HashMap<String, TextConnectionTcp> mConnMap = new HashMap<String, TextConnectionTcp>();

	/**
	 * Shared with every worker thread; the contains check before each put keeps a connection on it
	 * at most once.
	 */
	private LinkedBlockingQueue<TextConnectionTcp> mActiveConnQueue = new LinkedBlockingQueue<TextConnectionTcp>();
	
	/**
	 * 向底层请求的请求id和其对应的请求阻塞队列——消息源，请求id，请求wrap，
	 */
	private HashMap<Messenger, HashMap<Integer, CommServiceRequestWrap>> mClientMap = new HashMap<Messenger, HashMap<Integer, CommServiceRequestWrap>>();
	
	/**
	 * TextConnectionTcp.replyRequest obtains its reply message with MSG_REPLY_REQUEST.
	 */
	public static final int MSG_REPLY_REQUEST = 0;
	/**
	 * Posted by a worker after it drained a connection and set it IDLE.
	 */
	public static final int MSG_REPLY_CONN_COMPLETE = 1;
	
	/**
	 * 做响应
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			// After stop the maps are null, so all messages are ignored.
			if(!isStop){
				
				switch(msg.what){
				
					case MSG_REPLY_REQUEST:
						CommServiceRespondWrap respondW = (CommServiceRespondWrap)msg.obj;
						
						HashMap<Integer, CommServiceRequestWrap> requestMap = 
								mClientMap.get(respondW.mHost);
						//已经取消监听，不再继续回应
						if(requestMap == null){
							break;
						}
						
						// Only final results remove the entry; progress replies such as launch
						// keep it, so cancelMessenger can still cancel the request.
						if(respondW.mRespond.isRequestFinalResult()){
							
							requestMap.remove(respondW.mRespond.mId);
						}
						
						if(mRespondListen != null){
							
							mRespondListen.receiveRespond(respondW);
						}
						break;
					case MSG_REPLY_CONN_COMPLETE:
						
						TextConnectionTcp conn = (TextConnectionTcp)msg.obj;
						//如果真正的等待中，并且没有设置成invalid
						if(conn.getState() == TextConnectionTcp.WORK_STATE_IDLE){
							
							//还有请求在排队中，则重新激活
							if(conn.waitingQueueNoEmpty()){
								
								conn.setWorkState(TextConnectionTcp.WORK_STATE_ACTIVE);
								if(!mActiveConnQueue.contains(conn)){
									
									try {
										mActiveConnQueue.put(conn);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							//无请求排队，自动关闭的连接处理完成后关闭
							else{
								
								if(conn.getAutoShut()){
									
									// Invalidated before removal, so a later request for the same
									// tag creates a fresh connection.
									conn.invalidate();
									mConnMap.remove(conn.getConnectTag());
									
								}
							}
						}
						break;
				}
			}
		}
	};
	
	/**
	 * 创建对象时需要进行线程创建
	 */
	public TextConnectionTcpEngineer(int threadSize, CommServiceGlobal globalInfo){
		
		// mHandler binds to the Looper of the constructing thread, so replies and map updates in
		// handleMessage run there.
		this.mGlobalInfo = globalInfo;
		if(threadSize < MIN_POOL_SIZE){
			
			threadSize = MIN_POOL_SIZE;
		}
		else if(threadSize > MAX_POOL_SIZE){
			
			threadSize = MAX_POOL_SIZE;
		}
		
		proccessThread = new TextConnectionTcpThread[threadSize];
		// Threads start at once and block in take on the active queue until a connection is
		// queued.
		for(int i = 0; i < threadSize; i++){
			
			//为了提高同步性能，线程保持等待状态
			proccessThread[i] = new TextConnectionTcpThread(mActiveConnQueue, mHandler);
			proccessThread[i].start();
		}
	}
	
	/**
	 * 将请求归入map，并派给线程
	 */
	@Override
	public void receiveRequest(CommServiceRequestWrap requestW) {
		if(!isStop){
			
			//向底层请求id和其对应的请求阻塞队列
			if(requestW != null){
				
				CommLog.v("TextConnectionTcpEngineer: receive request id: " + requestW.mRequest.mId + " from client: " + requestW.mHostName);
				HashMap<Integer, CommServiceRequestWrap> requestMap = mClientMap.get(requestW.mHost);
				if(requestMap == null){
					
					requestMap = new HashMap<Integer, CommServiceRequestWrap>();
					mClientMap.put(requestW.mHost, requestMap);
				}
				// A repeated id from the same client replaces the earlier entry.
				requestMap.put(requestW.mRequest.mId, requestW);
				
				String key = TextConnectionTcp.getConnectTag(requestW);
				TextConnectionTcp conn = mConnMap.get(key);
	
				// Server settings, including autoShut and charset, come from the first request for
				// a tag; later requests with the same tag reuse that connection as it is.
				if(conn == null){
					
					CommLog.v("TextConnectionTcpEngineer: creat new TextConnectionTcp: " + key);
					CommDataRequestTextTcp request = (CommDataRequestTextTcp)requestW.mRequest;
					
					conn = new TextConnectionTcp(mHandler, mGlobalInfo, request.mServerIp, request.mServerPort, request.mAutoShut, request.mCharsetName);
					mConnMap.put(key, conn);
				}
				
				conn.putRequest(requestW);
				
				if(conn.getState() == TextConnectionTcp.WORK_STATE_IDLE){
					
					conn.setWorkState(TextConnectionTcp.WORK_STATE_ACTIVE);
					if(!mActiveConnQueue.contains(conn)){
						
						try {
							mActiveConnQueue.put(conn);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * 设置响应监听
	 */
	@Override
	public void setRespondListener(ICommServiceEngineerRespond respondListen) {
		this.mRespondListen = respondListen;
	}

	/**
	 * 移除消息源
	 */
	@Override
	public void cancelMessenger(Messenger from) {
		if(!isStop){
			
			// Removing the client's map first means replies still produced for its requests are
			// dropped by the handler.
			HashMap<Integer, CommServiceRequestWrap> requestMap = mClientMap.remove(from);
			if(requestMap != null){
				
				//mClientMap没有任何客户端，则本引擎停止
				if(mClientMap.size() == 0){
					
					CommLog.v("TextConnectionTcpEngineer: stop engineer for cancel messenger");
					// When the last client leaves, its requests are not cancelled one by one; stop
					// invalidates every connection instead.
					this.stop();
				}
				else{
				
					Set<Integer> keyS = requestMap.keySet();
					Iterator<Integer> keyIt = keyS.iterator();
					while(keyIt.hasNext()){
						
						int key = keyIt.next();
						CommServiceRequestWrap requestW = requestMap.get(key);
						// Only marks the request; sendRequest answers it with RETURN_SUCC_CANCEL
						// if it has not started yet.
						requestW.cancelRequest(false);
					}
	
					Set<String> conKeyS = mConnMap.keySet();
					Iterator<String> conKeyIt = conKeyS.iterator();
					while(conKeyIt.hasNext()){
						
						String key = conKeyIt.next();
						TextConnectionTcp conn = mConnMap.get(key);
						conn.cancelHost(from);
						if(conn.isInvalid()){
							
							// Removing through the iterator avoids a
							// ConcurrentModificationException while walking mConnMap.
							conKeyIt.remove();
						}
					}
				}
			}
		}
	}

	/**
	 * 引擎停止，将其内各资源置为null，便于垃圾回收
	 */
	@Override
	public void stop() {
		// Interrupts the workers, invalidates and drops every connection, then nulls the
		// collections; isStop makes later calls to this and the other entry points do nothing.
		if(!isStop){
			
			for(int i = 0; i < proccessThread.length; i++){
				
				proccessThread[i].quit();
			}
			
			proccessThread = null;
			
			//关闭其中的链接
			Iterator<TextConnectionTcp> connIt = mConnMap.values().iterator();
			while(connIt.hasNext()){
				
				TextConnectionTcp conn = connIt.next();
				conn.invalidate();
			}
			mConnMap.clear();
			
			mActiveConnQueue.clear();
			
			mClientMap.clear();
			
			mConnMap = null;
			mActiveConnQueue = null;
			mClientMap = null;
			isStop = true;
			
		}
	}

	@Override
	public boolean isStop() {
		return isStop;
	}

}
