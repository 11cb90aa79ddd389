/*
 * Describes a file download or upload request sent over TCP. The command, request string and file
 * path come from the superclass, and this class adds the server IP and port. As a Parcelable it
 * writes the IP and port after the superclass fields and reads them back in the same order.
 * isValidate checks the fields in a fixed order and returns the code of the first check that
 * fails, or DATA_OK. preprocessing does nothing, and compareTo returns 1 for any argument.
 */
package com.jalbelia.appstore.comm.data.business.tcp;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalbelia.appstore.comm.data.CommDataConstant;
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
        // The order must match the Parcel constructor: superclass fields, then the IP, then the
        // port.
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
        // The protocol is fixed to TCP here, which is what the first check in isValidate expects.
        super(CommDataConstant.REQUEST_PROTOCOL_TCP, requestCmd, requestStr,
                filePath);
        mServerIp = serverIp;
        mServerPort = serverPort;
    }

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
        if (mProtocol != CommDataConstant.REQUEST_PROTOCOL_TCP)
            return CommDataConstant.DATA_ERR_PROTOCOL;
        if (mRequestType != CommDataConstant.REQUEST_TYPE_FILE)
            return CommDataConstant.DATA_ERR_REQUESTTYPE;
        // Only the download and upload commands pass; any other command value returns
        // DATA_ERR_REQUESTCMD.
        if ((mRequestCmd != CommDataConstant.REQUEST_FILE_DOWNLOAD)
                && (mRequestCmd != CommDataConstant.REQUEST_FILE_UPLOAD))
            return CommDataConstant.DATA_ERR_REQUESTCMD;
        // A null IP returns the literal code 7; this check runs before the file path and request
        // string are looked at.
        if (mServerIp == null)
            return 7;
        if (mFilePath == null)
            return CommDataConstant.DATA_ERR_FILE_NOTPROVIDE;
        if (mRequestStr == null)
            return CommDataConstant.DATA_ERR_NO_REQUEST;
        return CommDataConstant.DATA_OK;
    }

    @Override
    public int compareTo(CommDataRequest another) {
        // Returns 1 whatever is passed, so this method never reports a match (0) for two requests
        // of this type.
        return 1;
    }

    @Override
    public Object clone() {
        // The super.clone result is returned with no further copying, since this class adds only a
        // String and an int.
        CommDataRequestFileTcp request = (CommDataRequestFileTcp) super.clone();
        return request;
    }
}
