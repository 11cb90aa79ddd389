/*
 * The abstract base for every response. It carries the id of the request it answers, the request
 * mode, a return code and progress counters, and sends them over an Android Parcel as three ints
 * followed by two longs. isRequestFinalResult separates the intermediate launch and progress
 * notices from the final outcome.
 */
package com.jalbelia.appstore.comm.data;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class CommDataRespond implements Parcelable, Cloneable
{
   /**
    * The starting value of -1 is always overwritten, because both constructors set mId.
    */
   public int mId = -1; 
   public int mRequestMode = CommDataConstant.DEFAULT_REQUEST_MODE;
   public int mReturnVal = CommDataConstant.DEFAULT_RETURN_VALUE; 
   
   public long mProgress = 0;
   public long mTotalSize = 0;
   
   public CommDataRespond(int requestId, int requestMode, int returnValue)
   {
      mId = requestId;
      mRequestMode = requestMode;
      mReturnVal = returnValue;
   }
   
   /**
    * The read order mirrors writeToParcel: id, mode and return value as ints, then progress and
    * total as longs. A subclass has to append its own fields after these in both directions.
    */
   public CommDataRespond(Parcel in)
   {
      mId = in.readInt();
      mRequestMode = in.readInt();
      mReturnVal = in.readInt();
      mProgress = in.readLong();
      mTotalSize = in.readLong();
   }

   
   public int describeContents()
   {
      return 0;
   }

   
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeInt(mId);
      dest.writeInt(mRequestMode);
      dest.writeInt(mReturnVal);
      dest.writeLong(mProgress);
      dest.writeLong(mTotalSize);
   }
   
   
   public void setId(int id)
   {
      mId = id;
   }
   
   
   public int getId()
   {
      return mId;
   }
   
   
   public void setRequestMode(int requestMode)
   {
      mRequestMode = requestMode;
   }
   
   public int getRequestMode()
   {
      return mRequestMode;
   }
   
   public void setReturnValue(int value)
   {
      mReturnVal = value;
   }
   
   public int getReturnValue()
   {
      return mReturnVal;
   }
   
   /**
    * Both counters are set together. No check ties progress to total, so the caller supplies
    * consistent values.
    */
   public void setProgress(long progress, long total)
   {
      mProgress = progress;
      mTotalSize = total;
   }
   
   /**
    * Makes a shallow copy, as in CommDataRequest.clone. Because the class implements Cloneable,
    * the catch branch is not reached.
    */
   @Override
   public Object clone()
   {
      CommDataRespond r = null;
      try
      {
         r = (CommDataRespond)super.clone();  
      }
      catch (CloneNotSupportedException e)
      {
         e.printStackTrace();
      }
      
      return r;
   }
   
   /**
    * Returns true for every code except RETURN_SUCC_LAUNCH and RETURN_SUCC_PROCESS. For example,
    * 11 gives false, while 12 (complete), 13 (cancel) and 24 (a network error) give true.
    */
   public boolean isRequestFinalResult()
   {
      return mReturnVal != CommDataConstant.RETURN_SUCC_LAUNCH
            && mReturnVal != CommDataConstant.RETURN_SUCC_PROCESS;
   }

}
