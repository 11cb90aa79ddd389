/*
 * Runs one file-oriented HTTP request for the comm service. It builds a GET or POST from a
 * CommDataRequestFileHttp and streams the response body either into a temporary file, which is
 * renamed onto the target path, or into a byte array. Every outcome becomes a reply message posted
 * to mReplyH. A download can resume: addExtraHeaders loads the saved record from
 * mDownloadCheckTool into mProgressSize and mTotalSize and sends a Range header, and entityToFile
 * then seeks to that offset; each end state writes or deletes that record. Uploads go out as a
 * multipart body, and progress in both directions reaches the client through ProcessFileListen.
 */
package com.jalbelia.appstore.comm.service.http;

import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.jalbelia.appstore.comm.client.CommPublic;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.comm.data.CommLog;
import com.jalbelia.appstore.comm.data.business.http.CommDataRequestFileHttp;
import com.jalbelia.appstore.comm.data.business.http.CommDataRespondFileHttp;
import com.jalbelia.appstore.comm.service.CommServiceRequestWrap;
import com.jalbelia.appstore.comm.service.CommServiceRespondWrap;
import com.jalbelia.appstore.comm.util.PoolingByteArrayOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Fills in the ConnHttpAssist hooks for file requests: building the request, handling the
 * response, rotating the URL, the retry count and cancel handling.
 */
public class ConnHttpAssistFile extends ConnHttpAssist {
    protected CommDataRequestFileHttp mRequest = null;                      // 请求
    /**
     * Index into mUrlLst. Only nextUrl moves it, always forward, and nothing here resets it.
     */
    private int mUrlIndex = 0;                                              // 用于记录当前请求到哪个url
    /**
     * Written only inside the synchronized createHttpRequest. volatile plus that lock let
     * ConnHttpFileCancel see the request currently being sent.
     */
    protected volatile HttpUriRequest mHttpRequest = null;                  // client的httprequest
    /**
     * Resume counters for file downloads. Both at zero means no resume. A nonzero mTotalSize tells
     * entityToFile that the request carried a Range header starting at mProgressSize.
     */
    private long mProgressSize = 0;                                        // 目前已经下载的大小
    private long mTotalSize = 0;                                          // 总共的下载大小

    /**
     * Downloads are written to the target path plus this suffix, and renamed only once complete. A
     * partial body therefore never sits at the target path, e.g. "a.apk" is filled as "a.apk.tmp".
     */
    public static final String TEMP_EXTRANAME = ".tmp";                       // 下载的临时文件扩展名

    /**
     * The wrapper must hold a CommDataRequestFileHttp or the cast throws. Registering the cancel
     * listener here lets a cancel abort the live request later.
     */
    ConnHttpAssistFile(CommServiceRequestWrap requestW) {
        super(requestW);
        mRequest = (CommDataRequestFileHttp) requestW.mRequest;
        requestW.setCancelListen(new ConnHttpFileCancel());
    }
    @Override
    public int getRetryConnCount() {
        return mRequest.getRetryConnectCount();
    }

    /**
     * Returns null when the URL type is unknown or the index has run past the list.
     * createHttpRequest then builds no request.
     */
    public String getCurrUrl() {
        if(mRequest.getUrlType() == CommDataConstant.HTTP_URLTYPE_SIG) {
            return mRequest.mUrlStr;
        } else if((mRequest.getUrlType() == CommDataConstant.HTTP_URLTYPE_MUL) && (mUrlIndex < mRequest.mUrlLst.size())) {
            return mRequest.mUrlLst.get(mUrlIndex);
        }
        return null;
    }

