/*
 * Holds the common part of a file request: command, output mode, request string, charset and local
 * file path, with the request type fixed to file. Subclasses supply the protocol and the
 * validation. A subclass extends the parcel layout by calling this class's writeToParcel and
 * Parcel constructor before handling its own fields.
 */
package com.jalbelia.appstore.comm.data.business;

import android.os.Parcel;

import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.comm.data.CommDataRequest;

public abstract class CommDataRequestFile extends CommDataRequest implements Cloneable
{
    /**
     * The initial 1 is overwritten by both constructors.
     */
    public int mRequestCmd = 1;
    /**
     * Starts at 0 and is not a constructor argument; change it with setOutputMode.
     */
    public int mOutputMode = 0;
    public String mRequestStr = null;
    public String    mCharsetName       = null;
    public String    mFilePath          = null;

    public CommDataRequestFile(int protocol, int requestCmd, String requestStr, String filePath)
    {
        super(protocol, CommDataConstant.REQUEST_TYPE_FILE);
        this.mRequestCmd = requestCmd;
        this.mRequestStr = requestStr;
        this.mFilePath = filePath;
        this.mOutputMode = 0;
        // New requests default to the GBK charset; a request rebuilt from a parcel keeps whatever
        // charset was sent.
        this.mCharsetName = "GBK";
    }

    public CommDataRequestFile(Parcel source)
    {
        // Reads the same five fields in the order writeToParcel writes them; changing one side
        // without the other misaligns every field read after it.
        super(source);
        this.mRequestCmd = source.readInt();
        this.mOutputMode = source.readInt();
        this.mRequestStr = source.readString();
        this.mCharsetName = source.readString();
        this.mFilePath = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.mRequestCmd);
        dest.writeInt(this.mOutputMode);
        dest.writeString(this.mRequestStr);
        dest.writeString(this.mCharsetName);
        dest.writeString(this.mFilePath);
    }

    public void setRequestCmd(int cmd)
    {
        this.mRequestCmd = cmd;
    }

    public int getRequestCmd()
    {
        return this.mRequestCmd;
    }

    public void setOutputMode(int mode)
    {
        this.mOutputMode = mode;
    }

    public int getOutputMode()
    {
        return this.mOutputMode;
    }

    public void setRequestStr(String requestStr)
    {
        this.mRequestStr = requestStr;
    }

    public String getRequestStr()
    {
        return this.mRequestStr;
    }

    public void setCharsetName(String charsetName)
    {
        this.mCharsetName = charsetName;
    }

    public String getCharsetName()
    {
        return this.mCharsetName;
    }

    public void setFilePath(String filePath)
    {
        this.mFilePath = filePath;
    }

    public String getFilePath()
    {
        return this.mFilePath;
    }

    @Override
    public Object clone()
    {
        // Returns the superclass copy; the fields added here are strings, which are immutable, so
        // copies can share them.
        CommDataRequestFile request = (CommDataRequestFile) super.clone();
        return request;
    }
}
