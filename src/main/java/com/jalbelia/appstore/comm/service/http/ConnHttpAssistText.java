/*
 * Runs the text form of one HTTP request. It builds a GET or POST from the request's URL, headers,
 * body and charset, reads the response into a pooled byte array, and decodes it with the request's
 * charset. Every outcome is posted as a CommServiceRespondWrap to the static reply handler. A
 * request with several URLs walks its list through nextUrl. The read loop drives progress replies.
 * A cancel listener registered in the constructor aborts the current HttpUriRequest while holding
 * this object's lock, the same lock that createHttpRequest holds while it sets that request.
 */
package com.jalbelia.appstore.comm.service.http;

import android.os.Message;

import com.jalbelia.appstore.comm.client.CommPublic;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.comm.data.CommLog;
import com.jalbelia.appstore.comm.data.business.http.CommDataRequestTextHttp;
import com.jalbelia.appstore.comm.data.business.http.CommDataRespondTextHttp;
import com.jalbelia.appstore.comm.service.CommServiceRequestWrap;
import com.jalbelia.appstore.comm.service.CommServiceRespondWrap;
import com.jalbelia.appstore.comm.util.PoolingByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * Text格式返回的Http连接
 */
public class ConnHttpAssistText extends ConnHttpAssist{

	/**
	 * The cast in the constructor requires the wrapped request to be a CommDataRequestTextHttp;
	 * any other type throws ClassCastException.
	 */
	protected CommDataRequestTextHttp mRequest=null;
	protected int mUrlIndex=0;   //上面错误后，需要切换到另外的连接
	/**
	 * Volatile and set under the instance lock, so the cancel listener on another thread aborts
	 * the request that is currently built; null when none could be built.
	 */
	protected volatile HttpUriRequest mHttpRequest=null;   //标记当前的Request
	ConnHttpAssistText(CommServiceRequestWrap requestW) {
		super(requestW);
		
		mRequest=(CommDataRequestTextHttp)requestW.mRequest;
		mUrlIndex=0;
		// A cancel that arrives before any request is built only sets the flag, because
		// mHttpRequest is still null then.
		requestW.setCancelListen(new ConnHttpTextCancel());
		
	}
	
	
	@Override
	public int getRetryConnCount() {
		return mRequest.getRetryConnectCount();
	}
	
	public String getCurrUrl(){
		// Returns null for an unknown URL type or an index past the end of the list, and
		// createHttpRequest then builds nothing.
		if(mRequest.getUrlType()==CommDataConstant.HTTP_URLTYPE_SIG){   //单个URL
			return mRequest.mUrlStr;
		}else if(mRequest.getUrlType()==CommDataConstant.HTTP_URLTYPE_MUL){   //URL列表
			if(mUrlIndex<mRequest.mUrlLst.size())
				return mRequest.mUrlLst.get(mUrlIndex);
			else
				return null;
		}else
			return null;
	}
	
	public boolean nextUrl(){
		if(mRequest.getUrlType()==CommDataConstant.HTTP_URLTYPE_SIG){
			return false;
		}else if(mRequest.getUrlType()==CommDataConstant.HTTP_URLTYPE_MUL){
			// Advances only while another entry exists: with three URLs the index goes 0, 1, 2,
			// and the next call returns false with the index left at 2.
			if((mUrlIndex+1)<mRequest.mUrlLst.size()){
				mUrlIndex++;
				return true;
			}else
				return false;
		}else{
			return false;
		}
	}


	@Override
	public boolean cancelRequestProcess() {
		// When cancelled, this sends the cancel reply itself; true tells the caller that a reply
		// has already gone out.
		if(isCancelRequest()){
			processRequestNoResult(CommDataConstant.RETURN_SUCC_CANCEL);
			return true;
		}else
			return false;
	}
  
	/***
	 * 创建HttpUriRequest
	 */
	@Override
	public synchronized HttpUriRequest createHttpRequest() throws IllegalArgumentException {
		HttpUriRequest  httpRequest=null;
		String currUrl=getCurrUrl();
		// Clearing mHttpRequest keeps a later cancel from aborting a request built for an earlier
		// URL.
		if(currUrl==null){
			mHttpRequest=null;
			return null;
		}
			
		switch (mRequest.mHttpMethodType) {
		case 0:   //GET
			// 处理Get的QueryStr,构建Url {urlStr}\?{qeuryStr}
			httpRequest = new HttpGet(getUrlWithQueryForGet(currUrl));
			addHeaders(httpRequest);   //增加头部信息
			
			mHttpRequest=httpRequest; 
			break;
		case 1:   //POST
			HttpPost httpPost = new HttpPost(currUrl);
			httpRequest = httpPost;
			
			addHeaders(httpRequest);   //增加头部信息
			addContentEntityToRequestForPost(httpPost);   //增加Content信息
			
			mHttpRequest=httpRequest;
			break;
		// Any other method type returns null and leaves nothing for cancel to abort.
		default:
			mHttpRequest=null;
			break;
		}
		return httpRequest;
	}

