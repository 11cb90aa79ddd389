package com.jalbelia.appstore.comm.data.business.tcp;

import android.os.Parcel;

import com.jalbelia.appstore.comm.data.business.CommDataRespondFile;

/**
 * the file respond over tcp protocol
 */
public final class CommDataRespondFileTcp extends CommDataRespondFile
        implements Cloneable {
    @Override
    public void writeToParcel(Parcel dest, int flags) {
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
        // A shallow copy is enough, as this class adds no fields.
        CommDataRespondFileTcp respond = (CommDataRespondFileTcp) super.clone();
        return respond;
    }
}
