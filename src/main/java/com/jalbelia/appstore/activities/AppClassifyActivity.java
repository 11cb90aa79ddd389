package com.jalbelia.appstore.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.adapters.FragmentPagesAdapter;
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

	private DVHorizontalScrollView mHorizontalScrollView;
	private ImageView mNavLeft;
	private ImageView mNavRight;
	private ViewPager mViewPager;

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
		ArrayList<ClassifyEntry> classifyList = new ArrayList<ClassifyEntry>();
		classifyList.add(all);
		if (entries != null) {
			classifyList.addAll(entries);
		}
		String[] titles = new String[classifyList.size()];
		Fragment[] pages = new Fragment[titles.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = i == 0 ? getString(R.string.tab_classify_all_text) : classifyList.get(i).getName();
			Bundle args = new Bundle();
			args.putSerializable(BaseApplication.APP_CLASSIFY, classifyList.get(i));
			pages[i] = new AppClassifyListFragment();
			pages[i].setArguments(args);
		}

		// Every page is kept, so each list loads once and keeps its rows while the tabs change.
		mViewPager.setOffscreenPageLimit(titles.length);
		mViewPager.setAdapter(new FragmentPagesAdapter(getFragmentManager(), pages));
		mHorizontalScrollView.setSomeParam(mViewPager, mNavLeft, mNavRight, titles, titles.length, currentItem, this);
		mViewPager.setCurrentItem(currentItem);
	}
}
