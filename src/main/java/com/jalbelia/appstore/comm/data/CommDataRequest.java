/*
 * The abstract base for every request sent through the communication layer. It holds the id,
 * protocol, type, mode and progress flags, and sends them over an Android Parcel. Creating a
 * request through the main constructor takes the next value from CommDataConstant.getId. The
 * Parcel constructor instead keeps the sender's id, so both sides refer to the same request. A
 * subclass supplies isValidate and preprocessing, and must also provide compareTo, because
 * Comparable is declared here without it.
 */
package com.jalbelia.appstore.comm.data;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class CommDataRequest implements Parcelable,Comparable<CommDataRequest>,Cloneable
{
	public int mId;
	public int mProtocol; // 0 tcp , 1 http
	public int mRequestType = CommDataConstant.DEFAULT_REQUEST_TYPE; // 0 text , 1 file, 2cancel
	public int mRequestMode = CommDataConstant.DEFAULT_REQUEST_MODE; 
	/**
	 * The field is volatile, so a change made on one thread is seen by threads that later call
	 * isNeedRespond.
	 */
	public volatile int mNeedProgress = CommDataConstant.DEFAULT_INTERMEDIATE_NEED;
	
	public CommDataRequest(int protocol, int requestType)
	{
		mProtocol = protocol;
		mRequestType = requestType;
		// Each call to this constructor uses up one id from the shared counter.
		mId = CommDataConstant.getId();
		mRequestMode = CommDataConstant.DEFAULT_REQUEST_MODE;
		mNeedProgress = CommDataConstant.DEFAULT_INTERMEDIATE_NEED;
	}
	
	/**
	 * The fields are read in exactly the order writeToParcel writes them: five ints. A subclass
	 * has to write its own fields after super.writeToParcel and read them after this constructor,
	 * in matching order.
	 */
	public CommDataRequest(Parcel in)
	{
	   mId = in.readInt();
	   mProtocol = in.readInt();
	   mRequestType = in.readInt();
	   mRequestMode = in.readInt();
	   mNeedProgress = in.readInt();
	}

	
	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags)
	{
	   dest.writeInt(mId);
	   dest.writeInt(mProtocol);
	   dest.writeInt(mRequestType);
	   dest.writeInt(mRequestMode);
	   dest.writeInt(mNeedProgress);
	}
	
	public int getId()
	{
		return mId;
	}
	
	public int getProtocol()
	{
	   return mProtocol;
	}
	
	public void setRequestType(int requestType)
	{
		mRequestType = requestType;
	}
	
	public int getRequestType()
	{
		return mRequestType;
	}
	
	public void setRequestMode(int requestMode)
	{
		mRequestMode = requestMode;
	}
	
	public int getRequestMode()
	{
		return mRequestMode;
	}

	
	public void setNeedProgress(int needProgress)
	{
		mNeedProgress = needProgress;
	}
	
	
	public int getNeedProgress()
	{
		return mNeedProgress;
	}
	
	/**
	 * Returns false only for an intermediate code whose flag bit is not set in mNeedProgress;
	 * every other code returns true. For example, with mNeedProgress = 0x02, LAUNCH (10) gives
	 * false, PROCESS (11) gives true and COMPLETE (12) gives true.
	 */
	public boolean isNeedRespond(int returnCode)
	{
	   boolean needResponse = true;
	   
	   if (returnCode == CommDataConstant.RETURN_SUCC_LAUNCH
	         && (mNeedProgress & CommDataConstant.INTERMEDIATE_LAUNCH_NEED) == 0)
	   {
	      needResponse = false;
	   
	   }
	   else if (returnCode == CommDataConstant.RETURN_SUCC_PROCESS
	         && (mNeedProgress & CommDataConstant.INTERMEDIATE_PROGRESS_NEED) == 0)
	   {
	      needResponse = false;
	   }
	   
	   return needResponse;
	   
	}
	
	/**
	 * Makes a shallow field-by-field copy, so the clone keeps the same mId and shares any
	 * reference fields a subclass adds. Because the class implements Cloneable, super.clone does
	 * not throw here, and the null return is not reached.
	 */
	@Override
	public Object clone()
	{
		CommDataRequest r = null;
		try
      {
         r = (CommDataRequest)super.clone();  
      }
      catch (CloneNotSupportedException e)
      {
         e.printStackTrace();
      }
      
      return r;
	}
	
	
	public abstract int isValidate();
	public abstract void preprocessing();
}
