/*
 * An Android bound service that takes request messages from client Messengers, keeps a request
 * table for each sender, and hands each request to a TCP or HTTP engineer created on first use.
 * ServiceHandler unpacks and validates each Parcelable request, and getServiceRequestEngineer
 * picks the engineer. processRequest wraps the request, records it under the sender's Client and
 * submits it. The engineer later calls receiveRespond, which looks the request up again, drops it
 * on a final result and forwards the result to the client and to any attached slave requests.
 * Offline HTTP downloads run as one master request, stored under the service's own messenger, with
 * client requests attached to it as slaves. onCreate must run before any message arrives, and
 * after onDestroy the mDestory flag makes every later message or response a no-op.
 */
package com.jalbelia.appstore.comm.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.jalbelia.appstore.comm.client.CommPublic;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.comm.data.CommDataRequest;
import com.jalbelia.appstore.comm.data.CommDataRespond;
import com.jalbelia.appstore.comm.data.CommLog;
import com.jalbelia.appstore.comm.data.business.CommDataRequestCancel;
import com.jalbelia.appstore.comm.data.business.CommDataRespondCancel;
import com.jalbelia.appstore.comm.data.business.http.CommDataRequestFileHttp;
import com.jalbelia.appstore.comm.data.business.http.CommDataRequestTextHttp;
import com.jalbelia.appstore.comm.data.business.http.CommDataRespondFileHttp;
import com.jalbelia.appstore.comm.data.business.http.CommDataRespondTextHttp;
import com.jalbelia.appstore.comm.data.business.tcp.CommDataRequestFileTcp;
import com.jalbelia.appstore.comm.data.business.tcp.CommDataRequestTextTcp;
import com.jalbelia.appstore.comm.data.business.tcp.CommDataRespondFileTcp;
import com.jalbelia.appstore.comm.data.business.tcp.CommDataRespondTextTcp;
import com.jalbelia.appstore.comm.service.http.ConnectionHttpEngineer;
import com.jalbelia.appstore.comm.service.tcp.TextConnectionTcpEngineer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 公共通讯service
 */
@SuppressLint("UseSparseArrays")
public class CommService extends Service implements ICommServiceEngineerRespond
{
    /**
     * Worker count passed to the TextConnectionTcpEngineer when getServiceRequestEngineer first
     * builds it.
     */
    public static final int TCP_ENGINEER_POOL_SIZE = 3;
    /**
     * Worker count passed to the ConnectionHttpEngineer when getServiceRequestEngineer first
     * builds it.
     */
    public static final int HTTP_ENGINEER_POOL_SIZE = 3;
    
    /**
     * Receives every client message and the MSG_TIMER_CHECK timer message; it is also handed to
     * CommServiceGlobal.
     */
    private Handler mHandler = null;
    /**
     * Wraps mHandler; its binder is what onBind returns. It is also used as the mClientMap key for
     * the service-owned Client that holds offline master download requests.
     */
    private Messenger mMessenger = null;
    
    /**
     * Set at the start of onDestroy; handleMessage and receiveRespond return at once while it is
     * true, because the maps below are nulled.
     */
    private boolean mDestory = false;
    
    /**
     * Keyed by each sender's reply Messenger; each Client holds that sender's live requests by
     * request id. When offline downloads exist, it also holds an entry for mMessenger.
     */
    private HashMap<Messenger, Client> mClientMap = null;
    /**
     * Engineers keyed by message code; HTTP text and HTTP file requests share one entry under
     * MSG_SEND_HTTP_TEXT_REQUEST.
     */
    private HashMap<Integer, ICommServiceEngineerRequest> mProcessMap = null;
    /**
     * Built in onCreate from this service and mHandler, passed to every engineer, and released in
     * onDestroy.
     */
    private CommServiceGlobal mGlobalInfo = null;

    /**
     * Every bound client gets the same binder, so all of their messages land in the one
     * ServiceHandler. This relies on onCreate having built mMessenger first, which Android
     * guarantees by calling onCreate before onBind.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate()
    {
        // The handler must exist before the Messenger and CommServiceGlobal, since both are built
        // around it.
        mHandler = new ServiceHandler();
        mMessenger = new Messenger(mHandler);

        mClientMap = new HashMap<Messenger, Client>();
        mProcessMap = new HashMap<Integer, ICommServiceEngineerRequest>();
        
        // onCreate posts no MSG_TIMER_CHECK; the heartbeat loop in handleExpiredTimeMsg runs only
        // after a message of that code reaches the handler.
        mGlobalInfo = new CommServiceGlobal(this, mHandler);
        
        mDestory = false;
        CommLog.v("service onCreate: " + Thread.currentThread().getId());
    }

    /**
     * Returning false tells Android not to call onRebind on later binds. Per-client cleanup
     * happens through MSG_SEND_UNREGISTER_CLIENT, not here.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        CommLog.v("service onunbind");
        return false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        CommLog.v("service onDestroy");
        // Raising the flag first makes messages and engineer callbacks that arrive after the maps
        // are nulled below return early instead of touching null maps.
        mDestory = true;
        
        mClientMap.clear();
        mClientMap = null;

        // Every engineer is stopped before the map is cleared; the clear comes after the loop, so
        // the iterator is never disturbed while it walks the keys.
        Set<Integer> keyS = mProcessMap.keySet();
        Iterator<Integer> keyIt = keyS.iterator();
        while (keyIt.hasNext())
        {
            int key = keyIt.next();
            ICommServiceEngineerRequest eng = mProcessMap.get(key);
            eng.stop();
        }
        mProcessMap.clear();
        mProcessMap = null;
        
        mGlobalInfo.release();
        mGlobalInfo = null;
    }

    /**
     * Engineer callback. Example: a service-owned master with id 900 has slave id 5 from client A
     * and slave id 7 from client B. A final response with mId 900 removes 900 from the service's
     * table and is not sent to the service itself, because hasClient is false. It then removes 5
     * from A's table and sends A a copy carrying id 5 and A's request mode, and does the same for
     * B with id 7.
     */
    @Override
    public void receiveRespond(CommServiceRespondWrap respondW)
    {
        if (mDestory) {
            return;
        }
        
        // A missing host means that client unregistered after submitting, so its result is
        // dropped.
        Client client = mClientMap.get(respondW.mHost);
        if (client == null) {
            CommLog.v("receiveRespond host not exist, may cancel");
            return;
        }
        // The id is absent if a final result already removed it, or if the request was never
        // recorded (a duplicate id or an answered check).
        CommServiceRequestWrap requestW = client.mRequestMap.get(respondW.mRespond.mId);
        if (requestW == null) {
            CommLog.v("error receiveRespond no cach requestW id: " + respondW.mRespond.mId + " from client: " + client.mClientName);
            return;
        }
        // Only final results remove the entry, so progress responses keep finding the request
        // until the last one arrives.
        if(respondW.mRespond.isRequestFinalResult()) client.mRequestMap.remove(respondW.mRespond.mId);
        if (requestW.hasClient) {
            sendMsgToClient(respondW.mHost, respondW.mWhat, respondW.mRespond);
        }
        // forward the master's respond to every slave request still attached to a live client
        if (requestW.mSlaveRequestMap != null) {
            int id;
            CommServiceRequestWrap slaveRequestW = null;
            Client slaveClient = null;
            // Slaves whose client has gone are removed through the iterator, the only way to drop
            // HashMap entries while walking them without a ConcurrentModificationException.
            Iterator<Integer> keyIt = requestW.mSlaveRequestMap.keySet().iterator();
            while (keyIt.hasNext()) {
                id = keyIt.next();
                slaveRequestW = requestW.mSlaveRequestMap.get(id);
                slaveClient = mClientMap.get(slaveRequestW.mHost);
                if (slaveClient != null) {
                    // A slave's key in the master's map is the same id the slave client uses in
                    // its own table, so one remove keeps both in step.
                    if(respondW.mRespond.isRequestFinalResult()) slaveClient.mRequestMap.remove(id);
                    if (slaveRequestW.hasClient) {
                        // Each slave decides from the return value whether it wants this response,
                        // so one master result can reach some slaves and skip others.
                        if(slaveRequestW.mRequest.isNeedRespond(respondW.mRespond.mReturnVal))
                        {
                            // Each slave gets its own copy, so setting that slave's id and mode
                            // does not alter respondW.mRespond, which the next loop pass reuses.
                            CommDataRespond respond = (CommDataRespond) respondW.mRespond.clone();
                            respond.mId = slaveRequestW.mRequest.mId;
                            respond.mRequestMode = slaveRequestW.mRequest.mRequestMode;
                            sendMsgToClient(slaveRequestW.mHost, respondW.mWhat, respond);
                        }
                    }
                } else {
                    keyIt.remove();
                }
            }
        }
    }

