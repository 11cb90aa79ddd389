/*
 * Connects the app to CommService over a Messenger link and turns the typed request calls into
 * Messages. The constructor binds the service. onServiceConnected first sends the register message
 * carrying the client name, then flushes the requests queued while unbound, so registration goes
 * out before them. sendRequest checks the client's state and the data, then queues or sends. Every
 * outgoing message carries the reply Messenger, whose handler runs on the main looper and
 * dispatches replies by msg.what to the current listener. releaseCommClient is one-way: after it
 * every request fails and replies are dropped.
 */
package com.jalbelia.appstore.comm.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.comm.data.CommDataRequest;
import com.jalbelia.appstore.comm.data.CommLog;
import com.jalbelia.appstore.comm.data.business.CommDataRequestCancel;
import com.jalbelia.appstore.comm.data.business.http.CommDataRequestFileHttp;
import com.jalbelia.appstore.comm.data.business.http.CommDataRequestTextHttp;
import com.jalbelia.appstore.comm.data.business.http.CommDataRespondFileHttp;
import com.jalbelia.appstore.comm.data.business.http.CommDataRespondTextHttp;
import com.jalbelia.appstore.comm.data.business.tcp.CommDataRequestFileTcp;
import com.jalbelia.appstore.comm.data.business.tcp.CommDataRequestTextTcp;
import com.jalbelia.appstore.comm.data.business.tcp.CommDataRespondFileTcp;
import com.jalbelia.appstore.comm.data.business.tcp.CommDataRespondTextTcp;
import com.jalbelia.appstore.comm.service.CommService;

import java.util.ArrayList;

/**
 * Client of CommService in the app's process: binds it, registers as "name:version" and sends
 * requests through its Messenger, each with msg.replyTo = this client's reply Messenger. Requests
 * sent before the service is connected wait and go out once it is. Replies reach the listener on
 * the main thread.
 */
public class CommClient implements ICommClientRequest
{
	private Context mContext;
	private String mClientName;
	private CommClientRespond mListen;
	private Messenger mService;
	private Messenger mReplyMessenger;
	private boolean mBound;
	private boolean mReleased;
	/**
	 * Requests made while mService is null, in call order; flushed once on connect and dropped on
	 * release.
	 */
	private ArrayList<Message> mWaitLst = new ArrayList<Message>();

