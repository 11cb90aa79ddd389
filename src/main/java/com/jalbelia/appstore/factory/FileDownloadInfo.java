/*
 * Holds one download event: an ACTION_ code with total and progress counts, delivered with a
 * ResultCode through IFileDownloadInfoReturn. The constructor is package-private, so only classes
 * in this package create instances.
 */
package com.jalbelia.appstore.factory;

public class FileDownloadInfo {
	public static final int ACTION_START = 0;
	public static final int ACTION_PROGRESS = 1;
	public static final int ACTION_PAUSE = 2;
	public static final int ACTION_COMPLETE = 3;
	public static final int ACTION_CANCEL = 4;
	public static final int ACTION_FAIL = 5;
	public static final int ACTION_NONE = 6;

	public interface IFileDownloadInfoReturn {
		public void receiveFileDownloadInfo(FileDownloadInfo fileInfo, ResultCode resultCode);
	}
	
	/**
	 * Expected to hold one of the ACTION_ constants, from 0 to 6.
	 */
	public int mAction;
	public long mTotal;
	public long mProgress;
	
	FileDownloadInfo(int action, long total, long progress){
		mAction = action;
		mTotal = total;
		mProgress = progress;
	}
}
