package com.jalbelia.appstore.comm.data.business.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.comm.data.CommDataRequest;
import com.jalbelia.appstore.comm.data.business.CommDataRequestText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * the text request over http protocol
 */
public final class CommDataRequestTextHttp extends CommDataRequestText
        implements Cloneable {
    /** the url in String type */
    public String mUrlStr;

    /** the url list */
    public ArrayList<String> mUrlLst = null;

    /** the head map which is used to recorder the http head */
    public Map<String, String> mHeadMap = null;

    /** the way of http transfer the parameters */
    public int mHttpMethodType;

    /** the request parameters */
    public Map<String, String> mRequestMap = null;

    /** the http head in String type, built from the head map in preprocessing() */
    private String mHttpHead;

    /** the text type of the request parameters */
    private int mRequestTextType;

    /** the url type: string -0; url list -1 */
    private int mUrlType;

    /** the Retry connection count */
    private int mRetryConnCount;

    @SuppressWarnings("deprecation")
    public static final Parcelable.Creator<CommDataRequestTextHttp> CREATOR
        = new Parcelable.Creator<CommDataRequestTextHttp>() {
            @Override
            public CommDataRequestTextHttp createFromParcel(Parcel source) {
                return new CommDataRequestTextHttp(source);
            }

            @Override
            public CommDataRequestTextHttp[] newArray(int size) {
                return new CommDataRequestTextHttp[size];
            }
        };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mUrlStr);
        dest.writeInt(mHttpMethodType);
        dest.writeString(mHttpHead);
        dest.writeInt(mRequestTextType);
        dest.writeInt(mUrlType);
        dest.writeInt(mRetryConnCount);
    }

    public CommDataRequestTextHttp(Parcel in) {
        super(in);
        mUrlStr = in.readString();
        mHttpMethodType = in.readInt();
        mHttpHead = in.readString();
        mRequestTextType = in.readInt();
        mUrlType = in.readInt();
        mRetryConnCount = in.readInt();
        // A url type of 1 means preprocessing() packed the url list into mUrlStr as a GBK
        // url-encoded string, so the list is unpacked again here.
        if (mUrlType == 1) {
            mUrlLst = CommDataConstant.changeUrlencodeStrToUrlLst(mUrlStr,
                    "GBK");
        }
        // The head map is rebuilt from the head string that preprocessing() encoded with GBK.
        mHeadMap = CommDataConstant.changeStringToMapWithURLDecoder(
                mHttpHead, "GBK");
    }

    /**
     * construction
     * 
     * @param requestStr
     *            request parameter
     * @param urlStr
     *            the url address
     * @param methodType
     *            http transfer parameter way: GET, POST
     */
    public CommDataRequestTextHttp(String requestStr, String urlStr,
            int methodType) {
        super(CommDataConstant.REQUEST_PROTOCOL_HTTP, requestStr);
        mUrlStr = urlStr;
        mHttpMethodType = methodType;
        // Text type 0, url type 0 and two retries hold until preprocessing() or the setters change
        // them.
        mRequestTextType = 0;
        mUrlType = 0;
        mRetryConnCount = 2;
    }

    /**
     * set the url address
     * 
     * @param urlStr
     *            the url address
     */
    public void setUrlStr(String urlStr) {
        mUrlStr = urlStr;
    }

    /**
     * get the url address
     * 
     * @return the url address
     */
    public String getUrlStr() {
        return mUrlStr;
    }

    /**
     * set the way http transfer the parameters
     * 
     * @param methodType
     *            way http transfer the parameters, GET ,POST,etc.
     */
    public void setMethodType(int methodType) {
        mHttpMethodType = methodType;
    }

    /**
     * get the way http transfer the parameters
     * 
     * @return the way http transfer the parameters, GET ,POST,etc.
     */
    public int getMethodType() {
        return mHttpMethodType;
    }

    /**
     * get http head
     * 
     * @return the String type of http head
     */
    public String getHttpHead() {
        return mHttpHead;
    }

    /**
     * set the text type of the http transfer parameters
     * 
     * @param textType
     *            raw string -0; parameters encoded with the charset -1;
     *            binary parameters -2
     */
    public void setTextType(int textType) {
        mRequestTextType = textType;
    }

    /**
     * get the text type of the http transfer parameters
     * 
     * @return raw string -0; parameters encoded with the charset -1; binary
     *         parameters -2
     */
    public int getTextType() {
        return mRequestTextType;
    }

    /**
     * get the way of the url address is transferred.it was set in
     * preprocessing(), when this request will be computed.
     * 
     * @return string-type: the url parameter will be transferred as a string
     *         -0; separate:The url will be separated into urlLst, and each host
     *         will be escaped with URLEncoder -1.
     */
    public int getUrlType() {
        return mUrlType;
    }

    /**
     * get the Retry connection count
     * 
     * @return the Retry connection count
     */
    public int getRetryConnectCount() {
        return mRetryConnCount;
    }

    /**
     * set the Retry connection count
     * 
     * @param connCount
     *            the Retry connection count
     */
    public void setRetryConnectCount(int connCount) {
        mRetryConnCount = connCount;
    }

    /**
     * add one more address to the urlLst; if is not null, use the urlLst and
     * ignore urlStr.
     * 
     * @param url
     *            the request url.
     */
    public void addUrl(String url) {
        // Null or empty urls are ignored. On the first added url a non-empty mUrlStr becomes the
        // first list entry, e.g. mUrlStr "a" then addUrl("b") gives [a, b].
        if ((url == null) || (url.length() == 0)) return;
        if (mUrlLst == null) {
            mUrlLst = new ArrayList<String>();
            if ((mUrlStr != null) && (mUrlStr.length() > 0)) {
                mUrlLst.add(mUrlStr);
            }
        }
        mUrlLst.add(url);
    }

    /**
     * add a header info
     * <p>
     * the head map will be converted in the preprocessing().
     * </p>
     * 
     * @param key
     *            the Key of head map.
     * @param value
     *            the value of head map.
     */
    public void addHttpHead(String key, String value) {
        // Null keys or values are dropped silently; a repeated key replaces the earlier value.
        if ((key == null) || (value == null)) return;
        if (mHeadMap == null) {
            mHeadMap = new HashMap<String, String>();
        }
        mHeadMap.put(key, value);
    }

    /**
     * set the header info.
     * 
     * @param headMap
     *            the head info.
     */
    public void setHttpHead(HashMap<String, String> headMap) {
        // Replaces any headers added before; the map is held, not copied, so later changes by the
        // caller show up in preprocessing().
        mHeadMap = headMap;
    }

    /**
     * want to set a few parameters to be transferred using http
     * <p>
     * it should be int string, or in the way of binary. the parameters will be
     * Converted and escaped when in the preprocessing().
     * </p>
     * 
     * @param key
     *            the key of param map.
     * @param value
     *            the value of param map.
     */
    public void addRequestParameter(String key, String value) {
        // Null keys or values are dropped silently; a repeated key replaces the earlier value.
        if ((key == null) || (value == null)) return;
        if (mRequestMap == null) {
            mRequestMap = new HashMap<String, String>();
        }
        mRequestMap.put(key, value);
    }

    /**
     * set the parameters
     * 
     * @param paraMap
     *            just set the parameters
     */
    public void setRequestParameter(HashMap<String, String> paraMap) {
        mRequestMap = paraMap;
    }

    @Override
    public void preprocessing() {
        // add judgment by the url address
        if (mUrlLst != null) {
            // Any non-null list, even one seeded by addUrl(), takes over mUrlStr: it is packed
            // into it and marked type 1 for the Parcel constructor.
            mUrlStr = CommDataConstant.changeUrlLstToUrlEncodeStr(mUrlLst,
                    "GBK");
            mUrlType = 1;
        } else {
            mUrlType = 0;
        }

        // with the judgment of the request parameter
        if (mRequestMap != null) {
            // Type 2 keeps the binary mode and encodes without a charset; any other type becomes 1
            // and uses mCharsetName. With no parameter map the type becomes 0 and mRequestStr
            // stays as given.
            if (mRequestTextType == 2) {
                // Answer binary-mode requests, the character set is not encoded
                mRequestStr = CommDataConstant.changeMapToStringWithURLEncoder(
                        mRequestMap);
            } else {
                // response to text request
                mRequestStr = CommDataConstant.changeMapToStringWithURLEncoder(
                        mRequestMap, mCharsetName);
                mRequestTextType = 1;
            }
        } else {
            mRequestTextType = 0;
        }

        // with the judgment of the HTTP header.
        if (mHeadMap != null) {
            // mHttpHead stays as it was when no header was added; isValidate() turns null into an
            // empty string.
            mHttpHead = CommDataConstant.changeMapToStringWithURLEncoder(
                    mHeadMap, "GBK");
        }
    }

    @Override
    public int isValidate() {
        if (mProtocol != CommDataConstant.REQUEST_PROTOCOL_HTTP) {
            return CommDataConstant.DATA_ERR_PROTOCOL;
        }
        if (mRequestType != CommDataConstant.REQUEST_TYPE_TEXT) {
            return CommDataConstant.DATA_ERR_REQUESTTYPE;
        }
        if (mUrlStr == null) {
            return CommDataConstant.DATA_ERR_NO_URL;
        }
        if ((mHttpMethodType != CommDataConstant.HTTP_METHOD_GET)
                && (mHttpMethodType != CommDataConstant.HTTP_METHOD_POST)) {
            return CommDataConstant.DATA_ERR_HTTPMETHOD;
        }
        if ((mRequestTextType != CommDataConstant.HTTP_TEXTTYPE_TEXT)
                && (mRequestTextType != CommDataConstant.HTTP_TEXTTYPE_URLENCODE)
                && (mRequestTextType != CommDataConstant.HTTP_TEXTTYPE_URLENCODE_NO)) {
            return CommDataConstant.DATA_ERR_HTTPTEXTTYPE;
        }

        if (mRequestStr == null) {
            mRequestStr = "";
        }
        if (mHttpHead == null) {
            mHttpHead = "";
        }
        return CommDataConstant.DATA_OK;
    }

    @Override
    public int compareTo(CommDataRequest another) {
        if (!(another instanceof CommDataRequestTextHttp))
            return 1;

        CommDataRequestTextHttp requestF = (CommDataRequestTextHttp) another;
        if ((requestF.mRequestMode != mRequestMode)
                || (requestF.mHttpMethodType != mHttpMethodType)
                || !requestF.mUrlStr.equals(mUrlStr)
                || (requestF.mUrlType != mUrlType)
                || !requestF.mRequestStr.equals(mRequestStr)
                || (requestF.mRequestTextType != mRequestTextType)
                || !requestF.mCharsetName.equals(mCharsetName)
                || !requestF.mHttpHead.equals(mHttpHead)) {
            return 1;
        }
        return 0;
    }

    @Override
    public Object clone() {
        CommDataRequestTextHttp request = (CommDataRequestTextHttp) super
                .clone();
        if (mUrlLst != null) {
            request.mUrlLst = (ArrayList<String>) mUrlLst.clone();
        }
        if (mHeadMap != null) {
            request.mHeadMap = (Map<String, String>) ((HashMap<String, String>) mHeadMap)
                    .clone();
        }
        if (mRequestMap != null) {
            request.mRequestMap = (Map<String, String>) ((HashMap<String, String>) mRequestMap)
                    .clone();
        }
        return request;
    }
}
