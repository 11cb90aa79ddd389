/*
 * Common part of a text response: the superclass result plus one response string. The string is
 * written to the parcel after the superclass fields and read back from the same position.
 */
package com.jalbelia.appstore.comm.data.business;

import android.os.Parcel;

import com.jalbelia.appstore.comm.data.CommDataRespond;

public abstract class CommDataRespondText extends CommDataRespond implements Cloneable
{
    public String mRespondStr                    = null;

    public CommDataRespondText(int requestId, int requestMode, int returnValue, String respondStr)
    {
        super(requestId, requestMode, returnValue);
        this.mRespondStr = respondStr;
    }


    public CommDataRespondText(Parcel source)
    {
        super(source);
        // Must stay after super(source), because the string follows the superclass fields in the
        // parcel.
        mRespondStr = source.readString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(mRespondStr);
    }

    public void setRespondStr(String respondStr)
    {
        this.mRespondStr = respondStr;
    }

    public String getRespondStr()
    {
        return mRespondStr;
    }


    @Override
    public Object clone()
    {
        CommDataRespondText o = (CommDataRespondText) super.clone();
        return o;
    }

}