    /**
     * Puts the respond into a Bundle under KEY_COMMDATA; a null respond sends a bare message, as
     * MSG_NET_CHANGE does. A RemoteException, such as a dead client, is logged and swallowed, and
     * the client entry stays in mClientMap.
     */
    private void sendMsgToClient(Messenger target, int what, CommDataRespond respond)
    {
        Message msg = Message.obtain(null, what);
        if (respond != null)
        {
            Bundle datab = new Bundle();
            datab.putParcelable(CommPublic.KEY_COMMDATA, respond);
            msg.setData(datab);
        }
        try
        {
            target.send(msg);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
            CommLog.v("err sendMsgToClient throw RemoteException: " + " client from " + getClientName(target));
        }
    }

    /**
     * Sends a payload-free MSG_NET_CHANGE to every known Messenger except mMessenger. The
     * service's own entry is only a holder for offline master requests, so it is not sent client
     * messages.
     */
    private void informClientNetChange()
    {
        Set<Messenger> keyS = mClientMap.keySet();
        Iterator<Messenger> keyIt = keyS.iterator();
        Messenger clientFrom = null;
        while (keyIt.hasNext())
        {
            clientFrom = keyIt.next();
            if (clientFrom == mMessenger)
            {
                continue;
            }
            CommLog.v("informClientNetChange: " + " client from " + getClientName(clientFrom));
            sendMsgToClient(clientFrom, CommPublic.MSG_NET_CHANGE, null);
        }
    }

    /**
     * Builds a respond holding only a return code, of the type matching requestW.mWhat, and sends
     * it with the matching _REPLY code. File variants copy the original mRequestCmd through a
     * cast. Any other mWhat sends nothing. This is used to answer a slave directly when no master
     * will answer for it.
     */
    private void respondRequest(CommServiceRequestWrap requestW, int returnCode) {
        if(requestW != null) {
            if (requestW.mWhat == CommPublic.MSG_SEND_TCP_TEXT_REQUEST) {
                CommDataRespond respond = new CommDataRespondTextTcp(requestW.mRequest.mId, requestW.mRequest.mRequestMode, returnCode, "");
                sendMsgToClient(requestW.mHost, CommPublic.MSG_SEND_TCP_TEXT_REQUEST_REPLY, respond);
            } else if (requestW.mWhat == CommPublic.MSG_SEND_TCP_FILE_REQUEST) {
                CommDataRespond respond = new CommDataRespondFileTcp(requestW.mRequest.mId, requestW.mRequest.mRequestMode, ((CommDataRequestFileTcp)requestW.mRequest).mRequestCmd, returnCode, "");
                sendMsgToClient(requestW.mHost, CommPublic.MSG_SEND_TCP_FILE_REQUEST_REPLY, respond);
            } else if (requestW.mWhat == CommPublic.MSG_SEND_HTTP_TEXT_REQUEST) {
                CommDataRespond respond = new CommDataRespondTextHttp(requestW.mRequest.mId, requestW.mRequest.mRequestMode, returnCode, "", 0, null);
                sendMsgToClient(requestW.mHost, CommPublic.MSG_SEND_HTTP_TEXT_REQUEST_REPLY, respond);
            } else if (requestW.mWhat == CommPublic.MSG_SEND_HTTP_FILE_REQUEST) {
                CommDataRespond respond = new CommDataRespondFileHttp(requestW.mRequest.mId, requestW.mRequest.mRequestMode, ((CommDataRequestFileHttp)requestW.mRequest).mRequestCmd, returnCode, "", 0, null);
                sendMsgToClient(requestW.mHost, CommPublic.MSG_SEND_HTTP_FILE_REQUEST_REPLY, respond);
            }
        }
    }

