/*
 * Common part of a file response: a response string, an optional byte buffer and the command it
 * answers. After the superclass fields, the Parcel constructor and writeToParcel use the same
 * order: string, bytes, command.
 */
package com.jalbelia.appstore.comm.data.business;

import android.os.Parcel;

import com.jalbelia.appstore.comm.data.CommDataRespond;

public abstract class CommDataRespondFile extends CommDataRespond implements Cloneable
{
    public String mRespondStr               = null;
    /**
     * Not set by the constructor; fill it through setData. A null buffer survives the parcel round
     * trip because createByteArray returns null for an array that was written as null.
     */
    public byte[] mOutData                  = null;
    /**
     * Starts at 1 only until a constructor assigns it.
     */
    public int    mRequestCmd = 1;

    public CommDataRespondFile(int id, int requestMode, int requestCmd, int retValue, String respondStr)
    {
        super(id, requestMode, retValue);
        this.mRequestCmd = requestCmd;
        this.mRespondStr = respondStr;
    }

    public CommDataRespondFile(Parcel source)
    {
        super(source);
        this.mRespondStr = source.readString();
        this.mOutData = source.createByteArray();
        this.mRequestCmd = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mRespondStr);
        dest.writeByteArray(this.mOutData);
        dest.writeInt(this.mRequestCmd);
    }

    public void setData(byte[] data)
    {
        this.mOutData = data;
    }

    public byte[] getData()
    {
        return this.mOutData;
    }

    @Override
    public Object clone()
    {
        CommDataRespondFile o = (CommDataRespondFile) super.clone();

        return o;
    }
}
