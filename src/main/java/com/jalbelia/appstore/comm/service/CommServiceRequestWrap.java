/*
 * Wraps one client request with the Messenger to reply to, the client's name and version, progress
 * counters and a state that moves from wait to in progress to complete. Requests for the same URL
 * can be grouped: a master holds its slaves in a map keyed by request id, and each slave points
 * back to its master. Cancelling sets a volatile flag once and calls the registered cancel
 * listener, which the HTTP code uses to abort a running transfer. Instances sort by creation time.
 */
package com.jalbelia.appstore.comm.service;

import android.os.Messenger;

import com.jalbelia.appstore.comm.data.CommDataRequest;
import com.jalbelia.appstore.comm.data.CommLog;

import java.util.HashMap;

/**
 * 请求包装
 */
public class CommServiceRequestWrap implements Comparable<CommServiceRequestWrap>{
	public static final int STATE_WAIT=0;
	public static final int STATE_ONING=1;
	public static final int STATE_COMPLETE=2;
	
	static final int TYPE_MASTER=0;
	static final int TYPE_SLAVER=1;
	
	public Messenger mHost=null;   //发起请求者的信使
	public String mHostName=null;
	public String mHostVer=null;
	public CommDataRequest mRequest=null;  //具体的请求内容
	/**
	 * Taken from the wall clock at construction, so two wrappers made in the same millisecond
	 * compare as equal.
	 */
	public long sequece=System.currentTimeMillis();   //用于标识请求的顺序
	public int mWhat=-1;
	
	public int mType=TYPE_MASTER;
	public HashMap<Integer, CommServiceRequestWrap> mSlaveRequestMap=null;  //树形结构，用于将相同URL的请求放在一起，每次只发送一个URL请求，但结果返回多个
	public CommServiceRequestWrap mMasterRequestW=null;
	
	public boolean hasClient=true;
	
	/**
	 * Read through isCancelRequest while the request runs, including after an abort wakes a
	 * blocked read.
	 */
	public volatile boolean mIsCancel=false;  //是否已经Cancel掉
	public volatile boolean mBSaveProgress=false;
	public volatile int mCurState=STATE_WAIT;  //默认为等待状态
	
	public volatile long mTotal=0;
	public volatile long mProcess=0;
	
	private ICommCancelInterface mCancelInterface=null;   //用于通知执行取消处理
	
	
	public CommServiceRequestWrap(int what,String hostName,String hostVer,Messenger host,CommDataRequest request){
		mWhat=what;
		mHost=host;
		mHostName=hostName;
		mHostVer=hostVer;
		mRequest=request;
		mCurState=STATE_WAIT;
		
		mType=TYPE_MASTER;
	}
	
	public Messenger getHostMessenger(){
		return mHost;
	}
	
	public CommDataRequest getRequestData(){
		return mRequest;
	}
	
	public void cancelRequest(boolean bSaveProgress){
		// Because of this check the listener fires at most once, and the bSaveProgress value from
		// the first call is the one kept.
		if(mIsCancel){  //如果已经被Cancel过，那么此处直接退出，避免Master/Slave重复触发
			CommLog.v("CommServiceRequestWrap cancelRequest had cancelled before, id: " + mRequest.mId);
			return ;
		}
		
		// The flag is set before the listener runs, so code woken by the abort already sees the
		// request as cancelled.
		mIsCancel=true;
		mBSaveProgress=bSaveProgress;
		if(mCancelInterface!=null)
			mCancelInterface.cancelProcess();
	}
	
	public boolean isCancelRequest(){
		return mIsCancel;
	}

	/***
	 * 按请求创建的先后排序
	 */
	public int compareTo(CommServiceRequestWrap another) {
		// Ascending by sequece: 1000 against 1005 gives -1, so the older request sorts first.
		return (sequece>another.sequece)?1:((sequece==another.sequece)?0:-1);
	}

	public void setState(int state){
		mCurState=state;
	}
	
	public void setCancelListen(ICommCancelInterface cancelInterface){
		mCancelInterface=cancelInterface;
	}
	
	public void pushSlaveRequest(CommServiceRequestWrap requestW){
		if(mSlaveRequestMap==null){
			mSlaveRequestMap=new HashMap<Integer, CommServiceRequestWrap>();	
		}
		// Keyed by the slave's request id, so a second slave with the same id replaces the first.
		mSlaveRequestMap.put(requestW.mRequest.mId, requestW);
	}
	
	public void setHasClient(boolean hasClient){
	}
	
	public void setMasterRequest(CommServiceRequestWrap requestW){
		// This only marks this wrapper as a slave; adding it to the master's map is a separate
		// pushSlaveRequest call on the master.
		mType=TYPE_SLAVER;
		mMasterRequestW=requestW;
	}
	
	/**
	 * 请求取消通知接口
	 */
	public static interface ICommCancelInterface{
		public void cancelProcess();
	}
	
	
}