	/***
	 * 处理无返回的Request请求
	 */
	@Override
	public void processRequestNoResult(int returnCode) {
		// 返回码为10时置为进行中状态，其余置为完成状态
		if(returnCode==CommDataConstant.RETURN_SUCC_LAUNCH){
			mRequestW.setState(CommServiceRequestWrap.STATE_ONING);
		}else
			mRequestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
		
		// Sends an empty body, status 0, null headers and zero progress.
		replyRequest(returnCode, 0, null, "", 0, 0);
	}


	@Override
	public void processUnexpectRespond(int statusCode,
			Map<String, String> head, HttpEntity httpEntity) {
		String responseStr =  "";
    	if(httpEntity!=null){
    		// The body is read without progress reports; if reading or decoding fails, responseStr
    		// stays empty and the reply still carries the status code and headers.
    		OutputBuffReturn buffReturn=entityToBytes(httpEntity, false);
    		if(buffReturn.mReturnCode==CommDataConstant.RETURN_SUCC_COMPLETE){
    			try {
    				responseStr=new String(buffReturn.mBuff,mRequest.mCharsetName);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
    		}
    	}
		
		//返回状态错误,发送返回码为：27
       	mRequestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
		// replyRequest may still change this code to the cancel code or to RETURN_ERR_SERVE_NET
		// before sending.
		replyRequest(CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL, statusCode, head, responseStr, 0, 0);
		
	}


	/***
	 * 处理returnEntity
	 */
	@Override
	public int processRespond(int statusCode,Map<String, String> head, HttpEntity httpEntity) {
    	// A null entity sends no reply and still returns PROCESS_RESPOND_COMPLETE.
    	if(httpEntity!=null){
    		// true turns on progress reporting in the read loop.
    		OutputBuffReturn buffReturn=entityToBytes(httpEntity, true);
    		
    		if(buffReturn.mReturnCode==CommDataConstant.RETURN_SUCC_COMPLETE){
    			try {
    				Header header=httpEntity.getContentEncoding();
    				if(header!=null)
    					CommLog.v("encoding name: " + header.getName() + "  encoding value: " + header.getValue());
					String responseStr=new String(buffReturn.mBuff,mRequest.mCharsetName);
		           	// The state is set before the reply is posted, so whoever handles the reply
		           	// already sees the request as complete.
		           	mRequestW.setState(CommServiceRequestWrap.STATE_COMPLETE);		           	
		           	replyRequest(CommDataConstant.RETURN_SUCC_COMPLETE, statusCode, head, responseStr, 0, 0);
		           	CommLog.v("succ: http request return: " + statusCode + "request id: " + mRequestW.mRequest.mId + "from client: " + mRequestW.mHostName);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
			        //字符集编码出错,发送返回码为：27
		           	mRequestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
					replyRequest(CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL, statusCode, head, "", 0, 0);
					CommLog.v("succ: http request return charset fail: " + mRequest.mCharsetName + "request id: " + mRequestW.mRequest.mId + "from client: " + mRequestW.mHostName);
				}
    		}else{
    			// The read fails this way when the stream is null or an IOException occurs without
    			// a cancel; nothing is sent and the state is left unchanged, so the caller can act
    			// on PROCESS_RESPOND_NEEDCHECK.
    			if(buffReturn.mReturnCode==CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL){
    				return PROCESS_RESPOND_NEEDCHECK;
    			}
    			
    			//读取数据失败:发送读取时得到的返回码
           		mRequestW.setState(CommServiceRequestWrap.STATE_COMPLETE);
           		// Other read codes, such as cancel or too large, are sent to the client directly.
           		replyRequest(buffReturn.mReturnCode, statusCode, head, "", 0, 0);
           		CommLog.v("err: httpResponse.getEntity().getContent return null  request id: " + mRequestW.mRequest.mId + "from client: " + mRequestW.mHostName);
    		}
    	}
    	return PROCESS_RESPOND_COMPLETE;
	}
	
    // 将头部加入到HttpRequest
    private void addHeaders(HttpUriRequest httpRequest) {
        if (mRequest.mHeadMap!= null) {
            for (String key : mRequest.mHeadMap.keySet()) {
                // setHeader replaces any earlier header with the same name.
                httpRequest.setHeader(key, mRequest.mHeadMap.get(key));
            }
        }
    }
    
    private String getUrlWithQueryForGet(String url){
    	if((mRequest.mRequestStr!=null)&&(mRequest.mRequestStr.length()>0)){
    		// Only the two URL-encoded text types carry the query on a GET; for example, url "u"
    		// with request string "a=1" gives "u?a=1". Other types send the bare URL.
    		if((mRequest.getTextType()==CommDataConstant.HTTP_TEXTTYPE_URLENCODE)||(mRequest.getTextType()==CommDataConstant.HTTP_TEXTTYPE_URLENCODE_NO)){
    			 return url+"?"+mRequest.mRequestStr;
    		}else
    			return url;
    	}else{
    		return url;
    	}
    	
    }

    /****
     * Post增加Entity信息
     */
    private void addContentEntityToRequestForPost(HttpEntityEnclosingRequestBase httpRequest) {
        // A null or empty request string adds no entity, so the POST goes out without a body.
        if((mRequest.mRequestStr!=null)&&(mRequest.mRequestStr.length()>0)){
			try {
				StringEntity entity=new StringEntity(mRequest.mRequestStr,mRequest.mCharsetName);
				//按文本类型设置Http的Content-Type
				if(mRequest.getTextType()==CommDataConstant.HTTP_TEXTTYPE_URLENCODE)
					entity.setContentType("application/x-www-form-urlencoded; charset=" + mRequest.mCharsetName);
				else if(mRequest.getTextType()==CommDataConstant.HTTP_TEXTTYPE_URLENCODE_NO)
					entity.setContentType("text/plain; charset=" + mRequest.mCharsetName);
				else if(mRequest.getTextType()==CommDataConstant.HTTP_TEXTTYPE_TEXT)
					entity.setContentType("text/plain; charset=" + mRequest.mCharsetName);
				
				httpRequest.setEntity(entity);
				
			} catch (java.nio.charset.UnsupportedCharsetException e) {
				e.printStackTrace();
			}
    	}
    }

    /**
     *  保存输入流数据到byte中
     */
    protected OutputBuffReturn entityToBytes(HttpEntity entity,boolean bProcess){
		PoolingByteArrayOutputStream bytes = null;
        byte[] buffer = null;
		try {
			InputStream in = entity.getContent();
			if (in == null) {
				CommLog.v("err: entityToBytes entity.getContent is null request id: " + mRequestW.mRequest.mId + "from client: " + mRequestW.mHostName);
				return new OutputBuffReturn(CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL, null);
			}
            long loadSize=0;
            // The HttpEntity contract gives a negative length when the size is unknown, and such a
            // length passes the size check below.
            long totalSize=entity.getContentLength();
            
            // 20971520 is 20 × 1024 × 1024, compared with the declared length before any data is
            // read.
            if(totalSize>20971520L){   //超过20MB不处理
	           	CommLog.v("err: entityToBytes totalSize too large: " + totalSize + " id: " + mRequestW.mRequest.mId + "from client: " + mRequestW.mHostName);
	           	return new OutputBuffReturn(CommDataConstant.RETURN_ERR_BUFF_TOOLARGE, null);
            } 
            
            // The declared length, cast to int, is passed as the stream's initial size.
            bytes = new PoolingByteArrayOutputStream(mPool, (int) totalSize);
            ProcessTextListen pListen=new ProcessTextListen();
            // The total drives the percentage test in transferred.
            pListen.setTotalSize(totalSize);
            
			// A 1024-byte buffer is borrowed from the pool, and the finally block returns it on
			// every exit path.
			buffer = mPool.getBuf(1024);
			int count=0;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);

                loadSize+=count;
				if(bProcess)
					pListen.transferred(loadSize);
			}
			return new OutputBuffReturn(CommDataConstant.RETURN_SUCC_COMPLETE, bytes.toByteArray());
		} catch (IOException e) {
			CommLog.v("err: entityToBytes throw ioexception request id: " + mRequestW.mRequest.mId + "from client: " + mRequestW.mHostName);
			
			// An abort from the cancel listener makes the blocked read throw IOException; checking
			// the flag reports that as a cancel rather than a communication failure.
			if(isCancelRequest()){
				return new OutputBuffReturn(CommDataConstant.RETURN_SUCC_CANCEL, null);
			}else
				return new OutputBuffReturn(CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL, null);
		} finally {
			try {
				// Runs for every return, consuming whatever is left of the entity and closing the
				// pooled stream.
				entity.consumeContent();
				if (bytes != null) bytes.close();
			} catch (IOException e) {
				CommLog.v("error: occured when calling consumingContent or bytes.close request id: " + mRequestW.mRequest.mId + "from client: " + mRequestW.mHostName);
			}
			mPool.returnBuf(buffer);
		}
    }
    
    
    private void replyRequest(int returnValue,int statusCode, Map<String, String> head,String responseStr, long process,long total){
    	//如果请求取消标识已经存在，那么再返回处理时返回取消标记码（返回码10/11/12/13除外）
    	if((returnValue!=CommDataConstant.RETURN_SUCC_LAUNCH)&&(returnValue!=CommDataConstant.RETURN_SUCC_PROCESS)&&(returnValue!=CommDataConstant.RETURN_SUCC_COMPLETE)&&(returnValue!=CommDataConstant.RETURN_SUCC_CANCEL)&&mRequestW.mIsCancel){
    		returnValue=CommDataConstant.RETURN_SUCC_CANCEL;
    	}
    	 
    	//将其他返回码包装成网络未连接
    	if((returnValue==CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL)||(returnValue==CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL)){
    		// The code is rewritten only when a tracker has been set and it reports no connection;
    		// while mGlobalInfo is null the failure code stays.
    		if((mGlobalInfo!=null)&&(!mGlobalInfo.mIsConnectNet))
				returnValue=CommDataConstant.RETURN_ERR_SERVE_NET;
    	}
    	
    	// Carries the request's id and mode so the client can match the reply to its request.
    	CommDataRespondTextHttp respond=new CommDataRespondTextHttp(mRequest.mId,mRequest.mRequestMode,returnValue,responseStr,statusCode,head);
        respond.setProgress(process, total);
        
    	CommServiceRespondWrap replyRequestW=new CommServiceRespondWrap(CommPublic.MSG_SEND_HTTP_TEXT_REQUEST_REPLY,mRequestW.mHost,respond);
    	
       	// Without a reply handler the response is built and then dropped.
       	if(mReplyH!=null){
    		// Delivered on mReplyH's thread as MSG_REPLY_REQUEST; obj carries the client's
    		// Messenger inside the wrapper.
    		Message msg=Message.obtain(mReplyH, ConnectionHttpEngineer.MSG_REPLY_REQUEST);
    		msg.obj=replyRequestW;
       		msg.sendToTarget();
       	}
    }
    
    /**
     * Progress sink for the read loop: every chunk marks the request as in progress, and progress
     * replies go out only when requested, at a limited rate.
     */
    public class ProcessTextListen implements CustomMultipartEntity.ProgressListener{
    	final int SPLITSIZE=1000;   //进度增量超过1000字节才上报一次
    	final int SPLITPERCENT=10;   //或进度增量超过10%才上报一次
    	long mLastProcessSize=0;   //上一次处理的进度大小
    	long mTotalSize;
    	
    	public ProcessTextListen(){
    	}
    	
		public void transferred(long num) {
			mRequestW.setState(CommServiceRequestWrap.STATE_ONING);
			
			// The state is set even when no progress replies are wanted.
			if((mRequest.mNeedProgress & CommDataConstant.INTERMEDIATE_PROGRESS_NEED)==0)
				return ;
				
			// Example with a total of 5000 and 600-byte reads: at 600 the step is not over 1000,
			// but 600 × 100 / 5000 = 12 is over 10, so a reply is sent and 600 becomes the new
			// baseline.
			if(((num-mLastProcessSize)>SPLITSIZE)||((num-mLastProcessSize)*100/mTotalSize>SPLITPERCENT)){
               mLastProcessSize=num;
               replyRequest(CommDataConstant.RETURN_SUCC_PROCESS, 0, null, null, num, mTotalSize);
			}
		}
		
		public void setTotalSize(long totalSize){
			mTotalSize=totalSize;
		}

    }
    
    public class ConnHttpTextCancel implements CommServiceRequestWrap.ICommCancelInterface{

		public void cancelProcess() {
			// Locking the outer instance keeps the abort from interleaving with createHttpRequest
			// while it replaces mHttpRequest.
			synchronized(ConnHttpAssistText.this){
				if(mHttpRequest!=null)
					mHttpRequest.abort();   //调用abort方法，将导致request.excute抛出IOException来退出阻塞，然后执行Cancel的取消功能.
			}
		}
    	
    }
    
}
