package com.jalbelia.appstore.comm.data.business.tcp;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalbelia.appstore.comm.data.CommDataRequest;
import com.jalbelia.appstore.comm.data.business.CommDataRequestFile;

/**
 * the file request over tcp protocol
 */
public final class CommDataRequestFileTcp extends CommDataRequestFile
        implements Cloneable {
    /** the server ip */
    public String mServerIp = null;

    /** the server port */
    public int mServerPort = 0;

    @SuppressWarnings("deprecation")
    public static final Parcelable.Creator<CommDataRequestFileTcp> CREATOR
        = new Parcelable.Creator<CommDataRequestFileTcp>() {
            @Override
            public CommDataRequestFileTcp createFromParcel(Parcel source) {
                return new CommDataRequestFileTcp(source);
            }

            @Override
            public CommDataRequestFileTcp[] newArray(int size) {
                return new CommDataRequestFileTcp[size];
            }
        };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mServerIp);
        dest.writeInt(mServerPort);
    }

    public CommDataRequestFileTcp(Parcel in) {
        super(in);
        mServerIp = in.readString();
        mServerPort = in.readInt();
    }

    /**
     * construction:
     * 
     * @param requestCmd
     *            the request command
     * @param requestStr
     *            request string
     * @param filePath
     *            the file path.
     * @param serverIp
     *            the server Ip.
     * @param serverPort
     *            the server port.
     */
    public CommDataRequestFileTcp(int requestCmd, String requestStr,
            String filePath, String serverIp, int serverPort) {
        super(0, requestCmd, requestStr,
                filePath);
        mServerIp = serverIp;
        mServerPort = serverPort;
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

    @Override
    public int isValidate() {
        if (mProtocol != 0)
            return 1;
        if (mRequestType != 1)
            return 2;
        if ((mRequestCmd != 1)
                && (mRequestCmd != 0))
            return 3;
        if (mServerIp == null)
            return 7;
        if (mFilePath == null)
            return 10;
        if (mRequestStr == null)
            return 8;
        return 0;
    }

    @Override
    public int compareTo(CommDataRequest another) {
        return 1;
    }

    @Override
    public Object clone() {
        CommDataRequestFileTcp request = (CommDataRequestFileTcp) super.clone();
        return request;
    }
}
