/*
 * Checks the typed app lists, topics, gift events, categories and app details against the local
 * server that StoreHost.start brings up. Expected values come from data, which fetches the same
 * server paths directly and returns the reply's data field, so each assertion compares a screen
 * with what the server holds. pageToEnd taps a list's footer until the row count equals the
 * server's total and the footer shows its completed text; rows and entry skip header and footer
 * views. The topic and gift tests also send a second intent to a live details activity through its
 * controller, to check that it switches to the new item.
 */
package com.jalbelia.appstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.StoreHost;
import com.jalbelia.appstore.adapters.AppListAdapter;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.beans.ClassifyEntry;
import com.jalbelia.appstore.beans.ExploreEntry;
import com.jalbelia.appstore.factory.ResultCode;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ListsDetailsTest {
	private Application mApp;

	@Before
	public void setUp() {
		StoreHost.start();
		mApp = RuntimeEnvironment.getApplication();
	}

	/** The boutique's "necessary" and "new" shortcuts: each list pages on to the server's last row. */
	@Test
	public void necessaryAndNewListsPageOn() throws Exception {
		// Types 1 and 2 are the boutique's two shortcut lists; size 100 fetches a whole list in
		// one reply, to learn its total and first row.
		for (int type = 1; type <= 2; type++) {
			JSONObject all = (JSONObject) data("/list?type=" + type + "&offset=0&size=100");
			Intent intent = new Intent(mApp, AppListActivity.class).putExtra("app_list_title", "List " + type)
					.putExtra("app_list_type", type);
			AppListActivity list = Robolectric.buildActivity(AppListActivity.class, intent).setup().get();
			// The title extra becomes the action bar title.
			assertEquals("List " + type, list.getActionBar().getTitle());
			ListView rows = (ListView) list.findViewById(R.id.app_listview);
			pageToEnd(rows, all.getInt("total"));
			assertEquals(all.getJSONArray("list").getJSONObject(0).getString("name"), entry(rows, 0).getName());
		}
		// an entry of no known type gets a row the list can lay out
		ArrayList<BaseEntry> untyped = new ArrayList<BaseEntry>();
		untyped.add(new AppEntry());
		// getView with no recycled view and no parent must still inflate a row for an entry that
		// has no fields set.
		assertNotNull(new AppListAdapter(mApp, R.layout.app_list_item_classify, untyped, null).getView(0, null, null));
	}

	/** Opened with no network, then Retry on mobile data: the screen fills with its own list. */
	@Test
	public void typedListRetriesItsOwnList() throws Exception {
		// The expected rows are fetched through a plain URL connection, which does not consult the
		// ConnectivityManager state changed below.
		JSONObject necessary = (JSONObject) data("/list?type=1&offset=0&size=10");
		ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
		// A null active network makes the screen see itself as offline, so it shows the retry
		// button instead of rows.
		shadowOf(cm).setActiveNetworkInfo(null);
		Intent intent = new Intent(mApp, AppListActivity.class).putExtra("app_list_type", 1);
		AppListActivity list = Robolectric.buildActivity(AppListActivity.class, intent).setup().get();
		View retry = list.findViewById(R.id.hint_refresh_button);
		assertTrue(StoreHost.waitFor(() -> retry.getVisibility() == View.VISIBLE));
		// A connected mobile network; after the retry the screen must load list type 1, the same
		// list the expected rows came from.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		retry.performClick();
		ListView rows = (ListView) list.findViewById(R.id.app_listview);
		assertTrue(StoreHost.waitFor(() -> rows(rows) > 0));
		assertEquals(necessary.getJSONArray("list").getJSONObject(0).getString("name"), entry(rows, 0).getName());
	}

	/** Topics page on; a topic opens its details: header and its apps, paged. */
	@Test
	public void topicListOpensTopicWithItsApps() throws Exception {
		ExploreActivity topics = Robolectric.buildActivity(ExploreActivity.class).setup().get();
		ListView list = (ListView) topics.findViewById(R.id.explore_list);
		// The topic total comes from the server, so paging stops only at the real end.
		pageToEnd(list, ((JSONObject) data("/explores?offset=0&size=100")).getInt("total"));

		// Clicking a topic starts ExploreDetailsActivity with that topic as a serializable extra
		// under APP_EXPLORE.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent next = shadowOf(topics).getNextStartedActivity();
		ExploreEntry topic = (ExploreEntry) next.getSerializableExtra(BaseApplication.APP_EXPLORE);
		ActivityController<ExploreDetailsActivity> controller = Robolectric.buildActivity(ExploreDetailsActivity.class, next).setup();
		ExploreDetailsActivity details = controller.get();
		ListView apps = (ListView) details.findViewById(R.id.explore_details_activity);
		// The apps path uses the id of the topic the click actually sent, not an assumed one.
		pageToEnd(apps, ((JSONObject) data("/explore/apps?id=" + topic.getId() + "&offset=0&size=100")).getInt("total"));
		assertEquals(topic.getName(), text(details, R.id.explore_detail_title));

		// brought back for another topic, the screen shows that topic's apps alone
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
		Intent other = shadowOf(topics).getNextStartedActivity();
		ExploreEntry second = (ExploreEntry) other.getSerializableExtra(BaseApplication.APP_EXPLORE);
		JSONObject secondApps = (JSONObject) data("/explore/apps?id=" + second.getId() + "&offset=0&size=100");
		// newIntent hands the second topic to the same activity, so the same apps list is paged
		// again and must now hold only that topic's rows, checked by its first row and the title.
		controller.newIntent(other);
		pageToEnd(apps, secondApps.getInt("total"));
		assertEquals(secondApps.getJSONArray("list").getJSONObject(0).getString("name"), entry(apps, 0).getName());
		assertEquals(second.getName(), text(details, R.id.explore_detail_title));
	}

	/** Gift events page on to the last (short) page, which ends paging; an event opens its details. */
	@Test
	public void giftListEndsOnShortPageAndOpensEvent() throws Exception {
		WelfareActivity gifts = Robolectric.buildActivity(WelfareActivity.class).setup().get();
		ListView list = (ListView) gifts.findViewById(R.id.welfare_list);
		int total = ((JSONObject) data("/welfares?offset=0&size=100")).getInt("total");
		// The test depends on this shape of data: more than 10 but fewer than 20 events give a
		// full first page and a shorter second page.
		assertTrue(total > 10 && total < 20);
		assertTrue(StoreHost.waitFor(() -> rows(list) >= 10));
		// One footer tap fetches the second, short page.
		list.findViewById(R.id.pull_listview_footer_content).performClick();
		assertTrue(StoreHost.waitFor(() -> rows(list) == total));
		// more than 10 rows are held, yet the short page just received is the last one
		assertEquals(mApp.getString(R.string.pull_listview_footer_hint_completed),
				text(list, R.id.pull_listview_footer_hint_textview));

		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent next = shadowOf(gifts).getNextStartedActivity();
		// The event id travels as an int extra under APP_APPENTRY; -1 is the fallback when the
		// extra is missing.
		JSONObject gift = (JSONObject) data("/welfare?id=" + next.getIntExtra(BaseApplication.APP_APPENTRY, -1));
		ActivityController<WelfareDetailsActivity> controller = Robolectric.buildActivity(WelfareDetailsActivity.class, next).setup();
		WelfareDetailsActivity details = controller.get();
		// Polled because the details load after the screen is built; optString gives an empty
		// string when the name is absent.
		assertTrue(StoreHost.waitFor(() -> gift.optString("name").equals(text(details, R.id.welfare_details_slogan))));
		assertEquals(gift.getJSONObject("app").getString("name"), text(details, R.id.welfare_app_name));
		assertEquals(View.VISIBLE, details.findViewById(R.id.welfare_details).getVisibility());

		// brought back for another event, the screen shows that event
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
		Intent other = shadowOf(gifts).getNextStartedActivity();
		JSONObject second = (JSONObject) data("/welfare?id=" + other.getIntExtra(BaseApplication.APP_APPENTRY, -1));
		// The second event reaches the same activity through newIntent, and the slogan must change
		// to that event's name.
		controller.newIntent(other);
		assertTrue(StoreHost.waitFor(() -> second.optString("name").equals(text(details, R.id.welfare_details_slogan))));
	}

	/** A second-level label of a category row: the screen opens on that sub-category and pages its apps. */
	@Test
	public void categoryOpensOnChosenSubCategoryAndPages() throws Exception {
		// Sub-categories are built from the first type-1 category's children, each given its
		// parent's id as pid and type 1.
		JSONObject tools = ((JSONArray) data("/categories?type=1")).getJSONObject(0);
		JSONArray children = tools.getJSONArray("children");
		ArrayList<ClassifyEntry> subs = new ArrayList<ClassifyEntry>();
		for (int i = 0; i < children.length(); i++) {
			ClassifyEntry sub = new ClassifyEntry();
			sub.setId(children.getJSONObject(i).getInt("id"));
			sub.setName(children.getJSONObject(i).getString("name"));
			sub.setPid(tools.getInt("id"));
			sub.setType(1);
			subs.add(sub);
		}
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		BaseApplication.startAppClassifyActivity(caller, subs, tools.getString("name"), 1, tools.getInt("id"), 1);
		AppClassifyActivity classify = Robolectric
				.buildActivity(AppClassifyActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();

		ViewPager pager = (ViewPager) classify.findViewById(R.id.classify_viewpager);
		RadioGroup tabs = (RadioGroup) classify.findViewById(R.id.rg_nav_content);
		assertEquals(tools.getString("name"), classify.getActionBar().getTitle());
		// Item 0 is the All tab, so item 1 is the first sub-category, the one the screen should
		// open on.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(mApp.getString(R.string.tab_classify_all_text), ((RadioButton) tabs.getChildAt(0)).getText());
		assertEquals(subs.get(0).getName(), ((RadioButton) tabs.getChildAt(1)).getText());

		ListView apps = null;
		// Each page's arguments carry the ClassifyEntry it shows; matching ids finds the first
		// sub-category's list, and if no page matches, apps stays null and pageToEnd throws.
		for (Fragment page : classify.getFragmentManager().getFragments()) {
			ClassifyEntry shown = (ClassifyEntry) page.getArguments().getSerializable(BaseApplication.APP_CLASSIFY);
			if (shown.getId() == subs.get(0).getId()) {
				apps = (ListView) page.getView().findViewById(R.id.app_classify_list);
			}
		}
		JSONObject all = (JSONObject) data("/category/apps?id=" + subs.get(0).getId() + "&offset=0&size=100");
		// More than ten apps means at least one footer tap is needed.
		assertTrue(all.getInt("total") > 10);
		pageToEnd(apps, all.getInt("total"));
		assertEquals(all.getJSONArray("list").getJSONObject(0).getString("name"), entry(apps, 0).getName());
		// a page built anew shows the rows it holds
		assertTrue(StoreHost.rebuildView(classify.getFragmentManager(), R.id.app_classify_list));
		// Every page is polled until its adapter holds more than its header and footer views.
		for (Fragment page : classify.getFragmentManager().getFragments()) {
			ListView list = (ListView) page.getView().findViewById(R.id.app_classify_list);
			assertTrue(StoreHost.waitFor(() -> list.getAdapter() != null
					&& list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()));
		}

		((RadioButton) tabs.getChildAt(2)).performClick();
		// Tab index 2 maps to pager item 2, so tabs and pages stay aligned one to one.
		assertEquals(2, pager.getCurrentItem());
	}

	/** An app's details: name, previews and version from the server. */
	@Test
	public void appDetailsShowPreviewsAndVersion() throws Exception {
		// The record for this package with source 0; the expected version, name and preview count
		// are read from it.
		JSONObject app = (JSONObject) data("/app?source=0&pkg=com.demoapps.flashlightpro");
		ApplicationDetailActivity detail = openDetail("com.demoapps.flashlightpro", app.getInt("source"));
		// The version text is polled, since the details load after the screen is built.
		assertTrue(StoreHost.waitFor(() -> app.optString("versionName").equals(text(detail, R.id.app_detail_versionId_text01))));
		assertEquals(app.getString("name"), text(detail, R.id.app_detail_title_appName));
		LinearLayout previews = (LinearLayout) detail.findViewById(R.id.ll_preview);
		// One preview view per entry in previewList.
		assertEquals(app.getJSONArray("previewList").length(), previews.getChildCount());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.app_pic).getVisibility());
	}

	/** No record of the app: the error and its retry button stay up, the sections stay hidden. */
	@Test
	public void appWithoutRecordKeepsItsError() throws Exception {
		// Source 3 with a package the server holds no record of.
		ApplicationDetailActivity detail = openDetail("com.example.nosuchapp", 3);
		View retry = detail.findViewById(R.id.hint_refresh_button);
		assertTrue(StoreHost.waitFor(() -> retry.getVisibility() == View.VISIBLE));

		// a reply that succeeds but holds no entry
		detail.receiveDetailAppInfo(3, "com.example.nosuchapp", null, new ResultCode(0, 0, ""));
		// Half a second of looper time lets any UI work the handler posted run before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.hint_text).getVisibility());
		assertEquals(mApp.getString(R.string.network_server_norecord), text(detail, R.id.hint_text));
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.app_title).getVisibility());
	}

	/**
	 * Starts the details through BaseApplication.startApplicationDetailActivity from a bare
	 * activity, so the intent carries the extras that helper sets, then builds the details from
	 * that intent.
	 */
	private ApplicationDetailActivity openDetail(String pkg, int source) {
		AppEntry entry = new AppEntry();
		entry.setPackageName(pkg);
		entry.setSource(source);
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		BaseApplication.startApplicationDetailActivity(caller, entry);
		return Robolectric.buildActivity(ApplicationDetailActivity.class, shadowOf(caller).getNextStartedActivity())
				.setup().get();
	}

	/** Pages the list (a tap on its footer) until it holds all rows and its footer says there is no more. */
	private void pageToEnd(ListView list, int total) {
		// Each poll taps the footer only while rows are short of the total, so no fetch is asked
		// for past the end; the condition holds only when the count equals the total and the
		// footer reads completed.
		String noMore = mApp.getString(R.string.pull_listview_footer_hint_completed);
		assertTrue(StoreHost.waitFor(() -> {
			if (rows(list) < total) {
				list.findViewById(R.id.pull_listview_footer_content).performClick();
			}
			return rows(list) == total && noMore.equals(text(list, R.id.pull_listview_footer_hint_textview));
		}));
	}

	private static int rows(ListView list) {
		// getCount includes header and footer views, so both are subtracted; with no adapter the
		// result can drop below zero, which simply fails the equality checks.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static AppEntry entry(ListView list, int row) {
		// The item is cast through BaseEntry; a row that holds another kind of entry throws
		// ClassCastException.
		return (AppEntry) (BaseEntry) list.getItemAtPosition(list.getHeaderViewsCount() + row);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The "data" of a stand-in reply, for what the screen should show. */
	private static Object data(String path) throws Exception {
		// Uses a plain URL connection, outside the app's network code, and returns the data field
		// as a JSONObject or JSONArray, which callers cast to the shape they expect.
		try (InputStream in = new URL("http://127.0.0.1:" + StoreHost.server().getPort() + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).get("data");
		}
	}
}
