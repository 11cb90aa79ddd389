/*
 * Holds a file response received over TCP. It adds no fields, so parceling, the Parcel constructor
 * and clone all pass straight to the superclass, which holds the request id, mode, command, return
 * value and response string.
 */
package com.jalbelia.appstore.comm.data.business.tcp;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalbelia.appstore.comm.data.business.CommDataRespondFile;

/**
 * the file respond over tcp protocol
 */
public final class CommDataRespondFileTcp extends CommDataRespondFile
        implements Cloneable {
    /**
     * The platform needs this static CREATOR to rebuild instances from a Parcel, even though the
     * class adds no state.
     */
    @SuppressWarnings("deprecation")
    public static final Parcelable.Creator<CommDataRespondFileTcp> CREATOR
        = new Parcelable.Creator<CommDataRespondFileTcp>() {
            @Override
            public CommDataRespondFileTcp createFromParcel(Parcel source) {
                return new CommDataRespondFileTcp(source);
            }

            @Override
            public CommDataRespondFileTcp[] newArray(int size) {
                return new CommDataRespondFileTcp[size];
            }
        };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing follows the superclass fields, so the Parcel constructor needs only super(in).
        super.writeToParcel(dest, flags);
    }

    public CommDataRespondFileTcp(Parcel in) {
        super(in);
    }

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
     *            response content.
     */
    public CommDataRespondFileTcp(int requestId, int requestMode,
            int requestCmd, int returnValue, String respondStr) {
        super(requestId, requestMode, requestCmd, returnValue, respondStr);
    }

    @Override
    public Object clone() {
        CommDataRespondFileTcp respond = (CommDataRespondFileTcp) super.clone();
        return respond;
    }
}
