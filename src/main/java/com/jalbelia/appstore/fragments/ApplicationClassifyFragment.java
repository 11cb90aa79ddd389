/*
 * Shows the app category list, fetched in a single request once initialization succeeds and again
 * from the hint's refresh button. receiveCategoryLstInfo replaces the contents of mClassifyList,
 * which the adapter shares, and on success always marks the list complete, since there is no
 * paging. Each rendered row gets click handlers that open the category screen for that row's entry
 * with a sub-item index: 0 for the main block and 1 to 6 for the six second-level labels.
 */
package com.jalbelia.appstore.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.adapters.AppBaseAdapter;
import com.jalbelia.appstore.adapters.ClassifyAdapter;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.ClassifyEntry;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.views.PullToRefreshListView;
import com.jalbelia.common.imageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ApplicationClassifyFragment extends BaseFragment implements 
                                                                AppBaseAdapter.OnItemRenderListener,
						        						        INetRequest.ICategoryLstListener,
						        						        PullToRefreshListView.IPullToRefreshListViewListener{
	
	private static final String TAG = ApplicationClassifyFragment.class
			.getSimpleName();

	private Activity mActivity;

	private PullToRefreshListView mListView;

	private ClassifyAdapter mAdapter;
	private Handler mHandler = new Handler();
	/**
	 * Shared with the adapter; each successful non-empty response replaces its contents rather
	 * than appending to them.
	 */
	private List<ClassifyEntry> mClassifyList = new ArrayList<ClassifyEntry>();

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.application_classify_fragment, container, false);
        mListView = (PullToRefreshListView) v.findViewById(R.id.application_classify_list);
        // Load-more stays enabled, but onLoadMore only marks the list complete after the delay.
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(false);
        mListView.setPullToRefreshListViewListener(this);
        addHintView(v, initHintView());
        restoreList(mListView, mAdapter);
        
        return v;
    }

    /**
     * Creates the adapter on the first data; after that, the shared list is already updated and
     * only needs a notify.
     */
    private void setApplicationClassify(List<ClassifyEntry> classifyList) {
        if (mAdapter == null) {
        	mAdapter = new ClassifyAdapter(mActivity, classifyList, this);
        	mListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
	@Override
	public void onItemRender(AppBaseAdapter.ViewHolder viewHolder, final int position) {
		  ClassifyAdapter.ClassifyViewHolder mHolder = (ClassifyAdapter.ClassifyViewHolder) viewHolder;
		  // The adapter stores the icon URL in the image view's tag and the full entry list in the
		  // first block's tag; the click handlers index that list by position.
		  String iconUrl = (String)mHolder.mFirstClassifyImg.getTag();
		  final List<ClassifyEntry> classifyEntryList = (List<ClassifyEntry>)mHolder.mFirstClassifyLinearLayout.getTag();
		  ImageLoader.getInstance().displayImage(iconUrl, mHolder.mFirstClassifyImg, mDefaultOptions);
		  
		  // The main block opens the category with sub-item index 0; the listener is rebuilt on
		  // each render, so a recycled row uses its current position.
		  mHolder.mFirstClassifyLinearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ArrayList<ClassifyEntry> secondClassifyEntryList  = classifyEntryList.get(position).getSecondClassifyEntryList();		
			    String classifyName = classifyEntryList.get(position).getName();
			    int classifyType = classifyEntryList.get(position).getType();
			    int classifyId = classifyEntryList.get(position).getId();	
			    BaseApplication.startAppClassifyActivity(mActivity, secondClassifyEntryList, classifyName, 
						                                 classifyType, classifyId, 0);
			}
		});
		
		// The six second-level labels pass indexes 1 to 6 in order: the first line's three labels
		// pass 1 to 3, the second line's pass 4 to 6.
		mHolder.mSecondClassifyOneText1.setOnClickListener(new SecondClassifyOnClickListener(classifyEntryList,position,1));
		mHolder.mSecondClassifyOneText2.setOnClickListener(new SecondClassifyOnClickListener(classifyEntryList,position,2));
		mHolder.mSecondClassifyOneText3.setOnClickListener(new SecondClassifyOnClickListener(classifyEntryList,position,3));
		mHolder.mSecondClassifyTwoText1.setOnClickListener(new SecondClassifyOnClickListener(classifyEntryList,position,4));
		mHolder.mSecondClassifyTwoText2.setOnClickListener(new SecondClassifyOnClickListener(classifyEntryList,position,5));
		mHolder.mSecondClassifyTwoText3.setOnClickListener(new SecondClassifyOnClickListener(classifyEntryList,position,6));	
	}

	private void onLoad(int errorCode) {
		mListView.stopLoadMore(errorCode);
	}

	private void loadComplete() {
		mListView.loadComplete(PullToRefreshListView.STATE_COMPLETED);
	}


	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, LOAD_APP_DELAY);

	}

	@Override
	public void onLoadMore() {
		// There are no further pages, so load-more only marks the list complete after
		// LOAD_APP_DELAY.
		mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadComplete();
            }
        }, LOAD_APP_DELAY);
	}

	@Override
	public void informInitComplete(ResultCode resultCode) {
		super.informInitComplete(resultCode);
		if (resultCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			mRequest.getCategoryLst(INetRequest.CATETYPE_APP, this);
		} else if (resultCode.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
				|| resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
				|| resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
				|| resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
			onLoad(PullToRefreshListView.STATE_FAILED);
		}
		showErrorMessage(resultCode, true);
	}

	@Override
	public void receiveCategoryLstInfo(ArrayList<ClassifyEntry> classifyList, ResultCode resultCode) {
		if (resultCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
        	// An empty success keeps the previous list but still marks loading complete.
        	if (classifyList != null && classifyList.size() != 0) {
        		mClassifyList.clear();
        		mClassifyList.addAll(classifyList);
        		setApplicationClassify(mClassifyList);
        	}
        	loadComplete();
		} else if (resultCode.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
				|| resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
				|| resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
				|| resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
            onLoad(PullToRefreshListView.STATE_FAILED);
		}
		// The error hint appears only when no categories have been loaded at all.
		if (mClassifyList != null && mClassifyList.size() > 0) {
			hideHintView();
		} else {
			showErrorMessage(resultCode, false);
		}
	}

	@Override
	public void onClick(View v) {
		// Retrying from the hint reissues the same single request.
		if (R.id.hint_refresh_button == v.getId()) {
			showloading();
			mRequest.getCategoryLst(INetRequest.CATETYPE_APP, this);
        }
		
	}
	
	/**
	 * Captures the entry list, the row position and the sub-item index at render time; on click it
	 * reads that entry's second-level list, name, type and id and opens the category screen with
	 * the captured index.
	 */
	private class SecondClassifyOnClickListener implements View.OnClickListener {
		private List<ClassifyEntry> mClassifyEntryList;
		private int mCurrentItem;
		private int mPosition;
		 
		public SecondClassifyOnClickListener(List<ClassifyEntry> classifyEntryList,int position,int currentItem) {
			mClassifyEntryList = classifyEntryList;
			mCurrentItem = currentItem;
			mPosition = position;
		}

		@Override
		public void onClick(View v) {
			ArrayList<ClassifyEntry> secondClassifyEntryList  = mClassifyEntryList.get(mPosition).getSecondClassifyEntryList();		
		    String classifyName = mClassifyEntryList.get(mPosition).getName();
		    int classifyType = mClassifyEntryList.get(mPosition).getType();
		    int classifyId = mClassifyEntryList.get(mPosition).getId();
		    BaseApplication.startAppClassifyActivity(mActivity, secondClassifyEntryList, classifyName, 
				                                     classifyType, classifyId, mCurrentItem);
		}		
	}
}
