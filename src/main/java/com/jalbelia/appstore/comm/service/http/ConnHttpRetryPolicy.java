package com.jalbelia.appstore.comm.service.http;

/**
 * 重试策略默认实现
 */
public class ConnHttpRetryPolicy {
	/*** 初始设置时间 */
	public static final int DEFAULT_TIMEOUT_MS = 2500;
	
	/*** 默认重试次数 **/
	public static final int DEFAULT_MAX_RETRIES = 1;
	
	/*** 默认退避乘数 **/
	public static final float DEFAULT_BACKOFF_MULT = 1f;
	
	   
	/** 当前超时时间 **/
	private int mCurrentTimeoutMs;
	
	/*** 当前重试次数 */
	private int mCurrentRetryCount;
	
	/*** 最大重试次数 **/
	private final int mMaxNumRetries;
	
	/*** 退避乘数 */
	private final float mBackoffMultiplier;
	
	/*** 采用默认配置 **/
	public ConnHttpRetryPolicy() {
		this(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
	}
	/*** 自定义的构造 **/
	public ConnHttpRetryPolicy(int initialTimeoutMs, int maxNumRetries,float backoffMultiplier) {
		mCurrentTimeoutMs = initialTimeoutMs;
		mMaxNumRetries = maxNumRetries;
		mBackoffMultiplier = backoffMultiplier;
		mCurrentRetryCount=0;
	}
	
	public int getCurrentTimeout(){
		return mCurrentTimeoutMs;
	}
	
	public int getCurrentRetryCount(){
		return mCurrentRetryCount;
	}
	
	public void resetRetry(int initialTimeoutMs){
 	    mCurrentTimeoutMs=initialTimeoutMs;
	    mCurrentRetryCount=0;
	}
	
	public boolean retry(Exception e) {
		mCurrentRetryCount++;
		// The timeout grows by the factor 1 + multiplier, so with the defaults 2500 ms becomes
		// 5000. The int += float truncates.
		mCurrentTimeoutMs += (mCurrentTimeoutMs * mBackoffMultiplier);
		// The count is increased before the comparison, so with the default maximum of 1 the first
		// call returns true and the second false.
		return  (mCurrentRetryCount <= mMaxNumRetries);
	} 
}
