package com.jalbelia.appstore.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages of platform fragments (android.app.Fragment) for a support ViewPager. The hosts keep every
 * page (the fragments build their lists once, in onCreateView); a fragment that the manager
 * restored is found again by its tag instead of being added twice.
 */
public class FragmentPagesAdapter extends PagerAdapter {

	private final FragmentManager mFragmentManager;
	private final Fragment[] mPages;
	private FragmentTransaction mCurTransaction;

	public FragmentPagesAdapter(FragmentManager fm, Fragment... pages) {
		mFragmentManager = fm;
		mPages = pages;
	}

	@Override
	public int getCount() {
		return mPages.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		String tag = "page:" + container.getId() + ":" + position;
		Fragment fragment = mFragmentManager.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = mPages[position];
			transaction().add(container.getId(), fragment, tag);
		}
		return fragment;
	}

	/** Only reached when the pager takes another adapter: the old pages go. */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		transaction().remove((Fragment) object);
	}

	private FragmentTransaction transaction() {
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		return mCurTransaction;
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
