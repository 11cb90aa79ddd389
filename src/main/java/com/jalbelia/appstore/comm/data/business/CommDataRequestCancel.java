/*
 * Describes a request to cancel work that is already queued, and sends it between processes as a
 * Parcelable. The constructor fixes the request type to cancel. isValidate accepts only the two
 * cancel commands, and compareTo decides whether two cancel requests are duplicates. The Parcel
 * constructor must read the fields in the same order writeToParcel writes them, after the
 * superclass part.
 */
package com.jalbelia.appstore.comm.data.business;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.comm.data.CommDataRequest;

public final class CommDataRequestCancel extends CommDataRequest implements Cloneable
{
    /**
     * The cancel command; isValidate rejects any value other than cancel-all or
     * cancel-by-request-id.
     */
    public int mRequestCmd = 0;
    /**
     * Id of the request to cancel, exposed as the cancel id; compareTo only compares it when the
     * command is 0.
     */
    public int mExecuteId = 0;
    /**
     * Sent as an int, 1 for true and 0 for false, because the reader tests for exactly 1.
     */
    public boolean mIsSaveProgress = false;

    public CommDataRequestCancel(int requestCmd, int cancelId, boolean isSaveProgress)
    {
        // Protocol is passed as 0 and the type is fixed to cancel, so a newly built request passes
        // the type check in isValidate.
        super(0, CommDataConstant.REQUEST_TYPE_CANCEL);
        this.mRequestCmd = requestCmd;
        this.mExecuteId = cancelId;
        this.mIsSaveProgress = isSaveProgress;
    }

    public CommDataRequestCancel(Parcel source)
    {
        // The superclass fields come first in the parcel, matching the order writeToParcel uses.
        super(source);
        this.mRequestCmd = source.readInt();
        this.mExecuteId = source.readInt();
        this.mIsSaveProgress = (1 == source.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.mRequestCmd);
        dest.writeInt(this.mExecuteId);
        dest.writeInt((this.mIsSaveProgress) ? 1 : 0);
    }

    public void setRequestCmd(int cmd)
    {
        this.mRequestCmd = cmd;
    }

    public int getRequestCmd()
    {
        return this.mRequestCmd;
    }

    public void setCancelId(int id)
    {
        this.mExecuteId = id;
    }

    public int getCancelId()
    {
        return this.mExecuteId;
    }

    /**
     * Nothing to encode before sending, because this class's own fields are all primitives written
     * directly.
     */
    @Override
    public void preprocessing()
    {
    }

    @Override
    public int isValidate()
    {
        // request type 2 is a cancel request; only commands 0 and 1 are accepted
        if (this.mRequestType == CommDataConstant.REQUEST_TYPE_CANCEL)
        {
            if ((this.mRequestCmd == CommDataConstant.REQUEST_CANCEL_ALL)
                    || (this.mRequestCmd == CommDataConstant.REQUEST_CANCEL_REQUESTID))
            {
                return CommDataConstant.DATA_OK;
            }

            return CommDataConstant.DATA_ERR_REQUESTCMD;
        }

        return CommDataConstant.DATA_ERR_REQUESTTYPE;
    }

    /**
     * This is an equality test, not an ordering: it returns 0 when the other request is a cancel
     * with the same command and save flag, and 1 otherwise. For example, two cancel-all requests
     * with ids 5 and 6 match, while two command-0 requests with those ids do not.
     */
    @Override
    public int compareTo(CommDataRequest request)
    {

        if (request instanceof CommDataRequestCancel)
        {
            CommDataRequestCancel cancelRequest = (CommDataRequestCancel) request;
            if ((cancelRequest.mRequestCmd == this.mRequestCmd)
                    && (cancelRequest.mIsSaveProgress == this.mIsSaveProgress))
            {
                // command 0 cancels a single request, so the ids must match as well
                if ((cancelRequest.mRequestCmd != 0)
                        || (cancelRequest.mExecuteId == this.mExecuteId))
                {
                    return 0;
                }

            }

        }

        return 1;
    }

    @Override
    public Object clone()
    {
        CommDataRequestCancel o = (CommDataRequestCancel) super.clone();
        return o;
    }

    /**
     * Android looks up this static field by name to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<CommDataRequestCancel> CREATOR = new Parcelable.Creator<CommDataRequestCancel>()
      {
        public CommDataRequestCancel createFromParcel(Parcel in)
        {
            return new CommDataRequestCancel(in);
        }

        public CommDataRequestCancel[] newArray(int size)
        {
            return new CommDataRequestCancel[size];
        }
      };
}
