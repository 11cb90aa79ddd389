/*
 * Worker that takes tasks from the engineer's shared queue and runs them one at a time until
 * quit() sets its flag and interrupts it.
 */
package com.jalbelia.appstore.comm.service.http;

import java.util.concurrent.LinkedBlockingQueue;

public class ConnectionHttpThread extends Thread
{
	private LinkedBlockingQueue<ConnectionHttpTask> mTaskQueue = null;
	private volatile boolean bQuit = false;
	
	public ConnectionHttpThread(LinkedBlockingQueue<ConnectionHttpTask> taskQueue)
	{
		mTaskQueue = taskQueue;
	}
	
	public void quit()
	{
		bQuit = true;
		// The interrupt wakes a take() that is blocked on an empty queue.
		this.interrupt();
	}
	
	@Override
	public void run() 
	{
		ConnectionHttpTask httpTask = null;
		while(!this.isInterrupted())
		{
			try
			{
				httpTask = mTaskQueue.take();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				if(bQuit)
				{
					break;
				}
			}
			httpTask.execute();
			httpTask.releaseHttpTast();
		}
	}
}