	private ServiceConnection mConn = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mService = new Messenger(service);
			Message reg = Message.obtain(null, CommPublic.MSG_SEND_REGISTER_CLIENT);
			reg.getData().putString(CommPublic.KEY_COMMDATA, mClientName);
			send(reg);
			// Copied and cleared before sending; mService is set by now, so later requests go
			// straight out and the queue stays empty.
			ArrayList<Message> waitLst = new ArrayList<Message>(mWaitLst);
			mWaitLst.clear();
			for (Message msg : waitLst)
			{
				send(msg);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			CommLog.v("CommClient service disconnected: " + mClientName);
			// With mService null again, later sendRequest calls queue in mWaitLst until a new
			// onServiceConnected flushes them.
			mService = null;
		}
	};

	/**
	 * @param clientName "name:version", the name the service knows this client by
	 */
	public CommClient(Context ctx, String clientName, CommClientRespond listen)
	{
		// The application context is kept, so the binding does not hold on to an activity that
		// passed itself in.
		mContext = ctx.getApplicationContext();
		mClientName = clientName;
		mListen = listen;
		mReplyMessenger = new Messenger(new ReplyHandler());
		// bindService returns false when the service cannot be bound; mBound then stays false for
		// the client's life and sendRequest answers REQUEST_FAIL_UNBIND_SERVICE.
		mBound = mContext.bindService(new Intent(mContext, CommService.class), mConn, Context.BIND_AUTO_CREATE);
	}

	/** false when CommService could not be bound: every request is then refused. */
	public boolean isBound()
	{
		return mBound && !mReleased;
	}

	@Override
	public void releaseCommClient()
	{
		// Release runs once, so the connection is unbound at most once.
		if (mReleased) return;
		mReleased = true;
		mWaitLst.clear();
		if (mService != null)
		{
			// The unregister message goes out before unbinding, while the service Messenger is
			// still usable.
			send(Message.obtain(null, CommPublic.MSG_SEND_UNREGISTER_CLIENT));
		}
		if (mBound)
		{
			mContext.unbindService(mConn);
		}
		mService = null;
	}

	@Override
	public void setRespondListen(CommClientRespond listen)
	{
		mListen = listen;
	}

	@Override
	public int sendTcpTextRequest(CommDataRequestTextTcp data)
	{
		return sendRequest(CommPublic.MSG_SEND_TCP_TEXT_REQUEST, data);
	}

	@Override
	public int sendTcpFileRequest(CommDataRequestFileTcp data)
	{
		return sendRequest(CommPublic.MSG_SEND_TCP_FILE_REQUEST, data);
	}

	@Override
	public int sendHttpTextRequest(CommDataRequestTextHttp data)
	{
		return sendRequest(CommPublic.MSG_SEND_HTTP_TEXT_REQUEST, data);
	}

	@Override
	public int sendHttpFileRequest(CommDataRequestFileHttp data)
	{
		return sendRequest(CommPublic.MSG_SEND_HTTP_FILE_REQUEST, data);
	}

	@Override
	public int cancelRequest(int requestId, boolean force)
	{
		// The request id is the mId of an earlier request; the cancel passes the same checks and
		// queue as any other request.
		return sendRequest(CommPublic.MSG_SEND_CANCEL_REQUEST, new CommDataRequestCancel(CommDataConstant.REQUEST_CANCEL_REQUESTID, requestId, !force));
	}

	@Override
	public int cancelAllRequest(boolean force)
	{
		return sendRequest(CommPublic.MSG_SEND_CANCEL_REQUEST, new CommDataRequestCancel(CommDataConstant.REQUEST_CANCEL_ALL, 0, !force));
	}

	private int sendRequest(int what, CommDataRequest data)
	{
		// The check order decides the code returned; for example, a released client given null
		// data gets REQUEST_FAIL_RELEASE, not REQUEST_FAIL_DATA_NULL.
		if (mReleased) return REQUEST_FAIL_RELEASE;
		if (mListen == null) return REQUEST_FAIL_CLIENT_NOLISTEN;
		if (!mBound) return REQUEST_FAIL_UNBIND_SERVICE;
		if (data == null) return REQUEST_FAIL_DATA_NULL;
		// the service only checks the request: its parameters become mRequestStr here
		data.preprocessing();
		// isValidate returns DATA_OK or an error code; a failure comes back as CHECKDATA_FAIL plus
		// that code, and nothing is sent.
		int check = data.isValidate();
		if (check != CommDataConstant.DATA_OK) return CHECKDATA_FAIL + check;
		Message msg = Message.obtain(null, what);
		msg.getData().putParcelable(CommPublic.KEY_COMMDATA, data);
		// Not connected yet, or disconnected: the message waits in the queue, and the request is
		// still reported as accepted.
		if (mService == null)
		{
			mWaitLst.add(msg);
		}
		else
		{
			send(msg);
		}
		// Accepted means queued or handed to the Messenger; a RemoteException in send is only
		// logged, so it does not change this result.
		return REQUEST_SUCCESS_ACCEPT;
	}

	private void send(Message msg)
	{
		// Every message, including the register message and flushed ones, gets the reply Messenger
		// so the service can answer this client.
		msg.replyTo = mReplyMessenger;
		try
		{
			mService.send(msg);
		}
		catch (RemoteException e)
		{
			CommLog.e("CommClient send fail: " + msg.what + " " + e);
		}
	}

	private class ReplyHandler extends Handler
	{
		ReplyHandler()
		{
			// Main looper: listener calls run on the UI thread whatever thread sent the request.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Replies that arrive after release, or while no listener is set, are dropped.
			if (mReleased || mListen == null) return;
			Bundle datab = msg.getData();
			// The Bundle needs this class's loader to unparcel the CommData Parcelable classes
			// that the service sent.
			datab.setClassLoader(CommClient.class.getClassLoader());
			Parcelable data = datab.getParcelable(CommPublic.KEY_COMMDATA);
			switch (msg.what)
			{
			case CommPublic.MSG_SEND_HTTP_TEXT_REQUEST_REPLY:
				mListen.respondHttpTextRequest((CommDataRespondTextHttp) data);
				break;
			case CommPublic.MSG_SEND_HTTP_FILE_REQUEST_REPLY:
				mListen.respondHttpFileRequest((CommDataRespondFileHttp) data);
				break;
			case CommPublic.MSG_SEND_TCP_TEXT_REQUEST_REPLY:
				mListen.respondTcpTextRequest((CommDataRespondTextTcp) data);
				break;
			case CommPublic.MSG_SEND_TCP_FILE_REQUEST_REPLY:
				mListen.respondTcpFileRequest((CommDataRespondFileTcp) data);
				break;
			case CommPublic.MSG_NET_CHANGE:
				mListen.respondNetChange();
				break;
			// Unknown what values are ignored.
			default:
				break;
			}
		}
	}
}
