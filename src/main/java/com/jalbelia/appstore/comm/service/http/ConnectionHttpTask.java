/*
 * Runs one queued HTTP request to completion, retrying and falling back to further URLs. The
 * constructor picks a text or file assist from the request's message kind and builds a retry
 * policy from the connect timeout and the assist's retry count. The client and context are static
 * fields shared by every task and set by ConnectionHttpEngineer. execute() loops: the assist
 * builds the request, the shared client sends it, and the assist processes the response or reports
 * a result code. A failure either retries the same URL while the policy allows, moves to the
 * assist's next URL with the retries reset, or ends with an error report.
 */
package com.jalbelia.appstore.comm.service.http;

import android.util.Log;

import com.jalbelia.appstore.comm.client.CommPublic;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.comm.data.CommLog;
import com.jalbelia.appstore.comm.service.CommServiceRequestWrap;
import com.jalbelia.appstore.utils.LogUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HttpContext;

public class ConnectionHttpTask 
{
	/**
	 * Builds the request, steps through URLs with nextUrl and reports results to the client;
	 * cleared by releaseHttpTast once execute returns.
	 */
	protected ConnHttpAssist mAssist = null;
	
	/**
	 * Static, so every task uses the one client and context; they are null before the engineer
	 * starts and after stop().
	 */
	protected static HttpClient mHttpClient = null;
	protected static HttpContext mHttpContext = null;
	
	protected ConnHttpRetryPolicy mRetryPolicy = null;
	
	
	public ConnectionHttpTask(CommServiceRequestWrap requestW)
	{
		// Any kind other than a text request, such as a file request, gets the file assist.
		if(requestW.mWhat == CommPublic.MSG_SEND_HTTP_TEXT_REQUEST)
		{
			mAssist = new ConnHttpAssistText(requestW);
		}
		else
		{
			mAssist = new ConnHttpAssistFile(requestW);
		}
		// Starts from the 3000 ms connect timeout, the assist's own retry count and a factor of
		// 1.0.
		mRetryPolicy = new ConnHttpRetryPolicy(ConnectionHttpEngineer.CONN_WAIT_TIMEOUT, 
				mAssist.getRetryConnCount(), 
				1.0F);
	}
	
	/**
	 * The worker calls this after execute so a finished task no longer holds its assist or policy.
	 */
	public void releaseHttpTast()
	{
		mAssist = null;
		mRetryPolicy = null;
	}
	
