/*
 * Drives the store's home screen under Robolectric against the local server that StoreHost.start
 * brings up before each test. openFromSplash writes the flags that let the welcome screen forward
 * to AppStoreActivity, advances the main looper past the splash, builds the home screen from the
 * intent it started, and waits for the first boutique rows. The main test then checks paging,
 * every tab's list, pages rebuilt through StoreHost.rebuildView, and the screens opened from
 * shortcuts, rows, the action bar and the menu. The second test checks that the banner header sits
 * at an adapter position that is not enabled.
 */
package com.jalbelia.appstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.StoreHost;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.utils.Utils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStoreActivityTest {

	/**
	 * Robolectric's application for the current test; it records the activities started, so
	 * getNextStartedActivity reads the intents the screens fired.
	 */
	private Application mApp;

	@Before
	public void setUp() {
		// Runs before any activity is built, so the screens have the server's replies to load.
		StoreHost.start();
		mApp = RuntimeEnvironment.getApplication();
	}

	/** Splash with consent given and quick install already seen leads to the store home. */
	private AppStoreActivity openFromSplash() {
		// Both flags are written before the splash is built, so they are in place when it picks
		// its next screen; with either missing, the next intent would not name AppStoreActivity
		// and the assertion below fails.
		Utils.setChecked(mApp, "exit_enter", true);
		mApp.getSharedPreferences(FastInstallActivity.PREFERENCE_FASTINSTALLACTIVITY, 0).edit()
				.putBoolean(FastInstallActivity.ISFIRST, false).commit();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		// Advancing the main looper by three seconds of virtual time lets the splash's delayed
		// step run and start the next activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(mApp).getNextStartedActivity();
		assertEquals(AppStoreActivity.class.getName(), next.getComponent().getClassName());
		// Built from the splash's own intent, so any extras it set reach the home screen.
		AppStoreActivity home = Robolectric.buildActivity(AppStoreActivity.class, next).setup().get();
		ListView boutique = (ListView) home.findViewById(R.id.boutique_list);
		// Returns only once the first page of at least ten rows is in, so callers have rows to
		// click and scroll.
		assertTrue(StoreHost.waitFor(() -> rows(boutique) >= 10));
		return home;
	}

	/**
	 * Selects the last data row, just before the footers: for example, 10 rows with 1 header and 1
	 * footer give a count of 12 and a selection of 12 - 1 - 1 = 10, which is the tenth row after
	 * the header at 0.
	 */
	private static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
	}

	/**
	 * The adapter's count includes header and footer views, so both are subtracted; it returns 0
	 * while no adapter is set, so waitFor conditions can be polled before the list loads.
	 */
	private static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount()
				- list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void storeHomeShowsTheServersListsPagesOnAndOpensScreens() {
		AppStoreActivity home = openFromSplash();
		ListView boutique = (ListView) home.findViewById(R.id.boutique_list);
		GridView banners = (GridView) home.findViewById(R.id.banner_gridview);
		assertTrue(StoreHost.waitFor(() -> banners.getAdapter() != null));
		// The banner grid holds the four banners the server supplies.
		assertEquals(4, banners.getAdapter().getCount());
		AppEntry first = (AppEntry) boutique.getItemAtPosition(boutique.getHeaderViewsCount());
		assertEquals("Weather Now", first.getName());

		// scrolling to the end fetches the next page, until the server has no more
		scrollToEnd(boutique);
		// The second fetch brings the list to 20 rows and the third adds only one more, so the
		// server's last page holds a single row and paging then ends.
		assertTrue(StoreHost.waitFor(() -> rows(boutique) == 20));
		scrollToEnd(boutique);
		assertTrue(StoreHost.waitFor(() -> rows(boutique) == 21));
		TextView footer = (TextView) home.findViewById(R.id.pull_listview_footer_hint_textview);
		assertTrue(StoreHost.waitFor(() -> footer.getText().toString()
				.equals(home.getString(R.string.pull_listview_footer_hint_completed))));

		// every tab and sub-tab shows its list
		int[][] tabs = { { R.id.tab_application, R.id.tab_application_hot, R.id.application_hot_list },
				{ R.id.tab_application, R.id.tab_application_classify, R.id.application_classify_list },
				{ R.id.tab_game, R.id.tab_game_hot, R.id.game_hot_list },
				{ R.id.tab_game, R.id.tab_game_network, R.id.game_network_list },
				{ R.id.tab_game, R.id.tab_game_classify, R.id.network_game_classify_list },
				{ R.id.tab_rank, R.id.tab_rank_application, R.id.rank_application_list },
				{ R.id.tab_rank, R.id.tab_rank_console, R.id.rank_console_list },
				{ R.id.tab_rank, R.id.tab_rank_network, R.id.rank_network_list } };
		// Each entry is a top tab, its sub-tab, and the list that sub-tab shows; both tabs must
		// end up selected before the list is read.
		for (int[] tab : tabs) {
			home.findViewById(tab[0]).performClick();
			home.findViewById(tab[1]).performClick();
			assertTrue(home.findViewById(tab[0]).isSelected() && home.findViewById(tab[1]).isSelected());
			ListView list = (ListView) home.findViewById(tab[2]);
			assertTrue(StoreHost.waitFor(() -> rows(list) > 0));
		}
		// a page whose view is built anew shows its list again
		for (int[] tab : tabs) {
			// rebuildView reports whether it found and rebuilt the page holding that list; the
			// checks after it are immediate, with no wait, so a rebuilt page must show its rows at
			// once with the hint over the list hidden.
			assertTrue(StoreHost.rebuildView(home.getFragmentManager(), tab[2]));
			ListView list = (ListView) home.findViewById(tab[2]);
			assertTrue(rows(list) > 0);
			assertFalse(((View) list.getParent()).findViewById(R.id.hint_text).isShown());
		}
		GridView topics = (GridView) home.findViewById(R.id.game_gridview);
		assertTrue(topics.getAdapter().getCount() > 0);

		// a shortcut and a row open their screens
		home.findViewById(R.id.tab_boutique).performClick();
		// The boutique is page 0 of the parent pager.
		assertEquals(0, ((ViewPager) home.findViewById(R.id.parent_view_pager)).getCurrentItem());
		home.findViewById(R.id.classify_requisite).performClick();
		Intent list = shadowOf(mApp).getNextStartedActivity();
		assertEquals(AppListActivity.class.getName(), list.getComponent().getClassName());
		// The requisite shortcut asks AppListActivity for list type 1; the default 0 would mean
		// the extra was not set.
		assertEquals(1, list.getIntExtra("app_list_type", 0));
		// Header views come before the data rows, so the position equal to the header count is the
		// first app.
		boutique.performItemClick(null, boutique.getHeaderViewsCount(), 0);
		Intent detail = shadowOf(mApp).getNextStartedActivity();
		assertEquals(ApplicationDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Weather Now", ((AppEntry) detail.getSerializableExtra("app_appentry")).getName());

		// action bar: search, app manager; menu: settings
		home.getActionBar().getCustomView().findViewById(R.id.search_enter_layout).performClick();
		assertEquals(SearchActivity.class.getName(), next());
		home.getActionBar().getCustomView().findViewById(R.id.enter_download_manager).performClick();
		assertEquals(AppManagerActivity.class.getName(), next());
		// clickMenuItem returns false when the menu has no such item, which fails the test.
		assertTrue(shadowOf(home).clickMenuItem(R.id.action_settings));
		assertEquals(SettingActivity.class.getName(), next());

		// the boutique built anew shows its banners and rows again
		assertTrue(StoreHost.rebuildView(home.getFragmentManager(), R.id.boutique_list));
		assertEquals(4, ((GridView) home.findViewById(R.id.banner_gridview)).getAdapter().getCount());
		assertEquals(21, rows((ListView) home.findViewById(R.id.boutique_list)));
	}

	/**
	 * Class name of the next activity the application recorded as started; if none was started the
	 * call on the null intent throws.
	 */
	private String next() {
		return shadowOf(mApp).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * The banner header is no list row, so touch, keys and accessibility never click it (a click
	 * on it indexed row -1).
	 */
	@Test
	public void bannerHeaderIsNoListRow() {
		AppStoreActivity home = openFromSplash();
		ListView boutique = (ListView) home.findViewById(R.id.boutique_list);
		// The banner layout is the last header, so its adapter position is the header count minus
		// one; the child index subtracts the first visible position, because ListView numbers its
		// children from the top visible row.
		int banner = boutique.getHeaderViewsCount() - 1;
		assertSame(home.findViewById(R.id.banner_layout),
				boutique.getChildAt(banner - boutique.getFirstVisiblePosition()));
		assertFalse(boutique.getAdapter().isEnabled(banner));
	}
}