    private void registerMessenger(Messenger from, String name)
    {
        // Only the first registration from a Messenger creates a Client; later ones keep the
        // existing entry, including any requests it already holds.
        Client clientC = mClientMap.get(from);
        if (clientC == null)
        {
            // name is expected as "clientName:clientVersion"
            String[] array = name.split(":");
            // Example: "store:V1.2" gives name "store" and version "V1.2". Both "store" and
            // "a:b:c" give a default Client named UNKNOW-NAME with version V0.10.
            if (array.length == 2)
            {
                clientC = new Client(array[0], array[1]);
                CommLog.v("service client register name :" + array[0] +" ver: " + array[1] + " and service ver: V0.10");
            }
            else
            {
                clientC = new Client();
            }
            mClientMap.put(from, clientC);
        }
    }
    
    /**
     * Used only in log text; it yields null for a Messenger that never registered or sent a
     * request.
     */
    private String getClientName(Messenger from)
    {
        Client clientC = mClientMap.get(from);
        return clientC != null ? clientC.mClientName : null;
    }

    /**
     * Drops the sender's Client. If only the service's own entry is left afterwards, no outside
     * client remains: every offline master is cancelled with progress saved, and every engineer is
     * stopped and forgotten. Otherwise the sender's slaves are detached from their masters, and
     * each engineer is asked to cancel that sender's work. An engineer that then reports isStop is
     * forgotten.
     */
    private void unRegisterMessenger(Messenger from)
    {
        Client clientC = mClientMap.get(from);
        if (clientC == null)
        {
            CommLog.e("error: cancelMessenger no cach request");
            return;
        }
        mClientMap.remove(from);
        boolean bNoClient = false;
        Set<Integer> keyS = null;

        Iterator<Integer> keyIt = null;
        
        // only the service's own messenger is left: cancel its offline master requests
        if (mClientMap.containsKey(mMessenger) && mClientMap.size() == 1)
        {
            bNoClient = true;
            // The service entry is removed too, so the next offline download makes processRequest
            // build a fresh one.
            Client mClientC = mClientMap.remove(mMessenger);

            CommServiceRequestWrap requestW = null;
            keyIt = mClientC.mRequestMap.keySet().iterator();
            while (keyIt.hasNext())
            {
                int key = keyIt.next();
                requestW = mClientC.mRequestMap.get(key);
                // Only masters are cancelled here; the argument true asks the engineer to keep the
                // download's progress.
                if (requestW.mType == CommServiceRequestWrap.TYPE_MASTER)
                {
                    requestW.cancelRequest(true);
                }
            }
            CommLog.v("cancelMessenger: all messenger release except messenger");
        }
        else
        {
            CommServiceRequestWrap requestW = null;
            keyIt = clientC.mRequestMap.keySet().iterator();
            while (keyIt.hasNext())
            {
                int key = keyIt.next();
                requestW = clientC.mRequestMap.get(key);
                // Only slaves need detaching here; the sender's own masters and plain requests are
                // left for eng.cancelMessenger below.
                if (requestW.mType == CommServiceRequestWrap.TYPE_SLAVER)
                {
                    if (requestW.mMasterRequestW != null && requestW.mMasterRequestW.mSlaveRequestMap != null)
                    {
                        // Without this removal, receiveRespond would still walk this slave. It
                        // would then find no client for the slave's host and drop it through the
                        // iterator there.
                        requestW.mMasterRequestW.mSlaveRequestMap.remove(key);
                    }
                }
            }
        }

        ICommServiceEngineerRequest eng = null;
        keyS = mProcessMap.keySet();
        keyIt = keyS.iterator();
        while (keyIt.hasNext())
        {
            int key = keyIt.next();
            eng = mProcessMap.get(key);
            // Stopped engineers are removed, so a later request makes getServiceRequestEngineer
            // build a new one.
            if (bNoClient)
            {
                eng.stop();
                keyIt.remove();
            }
            else 
            {
                eng.cancelMessenger(from);
                if (eng.isStop()) {
                    keyIt.remove();
                }
            }
        }
    }
    /**
     * REQUEST_CANCEL_REQUESTID cancels the request whose id is mExecuteId, and REQUEST_CANCEL_ALL
     * cancels every request in the sender's table. Cancelling a slave cancels its shared master,
     * so other clients attached to that master are affected too. Any other command, and an unknown
     * sender, change nothing. In every case the sender still gets a cancel reply with
     * RETURN_SUCC_COMPLETE, keyed by the cancel request's own mId.
     */
    private void cancelRequest(Messenger from, CommDataRequest request)
    {
        Client clientC = mClientMap.get(from);
        if (clientC == null)
        {
            CommLog.e("err cancelRequest no cach request");
        }
        else
        {
            // The cast holds because this method is reached only from the MSG_SEND_CANCEL_REQUEST
            // case, which reads a CommDataRequestCancel.
            CommDataRequestCancel requestC = (CommDataRequestCancel)request;
            if (requestC.mRequestCmd == CommDataConstant.REQUEST_CANCEL_REQUESTID)
            {
                CommServiceRequestWrap requestW = clientC.mRequestMap.get(requestC.mExecuteId);
                if (requestW == null)
                {
                    CommLog.e("cancelRequest id not exist: " + requestC.mExecuteId + "from client: " + getClientName(from));
                }
                else if (requestW.mType == CommServiceRequestWrap.TYPE_MASTER)
                {
                    // mIsSaveProgress is passed through, so the engineer can keep partial download
                    // progress rather than discarding it.
                    requestW.cancelRequest(requestC.mIsSaveProgress);
                } else {
                    if (requestW.mMasterRequestW != null && requestW.mMasterRequestW.mSlaveRequestMap != null
                            && requestW.mMasterRequestW.mSlaveRequestMap.containsKey(requestC.mExecuteId)) {
                        // The master, not the slave, is what the engineer runs, so cancelling a
                        // slave means cancelling the master it is still attached to.
                        requestW.mMasterRequestW.cancelRequest(requestC.mIsSaveProgress);
                    } else {
                        CommLog.e("cancelRequest salve id not exist: " + requestC.mExecuteId);
                        // A detached slave has no master left to answer it, so the cancel result
                        // is sent straight to its client.
                        if(requestW.hasClient) respondRequest(requestW, CommDataConstant.RETURN_SUCC_CANCEL);
                    }
                }
            }
            else if (requestC.mRequestCmd == CommDataConstant.REQUEST_CANCEL_ALL)
            {
                CommServiceRequestWrap requestW = null;
                Set<Integer> keyS = clientC.mRequestMap.keySet();
                Iterator<Integer> keyIt = keyS.iterator();
                while (keyIt.hasNext())
                {
                    int key = keyIt.next();
                    requestW = clientC.mRequestMap.get(key);
                    if (requestW.mType == CommServiceRequestWrap.TYPE_MASTER)
                    {
                        requestW.cancelRequest(requestC.mIsSaveProgress);
                    }
                    else
                    {
                        if (requestW.mMasterRequestW != null && requestW.mMasterRequestW.mSlaveRequestMap != null
                                && requestW.mMasterRequestW.mSlaveRequestMap.containsKey(key))
                        {
                            requestW.mMasterRequestW.cancelRequest(requestC.mIsSaveProgress);
                        }
                        else
                        {
                            CommLog.e("cancelRequest salve id not exist: " + key);
                            if(requestW.hasClient) respondRequest(requestW, CommDataConstant.RETURN_SUCC_CANCEL);
                        }
                    }
                }
            }
        }
        
        CommLog.v("respond cancelRequest id : " + request.mId + "from client: " + getClientName(from));
        CommDataRespondCancel respondC = new CommDataRespondCancel(request.mId, request.mRequestMode, CommDataConstant.RETURN_SUCC_COMPLETE);
        sendMsgToClient(from, CommPublic.MSG_SEND_CANCEL_REQUEST_REPLY, respondC);
    }

