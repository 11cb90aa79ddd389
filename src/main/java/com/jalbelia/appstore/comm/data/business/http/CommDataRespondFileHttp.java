package com.jalbelia.appstore.comm.data.business.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.comm.data.business.CommDataRespondFile;

import java.util.HashMap;
import java.util.Map;

/**
 * the file respond over http protocol
 */
public final class CommDataRespondFileHttp extends CommDataRespondFile {
    /**
     * the status code of http respond message
     */
    public int mStatusCode = 0;

    /** the head map */
    public Map<String, String> mHeadMap = null;

    /**
     * the file download status, 1 by default
     */
    public int mFileDownloadState = 1;

    @SuppressWarnings("deprecation")
    public static final Parcelable.Creator<CommDataRespondFileHttp> CREATOR
        = new Parcelable.Creator<CommDataRespondFileHttp>() {
            @Override
            public CommDataRespondFileHttp createFromParcel(Parcel source) {
                return new CommDataRespondFileHttp(source);
            }

            @Override
            public CommDataRespondFileHttp[] newArray(int size) {
                return new CommDataRespondFileHttp[size];
            }
        };

    /**
     * construction:
     * 
     * @param requestId
     *            requestID
     * @param requestMode
     *            request mode
     * @param requestCmd
     *            the request command
     * @param returnValue
     *            return value
     * @param respondStr
     *            response content
     * @param statusCode
     *            the status code
     * @param headMap
     *            head map.
     */
    public CommDataRespondFileHttp(int requestId, int requestMode,
            int requestCmd, int returnValue, String respondStr, int statusCode,
            Map<String, String> headMap) {
        super(requestId, requestMode, requestCmd, returnValue, respondStr);
        mStatusCode = statusCode;
        // The head map is held, not copied.
        mHeadMap = headMap;
        mFileDownloadState = 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mStatusCode);
        String headStr = CommDataConstant.changeMapToStringWithURLEncoder(
                mHeadMap, "GBK");
        if (headStr == null) headStr = "";
        dest.writeString(headStr);
        dest.writeInt(mFileDownloadState);
    }

    /**
     * Reads fields in the order writeToParcel() writes them and rebuilds the head map from the
     * encoded string.
     */
    public CommDataRespondFileHttp(Parcel in) {
        super(in);
        mStatusCode = in.readInt();
        String headStr = in.readString();
        mHeadMap = CommDataConstant.changeStringToMapWithURLDecoder(headStr,
                "GBK");
        mFileDownloadState = in.readInt();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object clone() {
        CommDataRespondFileHttp respond = (CommDataRespondFileHttp) super
                .clone();
        if (mHeadMap != null) {
            respond.mHeadMap = (Map<String, String>) ((HashMap<String, String>) mHeadMap)
                    .clone();
        }
        return respond;
    }

    /**
     * set the download file state.
     * 
     * @param fileDownloadState
     *            download file state.
     */
    public void setFileDownloadState(int fileDownloadState) {
        mFileDownloadState = fileDownloadState;
    }

    /**
     * get the download file state.
     * 
     * @return the download file state.
     */
    public int getFileDownloadState() {
        return mFileDownloadState;
    }

}
