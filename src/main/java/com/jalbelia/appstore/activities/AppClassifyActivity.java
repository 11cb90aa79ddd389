package com.jalbelia.appstore.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.ClassifyEntry;
import com.jalbelia.appstore.fragments.AppClassifyListFragment;
import com.jalbelia.appstore.utils.LogUtil;
import com.jalbelia.appstore.views.DVHorizontalScrollView;

import java.util.ArrayList;

/**
 * 分类界面: page 0 holds the apps of the whole category, the pages after it those of each
 * second-level entry, one AppClassifyListFragment each, under a DVHorizontalScrollView tab strip.
 */
public class AppClassifyActivity extends BaseActivity {

	private static final String TAG = "AppClassifyActivity";

	private static final String FRAGMENT_TAG = "app_classify:";

	private DVHorizontalScrollView mHorizontalScrollView;
	private ImageView mNavLeft;
	private ImageView mNavRight;
	private ViewPager mViewPager;
	private ArrayList<ClassifyEntry> mClassifyList = new ArrayList<ClassifyEntry>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_classify);
		mHorizontalScrollView = (DVHorizontalScrollView) findViewById(R.id.h_scollview);
		mNavLeft = (ImageView) findViewById(R.id.iv_nav_left);
		mNavRight = (ImageView) findViewById(R.id.iv_nav_right);
		mViewPager = (ViewPager) findViewById(R.id.classify_viewpager);
		initView(getIntent());
	}

	/**
	 * Started again with REORDER_TO_FRONT (a category label in a screen above this one): the old
	 * pages are dropped and the new category is shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// The strip takes a new tab row; setAdapter below removes the old pages through the old
		// adapter's destroyItem.
		mHorizontalScrollView.removeAllViews();
		initView(intent);
	}

	/**
	 * The second-level list may be null (a category label in an app row): then only the whole
	 * category's page is shown.
	 */
	@SuppressWarnings("unchecked")
	private void initView(Intent intent) {
		String title = intent.getStringExtra(BaseApplication.APP_LIST_TITLE);
		int type = intent.getIntExtra(BaseApplication.APP_CLASSIFY_TYPE, 0);
		int id = intent.getIntExtra(BaseApplication.APP_CLASSIFY_ID, 0);
		int currentItem = intent.getIntExtra(BaseApplication.APP_SECOND_CLASSIFY_CURRENT_ITEM, 0);
		ArrayList<ClassifyEntry> entries = (ArrayList<ClassifyEntry>) intent
				.getSerializableExtra(BaseApplication.APP_SECOND_CLASSIFY_LIST);
		LogUtil.i(TAG, "initView id:" + id + " type:" + type + " currentItem:" + currentItem);
		setActionBarTitle(title);

		ClassifyEntry all = new ClassifyEntry();
		all.setId(id);
		all.setType(type);
		all.setName(title);
		mClassifyList = new ArrayList<ClassifyEntry>();
		mClassifyList.add(all);
		if (entries != null) {
			mClassifyList.addAll(entries);
		}
		String[] titles = new String[mClassifyList.size()];
		titles[0] = getString(R.string.tab_classify_all_text);
		for (int i = 1; i < titles.length; i++) {
			titles[i] = mClassifyList.get(i).getName();
		}

		// Every page is kept, so each list loads once and keeps its rows while the tabs change.
		mViewPager.setOffscreenPageLimit(titles.length);
		mViewPager.setAdapter(new ClassifyPagerAdapter());
		mHorizontalScrollView.setSomeParam(mViewPager, mNavLeft, mNavRight, titles, titles.length, currentItem, this);
		mViewPager.setCurrentItem(currentItem);
	}

	/**
	 * Pages of android.app.Fragment: each one is added to the pager under a tag of its position.
	 */
	private class ClassifyPagerAdapter extends PagerAdapter {

		private FragmentTransaction mCurTransaction;

		@Override
		public int getCount() {
			return mClassifyList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			if (mCurTransaction == null) {
				mCurTransaction = getFragmentManager().beginTransaction();
			}
			Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG + position);
			if (fragment == null) {
				fragment = new AppClassifyListFragment();
				Bundle args = new Bundle();
				args.putSerializable(BaseApplication.APP_CLASSIFY, mClassifyList.get(position));
				fragment.setArguments(args);
				mCurTransaction.add(container.getId(), fragment, FRAGMENT_TAG + position);
			}
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (mCurTransaction == null) {
				mCurTransaction = getFragmentManager().beginTransaction();
			}
			mCurTransaction.remove((Fragment) object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			if (mCurTransaction != null) {
				mCurTransaction.commitAllowingStateLoss();
				mCurTransaction = null;
				getFragmentManager().executePendingTransactions();
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return ((Fragment) object).getView() == view;
		}
	}
}