    @Override
    public boolean nextUrl() {
        if(mRequest.getUrlType() == CommDataConstant.HTTP_URLTYPE_SIG) {
            return false;    // 没有下一个url
        } else if((mRequest.getUrlType() == CommDataConstant.HTTP_URLTYPE_MUL)) {
            if((mUrlIndex+1) < mRequest.mUrlLst.size()) {
                mUrlIndex++;
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean cancelRequestProcess() {
        if(mRequestW.isCancelRequest()) {
            if((mRequest.mRequestCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD) && (mRequest.mOutputMode == CommDataConstant.REQUEST_FILE_OUTPUT_FILE)) {
                if (mRequestW.mBSaveProgress) {
                    processRequestNoResult(CommDataConstant.RETURN_SUCC_PAUSE);
                } else {
                    if(mDownloadCheckTool != null) {
                        mDownloadCheckTool.deleteRequestRecord(mRequestW);
                    }
                    // The counters must be zeroed before the reply, because processRequestNoResult
                    // sends mProgressSize and mTotalSize as they stand.
                    mTotalSize = 0;
                    mProgressSize = 0;
                    processRequestNoResult(CommDataConstant.RETURN_SUCC_CANCEL);
                }
            } else {
                processRequestNoResult(CommDataConstant.RETURN_SUCC_CANCEL);
            }
            return true;
        }
        return false;
    }

    @Override
    public synchronized HttpUriRequest createHttpRequest() throws IllegalArgumentException {
        String url = getCurrUrl();
        if (url == null) {
            mHttpRequest = null;
            return null;
        }

        HttpUriRequest req = null;
        switch (mRequest.mHttpMethodType) {
            // Method type 1 builds a POST with a body and 0 builds a GET with the query in the
            // URL. Any other value clears mHttpRequest and returns null.
            case 1:
                req = new HttpPost(url);
                // Caller headers go first. setHeader replaces values of the same name, so the
                // Accept-Encoding and Range headers set by addExtraHeaders win over them.
                addHeaders(req);
                addExtraHeaders(req);
                addContentEntityToRequestForPost((HttpEntityEnclosingRequestBase) req);
                mHttpRequest = req;
                break;
            case 0:
                String urlWithQuery = getUrlWithQueryForGet(url);
                req = new HttpGet(urlWithQuery);
                addHeaders(req);
                addExtraHeaders(req);
                mHttpRequest = req;
                break;
            default:
                mHttpRequest = null;
                return null;
        }
        return req;
    }

    @Override
    public void processRequestNoResult(int returnCode) {
        if(returnCode == CommDataConstant.RETURN_SUCC_LAUNCH) {
            mRequestW.setState(CommServiceRequestWrap.STATE_ONING);
        } else {
            mRequestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
        }

        replyRequest(returnCode, 0, null, "", mProgressSize, mTotalSize, null);
    }

    @Override
    public void processUnexpectRespond(int statusCode, Map<String, String> head, HttpEntity entity) {
        String respondstr = "";

        if(entity != null) {
					    // false suppresses progress replies while the error body is read.
					    OutputBuffReturn ob = entityToBytes(entity, false);
		          if(ob.mReturnCode == CommDataConstant.RETURN_SUCC_COMPLETE) {
                try {
                    respondstr = new String(ob.mBuff, mRequest.mCharsetName);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        mRequestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
        replyRequest(CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL, statusCode, head, respondstr, mProgressSize, mTotalSize, null);

    }

    @Override
    public int processRespond(int statusCode, Map<String, String> head, HttpEntity entity) {
        if (mRequest.mRequestCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD) {


					if (entity == null) {
					    return PROCESS_RESPOND_NEEDCHECK;
					}
	
					if (mRequest.mOutputMode == CommDataConstant.REQUEST_FILE_OUTPUT_FILE) {
				        // entityToFile updates mProgressSize and mTotalSize, so the replies below
				        // report the final byte counts.
				        int ret = entityToFile(entity);
				        if (ret == CommDataConstant.RETURN_SUCC_COMPLETE) {
										mRequestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
				            replyRequest(CommDataConstant.RETURN_SUCC_COMPLETE, statusCode, head, "", mProgressSize, mTotalSize, null);
				        } else if (ret == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
				        	// 网络io异常，需重试
				            return PROCESS_RESPOND_NEEDCHECK;
				        } else {
				        	// 未知异常，直接返回
										mRequestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
										replyRequest(ret, statusCode, head, "", mProgressSize, mTotalSize, null);
				        }
				    } else if (mRequest.mOutputMode == CommDataConstant.REQUEST_FILE_OUTPUT_BUFF) {
				        // true turns on progress replies for the buffer download. The final reply
				        // carries the bytes and zero counters.
				        OutputBuffReturn ob = entityToBytes(entity, true);
				        if (ob.mReturnCode == CommDataConstant.RETURN_SUCC_COMPLETE) {
										mRequestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
				            replyRequest(CommDataConstant.RETURN_SUCC_COMPLETE, statusCode, head, "", 0, 0, ob.mBuff);
				        } else if (ob.mReturnCode == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
				        	// 网络io异常，需重试
				            return PROCESS_RESPOND_NEEDCHECK;       		
				        } else {
				        	// 未知异常，直接返回
										mRequestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
										replyRequest(ob.mReturnCode, statusCode, head, "", 0, 0, null);
				        }
				    }

        } else if (mRequest.mRequestCmd == CommDataConstant.REQUEST_FILE_UPLOAD) {

            // For uploads the response body is decoded as text. Even if reading it fails, the
            // upload is reported complete, with empty text.
            String respondstr = "";
            if(entity != null) {
						    OutputBuffReturn ob = entityToBytes(entity, false);
			          if(ob.mReturnCode == CommDataConstant.RETURN_SUCC_COMPLETE) {
		                try {
		                    respondstr = new String(ob.mBuff, mRequest.mCharsetName);
		                } catch (UnsupportedEncodingException e) {
		                    e.printStackTrace();
		                }
		            }
            }

            mRequestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
            replyRequest(CommDataConstant.RETURN_SUCC_COMPLETE, statusCode, head, respondstr, 0, 0, null);
        }

        return PROCESS_RESPOND_COMPLETE;
    }

    /**
     * A null map adds nothing.
     */
    private void addHeaders(HttpUriRequest req) {
        if(mRequest.mHeadMap != null) {
            for (String key : mRequest.mHeadMap.keySet()) {
                req.setHeader(key, mRequest.mHeadMap.get(key));
            }
        }
    }

    private void addExtraHeaders(HttpUriRequest req) {
 
        // Resume needs a check tool and a download to a file. When the saved record has a nonzero
        // progress and total, both are loaded and the Range starts at the progress, e.g. 4096
        // saved gives "bytes=4096-". entityToFile then expects a body of only the remaining bytes.
        if (mDownloadCheckTool != null && mRequest.mRequestCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD && mRequest.mOutputMode == CommDataConstant.REQUEST_FILE_OUTPUT_FILE) {  // 使用了断点传送，若是post方式，则仍然作为普通的http
		        // Identity encoding keeps Content-Length and Range offsets counted in the same
		        // bytes that are written to the file.
		        req.setHeader("Accept-Encoding", "identity");      // 在使用分段下载时，需要制定压缩方式，或禁止gzip压缩
		        CommServiceRespondWrap checkrespw = mDownloadCheckTool.checkRequest(mRequestW);  // 查询当前的请求的下载记录
		        CommDataRespondFileHttp checkresp = (CommDataRespondFileHttp) checkrespw.mRespond;
		        if (checkresp.mProgress != 0 && checkresp.mTotalSize != 0) {
		            mProgressSize = checkresp.mProgress;
		            mTotalSize = checkresp.mTotalSize;
		            req.setHeader("Range", "bytes=" + checkresp.mProgress + "-");
		        } else {
		            mProgressSize = 0;
		            mTotalSize = 0;
		        }
 
        } else {
            // Every other request starts from zero counters, so entityToFile treats it as a fresh
            // download and replies report no resume.
            mProgressSize = 0;
            mTotalSize = 0;
        }
    }

    /**
     * Only urlencoded text types with a request list change the URL. URLENCODE passes the charset
     * to the encoder and URLENCODE_NO does not. An empty or null result leaves the URL unchanged;
     * otherwise url becomes url + "?" + "a=1&b=2".
     */
    private String getUrlWithQueryForGet(String url) {
        if((mRequest.mRequestLst != null) && (mRequest.getTextType() == CommDataConstant.HTTP_TEXTTYPE_URLENCODE || mRequest.getTextType() == CommDataConstant.HTTP_TEXTTYPE_URLENCODE_NO)) {
            String listString = null;
            if(mRequest.getTextType() == CommDataConstant.HTTP_TEXTTYPE_URLENCODE) {
                listString = mRequest.changeRequestListToUrlencodeStrNoType(mRequest.mRequestLst, mRequest.mCharsetName);
            } else if(mRequest.getTextType() == CommDataConstant.HTTP_TEXTTYPE_URLENCODE_NO) {
                listString = mRequest.changeRequestListToUrlencodeStrNoType(mRequest.mRequestLst);
            }
            if(listString != null && listString.length() > 0) {
                url = url + "?" + listString;
            }
        }
        return url;
    }

    /**
     * A download POST gets a single text or form body chosen by text type. An upload gets a
     * multipart body. Any other command sends an empty POST.
     */
    private void addContentEntityToRequestForPost(HttpEntityEnclosingRequestBase httpRequest) {
        if (mRequest.mRequestCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD) {
            // A text body is set only when the string is non-empty. If the charset is rejected,
            // the trace is printed and no entity is set.
            if(mRequest.getTextType() == CommDataConstant.HTTP_TEXTTYPE_TEXT && mRequest.mRequestStr.length() > 0) {
                try {
                    StringEntity se = new StringEntity(mRequest.mRequestStr, mRequest.mCharsetName);
                    se.setContentType("text/plain; charset=" + mRequest.mCharsetName);   // detault is text/plain; charset=ISO-8859-1
                    httpRequest.setEntity(se);
                } catch (java.nio.charset.UnsupportedCharsetException e) {
                    e.printStackTrace();
                }
            } else if(mRequest.getTextType() == CommDataConstant.HTTP_TEXTTYPE_URLENCODE && mRequest.mRequestLst != null) {
                String result = mRequest.changeRequestListToUrlencodeStrNoType(mRequest.mRequestLst, mRequest.mCharsetName);
                if (result != null && result.length() > 0) {
                    try {
                        StringEntity se = new StringEntity(result, mRequest.mCharsetName);
                        se.setContentType("application/x-www-form-urlencoded; charset=" + mRequest.mCharsetName);   // 如果是浏览器提交form，则该字符串
                        httpRequest.setEntity(se);
                    } catch (java.nio.charset.UnsupportedCharsetException e) {
                        e.printStackTrace();
                    }
                }
            } else if(mRequest.getTextType() == CommDataConstant.HTTP_TEXTTYPE_URLENCODE_NO && mRequest.mRequestLst != null) {
                String result = mRequest.changeRequestListToUrlencodeStrNoType(mRequest.mRequestLst);
                if (result != null && result.length() > 0) {
                    try {
                        StringEntity se = new StringEntity(result, mRequest.mCharsetName);
                        se.setContentType("text/plain; charset=" + mRequest.mCharsetName);   // detault is text/plain; charset=ISO-8859-1
                        httpRequest.setEntity(se);
                    } catch (java.nio.charset.UnsupportedCharsetException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if(mRequest.mRequestCmd == CommDataConstant.REQUEST_FILE_UPLOAD ) {
            // The listener is created first so the multipart entity can report upload progress.
            // Its total is set only after all parts are added, because getContentLength depends on
            // them.
            ProcessFileListen listen = new ProcessFileListen();
            CustomMultipartEntity multiContent = new CustomMultipartEntity(listen);

            if(mRequest.mRequestLst != null) {
                for(int i=0; i<mRequest.mRequestLst.size(); i++) {
                    CommDataRequestFileHttp.RequestItem item = mRequest.mRequestLst.get(i);
                    // String items become StringBody parts and file items become FileBody parts
                    // read from the path held in value. Items of any other type are skipped.
                    if(item.type.equals(CommDataRequestFileHttp.RequestItem.TYPE_STRING)) {      // 字符串
                        try {
                            StringBody sb = new StringBody(item.value, Charset.forName(mRequest.mCharsetName));
                            multiContent.addPart(item.key, sb);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else if(item.type.equals(CommDataRequestFileHttp.RequestItem.TYPE_FILE)) {    // 文件
                        FileBody fileBody = new FileBody(new File(item.value));
                        multiContent.addPart(item.key, fileBody);
                    }
                }
            }

            long length =multiContent.getContentLength();
            listen.setTotalSize(length);

            httpRequest.setEntity(multiContent);
        }
    }

    /**
     * Reads the whole body into memory and never throws; it returns a code and the buffer. With a
     * known length, chunks are copied straight into an array of exactly that size. With an unknown
     * length (zero or less), the pooled stream grows as data arrives.
     */
    protected OutputBuffReturn entityToBytes(HttpEntity entity, boolean bProcess) {
        PoolingByteArrayOutputStream bytes = null;
        InputStream is = null;
        byte[] buffer = null;
        byte[] outbytes = null;
        try {
            is = entity.getContent();
            if (is == null) {
            	CommLog.v("err: entityToBytes entity.getContent is null request id: " + mRequestW.mRequest.mId + "from client: " + mRequestW.mHostName);
                return new OutputBuffReturn(CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL, null);
            }
            long loadsize = 0;
            long totalsize = entity.getContentLength();
            
            // Bodies over 20 MB are refused before anything is read. An unknown length of -1
            // passes this check.
            if(totalsize > 20 * 1024 * 1024) {      // 大于20M就不再转为bytes存储
            	CommLog.v("err: entityToBytes totalSize too large: " + totalsize + " id: " + mRequestW.mRequest.mId + "from client: " + mRequestW.mHostName);
                return new OutputBuffReturn(CommDataConstant.RETURN_ERR_BUFF_TOOLARGE, null);
            }
            
            bytes = new PoolingByteArrayOutputStream(mPool, (int) totalsize);
            ProcessFileListen listen = new ProcessFileListen();
            listen.setTotalSize(totalsize);
            if (totalsize > 0) {
                outbytes = new byte[(int) totalsize];
            }
            
            // The 1024-byte pooled chunk buffer is always returned in the finally block.
            buffer = mPool.getBuf(1024);
            int l;
            while ((l = is.read(buffer)) != -1) {
                if(totalsize > 0 ) {   // 在确定长度的情况下，不在用bytearrayoutputstream而是直接使用bytearray
                    if((loadsize+l) <= totalsize) {
                        System.arraycopy(buffer, 0, outbytes, (int)loadsize, l);
                    } else {
                        Log.e("Comm", "entityToBytes loadSize+count > totalSize: " + loadsize + l + " >  " + totalsize);
                    }
                } else {
                    bytes.write(buffer, 0, l);
                }
                // loadsize counts every byte read, including chunks that were not copied because
                // they would run past the declared length.
                loadsize = loadsize + l;

                if(bProcess) {
                    listen.transferred(loadsize);
                }
            }
            
            if(totalsize > 0) {
                return new OutputBuffReturn(CommDataConstant.RETURN_SUCC_COMPLETE, outbytes);
            } else {
                return new OutputBuffReturn(CommDataConstant.RETURN_SUCC_COMPLETE, bytes.toByteArray());
            }
        } catch (IOException e) {
        	CommLog.v("err: entityToBytes throw ioexception request id: " + mRequestW.mRequest.mId + "from client: " + mRequestW.mHostName);
            if(mRequestW.isCancelRequest()) {
                return new OutputBuffReturn(CommDataConstant.RETURN_SUCC_CANCEL, null);
            }
            return new OutputBuffReturn(CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL, null);
        } finally {
            // Runs on every path, including the early returns, to release the connection and the
            // pooled stream.
            try {
                entity.consumeContent();
                if (bytes != null) bytes.close();
            } catch (IOException e) {
            	CommLog.v("error: occured when calling consumingContent or bytes.close request id: " + mRequestW.mRequest.mId + "from client: " + mRequestW.mHostName);
            }

            mPool.returnBuf(buffer);
        }
    }

    /**
     * Writes the body into the temp file, resuming at mProgressSize when a resume is set up. On a
     * complete body it renames the temp file onto mRequest.mFilePath. It returns a result code and
     * leaves mProgressSize, mTotalSize and the saved record matching what is now on disk.
     */
    private int entityToFile(HttpEntity entity) {
        File file = new File(getTempFilePath(mRequest.mFilePath));
        File parentFile = file.getParentFile();
        String parentPath = file.getParent();
        // Checking for the directory and creating it happen under one lock, so concurrent
        // downloads into the same directory do not race on mkdirs. A path with no parent fails at
        // once.
        if(parentFile != null) {
        	synchronized (sCreateDirLock) {
                if(!parentFile.exists() && !parentFile.mkdirs()) {
                    CommLog.v("err: entityToFile mkdirs id: " + mRequestW.mRequest.mId + "from client: " + mRequestW.mHostName);
                    return CommDataConstant.RETURN_ERR_CREATE_FILE_FAIL;
                }
            }
        } else {
        	CommLog.v("err: entityToFile parentFile == null id: " + mRequestW.mRequest.mId + "from client: " + mRequestW.mHostName);
            return CommDataConstant.RETURN_ERR_CREATE_FILE_FAIL;
        }

        RandomAccessFile rw = null;
        long totalsize = 0;
        long loadsize = 0;

        InputStream is = null;
        byte[] buffer = null;
        int returnCode;
        try {
            is = entity.getContent();
            if (is == null) {
            	CommLog.v("err: entityToFile entity.getContent is null id: " + mRequestW.mRequest.mId + "from client: " + mRequestW.mHostName);
                return CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL;
            }
            totalsize = entity.getContentLength();
            loadsize = 0;

            ProcessFileListen listen = new ProcessFileListen();
            // "rw" mode opens an existing temp file without truncating it, which is what lets a
            // resume keep the bytes already saved.
            rw = new RandomAccessFile(file, "rw");
            if(mTotalSize != 0) {     // 断点传输
                // A range reply must carry exactly the remaining bytes: with 4096 of 10000 saved,
                // Content-Length must be 5904. A full 10000-byte body means the Range was ignored,
                // so the record is dropped and the call fails with a communication error.
                if((mProgressSize+totalsize) != mTotalSize) {
                    CommLog.v("err: entityToFile totalSize + mProgressSize != mTotalSize  totalsize: " + totalsize + " mTotalSize: "
                            + mTotalSize + " mProgressSize: " + mProgressSize + " id: " + mRequestW.mRequest.mId + "from client: " + mRequestW.mHostName);
                    returnCode = CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL;
                    if (mDownloadCheckTool != null) {
                        mDownloadCheckTool.deleteRequestRecord(mRequestW);
                    }
                    rw.close();
                    return returnCode;
                }
                // Writing continues from the saved offset and loadsize starts there. The file is
                // sized to the full total, so progress compares against mTotalSize.
                rw.seek(mProgressSize);
                loadsize = mProgressSize;

                rw.setLength(mTotalSize);
                listen.setTotalSize(mTotalSize);
                totalsize = mTotalSize;
            } else {
                // Fresh download: the parent volume needs at least 15 MB free and more than the
                // body length. Otherwise the temp file is removed and DISKSPACE is returned. With
                // an unknown length of -1, only the 15 MB floor applies.
                final StatFs statFs = new StatFs(parentPath);
                final long avaliableSize = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
                if(avaliableSize < 15 * 1024 * 1024 || totalsize >= avaliableSize) {
                    CommLog.v("err: entityToFile space is not enough: " + totalsize + " id: " + mRequestW.mRequest.mId + "from client: " + mRequestW.mHostName);
                    rw.close();
                    file.delete();
                    return CommDataConstant.RETURN_ERR_DISKSPACE_NOTENOUGH;
                }

            	rw.setLength(Math.max(totalsize, 0));     // an unknown length (-1) starts empty
                listen.setTotalSize(totalsize);

                // Stored before reading starts, so the catch block can record a partial download
                // against the right total.
                mTotalSize = totalsize;
                mProgressSize = 0;
            }

            buffer = mPool.getBuf(1024);
            int l;
            // Progress is reported after every chunk; ProcessFileListen throttles the replies.
            while ((l = is.read(buffer)) != -1) {
                rw.write(buffer, 0, l);
                loadsize = loadsize + l;
                listen.transferred(loadsize);
            }
            // Closed before the rename. Setting rw to null keeps the catch block from closing it
            // again or treating the download as partial.
            rw.close();
            rw = null;
            if(totalsize < 0) {     // with no length given, what was read is the whole file
                totalsize = loadsize;
            }

            // A short body keeps the temp file and records its progress. The call fails with a
            // communication error, so processRespond returns NEEDCHECK and the next attempt
            // resumes: 6000 of 10000 read gives record (6000, 10000) and then "bytes=6000-".
            if(loadsize != totalsize) {
                CommLog.v("err: entityToFile fail by loadSize != totalSize for request id: " + mRequestW.mRequest.mId + "from client: " + mRequestW.mHostName);
                returnCode = CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL;
                if (mDownloadCheckTool != null) {
                    mDownloadCheckTool.addRequestRecord(mRequestW, loadsize, totalsize);
                }
                mTotalSize = totalsize;
                mProgressSize = loadsize;                    
            } else {
            	// An existing target is deleted first so renameTo can put the finished temp file
            	// in its place.
            	if ((new File(mRequest.mFilePath)).exists()) {
            		boolean deleted = (new File(mRequest.mFilePath)).delete();
            		CommLog.v("info: entityToFile file exist delete result: " + deleted  + " id: " + mRequestW.mRequest.mId + "from client: " + mRequestW.mHostName);
            	}
                // On success the record is updated to the full counts, which matches a finished
                // download.
                if(file.renameTo(new File(mRequest.mFilePath))) {
                    returnCode = CommDataConstant.RETURN_SUCC_COMPLETE;
                    if (mDownloadCheckTool != null) {
                        mDownloadCheckTool.addRequestRecord(mRequestW, loadsize, totalsize);
                    }
                    mTotalSize = totalsize;
                    mProgressSize = loadsize;
                } else {
                    // If the rename fails, the temp file is deleted, the result is
                    // RETURN_ERR_OTHER, and the counters start over from zero.
                    CommLog.v("err: entityToFile file rename fail: " + mRequest.mFilePath+ " id: " + mRequestW.mRequest.mId + "from client: " + mRequestW.mHostName);
                    file.delete();
                    returnCode = CommDataConstant.RETURN_ERR_OTHER;
                    
                    if(mTotalSize != 0 && mDownloadCheckTool != null) {    // 断点续传失败
                        mDownloadCheckTool.deleteRequestRecord(mRequestW);
                    }
                    mTotalSize = 0;
                    mProgressSize = 0;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            boolean cancel = false;
            if (rw != null) {
                try {
                    rw.close();
                    if (!mRequestW.isCancelRequest()
                            || mRequestW.mBSaveProgress) {  // 如果要求保存正在下载的进度
                        // The first known total is kept. A loadsize of 0 means nothing new was
                        // read, so the earlier progress stays.
                        mTotalSize = mTotalSize == 0 ? totalsize : mTotalSize;
                        mProgressSize = loadsize == 0 ? mProgressSize : loadsize;
                        if(mDownloadCheckTool != null) {
                            mDownloadCheckTool.addRequestRecord(mRequestW, mProgressSize, mTotalSize);
                        }
                        cancel=mRequestW.isCancelRequest();
                        if (cancel) 
                        	return CommDataConstant.RETURN_SUCC_PAUSE;
                        return CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL;
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // Reached when the temp file was never opened, closing it failed, or the request was
            // cancelled without saving progress.
            file.delete();
            mTotalSize = 0;
            mProgressSize = 0;
            if(mDownloadCheckTool != null) {
                mDownloadCheckTool.deleteRequestRecord(mRequestW);
            }
            if(mRequestW.isCancelRequest()) {
                return CommDataConstant.RETURN_SUCC_CANCEL;
            }
            return CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL;
        } finally {
            try {
                // Runs on every path, including early returns, to release the connection and give
                // back the pooled buffer.
                entity.consumeContent();
            } catch (IOException e) {
            	CommLog.v("Error occured when calling consumingContent or bytes.close");
            }

            mPool.returnBuf(buffer);
        }

        return returnCode;
    }
    
    /**
     * Every reply to the client goes through here. It adjusts the code for cancel and network
     * state, packs the progress, text and buffer into a CommDataRespondFileHttp, and posts it to
     * mReplyH.
     */
    private void replyRequest(int returnValue, final int code, final Map<String, String> header, final String respond, long processsize, long totalsize, byte outBuff[]) {
        // 已取消的请求，除正常的状态码外都按取消返回
        if ((returnValue != CommDataConstant.RETURN_SUCC_LAUNCH && returnValue != CommDataConstant.RETURN_SUCC_PROCESS && returnValue != CommDataConstant.RETURN_SUCC_COMPLETE && returnValue != CommDataConstant.RETURN_SUCC_CANCEL && returnValue != CommDataConstant.RETURN_SUCC_PAUSE)
                && mRequestW.mIsCancel) {
            // Once the wrapper is cancelled, any error code is reported as CANCEL. Launch,
            // progress, complete, cancel and pause codes pass through unchanged.
            returnValue = CommDataConstant.RETURN_SUCC_CANCEL;
        }
        // 网络未连接时，网络失败改为返回24
        int returncode = ((returnValue == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL || returnValue == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL) && mGlobalInfo != null && !mGlobalInfo.mIsConnectNet) ? CommDataConstant.RETURN_ERR_SERVE_NET : returnValue;

        CommDataRespondFileHttp respondData = new CommDataRespondFileHttp(mRequest.mId, mRequest.mRequestMode, mRequest.mRequestCmd, returncode, respond, code, header);
        // Progress and data always go into the respond. outBuff is null except for buffer
        // downloads.
        respondData.setProgress(processsize, totalsize);
        respondData.setData(outBuff);
        CommServiceRespondWrap respondW = new CommServiceRespondWrap(CommPublic.MSG_SEND_HTTP_FILE_REQUEST_REPLY, mRequestW.mHost, respondData);
        
        // With no handler set, the reply is dropped.
        if (mReplyH != null) {
            Message msg = Message.obtain(mReplyH, ConnectionHttpEngineer.MSG_REPLY_REQUEST);
            msg.obj = respondW;
            msg.sendToTarget();
        }
    }

    /**
     * Shared with other code so it can locate the temp file of a download, e.g. "x.apk" gives
     * "x.apk.tmp".
     */
    public static String getTempFilePath(String filepath) {
        return filepath + TEMP_EXTRANAME;
    }

    /**
     * Updates the wrapper's mProcess and mTotal on every chunk, but throttles the progress replies
     * sent to the client.
     */
    public class ProcessFileListen implements CustomMultipartEntity.ProgressListener {
        long mSize;
        long mLastProcessSize = 0;
        final int SPLITSIZE = 1000;
        final int SPLITPERCENT = 10;      // 当有10%的大小变化时，进行一次回调

        @Override
        public void transferred(long num) {
						mRequestW.setState(CommServiceRequestWrap.STATE_ONING);
		        mRequestW.mProcess = num;
            // A reply is due when more than 100000 bytes or more than 10% of mSize have passed
            // since the last one. With a 500000-byte total, a gap of 55000 gives 5500000/500000 =
            // 11, which reports, while 50000 gives 10, which does not.
            if(((num - mLastProcessSize) > 100000) || (((num-mLastProcessSize) * 100) / mSize)  > 10) { // 尽可能减少回调频率
                mLastProcessSize = num;
                // The reply is sent only when the request asked for intermediate progress, though
                // the checkpoint above still moves.
                if((mRequest.mNeedProgress & CommDataConstant.INTERMEDIATE_PROGRESS_NEED) != 0) {
                    replyRequest(CommDataConstant.RETURN_SUCC_PROCESS, 0, null, null, num, mSize, null);
                }
            }
        }

        /**
         * Also publishes the total on the wrapper. For entityToFile it is the full file size, even
         * when resuming.
         */
        public void setTotalSize(long sz) {
            mSize = sz;
            mRequestW.mTotal = mSize;
        }
    }

    /**
     * Runs when the wrapper is cancelled. Aborting the stored HttpUriRequest makes a blocked read
     * throw IOException, which entityToFile and entityToBytes map to CANCEL or PAUSE. If no
     * request has been built yet, nothing happens.
     */
    public class ConnHttpFileCancel implements CommServiceRequestWrap.ICommCancelInterface {
        @Override
        public void cancelProcess() {
            synchronized (ConnHttpAssistFile.this) {
                if (mHttpRequest != null) {
                    mHttpRequest.abort();     // 取消
                }
            }
        }
    }
}
