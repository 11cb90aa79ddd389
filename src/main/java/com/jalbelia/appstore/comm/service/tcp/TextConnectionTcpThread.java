/*
 * Worker loop that blocks on the shared active queue for a connection, sends each of its queued
 * requests in turn, then marks it idle and posts MSG_REPLY_CONN_COMPLETE so the engine can requeue
 * or close it. quit sets a flag and interrupts the thread to end the loop.
 */
package com.jalbelia.appstore.comm.service.tcp;

import android.os.Handler;
import android.os.Message;

import com.jalbelia.appstore.comm.service.CommServiceRequestWrap;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * TCP文本连接线程
 */
public class TextConnectionTcpThread extends Thread {
	
	/**
	 * 阻塞队列
	 */
	private final LinkedBlockingQueue<TextConnectionTcp> mActiveConnQueue;
	
	/**
	 * 发送响应用
	 */
	private Handler mReplyH = null;
	
	/**
	 * 是否要关闭
	 */
	private volatile boolean bQuit = false;
	
	public TextConnectionTcpThread(LinkedBlockingQueue<TextConnectionTcp> queue,  Handler h) {
		mActiveConnQueue = queue;
		mReplyH = h;
	}

	public void quit(){
		
		bQuit = true;
		this.interrupt();
	}

	public void run(){

		TextConnectionTcp conn = null;
		//等待阻塞队列中的item，同时期间随时可以通过保持停止中断线程中断，而安全关闭线程
		while(!this.isInterrupted()){
			
			try {
				conn = mActiveConnQueue.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
				
				// An interrupt arriving while blocked in take ends the thread only if quit set the
				// flag.
				if(bQuit)
				{
					return;
				}
			}

			conn.syncWaitToProcessQueue();
			CommServiceRequestWrap requestW = null;
			// Checking the interrupt between requests lets quit stop the thread after the request
			// in progress.
			while(!this.isInterrupted()){
				
				requestW = conn.takeRequest();
				if(requestW == null){
					
					break;
				}

				conn.sendRequest(requestW);
			}
			// IDLE is set before posting so the handler's IDLE check sees it and can reactivate
			// the connection if requests arrived meanwhile.
			conn.setWorkState(TextConnectionTcp.WORK_STATE_IDLE);
			Message msg = Message.obtain(mReplyH, TextConnectionTcpEngineer.MSG_REPLY_CONN_COMPLETE);
			msg.obj = conn;
			msg.sendToTarget();
		}
	}
}