	public void execute()
	{
		// Every path that sets this false either sets it back to true or breaks, so the loop ends
		// only by break or return.
		boolean bRetry = true;
		HashMap<String, String> headerMap = new HashMap<String, String>();
		while(bRetry)
		{
			HttpUriRequest httpRequest = null;
			try
			{
				/** 创建http请求 */
				httpRequest = mAssist.createHttpRequest();
			}
			catch (IllegalArgumentException e)
			{
				CommLog.v("err: creat httprequest argumentException, illegalargument id: " + mAssist.getRequestId());
				e.printStackTrace();
				// A request that cannot be built moves to the next URL; with none left the client
				// gets RETURN_ERR_URL_FORMATE.
				if(!mAssist.nextUrl())
				{
					mAssist.processRequestNoResult(CommDataConstant.RETURN_ERR_URL_FORMATE);
					return;
				}
				continue;
			}
			if(httpRequest == null)
			{
				mAssist.processRequestNoResult(CommDataConstant.RETURN_ERR_OTHER);
				return;
			}
			/** 在请求真正发出去之前，先判断这个请求是不是被取消了 */
			if(mAssist.cancelRequestProcess())
			{
				// A cancelled request leaves without any further report from this method.
				return;
			}
			
			/** 通知客户端请求已开始 */
			if(mAssist.isNeedLaunchInfo() && !mAssist.isLaunchInformed())
			{
				// The launch notice goes out once per task, even across retries and URL changes,
				// because the flag stays set.
				mAssist.processRequestNoResult(CommDataConstant.RETURN_SUCC_LAUNCH);
				mAssist.setLaunchInformed(true);
			}
			
			/** 执行请求*/
			try
			{
				Log.v("Comm", "execute launch id:" + mAssist.getRequestId() + " url: " + httpRequest.getURI());
				// After stop() the shared client is null, and the task ends with RETURN_ERR_OTHER.
				if(mHttpClient != null)
				{
					HttpResponse httpResponse = mHttpClient.execute(httpRequest, mHttpContext);
					Log.v("Comm", "execute success complete id:" + mAssist.getRequestId() + " url: " + httpRequest.getURI());
					StatusLine statusLine = httpResponse.getStatusLine();
					int statusCode = statusLine.getStatusCode();
					Map<String, String> responseHeaders = convertHeaders(httpResponse.getAllHeaders());
					HttpEntity responseEntity = httpResponse.getEntity();    
					LogUtil.i("dev", "statusCode:"+statusCode);
					// Any 2xx status is passed to the assist, e.g. 204 counts as success here.
					if(statusCode >= 200 && statusCode <= 299)
					{
						/** 处理返回数据，根据业务逻辑返回0表示处理完成，返回非0表示处理应答数据时出错 */
						int processResult = mAssist.processRespond(statusCode, responseHeaders, responseEntity);
						// A processing failure is handled like a network error: the same URL while
						// retries last, then the next URL, then
						// RETURN_ERR_SERVE_COMMUNICATION_FAIL.
						if(processResult != ConnHttpAssist.PROCESS_RESPOND_COMPLETE)
						{
							bRetry = attemptRetryOnException("process result", 
									new Exception("process result"));
							if(bRetry)
							{
								// next retry
							}
							else if(mAssist.nextUrl())
							{
								resetRetry();
								bRetry = true;
								// try next url
							}
							else
							{
								mAssist.processRequestNoResult(CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL);
								break;
							}
						}
						else
						{
							break;
						}
					}
					else
					{
						Log.v("Comm", "Unexpected response id: " + mAssist.getRequestId() + " status code: " + statusCode + " url: " + httpRequest.getURI().toString());
						// 401 and 403 are retried on the same URL first; any other non-2xx status,
						// e.g. 404 or 500, goes straight to the next URL.
						if(statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN)
						{			
							Log.v("Comm", "err: http request SC_UNAUTHORIZED || SC_FORBIDDEN id: " + mAssist.getRequestId());
							bRetry = attemptRetryOnException("auth", 
									new Exception("unauthorized or forbidden"));
							if(bRetry)
							{
								// next retry
							}
							else if(mAssist.nextUrl())
							{
								resetRetry();
								bRetry = true;
								// try next url
							}
							else
							{	
								// With retries and URLs used up, the assist gets the last status,
								// headers and entity.
								mAssist.processUnexpectRespond(statusCode, responseHeaders, responseEntity);
								break;
							}
						}
						else
						{
							CommLog.v("err: http request id: " + mAssist.getRequestId() + " status code: " + statusCode);
							// bRetry is still true here, so the loop continues with the next URL.
							if(mAssist.nextUrl())
							{
								resetRetry();
								// try next url
							}
							else
							{
								mAssist.processUnexpectRespond(statusCode, responseHeaders, responseEntity);
								break;
							}
						}
					}
				}
				else
				{
					mAssist.processRequestNoResult(CommDataConstant.RETURN_ERR_OTHER);
					return;
				}
			}
			catch (SocketTimeoutException e) 
			{
				// The timeout and malformed-URL catches sit before the IOException catch because
				// they are its subclasses and would otherwise be caught there.
				CommLog.v("err: http SocketTimeoutException id: " + mAssist.getRequestId());
                e.printStackTrace();
                bRetry = attemptRetryOnException("socket", e);
                if(bRetry)
				{
					// next retry
				}
                else if(mAssist.nextUrl())
				{
					resetRetry();
					bRetry = true;
					// try next url
				}
				else
				{	
					mAssist.processRequestNoResult(CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL);
					break;
				}
            }
			catch (ConnectTimeoutException e) 
			{
				CommLog.v("err: http ConnectTimeoutException id: " + mAssist.getRequestId());
                e.printStackTrace();
                bRetry = attemptRetryOnException("connection", e);
                if(bRetry)
				{
					// next retry
				}
                else if(mAssist.nextUrl())
				{
					resetRetry();
					bRetry = true;
					// try next url
				}
				else
				{	
					mAssist.processRequestNoResult(CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL);
					break;
				}
            }
			catch (MalformedURLException e) 
			{
				CommLog.v("err: http url bad id: " + mAssist.getRequestId());
                e.printStackTrace();
                // A malformed URL is never retried on the same address.
                if(mAssist.nextUrl())
				{
					resetRetry();
					// try next url
				}
				else
				{
					mAssist.processRequestNoResult(CommDataConstant.RETURN_ERR_URL_FORMATE);
					break;
				}
            } 
			catch (IllegalStateException e) 
			{
				CommLog.v("err: illegalstate id: " + mAssist.getRequestId());
                e.printStackTrace();
                if(mAssist.nextUrl())
				{
					resetRetry();
					// try next url
				}
				else
				{
					mAssist.processRequestNoResult(CommDataConstant.RETURN_ERR_URL_FORMATE);
					break;
				}
            }
			catch (IllegalArgumentException e)
			{
				CommLog.v("err: illegalargument id: " + mAssist.getRequestId());
            	e.printStackTrace();
            	if(mAssist.nextUrl())
				{
					resetRetry();
					// try next url
				}
				else
				{
					mAssist.processRequestNoResult(CommDataConstant.RETURN_ERR_URL_FORMATE);
					break;
				}
			}
			catch (IOException e) 
			{
				CommLog.v("err: http connection server id: " + mAssist.getRequestId());
                e.printStackTrace();
                
                // Other I/O failures follow the same path as timeouts and end with
                // RETURN_ERR_SERVE_CONNECTSERVE_FAIL.
                bRetry = attemptRetryOnException("socket", e);
                if(bRetry)
				{
					// next retry
				}
                else if(mAssist.nextUrl())
				{
					resetRetry();
					bRetry = true;
					// try next url
				}
				else
				{	
					mAssist.processRequestNoResult(CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL);
					break;
				}
            }
			catch(Exception e)
			{
				CommLog.v("err: http execute throw exception id: " + mAssist.getRequestId());
				e.printStackTrace();
				// Any other exception ends the task at once, with no retry and no URL change.
				mAssist.processRequestNoResult(CommDataConstant.RETURN_ERR_OTHER);
				e.printStackTrace();
				break;
			}
		}
	}
	
	private boolean attemptRetryOnException(String logPrefix, Exception e) 
	{ 
		// Whether to retry rests entirely with ConnHttpRetryPolicy.retry.
		return mRetryPolicy.retry(e);
    }

    /**
     * Resets the retry counter.
     */
    private void resetRetry() 
    {
        // Called on each URL switch so the new URL starts again from the connect timeout with its
        // retries reset.
        mRetryPolicy.resetRetry(ConnectionHttpEngineer.CONN_WAIT_TIMEOUT);
    }
    
    /**
     * Converts Headers[] to Map<String, String>.
     */
    private Map<String, String> convertHeaders(Header[] headers) 
    {
        // A header name repeated in the response keeps only its last value.
        Map<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < headers.length; i++)
        {
            result.put(headers[i].getName(), headers[i].getValue());
        }
        return result;
    }
    
    public static void setHttpTool(HttpClient client, HttpContext context)
    {
    	// Set by the engineer's constructor and set back to null by its stop().
    	mHttpClient = client;
    	mHttpContext = context;
    }
}
