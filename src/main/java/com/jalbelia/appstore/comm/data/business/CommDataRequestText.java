/*
 * Common part of a text request: a request string and its charset, with the request type fixed to
 * text. Subclasses add their own fields to the parcel after these two strings.
 */
package com.jalbelia.appstore.comm.data.business;

import android.os.Parcel;

import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.comm.data.CommDataRequest;

public abstract class CommDataRequestText extends CommDataRequest implements Cloneable
{
    public String mRequestStr   = null;
    public String mCharsetName  = null;

    public CommDataRequestText(int protocol, String requestStr)
    {
        super(protocol, CommDataConstant.REQUEST_TYPE_TEXT);
        this.mRequestStr = requestStr;
        // Defaults to GBK; a caller can replace it with setCharsetName.
        this.mCharsetName = "GBK";
    }

    public CommDataRequestText(Parcel source)
    {
        super(source);
        // Read order must match writeToParcel: the request string first, then the charset.
        this.mRequestStr = source.readString();
        this.mCharsetName = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mRequestStr);
        dest.writeString(this.mCharsetName);
    }

    public void setRequestStr(String requestStr)
    {
        this.mRequestStr = requestStr;
    }

    public String getRequestStr()
    {
        return this.mRequestStr;
    }

    public void setCharsetName(String name)
    {
        this.mCharsetName = name;
    }

    public String getCharsetName()
    {
        return this.mCharsetName;
    }

    @Override
    public Object clone()
    {
        CommDataRequestText o = (CommDataRequestText) super.clone();
        return o;
    }
}
