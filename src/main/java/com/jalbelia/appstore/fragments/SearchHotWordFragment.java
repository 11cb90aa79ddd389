/*
 * Requests the search hot words once the base fragment reports init complete and shows them in a
 * grid. The grid rotates through windows of up to nine words every ten seconds, driven by a
 * background thread. The thread sets mHotwordListForDisplay and posts to mRotationHandler, which
 * pushes that list into the adapter on the handler's looper. mStatus, together with a check that
 * the running thread is still mHotwordThread, controls how long a thread lives: receiveStrLstInfo
 * starts the first thread, onPause interrupts it and onResume starts a new one. Grid clicks are
 * forwarded to the host activity when it implements HotwordOnItemClickListener.
 */
package com.jalbelia.appstore.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.activities.TestNotificationActivity;
import com.jalbelia.appstore.adapters.SearchHotWordAdapter;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.utils.Network;

import java.util.ArrayList;
import java.util.List;

public class SearchHotWordFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, INetRequest.IStrLstListener {

    private static final int PAUSE = 0;
    private static final int RUNNING = 1;
    private static final int INIT = 2;

    public interface HotwordOnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    private GridView mHotWordsGridView;
    private List<String> mHotwordList;
    private List<String> mHotwordListForDisplay;
    private SearchHotWordAdapter mHotWordAdapter;
    private TextView mSearchTitle;
    /**
     * Starts as INIT so the first received word list starts the rotation; PAUSE only arises after
     * a thread has run.
     */
    private int mStatus = INIT;
    /**
     * Index of the first word of the next window. It is kept across threads, so a resumed rotation
     * continues from where it stopped.
     */
    private int mRotationNum = 0;
    private Handler mRotationHandler;
    private Thread mHotwordThread;

    @Override
    public void onResume (){
        super.onResume();
        // Only a paused rotation restarts here; INIT still waits for words to arrive.
        if(mStatus == PAUSE){
            startHotwordsRotation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_hotword_fragment, container, false);

        mHotWordsGridView = (GridView) view.findViewById(R.id.search_hot_words_grid);
        mHotWordsGridView.setOnItemClickListener(this);
        mSearchTitle = (TextView) view.findViewById(R.id.search_title);
        // A long press on the title opens the test notification screen, reusing an existing
        // instance by moving it to the front.
        mSearchTitle.setOnLongClickListener(mTestLongClickListener);

        // Created once per fragment instance and kept when the view is rebuilt; each new grid is
        // given the adapter.
        if (mHotwordListForDisplay == null) {
            mHotwordListForDisplay = new ArrayList<String>();
        }
        if (mHotWordAdapter == null) {
            mHotWordAdapter = new SearchHotWordAdapter(getActivity(), mHotwordListForDisplay);
        }
        mHotWordsGridView.setAdapter(mHotWordAdapter);

        addHintView(view, initHintView());
        // Words already received show at once in a rebuilt view.
        if (mHotwordList != null) {
            hideHintView();
        }

        return view;
    }

    /*
     * for test
     */
    private View.OnLongClickListener mTestLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Intent intent = new Intent(getActivity(), TestNotificationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            return true;
        }
    };

    @Override
    public void onClick(View v) {
        // The hint's retry button asks for the hot words again, unless a request is already
        // pending.
        if (R.id.hint_refresh_button == v.getId()) {
            if (!isRefresh()) {
                showloading();
                setRefresh(true);
                mRequest.getSearchHotWords(this);
            }
        }
    }

    private void initRotationHandler() {
        // A new Handler is created each time words arrive, bound to the looper of the calling
        // thread. handleMessage ignores msg.obj and reads mHotwordListForDisplay when the message
        // is delivered.
        mRotationHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (mHotWordAdapter != null) {
                    mHotWordAdapter.setData(mHotwordListForDisplay);
                }
            }
        };
    }

    private void pauseHotwordsRotation() {
        mStatus = PAUSE;
        if (mHotwordThread != null) {
            // The interrupt wakes the thread from its sleep. The thread then sees PAUSE at the top
            // of its loop and returns.
            mHotwordThread.interrupt();
        }

    }

    private void startHotwordsRotation() {
        mStatus = RUNNING;
        // Each start creates a fresh thread. An older thread that is still alive sees it is no
        // longer mHotwordThread and exits.
        mHotwordThread = new Thread(new HotwordRunnable());
        mHotwordThread.start();
    }

    @Override
    public void onPause() {
        pauseHotwordsRotation();
        super.onPause();
    }

    private class HotwordRunnable implements Runnable {

        @Override
        public void run() {
            while (true) {
                // The thread exits when rotation is no longer RUNNING, no words have arrived
                // yet, or a newer thread has taken over.
                if(mStatus != RUNNING || mHotwordList == null || mHotwordThread != Thread.currentThread()){
                    return;
                }

                // Wraps back to the start. For example, with 20 words the windows are 0–8, 9–17
                // and 18–19, and then 27 ≥ 20 resets the index to 0. An empty list gives an empty
                // window.
                if (mRotationNum >= mHotwordList.size()) {
                    mRotationNum = 0;
                }
                try {
                    // shows up to 9 hot words at a time, switching every 10 seconds
                    mHotwordListForDisplay = mHotwordList.subList(mRotationNum, Math.min(mRotationNum
                            + 9, mHotwordList.size()));
                    mRotationHandler.obtainMessage(0, mHotwordListForDisplay).sendToTarget();
                    Thread.sleep(10000L);
                    // The index advances only after a full sleep, so an interrupted window is
                    // shown again when the rotation resumes.
                    mRotationNum += 9;
                } catch (InterruptedException ex) {
                    // A resume may already have started a newer thread; only the current one
                    // marks the pause.
                    if (mHotwordThread == Thread.currentThread()) {
                        // With PAUSE set, the next pass of the loop returns.
                        mStatus = PAUSE;
                    }
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void informInitComplete(ResultCode result) {
        super.informInitComplete(result);

        // On success the words are requested. The network error branch is empty, and
        // showErrorMessage runs in every case.
        if (result.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            setRefresh(true);
            mRequest.getSearchHotWords(this);
        } else if (result.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
                || result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
                || result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
                || result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
        }
        showErrorMessage(result, true);
    }

    @Override
    public void receiveStrLstInfo(String strClick, ArrayList<String> hotwordList,
            ResultCode result) {
        // Cleared before the result is checked, so the retry button works again after a failure.
        setRefresh(false);
        if (result.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
            // A null list leaves the current words and the rotation state as they are.
            if (hotwordList == null) {

            } else {
                mHotwordList = hotwordList;
                initRotationHandler();

                // A RUNNING thread picks up the new mHotwordList on its next pass, so no second
                // thread is started. A paused fragment leaves the start to onResume.
                if (mStatus == INIT || (mStatus == PAUSE && isResumed())) {
                    startHotwordsRotation();
                }
                
                // Records an access to the hot word page only when mDownloadRequest exists and the
                // network check passes.
                if (mDownloadRequest != null && Network.checkNetWork(mActivity.getApplicationContext())) {
                    mDownloadRequest.addAccessPage(mActivity.getApplicationContext().getString(
                            R.string.search_hot_word_page), 22);
                }

            }
        }
        // Runs for every result, including success.
        showErrorMessage(result, false);
         
    }

    @Override
    public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
        // Clicks reach the host only if the activity implements HotwordOnItemClickListener;
        // otherwise nothing happens.
        if (getActivity() instanceof HotwordOnItemClickListener) {
            ((HotwordOnItemClickListener) getActivity()).onItemClick(parent, view, position, id);
        }
    }
}
