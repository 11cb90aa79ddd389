/*
 * Shows game categories as a pull-to-refresh list with a header grid of special topic entries.
 * Both are filled from network callbacks. When informInitComplete reports success, it asks
 * mRequest for the game explore list and the game category list; the hint view's refresh button
 * sends the same two requests. receiveBaseLstInfo and receiveCategoryLstInfo copy the results into
 * the two backing lists, and each setter creates its adapter on the first data and only notifies
 * it after that. The fragment renders rows for both adapters, attaching click handlers that open
 * the classify screen at a chosen tab, while a grid click opens the explore details screen.
 */
package com.jalbelia.appstore.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.activities.ExploreDetailsActivity;
import com.jalbelia.appstore.adapters.AppBaseAdapter;
import com.jalbelia.appstore.adapters.ClassifyAdapter;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.beans.ClassifyEntry;
import com.jalbelia.appstore.beans.ExploreEntry;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.views.NoSlideGrideView;
import com.jalbelia.appstore.views.PullToRefreshListView;
import com.jalbelia.common.imageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏分类
 */
public class GameClassifyFragment extends BaseFragment implements
		AppBaseAdapter.OnItemRenderListener, View.OnClickListener, AdapterView.OnItemClickListener,
		INetRequest.ICategoryLstListener, INetRequest.IBaseLstListener,
		PullToRefreshListView.IPullToRefreshListViewListener {

	private Activity mActivity;

	private PullToRefreshListView mListView;

	private ClassifyAdapter mAdapter;

	private NoSlideGrideView mGridView;

	private SpecialClassifyAdapter mExploreAdapter;

	/**
	 * Backs the header grid's adapter. It is cleared and refilled in place, so the adapter, which
	 * holds this same reference, sees new data after notifyDataSetChanged.
	 */
	private List<BaseEntry> mExploreClassify = new ArrayList<BaseEntry>();

	/**
	 * Backs the category list adapter and is refilled in place in the same way. Its size also
	 * decides in receiveCategoryLstInfo whether the hint view is hidden.
	 */
	private List<ClassifyEntry> mClassifyList = new ArrayList<ClassifyEntry>();

	/**
	 * Created with the fragment, so the delayed load-more runnables run on that thread's looper.
	 */
	private Handler mHandler = new Handler();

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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mRootView = inflater.inflate(R.layout.game_classify_fragment,
				container, false);

		initView(mRootView);

		addHintView(mRootView, initHintView());
		// A view rebuilt for a fragment that lives on is given the topics and categories it already
		// holds.
		if (mExploreAdapter != null) {
			mGridView.setAdapter(mExploreAdapter);
			setSpecialClassify(mExploreClassify);
		}
		restoreList(mListView, mAdapter);

		return mRootView;
	}

	private void initView(View view) {
		// Pull-up loading is enabled and pull-down refresh is disabled, and the fragment receives
		// both callbacks.
		mListView = (PullToRefreshListView) view
				.findViewById(R.id.network_game_classify_list);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mListView.setPullToRefreshListViewListener(this);

		// 特殊分类Grideview

		View headView = LayoutInflater.from(mActivity).inflate(
				R.layout.game_classify_head_view, null, false);
		// The grid lives inside a list header. It is added here, before setNetworkGameClassify
		// sets the list adapter on the first category result.
		mGridView = (NoSlideGrideView) headView
				.findViewById(R.id.game_gridview);
		mGridView.setOnItemClickListener(this);
		mListView.addHeaderView(headView);

	}

	/**
	 * The first call wraps the given list in a new adapter. Later calls only notify, which works
	 * because callers always pass mExploreClassify, the reference the adapter already holds. Both
	 * branches then call setListViewHeightBasedOnChildren on the grid.
	 */
	private void setSpecialClassify(List<BaseEntry> list) {
		if (mExploreAdapter == null) {
			mExploreAdapter = new SpecialClassifyAdapter(mActivity, list, this);
			mGridView.setAdapter(mExploreAdapter);

			NoSlideGrideView.setListViewHeightBasedOnChildren(mGridView, 0, 0,
					0);

		} else {
			mExploreAdapter.notifyDataSetChanged();
			NoSlideGrideView.setListViewHeightBasedOnChildren(mGridView, 0, 0,
					0);
		}
	}

	/**
	 * Follows the same pattern as setSpecialClassify. The notify branch only shows new data
	 * because mClassifyList is the list the adapter was built with.
	 */
	private void setNetworkGameClassify(List<ClassifyEntry> classifyList) {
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

	/**
	 * For a category row, the category list and icon URL are read back from view tags. Clicking
	 * the first-level area opens the classify screen at tab 0, and each of the six second-level
	 * labels opens it at tabs 1 to 6. Rows from the special grid adapter need no extra wiring
	 * here.
	 */
	@Override
	public void onItemRender(final AppBaseAdapter.ViewHolder holder, final int position) {
		if (holder instanceof ClassifyAdapter.ClassifyViewHolder) {
			ClassifyAdapter.ClassifyViewHolder classifyHolder = (ClassifyAdapter.ClassifyViewHolder) holder;
			final List<ClassifyEntry> classifyEntryList = (List<ClassifyEntry>) classifyHolder.mFirstClassifyLinearLayout
					.getTag();

			String url = (String) classifyHolder.mFirstClassifyImg.getTag();
			ImageLoader.getInstance().displayImage(url,
					classifyHolder.mFirstClassifyImg, mDefaultOptions);

			classifyHolder.mFirstClassifyLinearLayout
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The list and position are captured at render time but read at click
							// time. If the list is refilled between the two, the entry now at that
							// index is opened.
							ArrayList<ClassifyEntry> secondClassifyList = classifyEntryList
									.get(position)
									.getSecondClassifyEntryList();
							String className = classifyEntryList.get(position)
									.getName();
							int classifyType = classifyEntryList.get(position)
									.getType();
							int classifyId = classifyEntryList.get(position)
									.getId();
							BaseApplication.startAppClassifyActivity(
									mActivity, secondClassifyList, className, classifyType,
									classifyId, 0);
						}
					});

			classifyHolder.mSecondClassifyOneText1.setOnClickListener(new SecondClassifyOnClickListener(classifyEntryList, position, 1));
			classifyHolder.mSecondClassifyOneText2.setOnClickListener(new SecondClassifyOnClickListener(classifyEntryList, position, 2));
			classifyHolder.mSecondClassifyOneText3.setOnClickListener(new SecondClassifyOnClickListener(classifyEntryList, position, 3));
			// For example, the first label of the second line passes 4, so the classify screen
			// opens on its fourth second-level tab.
			classifyHolder.mSecondClassifyTwoText1.setOnClickListener(new SecondClassifyOnClickListener(classifyEntryList, position, 4));
			classifyHolder.mSecondClassifyTwoText2.setOnClickListener(new SecondClassifyOnClickListener(classifyEntryList, position, 5));
			classifyHolder.mSecondClassifyTwoText3.setOnClickListener(new SecondClassifyOnClickListener(classifyEntryList, position, 6));

		} else if (holder instanceof SpecialClassifyAdapter.SpecialViewHolder) {

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The retry button repeats the same pair of requests that a successful init sends.
		case R.id.hint_refresh_button:
			showloading();
			mRequest.getGameExploreLst(this);
			mRequest.getCategoryLst(INetRequest.CATETYPE_GAME, this);
			break;

		default:
			break;
		}
	}

	/**
	 * Ends a load-more with the given state, for example STATE_FAILED after a network error.
	 */
	private void onLoad(int pull) {
		mListView.stopLoadMore(pull);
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

	/**
	 * No further pages are requested. After LOAD_APP_DELAY the list is simply marked completed.
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadComplete();
			}
		}, LOAD_APP_DELAY);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(mActivity, ExploreDetailsActivity.class);
		// The grid adapter shows the entries of mExploreClassify in order, so the clicked grid
		// position indexes this list directly.
		ExploreEntry explore = (ExploreEntry) mExploreClassify.get(position);
		// The entry is tagged with the game explore list type before it is passed as an extra.
		explore.setUiFstId(INetRequest.APPTYPE_GAMEEXPLORELST);
		intent.putExtra(BaseApplication.APP_EXPLORE, explore);
		startActivity(intent);

	}

	/**
	 * Opens the classify screen for the category at mPosition, with mCurrentItem choosing the tab.
	 * It reads the entry when clicked, not when built.
	 */
	private class SecondClassifyOnClickListener implements View.OnClickListener{

		private List<ClassifyEntry> mClassifyEntryList;
		private int mCurrentItem;
		private int mPosition;

		public SecondClassifyOnClickListener(List<ClassifyEntry> classifyEntryList, int position , int currentItem){
			mClassifyEntryList = classifyEntryList;
			mCurrentItem = currentItem;
			mPosition = position;
		}

		@Override
		public void onClick(View v) {
			ArrayList<ClassifyEntry> secondClassifyList = mClassifyEntryList.get(mPosition).getSecondClassifyEntryList();
			String className = mClassifyEntryList.get(mPosition).getName();
			int classifyType = mClassifyEntryList.get(mPosition).getType();
			int classifyId = mClassifyEntryList.get(mPosition).getId();
			BaseApplication.startAppClassifyActivity(mActivity, secondClassifyList, className, classifyType, classifyId, mCurrentItem);
		}
	}

	@Override
	public void informInitComplete(ResultCode result) {
		super.informInitComplete(result);
		// Only a successful init starts the data requests. A refused network or any of the three
		// listed communication errors marks load-more as failed instead.
		if (result.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			mRequest.getGameExploreLst(this);
			mRequest.getCategoryLst(INetRequest.CATETYPE_GAME, this);
		} else if (result.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
				|| result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
				|| result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
				|| result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
			onLoad(PullToRefreshListView.STATE_FAILED);
		}
		// Runs for every result, successful or not, with the flag set to true.
		showErrorMessage(result, true);
	}

	@Override
	public void receiveCategoryLstInfo(ArrayList<ClassifyEntry> entries,
			ResultCode result) {
		// A successful but empty result keeps the old categories. Either kind of success marks
		// load-more completed.
		if (result.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			if (entries == null || entries.size() == 0) {// 假如网络游戏分类数据是空的
			} else {// 假如网络游戏分类数据不是空的
				mClassifyList.clear();
				mClassifyList.addAll(entries);
				setNetworkGameClassify(mClassifyList);
			}

			loadComplete();
		} else if (result.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
				|| result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
				|| result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
				|| result.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
			onLoad(PullToRefreshListView.STATE_FAILED);
		}

		// The hint view is hidden whenever categories are held, even if this request failed and
		// older data is still shown. For example, a first load that returns nothing leaves the
		// list empty, so showErrorMessage runs with false.
		if ((mClassifyList != null && mClassifyList.size() > 0)) {
			hideHintView();
		} else {
			showErrorMessage(result, false);
		}
	}

	@Override
	public void receiveBaseLstInfo(ArrayList<BaseEntry> baseEntries,
			ResultCode result) {
		// Only a successful result replaces the topics. Failures leave the grid as it was.
		if (result.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			mExploreClassify.clear();
			mExploreClassify.addAll(baseEntries);
			setSpecialClassify(mExploreClassify);
		}
	}

	private class SpecialClassifyAdapter extends AppBaseAdapter {

		private List<BaseEntry> mSpecialClassifyList;

		public SpecialClassifyAdapter(Context context,
				List<BaseEntry> specialClassifyList, AppBaseAdapter.OnItemRenderListener listener) {
			super(context, listener);
			mSpecialClassifyList = specialClassifyList;
		}

		/**
		 * Shows only an even number of cells. With 0 or 1 entries it shows none, with 2 or 3 it
		 * shows two, and with 4 or more it shows four. For example, 3 entries show two cells and
		 * the third is not displayed.
		 */
		@Override
		public int getCount() {
			if (mSpecialClassifyList != null) {
				int sectionCount = mSpecialClassifyList.size();
				if (sectionCount < 4 && sectionCount > 1) {
					return 2;
				} else if (sectionCount > 3) {
					return 4;
				}
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return mSpecialClassifyList != null ? mSpecialClassifyList
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SpecialViewHolder holder = null;

			// A recycled cell brings its holder back through the view tag, so the TextView lookup
			// runs once per inflated cell.
			if (convertView == null) {
				holder = new SpecialViewHolder();
				convertView = mInflater.inflate(
						R.layout.game_classify_special_grid_item, null, false);
				holder.mClassifyName = (TextView) convertView
						.findViewById(R.id.children_game_classify);
				convertView.setTag(holder);
			} else {
				holder = (SpecialViewHolder) convertView.getTag();
			}

			// Only explore-type entries get text and a colour set.
			if (mSpecialClassifyList.get(position).getType() == BaseEntry.TYPE_EXPLORE) {
				ExploreEntry entry = (ExploreEntry) mSpecialClassifyList
						.get(position);
				holder.mClassifyName.setText(entry.getDisplayName());
				// The server's word colour gets a leading '#'. Positions 0 to 3 replace it with
				// fixed colours, and Color.parseColor throws IllegalArgumentException for any
				// string it cannot parse.
				String fontColor = "#" + entry.getWordColor();
				switch (position) {
				case 0:
					fontColor = "#FD9D37";
					break;
				case 1:
					fontColor = "#FD6F8A";
					break;
				case 2:
					fontColor = "#C862F7";
					break;
				case 3:
					fontColor = "#7FD271";
					break;
				default:
					break;
				}
				holder.mClassifyName.setTextColor(Color.parseColor(fontColor));
			}
			// The listener is this fragment, whose branch for this holder type adds nothing.
			if (mListener != null) {
				mListener.onItemRender(holder, position);
			}
			return convertView;
		}

		public class SpecialViewHolder extends AppBaseAdapter.ViewHolder {
			TextView mClassifyName;
		}
	}
}
