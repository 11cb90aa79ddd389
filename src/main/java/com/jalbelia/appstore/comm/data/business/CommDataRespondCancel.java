/*
 * Response to a cancel request. It adds no fields, so its parcel form is exactly the superclass's,
 * and its constructors and writeToParcel only delegate. The static CREATOR lets Android rebuild it
 * from a parcel.
 */
package com.jalbelia.appstore.comm.data.business;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalbelia.appstore.comm.data.CommDataRespond;

public final class CommDataRespondCancel extends CommDataRespond implements Cloneable
{
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<CommDataRespondCancel> CREATOR = new Parcelable.Creator<CommDataRespondCancel>()
      {
        public CommDataRespondCancel createFromParcel(Parcel in)
        {
            return new CommDataRespondCancel(in);
        }

        public CommDataRespondCancel[] newArray(int size)
        {
            return new CommDataRespondCancel[size];
        }
      };

    public CommDataRespondCancel(Parcel source)
    {
        super(source);
    }

    /**
     * All three values go straight to the superclass: request id, request mode and return value.
     */
    public CommDataRespondCancel(int requestId, int requestMode, int returnValue)
    {
        super(requestId, requestMode, returnValue);
    }

    @Override
    public Object clone()
    {
        CommDataRespondCancel o = (CommDataRespondCancel) super.clone();

        return o;
    }
}
