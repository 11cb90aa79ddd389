package com.jalbelia.appstore.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.adapters.FragmentPagesAdapter;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.fragments.ApplicationClassifyFragment;
import com.jalbelia.appstore.fragments.ApplicationHotFragment;
import com.jalbelia.appstore.fragments.BoutiqueFragment;
import com.jalbelia.appstore.fragments.GameClassifyFragment;
import com.jalbelia.appstore.fragments.GameHotFragment;
import com.jalbelia.appstore.fragments.GameNetworkFragment;
import com.jalbelia.appstore.fragments.RankApplicationFragment;
import com.jalbelia.appstore.fragments.RankConsoleFragment;
import com.jalbelia.appstore.fragments.RankNetworkGameFragment;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.appstore.views.RedTipView;

/**
 * Store home: tabs boutique / applications / games / rankings over one pager; the last three host
 * their own sub-tabs and pager. The action bar holds the search entry and the app manager entry,
 * whose red tip counts the pending updates and downloads.
 */
public class AppStoreActivity extends BaseActivity implements IDownloadRequest.IListChangeListner {

	private static final String TAB_INDEX = "tab_index";

	private static final int[] TAB_IDS = { R.id.tab_boutique, R.id.tab_application, R.id.tab_game,
			R.id.tab_rank };

	private RedTipView mRedTipView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_store);
		initActionBar();

		ViewPager viewPager = (ViewPager) findViewById(R.id.parent_view_pager);
		initPager(getWindow().getDecorView(), TAB_IDS, viewPager,
				new FragmentPagesAdapter(getFragmentManager(), new BoutiqueFragment(), storeTab(1),
						storeTab(2), storeTab(3)));

		mDownloadRequest.registerUpdateListChangeListener(this);
		mDownloadRequest.registerDownloadListChangeListener(this);
	}

	private static Fragment storeTab(int index) {
		Bundle args = new Bundle();
		args.putInt(TAB_INDEX, index);
		Fragment fragment = new StoreTabFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.activity_app_store_actionbar);
		actionBar.setDisplayShowCustomEnabled(true);

		View view = actionBar.getCustomView();
		view.findViewById(R.id.search_enter_layout).setOnClickListener(this);
		view.findViewById(R.id.enter_download_manager).setOnClickListener(this);
		mRedTipView = (RedTipView) view.findViewById(R.id.red_tip_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateRedTip();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDownloadRequest.unregisterUpdateListChangeListener(this);
		mDownloadRequest.unregisterDownloadListChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_enter_layout:
			BaseApplication.startSearchActivity(this);
			break;
		case R.id.enter_download_manager:
			Intent intent = new Intent(this, AppManagerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.app_store, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, SettingActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void OnInitComplete() {
		updateRedTip();
	}

	@Override
	public void onAppended(AppEntry app) {
		updateRedTip();
	}

	@Override
	public void onDeleted(AppEntry app) {
		updateRedTip();
	}

	private void updateRedTip() {
		int count = mDownloadRequest.getUpdateAppList().size()
				+ mDownloadRequest.getDownloadList().size();
		if (count > 0) {
			mRedTipView.setNumber(String.valueOf(count));
			mRedTipView.setVisibility(View.VISIBLE);
		} else {
			mRedTipView.setVisibility(View.GONE);
		}
	}

	/**
	 * Joins a row of tab views to a pager: a tap selects the page, a page change marks its tab.
	 * Every page is kept (the fragments build their lists once, in onCreateView).
	 */
	private static void initPager(View root, int[] tabIds, final ViewPager pager, PagerAdapter adapter) {
		final TextView[] tabs = new TextView[tabIds.length];
		for (int i = 0; i < tabIds.length; i++) {
			final int position = i;
			tabs[i] = (TextView) root.findViewById(tabIds[i]);
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
		}
		pager.setOffscreenPageLimit(tabIds.length - 1);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(tabs, position);
			}
		});
		selectTab(tabs, pager.getCurrentItem());
	}

	/** Marks the tab of the current page; the app manager's tabs use it too. */
	static void selectTab(TextView[] tabs, int position) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == position);
			tabs[i].setTextColor(tabs[i].getResources().getColor(
					i == position ? R.color.tab_text_select_color : R.color.tab_text_normal_color));
		}
	}

	/**
	 * Sub-tab page of the applications (1), games (2) or rankings (3) tab.
	 */
	public static class StoreTabFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			int layout;
			int pagerId;
			int[] tabIds;
			Fragment[] pages;
			switch (getArguments().getInt(TAB_INDEX)) {
			case 1:
				layout = R.layout.application_fragments;
				pagerId = R.id.application_view_pager;
				tabIds = new int[] { R.id.tab_application_hot, R.id.tab_application_classify };
				pages = new Fragment[] { new ApplicationHotFragment(), new ApplicationClassifyFragment() };
				break;
			case 2:
				layout = R.layout.game_fragments;
				pagerId = R.id.game_view_pager;
				tabIds = new int[] { R.id.tab_game_hot, R.id.tab_game_network, R.id.tab_game_classify };
				pages = new Fragment[] { new GameHotFragment(), new GameNetworkFragment(),
						new GameClassifyFragment() };
				break;
			default:
				layout = R.layout.rank_fragments;
				pagerId = R.id.rank_view_pager;
				tabIds = new int[] { R.id.tab_rank_application, R.id.tab_rank_console,
						R.id.tab_rank_network };
				pages = new Fragment[] { new RankApplicationFragment(), new RankConsoleFragment(),
						new RankNetworkGameFragment() };
				break;
			}
			View v = inflater.inflate(layout, container, false);
			initPager(v, tabIds, (ViewPager) v.findViewById(pagerId),
					new FragmentPagesAdapter(getChildFragmentManager(), pages));
			return v;
		}
	}
}