    /**
     * Senders need not register first; an unknown Messenger gets a default Client. A repeated id
     * from the same sender is ignored with no reply. HTTP file requests split by command into
     * offline download, download check, cancel or pause, and all other requests. Every other
     * request is wrapped, recorded under the sender and submitted.
     */
    private void processRequest(ICommServiceEngineerRequest requestE, int what, Messenger from, CommDataRequest request)
    {
        if (requestE == null)
        {
            CommLog.v("nomal cannot to here");
        }
        else
        {
            Client clientC = mClientMap.get(from);
            if (clientC == null) {
                clientC = new Client();
                mClientMap.put(from, clientC);
            } else if (clientC.mRequestMap.containsKey(request.mId)) { 
                CommLog.v("is exist id: " + request.mId + " from client: " + clientC.mClientName);
                return;
            }
            
            if (what == CommPublic.MSG_SEND_HTTP_FILE_REQUEST && ((CommDataRequestFileHttp)request).mRequestCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD && ((CommDataRequestFileHttp)request).getOffLineProcess()) {
                // offline download: one master request owned by the service's own messenger, client requests attach as slaves
                Client mClientC = mClientMap.get(mMessenger);
                if (mClientC == null ) {
                    mClientC = new Client();
                    mClientMap.put(mMessenger, mClientC);
                }
                // A running download matches on equal URL, request string and file path, and
                // cancelled entries are skipped.
                CommServiceRequestWrap masterRequestW = mClientC.checkExistFileDown((CommDataRequestFileHttp)request);
                if (masterRequestW == null) {
                    // The master is a copy with a fresh id from CommDataConstant.getId, so its id
                    // cannot collide within the service's table. The client's own request keeps
                    // its id as the slave.
                    CommDataRequest newRequest = (CommDataRequest)request.clone();
                    newRequest.mId = CommDataConstant.getId();
                    masterRequestW = new CommServiceRequestWrap(what, mClientC.mClientName, mClientC.mClientVersion, mMessenger, newRequest);
                    // hasClient false keeps receiveRespond from sending master results to the
                    // service's own messenger; results reach clients only through the slave
                    // fan-out.
                    masterRequestW.hasClient = false;
                    mClientC.mRequestMap.put(newRequest.mId, masterRequestW);
                    
                    CommLog.v("REQUEST_FILE_DOWNLOAD unexist offline filedownload for request id: " + request.mId + " create new offline request for filedown: " + newRequest.mId);
                    
                    CommServiceRequestWrap slaveRequestW = new CommServiceRequestWrap(what, clientC.mClientName, clientC.mClientVersion, from, request);
                    slaveRequestW.setMasterRequest(masterRequestW);
                    slaveRequestW.hasClient = true;
                    clientC.mRequestMap.put(request.mId, slaveRequestW);
                    masterRequestW.pushSlaveRequest(slaveRequestW);
                    // Only the master goes to the engineer; slaves are never submitted and only
                    // receive copies of the master's responses.
                    requestE.receiveRequest(masterRequestW);
                } else {
                    CommServiceRequestWrap slaveRequestW = new CommServiceRequestWrap(what, clientC.mClientName, clientC.mClientVersion, from, request);
                    slaveRequestW.setMasterRequest(masterRequestW);
                    slaveRequestW.hasClient = true;
                    clientC.mRequestMap.put(request.mId, slaveRequestW);
                    CommLog.v("REQUEST_FILE_DOWNLOAD exist offline filedownload for request id: " + request.mId + " master id: " + masterRequestW.mRequest.mId);
                    // Progress is OR-ed in: if the first requester did not want progress and a
                    // second one does, the master starts asking for it, and it never turns off
                    // again.
                    masterRequestW.mRequest.mNeedProgress |= slaveRequestW.mRequest.mNeedProgress;
                    masterRequestW.pushSlaveRequest(slaveRequestW);
                }
            } else if (what == CommPublic.MSG_SEND_HTTP_FILE_REQUEST && ((CommDataRequestFileHttp)request).mRequestCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD_CHECK) {
                if (((CommDataRequestFileHttp)request).getOffLineProcess()) {
                    Client mClientC = mClientMap.get(mMessenger);
                    if (mClientC == null ) {
                        mClientC = new Client();
                        mClientMap.put(mMessenger, mClientC);
                    }
                    
                    CommServiceRequestWrap masterRequestW = mClientC.checkExistFileDown((CommDataRequestFileHttp)request);
                    if (masterRequestW != null) {
                        CommDataRespondFileHttp respond = new CommDataRespondFileHttp(request.mId, request.mRequestMode, ((CommDataRequestFileHttp)request).mRequestCmd, CommDataConstant.RETURN_SUCC_COMPLETE, "", 0, null);
                        respond.setProgress(masterRequestW.mProcess, masterRequestW.mTotal);
                        respond.setFileDownloadState(CommDataConstant.STATE_FILEDOWNLOAD_PROCESS);
                        sendMsgToClient(from, CommPublic.MSG_SEND_HTTP_FILE_REQUEST_REPLY, respond);
                        CommLog.v("REQUEST_FILE_DOWNLOAD_CHECK exist offline filedownload for request id: " + request.mId + " master id: "+ masterRequestW.mRequest.mId +" respondCmd: " + respond.mRequestCmd);
                        return;
                    } else {
                        CommLog.v("REQUEST_FILE_DOWNLOAD_CHECK unexistfiledownload  online for request id: " + request.mId);
                    }
                } else {
                    // Only REQUEST_FILE_DOWNLOAD entries match, so earlier check or cancel
                    // requests in the sender's table are never returned here.
                    CommServiceRequestWrap masterRequestW = clientC.checkExistFileDown((CommDataRequestFileHttp)request);
                    if (masterRequestW != null) {
                        CommDataRespondFileHttp respond = new CommDataRespondFileHttp(request.mId, request.mRequestMode, ((CommDataRequestFileHttp)request).mRequestCmd, CommDataConstant.RETURN_SUCC_COMPLETE, "", 0, null);
                        respond.setProgress(masterRequestW.mProcess, masterRequestW.mTotal);
                        respond.setFileDownloadState(CommDataConstant.STATE_FILEDOWNLOAD_PROCESS);
                        sendMsgToClient(from, CommPublic.MSG_SEND_HTTP_FILE_REQUEST_REPLY, respond);
                        CommLog.v("REQUEST_FILE_DOWNLOAD_CHECK existfiledownload for request id: " + request.mId + " respondCmd: " + ((CommDataRequestFileHttp)request).mRequestCmd);
                        return;
                    } else {
                        CommLog.v("REQUEST_FILE_DOWNLOAD_CHECK unexistfiledownload  online for request id: " + request.mId);
                    }
                }
                CommServiceRequestWrap requestW = new CommServiceRequestWrap(what, clientC.mClientName, clientC.mClientVersion, from, request);
                requestW.hasClient = true;
                clientC.mRequestMap.put(request.mId, requestW);
                requestE.receiveRequest(requestW);
            } else if (what == CommPublic.MSG_SEND_HTTP_FILE_REQUEST && (((CommDataRequestFileHttp)request).mRequestCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD_CANCEL || ((CommDataRequestFileHttp)request).mRequestCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD_PAUSE)) {
                if (((CommDataRequestFileHttp)request).getOffLineProcess()) {
                    Client mClientC = mClientMap.get(mMessenger);
                    if (mClientC == null ) {
                        mClientC = new Client();
                        mClientMap.put(mMessenger, mClientC);
                    }
                    
                    CommServiceRequestWrap masterRequestW = mClientC.checkExistFileDown((CommDataRequestFileHttp)request);
                    if (masterRequestW != null) {
                        CommDataRespondFileHttp respond = new CommDataRespondFileHttp(request.mId, request.mRequestMode, ((CommDataRequestFileHttp)request).mRequestCmd, CommDataConstant.RETURN_SUCC_COMPLETE, "", 0, null);
                        respond.setProgress(masterRequestW.mProcess, masterRequestW.mTotal);
                        respond.setFileDownloadState(CommDataConstant.STATE_FILEDOWNLOAD_PROCESS);
                        sendMsgToClient(from, CommPublic.MSG_SEND_HTTP_FILE_REQUEST_REPLY, respond);
                        CommLog.v("REQUEST_FILE_DOWNLOAD_CANCEL exist offline filedownload for request id: " + request.mId + " master id: " + masterRequestW.mRequest.mId);
                        // Pause keeps progress (true) and cancel discards it (false), so a paused
                        // download can later resume where it stopped.
                        boolean bSave = ((CommDataRequestFileHttp)request).mRequestCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD_CANCEL ? false : true;
                        if (masterRequestW.mType == CommServiceRequestWrap.TYPE_MASTER) {
                            masterRequestW.cancelRequest(bSave);
                            return;
                        } else {
                            if (masterRequestW.mMasterRequestW != null && masterRequestW.mMasterRequestW.mSlaveRequestMap != null
                                    && masterRequestW.mMasterRequestW.mSlaveRequestMap.containsKey(masterRequestW.mRequest.mId)) {
                                masterRequestW.mMasterRequestW.cancelRequest(bSave);
                                return;
                            } else {
                                CommLog.e("REQUEST_FILE_DOWNLOAD_CANCEL salve id not exist: " + masterRequestW.mRequest.mId);
                                if(masterRequestW.hasClient) respondRequest(masterRequestW, CommDataConstant.RETURN_SUCC_CANCEL);
                                return;
                            }
                        }
                    }
                } else {
                    CommServiceRequestWrap masterRequestW = clientC.checkExistFileDown((CommDataRequestFileHttp)request);
                    if (masterRequestW != null) {
                        CommDataRespondFileHttp respond = new CommDataRespondFileHttp(request.mId, request.mRequestMode, ((CommDataRequestFileHttp)request).mRequestCmd, CommDataConstant.RETURN_SUCC_COMPLETE, "", 0, null);
                        respond.setProgress(masterRequestW.mProcess, masterRequestW.mTotal);
                        respond.setFileDownloadState(CommDataConstant.STATE_FILEDOWNLOAD_PROCESS);
                        sendMsgToClient(from, CommPublic.MSG_SEND_HTTP_FILE_REQUEST_REPLY, respond);
                        CommLog.v("REQUEST_FILE_DOWNLOAD_CANCEL existfiledownload for request id: " + request.mId);
                        boolean bSave = ((CommDataRequestFileHttp)request).mRequestCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD_CANCEL ? false : true;
                        if (masterRequestW.mType == CommServiceRequestWrap.TYPE_MASTER) {
                            masterRequestW.cancelRequest(bSave);
                            return;
                        } else {
                            if (masterRequestW.mMasterRequestW != null && masterRequestW.mMasterRequestW.mSlaveRequestMap != null
                                    && masterRequestW.mMasterRequestW.mSlaveRequestMap.containsKey(masterRequestW.mRequest.mId)) {
                                masterRequestW.mMasterRequestW.cancelRequest(bSave);
                                return;
                            } else {
                                CommLog.e("REQUEST_FILE_DOWNLOAD_CANCEL salve id not exist: " + masterRequestW.mRequest.mId);
                                if(masterRequestW.hasClient) respondRequest(masterRequestW, CommDataConstant.RETURN_SUCC_CANCEL);
                                return;
                            }
                        }
                    }
                }
                
                // With no matching download in the tables, a cancel is still handed to the
                // engineer. A pause has nothing to pause, so it is answered at once with
                // STATE_FILEDOWNLOAD_NONE.
                if (((CommDataRequestFileHttp)request).mRequestCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD_CANCEL) {
                    CommServiceRequestWrap requestW = new CommServiceRequestWrap(what, clientC.mClientName, clientC.mClientVersion, from, request);
                    requestW.hasClient = true;
                    clientC.mRequestMap.put(request.mId, requestW);
                    requestE.receiveRequest(requestW);
                } else {
                    CommDataRespondFileHttp respond = new CommDataRespondFileHttp(request.mId, request.mRequestMode, ((CommDataRequestFileHttp)request).mRequestCmd, CommDataConstant.RETURN_SUCC_COMPLETE, "", 0, null);
                    respond.setFileDownloadState(CommDataConstant.STATE_FILEDOWNLOAD_NONE);
                    sendMsgToClient(from, CommPublic.MSG_SEND_HTTP_FILE_REQUEST_REPLY, respond);
                }
            } else {
                CommServiceRequestWrap requestW = new CommServiceRequestWrap(what, clientC.mClientName, clientC.mClientVersion, from, request);
                requestW.hasClient = true;
                clientC.mRequestMap.put(request.mId, requestW);
                requestE.receiveRequest(requestW);
            }
        }
    }

