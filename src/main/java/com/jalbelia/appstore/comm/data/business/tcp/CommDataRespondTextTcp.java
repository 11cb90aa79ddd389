/*
 * Holds a text response received over TCP. It adds no fields, so the Parcel write, the Parcel
 * constructor and clone all pass straight to the superclass, which holds the request id, mode,
 * return value and response string.
 */
package com.jalbelia.appstore.comm.data.business.tcp;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalbelia.appstore.comm.data.business.CommDataRespondText;

/**
 * the text respond over tcp protocol
 */
public final class CommDataRespondTextTcp extends CommDataRespondText
        implements Cloneable {
    /**
     * The platform needs this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    @SuppressWarnings("deprecation")
    public static final Parcelable.Creator<CommDataRespondTextTcp> CREATOR
        = new Parcelable.Creator<CommDataRespondTextTcp>() {
            @Override
            public CommDataRespondTextTcp createFromParcel(Parcel source) {
                return new CommDataRespondTextTcp(source);
            }

            @Override
            public CommDataRespondTextTcp[] newArray(int size) {
                return new CommDataRespondTextTcp[size];
            }
        };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public CommDataRespondTextTcp(Parcel in) {
        super(in);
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
     */
    public CommDataRespondTextTcp(int requestId, int requestMode,
            int returnValue, String respondStr) {
        super(requestId, requestMode, returnValue, respondStr);
    }

    @Override
    public Object clone() {
        // No fields are added here, so the super.clone result is returned as it is.
        CommDataRespondTextTcp respond = (CommDataRespondTextTcp) super
                .clone();
        return respond;
    }
}
