/*
 * Installs apps one at a time on a background thread, working through a first-in, first-out queue
 * of InstallApp tasks that other threads fill with addTask and trim with removeTask. Every queue
 * access locks mTaskLst. For each task the handler gets INSTALL_START and then INSTALL_RESULT,
 * both carrying the same InstallApp, whose result is set before the second message is sent.
 */
package com.jalbelia.appstore.manager;

import android.os.Handler;
import android.os.Message;

import com.jalbelia.appstore.beans.AppEntry;

import java.util.ArrayList;

public class InstallTaskThread extends Thread {
	private ArrayList<InstallApp> mTaskLst = null;
	private Handler mHandler = null;
	/**
	 * Set by quit so the sleep handler can tell a shutdown interrupt from any other interrupt.
	 */
	private volatile boolean bQuit = false;
	public class InstallApp
	{
		AppEntry mApp;
		boolean mCancel;
		boolean mResult;
		public AppEntry getApp() {
			return mApp;
		}
		public void setApp(AppEntry mApp) {
			this.mApp = mApp;
		}
		public boolean isCancel() {
			return mCancel;
		}
		public void setCancel(boolean mCancel) {
			this.mCancel = mCancel;
		}
		public boolean isResult() {
			return mResult;
		}
		public void setResult(boolean mResult) {
			this.mResult = mResult;
		}
	
	}
	
	public InstallTaskThread(Handler handler)
	{
		super();
		mTaskLst = new ArrayList<InstallApp>();
		mHandler = handler;
	}
	
	public void addTask(InstallApp task)
	{
		synchronized(mTaskLst){
			mTaskLst.add(task);
		}
	}
	
	public boolean removeTask(AppEntry app)
	{
		InstallApp removeApp = null;
		synchronized(mTaskLst){
			for(InstallApp task:mTaskLst)
			{
				// Matches by reference, so only the very same AppEntry object is found, not an
				// equal copy, and only the first match is removed.
				if(task.mApp == app){
					removeApp = task;
					break;
				}
			}
			if(null != removeApp)
			{
				mTaskLst.remove(removeApp);
			}
		}
		return null != removeApp;
	}
	
	public void quit()
	{
		bQuit = true;
		interrupt();
	}
	
	@Override
	public void run() {		
		// Checked once per pass, so an interrupt that arrives during an install leaves the flag
		// set and the loop ends after that task finishes.
		while(!isInterrupted())
		{			
			InstallApp apptask = null;
			synchronized(mTaskLst){
				if(mTaskLst.size() > 0)
				{
					apptask = mTaskLst.remove(0);
				}
			}
			
			if(null != apptask)
			{
				// 1: install started
				Message msg = mHandler.obtainMessage(DownloadUpdateManager.INSTALL_START);
				msg.obj = apptask;
				msg.sendToTarget();
								
				AppEntry app = apptask.getApp();
				boolean result = PackageExcuteTool.installApp(app.getLocalPath());
				
				// 2: install finished
				msg = mHandler.obtainMessage(DownloadUpdateManager.INSTALL_RESULT);
				apptask.setResult(result);
				
				msg.obj = apptask;	
				msg.sendToTarget();
			}
			else{
				try {
					// An empty queue is polled every 500 ms rather than waited on, so a newly
					// added task can start up to half a second late.
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// sleep cleared the interrupt flag; restore it only when quitting
					if(bQuit){
						interrupt();
					}
				}
			}
		}	
	}
	
	public static void oneTaskInstall(final AppEntry app,final Handler handler){
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				boolean result = PackageExcuteTool.installApp(app.getLocalPath());
			
				// Reports with message code 2, with arg1 set to 0 on success or 1 on failure; no
				// InstallApp is attached and the queue is not used.
				Message msg = handler.obtainMessage(2);
				msg.arg1 = result?0:1;
				msg.sendToTarget();
			}
		}).start();	
	}
}