    /**
     * Engineers are built on first use and cached in mProcessMap. Example: the first HTTP file
     * request is remapped to the text key, misses, and builds a ConnectionHttpEngineer stored
     * under MSG_SEND_HTTP_TEXT_REQUEST; later HTTP text requests reuse it. A TCP file request
     * matches no branch and gets null, so the handler answers it with RETURN_ERR_SERVE_NOTSUPPORT.
     */
    private ICommServiceEngineerRequest getServiceRequestEngineer(int what)
    {
        // http file requests share the http text engineer
        if (what == CommPublic.MSG_SEND_HTTP_FILE_REQUEST) {
            what = CommPublic.MSG_SEND_HTTP_TEXT_REQUEST;
        }
        ICommServiceEngineerRequest requestE = mProcessMap.get(what);
        if (requestE == null)
        {
            if (what == CommPublic.MSG_SEND_TCP_TEXT_REQUEST)
            {
                TextConnectionTcpEngineer textE = new TextConnectionTcpEngineer(TCP_ENGINEER_POOL_SIZE, mGlobalInfo);
                // Registering this service as the listener is how engineer results come back into
                // receiveRespond.
                textE.setRespondListener(this);
                mProcessMap.put(what, textE);
                requestE = textE;
            }
            else if(what == CommPublic.MSG_SEND_HTTP_TEXT_REQUEST || what == CommPublic.MSG_SEND_HTTP_FILE_REQUEST)
            {
                ConnectionHttpEngineer httpE = new ConnectionHttpEngineer(this, HTTP_ENGINEER_POOL_SIZE, mGlobalInfo);
                httpE.setRespondListener(this);
                mProcessMap.put(CommPublic.MSG_SEND_HTTP_TEXT_REQUEST, httpE);
                requestE = httpE;
            }
        }
        return requestE;
    }

