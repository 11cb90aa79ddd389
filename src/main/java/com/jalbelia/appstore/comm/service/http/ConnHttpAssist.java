/*
 * Shared base for running one HTTP request. Each instance holds its wrapped request and a flag
 * recording whether the launch was reported. Static state shared by every instance holds the
 * network tracker, the handler that receives replies, a download check tool and one byte pool.
 * Subclasses build the HttpUriRequest, move to the next URL after a failure, and turn responses or
 * failures into replies. The static setters must run before requests are processed: in the text
 * subclass, replies are dropped while the reply handler is null.
 */
package com.jalbelia.appstore.comm.service.http;

import android.os.Handler;

import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.comm.service.CommServiceGlobal;
import com.jalbelia.appstore.comm.service.CommServiceRequestWrap;
import com.jalbelia.appstore.comm.util.ByteArrayPool;

import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Http基础流程封装
 */
public abstract  class ConnHttpAssist {
	protected final static String HEADER_CONTENT_TYPE = "Content-Type";
	protected final static int DEFAULT_POOL_SIZE = 4096;
	
	protected static CommServiceGlobal mGlobalInfo=null;
	protected static Handler mReplyH=null;
	protected static DownloadCheckTool mDownloadCheckTool=null;
	/**
	 * One pool shared by all instances, which borrow their read buffers and output streams from
	 * it.
	 */
	protected static final ByteArrayPool mPool = new ByteArrayPool(DEFAULT_POOL_SIZE);
	
	/**
	 * Returned by processRespond once the response has been handled, including when a reply has
	 * already been sent.
	 */
	public static final int PROCESS_RESPOND_COMPLETE=0;   //不用重试继续发起请求
	/**
	 * Returned by processRespond when the body could not be read for a communication failure and
	 * no reply was sent, so the caller decides what happens next.
	 */
	public static final int PROCESS_RESPOND_NEEDCHECK=-1;   //需要进行check的
	
	protected CommServiceRequestWrap mRequestW=null;
	protected boolean mLaunchInformed=false;   //是否上报过加载回调
	
	public final static Object sCreateDirLock=new Object();   //创建目录同步锁
	
	ConnHttpAssist(CommServiceRequestWrap requestW){
		mRequestW=requestW;
		mLaunchInformed=false;
	}
	
	public static void setGlobalInfo(CommServiceGlobal globalInfo){
		mGlobalInfo=globalInfo;
	}
	
	public static void setReplyHandler(Handler replyH){
		mReplyH=replyH;
	}
	
	public static void setDownloadCheckTool(DownloadCheckTool tool){
		mDownloadCheckTool=tool;
	}
	
	public abstract int getRetryConnCount();
	public abstract boolean nextUrl();
	public abstract boolean cancelRequestProcess();
	public abstract HttpUriRequest createHttpRequest();
	public abstract void processRequestNoResult(int returnCode);
	public abstract int processRespond(int statusCode,Map<String, String> head,HttpEntity httpEntity);
	public abstract void processUnexpectRespond(int statusCode,Map<String, String> head,HttpEntity httpEntity); 
	
	/***
	 * 请求是否已被取消掉
	 */
	public boolean isCancelRequest(){
		// Reads the volatile flag that the wrapper's cancelRequest sets.
		return mRequestW.mIsCancel;
	}
	
	public boolean isNeedLaunchInfo(){
		// Bit test: true whenever the INTERMEDIATE_LAUNCH_NEED bit is set in mNeedProgress,
		// whatever the other bits are.
		return (mRequestW.mRequest.mNeedProgress & CommDataConstant.INTERMEDIATE_LAUNCH_NEED)!=0;
	}
	
	public int getRequestId(){
		return mRequestW.mRequest.mId;
	}
	
	public boolean isLaunchInformed(){
		return mLaunchInformed;
	}
	
	public void setLaunchInformed(boolean bInformed){
		mLaunchInformed=bInformed;
	}
	
	
	
	protected class OutputBuffReturn{
		int mReturnCode; //返回的错误码
		byte[] mBuff=null;
		
		public OutputBuffReturn(int code,byte[] buff){
			mReturnCode=code;
			mBuff=buff;
		}
	}
}
