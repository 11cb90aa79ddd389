/*
 * Holds a text response received over HTTP, with its status code and header map, and can be passed
 * between processes as a Parcelable. writeToParcel adds the status code and the header map,
 * flattened to one string with the charset name "GBK", after the superclass fields. The Parcel
 * constructor reads them back in the same order and rebuilds the map with the matching decoder.
 */
package com.jalbelia.appstore.comm.data.business.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.comm.data.business.CommDataRespondText;

import java.util.HashMap;
import java.util.Map;

/**
 * the text respond over http protocol
 */
public final class CommDataRespondTextHttp extends CommDataRespondText
        implements Cloneable {
    /**
     * the status code of http respond message
     */
    public int mStatusCode = 0;

    /** the head map */
    private Map<String, String> mHeadMap = null;

    /**
     * The platform uses this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    @SuppressWarnings("deprecation")
    public static final Parcelable.Creator<CommDataRespondTextHttp> CREATOR
        = new Parcelable.Creator<CommDataRespondTextHttp>() {
            @Override
            public CommDataRespondTextHttp createFromParcel(Parcel source) {
                return new CommDataRespondTextHttp(source);
            }

            @Override
            public CommDataRespondTextHttp[] newArray(int size) {
                return new CommDataRespondTextHttp[size];
            }
        };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first because the Parcel constructor calls super(in) before it
        // reads the fields below.
        super.writeToParcel(dest, flags);
        dest.writeInt(mStatusCode);
        String headStr = CommDataConstant.changeMapToStringWithURLEncoder(
                mHeadMap, "GBK");
        // An empty string is written in place of null, so the reading side gets a string to
        // decode.
        if (headStr == null) headStr = "";
        dest.writeString(headStr);
    }

    public CommDataRespondTextHttp(Parcel in) {
        super(in);
        // Reads follow the write order, status code first and then the header string; changing
        // either side shifts every later read.
        mStatusCode = in.readInt();
        String headStr = in.readString();
        mHeadMap = CommDataConstant.changeStringToMapWithURLDecoder(headStr,
                "GBK");
    }

    /**
     * construction:
     * 
     * @param requestId
     *            requestID
     * @param requestMode
     *            request mode
     * @param returnValue
     *            return value
     * @param respondStr
     *            response content
     * @param statusCode
     *            the status code
     * @param headMap
     *            the head map
     */
    public CommDataRespondTextHttp(int requestId, int requestMode,
            int returnValue, String respondStr, int statusCode,
            Map<String, String> headMap) {
        super(requestId, requestMode, returnValue, respondStr);
        mStatusCode = statusCode;
        mHeadMap = headMap;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object clone() {
        CommDataRespondTextHttp respond = (CommDataRespondTextHttp) super
                .clone();
        if (mHeadMap != null) {
            // HashMap.clone makes a new map with the same entries, so put or remove on the copy
            // leaves the original's headers unchanged; the cast needs the stored map to be a
            // HashMap.
            respond.mHeadMap = (Map<String, String>) ((HashMap<String, String>) mHeadMap)
                    .clone();
        }
        return respond;
    }
}