    /**
     * Any Client, the service's own entry included, whose timestamp is more than 2000 ms old gets
     * its timestamp reset and a payload-free MSG_SERVICE_NORMAL. Send failures are only printed.
     * The method then posts MSG_TIMER_CHECK again after CHECK_TIMEOUT_MS, so once started the
     * check keeps repeating until the service is destroyed.
     */
    private void handleExpiredTimeMsg()
    {
        Set<Messenger> keyS = mClientMap.keySet();
        Iterator<Messenger> keyIt = keyS.iterator();
        Messenger clientFrom = null;
        Client client = null;
        while (keyIt.hasNext())
        {
            clientFrom = keyIt.next();
            client = mClientMap.get(clientFrom);
            if (client.isExpired())
            {
                client.resetTimeCount();
                Message msg_timeExp = Message.obtain(null, CommPublic.MSG_SERVICE_NORMAL);
                try
                {
                    clientFrom.send(msg_timeExp);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        }
        mHandler.sendMessageDelayed(Message.obtain(null, CommPublic.MSG_TIMER_CHECK), CommPublic.CHECK_TIMEOUT_MS);
    }
    /**
     * Dispatches on msg.what. Each request case reads the reply Messenger from replyTo and the
     * Parcelable under KEY_COMMDATA. Null data is dropped without a reply, since there is no id to
     * answer. Invalid data gets a RETURN_ERR_DATA reply of the matching type, and valid data goes
     * to processRequest, or gets a RETURN_ERR_SERVE_NOTSUPPORT reply when no engineer exists.
     */
    private class ServiceHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // After onDestroy the maps are null, so every message, including a pending
            // MSG_TIMER_CHECK, is ignored; this also ends the timer loop.
            if (mDestory) {
                return;
            }
            int what = msg.what;
            Messenger from = null;
            Bundle datab = null;
            ICommServiceEngineerRequest requestE = null;
            String dataStr = null;
            CommDataRequest requestData = null;
            CommDataRespond replyRespond = null;
            switch (what)
            {
            case CommPublic.MSG_SEND_TCP_TEXT_REQUEST:
                from = msg.replyTo;
                datab = msg.getData();
                // The Bundle must get the request class's loader before getParcelable, or the
                // custom Parcelable class cannot be found when the data is read.
                datab.setClassLoader(CommDataRequestTextTcp.class.getClassLoader());
                requestData = datab.getParcelable(CommPublic.KEY_COMMDATA);
                if(requestData == null)
                {
                    CommLog.v("tcptext requestData is null from client: " + getClientName(from));
                    return;
                }
                if (requestData.isValidate() != CommDataConstant.DATA_OK)
                {
                    CommLog.v("tcptext requestData isvalidate not ok id: " + requestData.mId +" from client: " + getClientName(from));
                    
                    replyRespond = new CommDataRespondTextTcp(requestData.mId, requestData.mRequestMode, CommDataConstant.RETURN_ERR_DATA, null);
                    sendMsgToClient(from, CommPublic.MSG_SEND_TCP_TEXT_REQUEST_REPLY, replyRespond);
                    return;
                }
                requestE = getServiceRequestEngineer(CommPublic.MSG_SEND_TCP_TEXT_REQUEST);
                if (requestE != null)
                {
                    CommLog.v("tcptext accept id: " + requestData.mId + " from client: " + getClientName(from));
                    processRequest(requestE, CommPublic.MSG_SEND_TCP_TEXT_REQUEST, from, requestData);
                }
                else
                {
                    CommLog.v("not support this request: tcptext id: " + requestData.mId + " from client: " + getClientName(from));
                    replyRespond = new CommDataRespondTextTcp(requestData.mId, requestData.mRequestMode, CommDataConstant.RETURN_ERR_SERVE_NOTSUPPORT, null);
                    sendMsgToClient(from, CommPublic.MSG_SEND_TCP_TEXT_REQUEST_REPLY, replyRespond);
                }
                break;
            case CommPublic.MSG_SEND_TCP_FILE_REQUEST:
                from = msg.replyTo;
                datab = msg.getData();
                datab.setClassLoader(CommDataRequestFileTcp.class.getClassLoader());
                // The concrete type is kept because its mRequestCmd goes into the error replies
                // below.
                CommDataRequestFileTcp requestFileData = (CommDataRequestFileTcp) datab.getParcelable(CommPublic.KEY_COMMDATA);
                if(requestFileData == null)
                {
                    CommLog.v("tcpfile requestData is null from client: " + getClientName(from));
                    return;
                }
                if (requestFileData.isValidate() != CommDataConstant.DATA_OK)
                {
                    CommLog.v("tcpfile requestData isvalidate not ok id: " + requestFileData.mId +" from client: " + getClientName(from));
                    
                    replyRespond = new CommDataRespondFileTcp(requestFileData.mId, requestFileData.mRequestMode, requestFileData.mRequestCmd, CommDataConstant.RETURN_ERR_DATA, null);
                    sendMsgToClient(from, CommPublic.MSG_SEND_TCP_FILE_REQUEST_REPLY, replyRespond);
                    return;
                }
                requestE = getServiceRequestEngineer(CommPublic.MSG_SEND_TCP_FILE_REQUEST);
                if (requestE != null)
                {
                    CommLog.v("tcpfile accept id: " + requestFileData.mId +" from client: " + getClientName(from));
                    
                    processRequest(requestE, CommPublic.MSG_SEND_TCP_FILE_REQUEST, from, requestFileData);
                }
                else
                {
                    CommLog.v("not support this request: tcpfile id: " + requestFileData.mId +" from client: " + getClientName(from));
                    
                    replyRespond = new CommDataRespondFileTcp(requestFileData.mId, requestFileData.mRequestMode, requestFileData.mRequestCmd, CommDataConstant.RETURN_ERR_SERVE_NOTSUPPORT, null);
                    sendMsgToClient(from, CommPublic.MSG_SEND_TCP_FILE_REQUEST_REPLY, replyRespond);
                }
                break;
            case CommPublic.MSG_SEND_HTTP_TEXT_REQUEST:
                from = msg.replyTo;
                datab = msg.getData();
                datab.setClassLoader(CommDataRequestTextHttp.class.getClassLoader());
                requestData = datab.getParcelable(CommPublic.KEY_COMMDATA);
                if (requestData == null) {
                    CommLog.v("httptext requestData is null from client: " + getClientName(from));
                    return;
                }
                if (requestData.isValidate() != CommDataConstant.DATA_OK)
                {
                    CommLog.v("httptext requestData isvalidate not ok id: " + requestData.mId + " from client: " + getClientName(from));
                    
                    replyRespond = new CommDataRespondTextHttp(requestData.mId, requestData.mRequestMode, CommDataConstant.RETURN_ERR_DATA, null, 0, null);
                    
                    sendMsgToClient(from, CommPublic.MSG_SEND_HTTP_TEXT_REQUEST_REPLY, replyRespond);
                    return;
                }
                
                requestE = getServiceRequestEngineer(CommPublic.MSG_SEND_HTTP_TEXT_REQUEST);
                if (requestE != null)
                {
                    CommLog.v("httptext accept id: " + requestData.mId + " from client: " + getClientName(from));
                    processRequest(requestE, CommPublic.MSG_SEND_HTTP_TEXT_REQUEST, from, requestData);
                }
                else
                {
                    CommLog.v("not support this request: httptext id: " + requestData.mId +" from client: " + getClientName(from));
                    
                    replyRespond = new CommDataRespondTextHttp(requestData.mId, requestData.mRequestMode, CommDataConstant.RETURN_ERR_SERVE_NOTSUPPORT, null, 0, null);
                    sendMsgToClient(from, CommPublic.MSG_SEND_HTTP_TEXT_REQUEST_REPLY, replyRespond);
                }
                break;
            case CommPublic.MSG_SEND_HTTP_FILE_REQUEST:
                from = msg.replyTo;
                datab = msg.getData();
                datab.setClassLoader(CommDataRequestFileHttp.class.getClassLoader());
                // The concrete type gives processRequest and the error replies access to
                // mRequestCmd.
                CommDataRequestFileHttp requestFileDataHttp = (CommDataRequestFileHttp) datab.getParcelable(CommPublic.KEY_COMMDATA);
                if (requestFileDataHttp == null) {
                    CommLog.v("httpfile requestData is null from client: " + getClientName(from));
                    return;
                }
                if (requestFileDataHttp.isValidate() != CommDataConstant.DATA_OK)
                {
                    CommLog.v("httpfile requestData isvalidate not ok id: " + requestFileDataHttp.mId +" from client: " + getClientName(from));
                    
                    replyRespond = new CommDataRespondFileHttp(requestFileDataHttp.mId, requestFileDataHttp.mRequestMode, requestFileDataHttp.mRequestCmd, CommDataConstant.RETURN_ERR_DATA, null, 0, null);
                    sendMsgToClient(from, CommPublic.MSG_SEND_HTTP_FILE_REQUEST_REPLY, replyRespond);
                    return;
                }
                
                requestE = getServiceRequestEngineer(CommPublic.MSG_SEND_HTTP_FILE_REQUEST);
                if (requestE != null)
                {
                    CommLog.v("httpfile accept id: " + requestFileDataHttp.mId + " from client: " + getClientName(from));
                    processRequest(requestE, CommPublic.MSG_SEND_HTTP_FILE_REQUEST, from, requestFileDataHttp);
                }
                else
                {
                    CommLog.v("not support this request: httpfile id: " + requestFileDataHttp.mId +" from client: " + getClientName(from));
                    
                    replyRespond = new CommDataRespondFileHttp(requestFileDataHttp.mId, requestFileDataHttp.mRequestMode, requestFileDataHttp.mRequestCmd, CommDataConstant.RETURN_ERR_SERVE_NOTSUPPORT, null, 0, null);
                    sendMsgToClient(from, CommPublic.MSG_SEND_HTTP_FILE_REQUEST_REPLY, replyRespond);
                }
                break;
            case CommPublic.MSG_SEND_CANCEL_REQUEST:
                from = msg.replyTo;
                datab = msg.getData();
                datab.setClassLoader(CommDataRequestCancel.class.getClassLoader());
                requestData = (CommDataRequest) datab
                        .getParcelable(CommPublic.KEY_COMMDATA);
                if(requestData == null)
                {
                    CommLog.v("cancel requestData is null from client: " + getClientName(from));
                    return;
                }
                if (requestData.isValidate() != CommDataConstant.DATA_OK)
                {
                    CommLog.v("cancel requestData isvalidate not ok id: " + requestData.mId +" from client: " + getClientName(from));

                    replyRespond = new CommDataRespondCancel(requestData.mId, requestData.mRequestMode, CommDataConstant.RETURN_ERR_DATA);
                    sendMsgToClient(from, CommPublic.MSG_SEND_CANCEL_REQUEST_REPLY, replyRespond);
                    return;
                }
                CommLog.v("cancel accept id: " + requestData.mId + " from client: " + getClientName(from));
                // cancelRequest sends its own reply, so this case sends nothing after it.
                cancelRequest(from, requestData);
                break;
            case CommPublic.MSG_SEND_REGISTER_CLIENT:
                from = msg.replyTo;
                datab = msg.getData();
                // The payload is a plain string rather than a Parcelable; registerMessenger splits
                // it into a name and a version.
                dataStr = datab.getString(CommPublic.KEY_COMMDATA);
                registerMessenger(from, dataStr);
                CommLog.setTag(CommLog.TAG);
                CommLog.v("service receive MSG_SEND_REGISTER_CLIENT from" + dataStr);
                break;
            case CommPublic.MSG_SEND_UNREGISTER_CLIENT:
                CommLog.v("service receive MSG_SEND_UNREGISTER_CLIENT from" + getClientName(msg.replyTo));
                // Messenger equality compares the underlying binder, so this finds the entry only
                // if the client unregisters with the same Messenger it used as replyTo for its
                // requests.
                unRegisterMessenger(msg.replyTo);
                break;
            case CommPublic.MSG_NET_CHANGE:
                // Resends the network-change notice to all clients.
                informClientNetChange();
                break;
            case CommPublic.MSG_TIMER_CHECK:
                // Each handled check posts the next one, so this case keeps the heartbeat going.
                handleExpiredTimeMsg();
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    }

    /**
     * One sender's record: the name and version from registration, the time of the last heartbeat,
     * and its live requests by id.
     */
    private class Client
    {
        /**
         * Creation time or the time of the last heartbeat; isExpired compares it with the clock.
         */
        public long mTimeCount;
        public HashMap<Integer, CommServiceRequestWrap> mRequestMap = null;
        /**
         * These defaults stay for senders that never registered or sent a name not split into
         * exactly two parts.
         */
        public String mClientName = "UNKNOW-NAME";
        public String mClientVersion = "V0.10";

        public Client()
        {
            mTimeCount = System.currentTimeMillis();
            mRequestMap = new HashMap<Integer, CommServiceRequestWrap>();
        }
        public Client(String name, String ver)
        {
            mTimeCount = System.currentTimeMillis();
            mRequestMap = new HashMap<Integer, CommServiceRequestWrap>();
            mClientName = name;
            mClientVersion = ver;
        }
        public void resetTimeCount()
        {
            mTimeCount = System.currentTimeMillis();
        }

        /**
         * True once more than 2000 ms have passed. Example: with mTimeCount at 10000, now 12001
         * gives 2001 > 2000, so true; now 12000 gives false.
         */
        public boolean isExpired()
        {
            long now = System.currentTimeMillis();
            if (now - mTimeCount > 2000L) {
                return true;
            } else if (now < mTimeCount) {
                // clock went backwards
                mTimeCount = now;
            }
            return false;
        }
        /**
         * Returns the first non-cancelled request whose compareTo gives 0, or null. HashMap order
         * is unspecified, so if several match, which one is returned is not defined.
         */
        public CommServiceRequestWrap checkExistRequest(CommDataRequest request)
        {
            CommServiceRequestWrap requestW = null;
            Set<Integer> keySet = mRequestMap.keySet();
            int id;
            Iterator<Integer> keyIt = keySet.iterator();
            while (keyIt.hasNext())
            {
                id = keyIt.next();
                requestW = mRequestMap.get(id);
                if(!requestW.mIsCancel)
                {
                    if (requestW.mRequest.compareTo(request) == 0)
                    {
                        return requestW;
                    }
                }
            }
            return null;
        }
        /**
         * Returns the first non-cancelled HTTP download entry whose URL, request string and file
         * path equal the given request's, or null. Skipping cancelled entries lets a new download
         * of the same file start while the old one winds down.
         */
        public CommServiceRequestWrap checkExistFileDown(CommDataRequestFileHttp request) {
            CommServiceRequestWrap wrap = null;
            Iterator<Integer> keyIt = mRequestMap.keySet().iterator();
            while (keyIt.hasNext())
            {
                int id = keyIt.next();
                wrap = mRequestMap.get(id);
                if(!wrap.mIsCancel)
                {
                    // Requests of any other message code or command never match, so checks,
                    // cancels and pauses are not taken for running downloads.
                    if (wrap.mWhat == CommPublic.MSG_SEND_HTTP_FILE_REQUEST && ((CommDataRequestFileHttp)wrap.mRequest).mRequestCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD) {
                        CommDataRequestFileHttp fileRequest = (CommDataRequestFileHttp)wrap.mRequest;
                        if (fileRequest.mUrlStr.equals(request.mUrlStr) && fileRequest.mRequestStr.equals(request.mRequestStr) && fileRequest.mFilePath.equals(request.mFilePath)) {
                            return wrap;
                        }
                    }
                }
            }
            return null;
        }
    }
}
