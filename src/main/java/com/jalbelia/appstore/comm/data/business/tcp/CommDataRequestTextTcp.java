package com.jalbelia.appstore.comm.data.business.tcp;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.comm.data.CommDataRequest;
import com.jalbelia.appstore.comm.data.business.CommDataRequestText;

/**
 * the text request over tcp protocol
 */
public final class CommDataRequestTextTcp extends CommDataRequestText {
    /** the server ip */
    public String mServerIp = null;

    /** the server port */
    public int mServerPort = 0;

    /** whether auto shutdown after tcp request */
    public boolean mAutoShut = false;

    @SuppressWarnings("deprecation")
    public static final Parcelable.Creator<CommDataRequestTextTcp> CREATOR
        = new Parcelable.Creator<CommDataRequestTextTcp>() {
            @Override
            public CommDataRequestTextTcp createFromParcel(Parcel source) {
                return new CommDataRequestTextTcp(source);
            }

            @Override
            public CommDataRequestTextTcp[] newArray(int size) {
                return new CommDataRequestTextTcp[size];
            }
        };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mServerIp);
        dest.writeInt(mServerPort);
        dest.writeString(mRequestStr);
        dest.writeString(mCharsetName);
        dest.writeInt(mAutoShut ? 1 : 0);
    }

    public CommDataRequestTextTcp(Parcel in) {
        super(in);
        mServerIp = in.readString();
        mServerPort = in.readInt();
        mRequestStr = in.readString();
        mCharsetName = in.readString();
        // Any value other than 1 reads back as false.
        mAutoShut = (1 == in.readInt());
    }

    /**
     * construction:
     * 
     * @param requestStr
     *            request string.
     * @param ip
     *            the server Ip.
     * @param port
     *            the server port.
     */
    public CommDataRequestTextTcp(String requestStr, String ip, int port) {
        super(CommDataConstant.REQUEST_PROTOCOL_TCP, requestStr);
        mServerIp = ip;
        mServerPort = port;
        // Auto shutdown stays off unless setAutoShut() turns it on.
        mAutoShut = false;
    }

    /**
     * Nothing needs flattening here; every added field is parcelled as it stands.
     */
    @Override
    public void preprocessing() {
    }

    /**
     * set the ip address
     * 
     * @param ip
     *            ip address
     */
    public void setServerIp(String ip) {
        mServerIp = ip;
    }

    /**
     * get the ip address
     * 
     * @return ip address
     */
    public String getServerIp() {
        return mServerIp;
    }

    /**
     * set the port
     * 
     * @param port
     *            port
     */
    public void setServerPort(int port) {
        mServerPort = port;
    }

    /**
     * get the port
     * 
     * @return port
     */
    public int getServerPort() {
        return mServerPort;
    }

    /**
     * set whether auto shutdown after tcp request
     * 
     * @param autoShut
     *            whether auto shutdown after tcp request
     */
    public void setAutoShut(boolean autoShut) {
        mAutoShut = autoShut;
    }

    /**
     * get whether auto shutdown after tcp request
     * 
     * @return whether auto shutdown after tcp request
     */
    public boolean getAutoShut() {
        return mAutoShut;
    }

    @Override
    public int isValidate() {
        if (mProtocol != CommDataConstant.REQUEST_PROTOCOL_TCP)
            return CommDataConstant.DATA_ERR_PROTOCOL;
        if (mRequestType != CommDataConstant.REQUEST_TYPE_TEXT)
            return CommDataConstant.DATA_ERR_REQUESTTYPE;
        if (mServerIp == null)
            return 7;
        if (mRequestStr == null)
            return CommDataConstant.DATA_ERR_NO_REQUEST;
        return CommDataConstant.DATA_OK;
    }

    @Override
    public int compareTo(CommDataRequest another) {
        return 1;
    }

    @Override
    public Object clone() {
        CommDataRequestTextTcp request = (CommDataRequestTextTcp) super.clone();
        return request;
    }
}
