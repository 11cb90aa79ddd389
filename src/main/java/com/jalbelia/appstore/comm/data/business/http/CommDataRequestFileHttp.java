/*
 * Describes an HTTP file transfer request (download, upload, and the check, pause and cancel
 * commands) that is built in one process and rebuilt in another from a parcel. Callers fill the
 * URL list, header map and parameter list through the add methods. preprocessing then encodes
 * those collections into mUrlStr, mHttpHead and mRequestStr and records the URL type and text
 * type, because only strings and ints are written to the parcel. The Parcel constructor reverses
 * this by decoding the strings back into collections. isValidate checks method and command
 * combinations and turns null strings into empty ones, which compareTo needs because it calls
 * equals on them.
 */
package com.jalbelia.appstore.comm.data.business.http;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.comm.data.CommDataRequest;
import com.jalbelia.appstore.comm.data.CommLog;
import com.jalbelia.appstore.comm.data.business.CommDataRequestFile;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class CommDataRequestFileHttp extends CommDataRequestFile implements Cloneable
{
    /**
     * Extra URLs; when this is non-null, preprocessing encodes it into mUrlStr and sets mUrlType
     * to 1.
     */
    public ArrayList<String> mUrlLst     = null;
    public String            mUrlStr;
    /**
     * Header map; only its encoded form, mHttpHead, is written to the parcel.
     */
    public Map<String, String>           mHeadMap    = null;
    /**
     * Request parameters, each typed as a string or a file; only their encoded form in mRequestStr
     * is written to the parcel.
     */
    public ArrayList<RequestItem> mRequestLst = null;
    /**
     * 0 means mRequestStr is plain text. preprocessing sets 1 when a parameter list exists, but
     * keeps 2 if that was already set.
     */
    private int     mRequestTextType;
    private int     mRetryConnCount;
    /**
     * 0 when mUrlStr is a single URL, 1 when it holds an encoded URL list; it is set only by
     * preprocessing or read from a parcel.
     */
    private int     mUrlType;
    public int      mHttpMethodType;


    /**
     * Encoded header map built by preprocessing; isValidate turns null into an empty string.
     */
    private String  mHttpHead;

    /**
     * Sent as an int, 1 for true and 0 for false.
     */
    private boolean mBOffLineProcess;

    public CommDataRequestFileHttp(int requestCmd, String requestStr, String filePath,
    		String urlStr, int methodType)
    {
        super(CommDataConstant.REQUEST_PROTOCOL_HTTP, requestCmd, requestStr, filePath);
        this.mUrlStr = urlStr;
        this.mHttpMethodType = methodType;

        // A new request starts as plain text with 2 connection retries; mUrlType keeps its default
        // of 0 until preprocessing runs.
        this.mRequestTextType = 0;
        this.mRetryConnCount = 2;
    }

    public CommDataRequestFileHttp(Parcel source)
    {
        // Superclass fields come first, then this class's fields in the order writeToParcel writes
        // them.
        super(source);

        this.mUrlStr = source.readString();
        this.mHttpMethodType = source.readInt();
        this.mHttpHead = source.readString();

        this.mRequestTextType = source.readInt();
        this.mUrlType = source.readInt();
        this.mBOffLineProcess = source.readInt() == 1;
        this.mRetryConnCount = source.readInt();

        // url type 1: the url string holds an encoded url list
        if (this.mUrlType == 1)
        {
            this.mUrlLst = CommDataConstant.changeUrlencodeStrToUrlLst(this.mUrlStr, "GBK");
        }

        // Headers are always rebuilt from the encoded string, using the same fixed GBK charset
        // that preprocessing uses to encode them.
        this.mHeadMap = CommDataConstant.changeStringToMapWithURLDecoder(this.mHttpHead, "GBK");

        // text types 1 and 2: the request string holds an encoded parameter list
        if ((this.mRequestTextType == 1)
                || (this.mRequestTextType == 2))
        {
            // Decoded with the request's own charset, the same charset preprocessing used to
            // encode it.
            this.mRequestLst = changeUrlencodeStrToRequestLst(this.mRequestStr, this.mCharsetName);
        } else {
        	this.mRequestLst = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only strings and ints are written, so the URL list, header map and parameter list must
        // be encoded by preprocessing first, or they are lost in transit.
        super.writeToParcel(dest, flags);

        dest.writeString(this.mUrlStr);
        dest.writeInt(this.mHttpMethodType);
        dest.writeString(mHttpHead);

        dest.writeInt(mRequestTextType);
        dest.writeInt(mUrlType);
        dest.writeInt( this.mBOffLineProcess ? 1 : 0);
        dest.writeInt(mRetryConnCount);
    }

    public void setUrlStr(String urlStr)
    {
        this.mUrlStr = urlStr;
    }

    public String getUrlStr()
    {
        return this.mUrlStr;
    }

    public void setMethodType(int method)
    {
        this.mHttpMethodType = method;
    }

    public int getMethodType()
    {
        return this.mHttpMethodType;
    }

    public String getHttpHead()
    {
    	return mHttpHead;
    }

    public void setTextType(int type)
    {
        this.mRequestTextType = type;
    }

    public int getTextType()
    {
        return this.mRequestTextType;
    }

    public int getUrlType()
    {
        return mUrlType;
    }

    public int getRetryConnectCount()
    {
        return mRetryConnCount;
    }

    public void setRetryConnectCount(int value)
    {
        this.mRetryConnCount = value;
    }

    /**
     * Ignores null or empty URLs. The first URL added creates the list and seeds it with the
     * current mUrlStr, so the primary URL stays first: with mUrlStr "a", addUrl("b") gives [a, b].
     * If mUrlStr is null or empty, the added URL is the only entry.
     */
    public void addUrl(String url)
    {
        if ((url == null) || (url.length() == 0)) {
            return;
        }

        if (this.mUrlLst == null) {
            this.mUrlLst = new ArrayList<String>();

            if ((this.mUrlStr != null) && (this.mUrlStr.length() > 0)) {
                this.mUrlLst.add(this.mUrlStr);
            }
        }

        this.mUrlLst.add(url);
    }

    /**
     * Null keys or values are ignored; a repeated key replaces the earlier value.
     */
    public void addHttpHead(String key, String value)
    {
        if ((key == null) || (value == null))
        {
            return;
        }

        if (mHeadMap == null) {
            mHeadMap = new HashMap<String, String>();
        }

        mHeadMap.put(key, value);
    }

    /**
     * Replaces the whole map, including headers added earlier; passing null drops them all.
     */
    public void setHttpHead(HashMap<String, String> headMap)
    {
        this.mHeadMap = headMap;
    }

    /**
     * Appends rather than replaces, so a repeated key produces repeated parameters, kept in
     * insertion order.
     */
    public void addRequestStrParam(String key, String value)
    {
        if ((key == null) || (value == null))
         {
             return;
         }

        if (mRequestLst == null)
        {
            mRequestLst = new ArrayList<RequestItem>();
        }

        RequestItem request = new RequestItem(RequestItem.TYPE_STRING, key, value);
        mRequestLst.add(request);
    }

    /**
     * requestMap must not be null. Entries with a null value are skipped, and items are added in
     * the map's iteration order.
     */
    public void addRequestStrMap(HashMap<String, String> requestMap)
    {
        if (mRequestLst == null)
        {
            mRequestLst = new ArrayList<RequestItem>();
        }

        Iterator<Map.Entry<String,String>> mapIter = requestMap.entrySet().iterator();
        Map.Entry<String,String> ent = null;
        while(mapIter.hasNext()) {
            ent = mapIter.next();
            if (ent.getValue() != null)
             {
                 mRequestLst.add(new RequestItem(RequestItem.TYPE_STRING, ent.getKey(), ent.getValue()));
             }
        }
    }

    /**
     * Same rules as addRequestStrParam, but the item is typed as a file parameter.
     */
    public void addRequestFileParam(String key, String value)
    {
        if ((key == null) || (value == null))
         {
             return;
         }

        if (mRequestLst == null)
        {
            mRequestLst = new ArrayList<RequestItem>();
        }
        RequestItem request = new RequestItem(RequestItem.TYPE_FILE, key, value);
        mRequestLst.add(request);
    }

    /**
     * File version of addRequestStrMap, with the same skipping of null values.
     */
    public void addRequestFileMap(HashMap<String, String> requestMap)
    {
        if (mRequestLst == null)
        {
            mRequestLst = new ArrayList<RequestItem>();
        }

        Iterator<Map.Entry<String,String>> mapIter = requestMap.entrySet().iterator();
        Map.Entry<String,String> ent = null;
        while(mapIter.hasNext()) {
            ent = mapIter.next();
            if (ent.getValue() != null)
             {
                 mRequestLst.add(new RequestItem(RequestItem.TYPE_FILE, ent.getKey(), ent.getValue()));
             }
        }
    }

    /**
     * Replaces any parameters added so far.
     */
    public void setRequestParameter(ArrayList<RequestItem> requestLst)
    {
        this.mRequestLst = requestLst;
    }

    public void setOffLineProcess(boolean bOffLine)
    {
    	mBOffLineProcess = bOffLine;
    }

    public boolean getOffLineProcess()
    {
    	return mBOffLineProcess;
    }

    /**
     * Encodes each item as type=key=value and joins the items with &. URLEncoder escapes '=' and
     * '&' inside each part, so changeUrlencodeStrToRequestLst can split the result back. For
     * example, a string item with key "a b" and value "x=y" becomes "str=a+b=x%3Dy". Returns null
     * for a null list and an empty string for an empty list. An unsupported charset also returns
     * null and discards what was already built.
     */
    public String changeRequestListToUrlencodeStr(ArrayList<RequestItem> requestLst, String charsetName)
    {
    	String retStr = null;

        if (requestLst == null)
        {
            return retStr;
        }

        StringBuffer strBuf = new StringBuffer();

        for (int i = 0; i < requestLst.size(); i++)
        {
        	RequestItem request = requestLst.get(i);
        	if (strBuf.length() > 0)
        	{
        		strBuf.append("&");
        	}
        	try {
        		strBuf.append(URLEncoder.encode(request.type, charsetName));
        		strBuf.append("=");
        		strBuf.append(URLEncoder.encode(request.key, charsetName));
        		strBuf.append("=");
        		strBuf.append(URLEncoder.encode(request.value, charsetName));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return retStr;
            }
        }
        retStr = strBuf.toString();
    	return retStr;
    }

    /**
     * Like the method above but without the type, giving key=value pairs; because the type is
     * dropped, changeUrlencodeStrToRequestLst cannot decode this form.
     */
    public String changeRequestListToUrlencodeStrNoType(ArrayList<RequestItem> requestLst, String charsetName)
    {
    	String retStr = null;

        if (requestLst == null)
        {
            return retStr;
        }

        StringBuffer strBuf = new StringBuffer();

        for (int i = 0; i < requestLst.size(); i++)
        {
        	RequestItem request = requestLst.get(i);
        	if (strBuf.length() > 0)
        	{
        		strBuf.append("&");
        	}
        	try {
                strBuf.append(URLEncoder.encode(request.key, charsetName));
            	strBuf.append("=");
            	strBuf.append(URLEncoder.encode(request.value, charsetName));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return retStr;
            }
        }
        retStr = strBuf.toString();
    	return retStr;
    }

    /**
     * Joins key=value pairs without any encoding, so the output only splits back correctly when no
     * key or value contains '&' or '='.
     */
    public String changeRequestListToUrlencodeStrNoType(ArrayList<RequestItem> requestLst)
    {
    	String retStr = null;

        if (requestLst == null)
        {
            return retStr;
        }

        StringBuffer strBuf = new StringBuffer();

        for (int i = 0; i < requestLst.size(); i++)
        {
        	RequestItem request = requestLst.get(i);
        	if (strBuf.length() > 0)
        	{
        		strBuf.append("&");
        	}
            strBuf.append(request.key);
        	strBuf.append("=");
        	strBuf.append(request.value);
        }
        retStr = strBuf.toString();
    	return retStr;
    }

    /**
     * Reverses changeRequestListToUrlencodeStr. Returns null, not an empty list, for null input,
     * blank input, or input in which no segment parses.
     */
    public ArrayList<RequestItem> changeUrlencodeStrToRequestLst(String mapStr, String charsetname)
    {
    	ArrayList<RequestItem> requestLst = null;

    	if (mapStr == null || mapStr.trim().length() == 0)
    	{
    		return requestLst;
    	}

    	requestLst = new ArrayList<RequestItem>();

        String[] heads = mapStr.split("&");
        for (String s : heads)
        {
        	// A limit of -1 keeps trailing empty parts, so "str=k=" still gives three parts with
        	// an empty value; a segment with any other number of parts is dropped silently.
        	String[] ent = s.split("=", -1);
        	if(ent.length==3)
        	{
                try {
                	String type = URLDecoder.decode(ent[0], charsetname);
                	String leftStr = URLDecoder.decode(ent[1], charsetname);
                	String rightStr = URLDecoder.decode(ent[2], charsetname);
                	requestLst.add(new RequestItem(type, leftStr, rightStr));
                } catch (UnsupportedEncodingException e) {
                	e.printStackTrace();
                	// An unsupported charset stops parsing but keeps the items already decoded.
                	break;
                }
        	}
        }
        if (requestLst != null && requestLst.size() == 0) {
        	requestLst = null;
        }
        return requestLst;
    }

    /**
     * Must run before writeToParcel. It overwrites mUrlStr and mRequestStr with encoded forms
     * built from the list fields, so calling it again re-encodes from those lists.
     */
    @Override
    public void preprocessing()
    {
        if (this.mUrlLst != null)
        {
            // The URL list always uses GBK, whatever mCharsetName is, matching the decoding in the
            // Parcel constructor.
            this.mUrlStr = CommDataConstant.changeUrlLstToUrlEncodeStr(this.mUrlLst, "GBK");
            this.mUrlType = 1;
        }
        else
        {
            this.mUrlType = 0;
        }

        if (this.mRequestLst != null)
        {
            this.mRequestStr = changeRequestListToUrlencodeStr(this.mRequestLst, this.mCharsetName);
            // Type 2 already marks an encoded list, so only other values are switched to 1.
            if( this.mRequestTextType != 2)
            {
                this.mRequestTextType = 1;
            }
        }
        else
        {
            // With no parameter list, mRequestStr is sent as plain text.
            this.mRequestTextType = 0;
        }
        if (this.mHeadMap != null)
        {
        	// A null map leaves mHttpHead unchanged.
        	this.mHttpHead = CommDataConstant.changeMapToStringWithURLEncoder(this.mHeadMap,"GBK");
        }
    }

    /**
     * Returns the error code of the first check that fails, or DATA_OK. On success it also
     * replaces a null request string, header string or file path with an empty string.
     */
    @Override
    public int isValidate()
    {
        if (this.mProtocol != CommDataConstant.REQUEST_PROTOCOL_HTTP)
        {
        	CommLog.v("param err: check: CommDataRequestFileHttp:mProtocol");
            return CommDataConstant.DATA_ERR_PROTOCOL;
        }

        if (this.mRequestType != CommDataConstant.REQUEST_TYPE_FILE)
        {
        	CommLog.v("param err: check: CommDataRequestFileHttp:mRequestType");
            return CommDataConstant.DATA_ERR_REQUESTTYPE;
        }
        if (this.mUrlStr == null)
        {
        	CommLog.v("param err: check: CommDataRequestFileHttp:mUrlStr is null");
            return CommDataConstant.DATA_ERR_NO_URL;
        }

        // method 0 is GET, method 1 is POST; output mode 0 writes to a file, 1 to a buffer
        if (this.mHttpMethodType == CommDataConstant.HTTP_METHOD_GET)
        {
            // The check, cancel and pause commands skip the output checks entirely.
            if ((mRequestCmd != CommDataConstant.REQUEST_FILE_DOWNLOAD_CHECK)
                    && (mRequestCmd != CommDataConstant.REQUEST_FILE_DOWNLOAD_CANCEL)
                    && (mRequestCmd != CommDataConstant.REQUEST_FILE_DOWNLOAD_PAUSE)
                    )
            {
                // A download that writes to a file needs a file path; any output mode other than
                // file or buffer is rejected.
                if (mRequestCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD)
                {
                    if (this.mOutputMode == CommDataConstant.REQUEST_FILE_OUTPUT_FILE)
                    {
                        if (this.mFilePath == null)
                        {
                        	CommLog.v("param err: check: CommDataRequestFileHttp:mFilePath is null");
                            return CommDataConstant.DATA_ERR_FILE_NOTPROVIDE;
                        }
                    }
                    else if (this.mOutputMode != CommDataConstant.REQUEST_FILE_OUTPUT_BUFF)
                    {
                    	CommLog.v("param err: check: CommDataRequestFileHttp:mOutputMode is not file or buff");
                        return CommDataConstant.DATA_ERR_DOWNLOAD_OUTPUT;
                    }
                }
                else {
                	// GET has no upload, so any other command is rejected here.
                	CommLog.v("param err: check: CommDataRequestFileHttp get mode not suport uploadfile");
                    return CommDataConstant.DATA_ERR_HTTPMETHODCMD;
                }
            }
        } else if (this.mHttpMethodType == CommDataConstant.HTTP_METHOD_POST) {
            if ((mRequestCmd != CommDataConstant.REQUEST_FILE_DOWNLOAD_CHECK)
                    && (mRequestCmd != CommDataConstant.REQUEST_FILE_DOWNLOAD_CANCEL)
                    && (mRequestCmd != CommDataConstant.REQUEST_FILE_DOWNLOAD_PAUSE))
            {
                if (mRequestCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD)
                {
                    if (this.mOutputMode == CommDataConstant.REQUEST_FILE_OUTPUT_FILE)
                    {
                        if (this.mFilePath == null)
                        {
                        	CommLog.v("param err: check: CommDataRequestFileHttp:mFilePath is null");
                            return CommDataConstant.DATA_ERR_FILE_NOTPROVIDE;
                        }
                    }
                    else if (this.mOutputMode != CommDataConstant.REQUEST_FILE_OUTPUT_BUFF)
                    {
                    	CommLog.v("param err: check: CommDataRequestFileHttp:mOutputMode is not file or buff");
                        return CommDataConstant.DATA_ERR_DOWNLOAD_OUTPUT;
                    }
                }
                else if(mRequestCmd != CommDataConstant.REQUEST_FILE_UPLOAD) {
                	CommLog.v("param err: check: CommDataRequestFileHttp:mRequestCmd is not download or upload");
                    return CommDataConstant.DATA_ERR_REQUESTCMD;
                }
            }
        } else {
        	CommLog.v("param err: check: CommDataRequestFileHttp:mHttpMethodType is not get or post ");
            return CommDataConstant.DATA_ERR_HTTPMETHOD;
        }

        // Any text type other than the three known ones is rejected.
        if ((this.mRequestTextType != CommDataConstant.HTTP_TEXTTYPE_TEXT)
                && (this.mRequestTextType != CommDataConstant.HTTP_TEXTTYPE_URLENCODE)
                && (this.mRequestTextType != CommDataConstant.HTTP_TEXTTYPE_URLENCODE_NO))
        {
        	CommLog.v("param err: check: CommDataRequestFileHttp:mRequestTextType is not text or urlencode");
            return CommDataConstant.DATA_ERR_HTTPTEXTTYPE;
        }

        // These defaults let compareTo call equals on the request string, header string and file
        // path without null checks.
        if (this.mRequestStr == null)
        {
            this.mRequestStr = "";
        }

        if (this.mHttpHead == null)
        {
            this.mHttpHead = "";
        }

        if (this.mFilePath == null)
        {
            this.mFilePath = "";
        }

        return CommDataConstant.DATA_OK;
    }

    /**
     * This is an equality test, not an ordering. It returns 0 when the other request is an HTTP
     * file request with the same mode, method, command, URL, URL type, request string, text type,
     * charset, header string, output mode and offline flag, and 1 otherwise. Both requests should
     * have passed isValidate, so the compared strings are non-null. For example, two buffered
     * downloads of the same URL match even when their file paths differ.
     */
    @Override
    public int compareTo(CommDataRequest request)
    {
        if (request instanceof CommDataRequestFileHttp)
        {
            CommDataRequestFileHttp requestF = (CommDataRequestFileHttp) request;

            if ((requestF.mRequestMode == this.mRequestMode)
                    && (requestF.mHttpMethodType == this.mHttpMethodType)
                    && (requestF.mRequestCmd == this.mRequestCmd) && (requestF.mUrlStr.equals(this.mUrlStr))
                    && (requestF.mUrlType == this.mUrlType) && (requestF.mRequestStr.equals(this.mRequestStr))
                    && (requestF.mRequestTextType == this.mRequestTextType)
                    && (requestF.mCharsetName.equals(this.mCharsetName))
                    && (requestF.mHttpHead.equals(this.mHttpHead))
                    && (requestF.mOutputMode == this.mOutputMode)
                    && (requestF.mBOffLineProcess == mBOffLineProcess)) {
                // downloads into a file only match when the target path is the same
                if( (this.mRequestCmd != 1) || (this.mOutputMode != 0)
                		|| ( requestF.mFilePath.equals(this.mFilePath)))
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
        // After the superclass copy, the collections are copied so that add calls on the clone do
        // not change the original. The URL list and header map are copied shallowly and share
        // their strings; the parameter list is rebuilt from cloned items.
        CommDataRequestFileHttp o = (CommDataRequestFileHttp) super.clone();
        if (this.mUrlLst != null)
        {
            o.mUrlLst = ((ArrayList) this.mUrlLst.clone());
        }

        if (this.mHeadMap != null)
        {
            o.mHeadMap = ((HashMap<String, String>) ((HashMap) this.mHeadMap).clone());
        }

        if (mRequestLst != null)
        {
            o.mRequestLst = new ArrayList<RequestItem>();
            for(int i=0; i< mRequestLst.size(); i++)
            {
            	o.mRequestLst.add((RequestItem)mRequestLst.get(i).clone());
            }
        }

        return o;
    }

    /**
     * One request parameter: its type (TYPE_STRING or TYPE_FILE), key and value. The fields are
     * final, so an item never changes after construction.
     */
    public static class RequestItem implements Cloneable
    {
        public static final String TYPE_STRING = "str";
        public static final String TYPE_FILE = "file";

    	public final String type;
        public final String key;
        public final String value;

        /**
         * Package-private, so code outside this package adds items through the add methods.
         */
        RequestItem(String type, String key, String value)
        {
        	this.type = type;
            this.key = key;
            this.value = value;
        }

        @Override
        protected Object clone()
        {
        	RequestItem item = null;
        	try {
                // The class implements Cloneable, so Object.clone does not throw here; the copy
                // shares the three immutable strings.
                item = (RequestItem) super.clone();
            } catch (CloneNotSupportedException e) {
               e.printStackTrace();
            }
            return item;
        }
    }

    /**
     * Android looks up this static field by name to rebuild instances through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<CommDataRequestFileHttp> CREATOR = new Parcelable.Creator<CommDataRequestFileHttp>()
      {
        public CommDataRequestFileHttp createFromParcel(Parcel in)
        {
            return new CommDataRequestFileHttp(in);
        }

        public CommDataRequestFileHttp[] newArray(int size)
        {
            return new CommDataRequestFileHttp[size];
        }
      };
}
