/*
 * Exercises SearchActivity: hot words, suggestions while typing, results on Enter, the no-result
 * text, and how results and hot-word rotation behave over time and across the activity lifecycle.
 * DeviceHost.start supplies the download request the last step uses to check that result rows
 * already replaced no longer follow downloads. hotWordCount and count return -1 when their view is
 * absent from the current content, so conditions can tell which fragment is showing. rotations
 * counts live threads whose stack holds a HotwordRunnable frame, letting the second test see
 * whether a rotation started.
 */
package com.jalbelia.appstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.StoreHost;
import com.jalbelia.appstore.adapters.SearchAppAdapter;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.fragments.SearchHotWordFragment;
import com.jalbelia.appstore.manager.DeviceHost;
import com.jalbelia.appstore.manager.IDownloadRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	private SearchActivity mActivity;
	/**
	 * Set in setUp from the value DeviceHost.start returns.
	 */
	private IDownloadRequest mRequest;

	@Before
	public void setUp() throws Exception {
		mRequest = DeviceHost.start();
	}

	@Test
	public void hotWordsSuggestionsResultsNoResultAndBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		mActivity = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class))
				.setup().get();
		EditText input = (EditText) mActivity.getActionBar().getCustomView().findViewById(R.id.search_inputbox);

		// hot words: the stand-in's first nine
		assertTrue(StoreHost.waitFor(() -> hotWordCount() == 9));
		JSONArray hot = data("/search/hot");
		GridView grid = (GridView) mActivity.findViewById(R.id.search_hot_words_grid);
		// The grid's items, in order, are the first nine entries of the server's hot list.
		for (int i = 0; i < 9; i++) {
			assertEquals(hot.getString(i), grid.getAdapter().getItem(i));
		}
		// a view built anew shows the words at once
		assertTrue(StoreHost.rebuildView(mActivity.getFragmentManager(), R.id.search_hot_words_grid));
		assertEquals(9, hotWordCount());
		assertFalse(mActivity.findViewById(R.id.hint_text).isShown());

		// typing shows suggestions
		input.setText("Chat");
		assertTrue(StoreHost.waitFor(() -> count(R.id.search_suggest_listview) > 0));
		ListView suggest = (ListView) mActivity.findViewById(R.id.search_suggest_listview);
		// Only the suggestion is lowercased, so any casing of "chat" in it passes.
		assertTrue(((String) suggest.getAdapter().getItem(0)).toLowerCase().contains("chat"));
		assertTrue(StoreHost.rebuildView(mActivity.getFragmentManager(), R.id.search_suggest_listview));
		assertTrue(count(R.id.search_suggest_listview) > 0);

		// Enter shows the matching apps with install buttons
		enter(input);
		assertTrue(StoreHost.waitFor(() -> count(R.id.search_result_list) > 0));
		ListView result = (ListView) mActivity.findViewById(R.id.search_result_list);
		assertTrue(((AppEntry) result.getAdapter().getItem(0)).getName().toLowerCase().contains("chat"));
		String download = app.getString(R.string.download_text);
		// getView runs afresh on each poll, so the condition sees the row's latest bound button
		// text.
		assertTrue(StoreHost.waitFor(() -> download.equals(((Button) result.getAdapter().getView(0, null, result)
				.findViewById(R.id.download_button)).getText().toString())));
		// an adapter given its rows later binds them alike, through its listener
		final int[] rendered = {0};
		// The listener counts bind calls; setData followed by one getView must bind exactly once.
		SearchAppAdapter later = new SearchAppAdapter(mActivity, (holder, position) -> rendered[0]++);
		later.setData(Collections.singletonList((BaseEntry) result.getAdapter().getItem(0)));
		assertNotNull(later.getView(0, null, result));
		assertEquals(1, rendered[0]);
		AppEntry chat = (AppEntry) result.getAdapter().getItem(0);
		// A row view kept from the first results; it is checked at the end, after those results
		// have been replaced.
		Button chatButton = (Button) result.getAdapter().getView(0, null, result).findViewById(R.id.download_button);

		// Enter before the last keystroke's hints are back: the results stay
		input.setText("Music");
		enter(input);
		assertTrue(StoreHost.waitFor(() -> count(R.id.search_result_list) > 0 && ((AppEntry) ((ListView) mActivity
				.findViewById(R.id.search_result_list)).getAdapter().getItem(0)).getName().startsWith("Music")));
		// Waits a fixed second of wall-clock time, ignoring waitFor's result, so late suggestion
		// replies for "Music" have time to arrive; the suggestion list must still be absent (-1)
		// afterwards.
		long late = System.currentTimeMillis() + 1000;
		StoreHost.waitFor(() -> System.currentTimeMillis() > late);
		assertEquals(-1, count(R.id.search_suggest_listview));
		assertTrue(count(R.id.search_result_list) > 0);

		// a word with no match: no suggestions (hot words again), then Enter shows the no-result text
		input.setText("zzqqxx");
		// Waiting for the hot-word grid shows that the unmatched word brought the hot words back
		// before Enter is sent.
		assertTrue(StoreHost.waitFor(() -> mActivity.findViewById(R.id.search_hot_words_grid) != null));
		enter(input);
		assertTrue(StoreHost.waitFor(() -> {
			View none = mActivity.findViewById(R.id.search_no_result_display);
			return none != null && none.getVisibility() == View.VISIBLE;
		}));

		// clearing the box brings the hot words back
		mActivity.getActionBar().getCustomView().findViewById(R.id.delete_button).performClick();
		assertTrue(StoreHost.waitFor(() -> hotWordCount() == 9));

		// the hot-word title's long press opens the push test screen
		mActivity.findViewById(R.id.search_title).performLongClick();
		assertEquals(TestNotificationActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

		// the first results are gone: their rows hear no more of their apps' downloads
		mRequest.startDownloadQueue();
		mRequest.startDownload(chat, null, false);
		assertTrue(StoreHost.waitFor(() -> mRequest.getPackageState(chat) == 6));
		assertEquals(download, chatButton.getText().toString());
	}

	/** Hot words that come while the screen is paused start no rotation; it starts on resume. */
	@Test
	public void hotWordsComingWhilePausedRotateOnlyOnResume() throws Exception {
		// Rotation threads left alive by other screens are counted first, and every check compares
		// against this baseline.
		long others = rotations();
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
		mActivity = controller.get();
		// Pausing right after setup, then waiting, checks that no rotation started while paused.
		controller.pause();
		assertTrue(StoreHost.waitFor(() -> rotations() == others));
		SearchHotWordFragment hot = (SearchHotWordFragment) mActivity.getFragmentManager()
				.findFragmentById(R.id.search_content_view);
		// Words delivered straight to the fragment while paused must not start a rotation either.
		hot.receiveStrLstInfo("", new ArrayList<String>(Arrays.asList("Chat", "Music")), new ResultCode(0, 0, ""));
		assertTrue(StoreHost.waitFor(() -> rotations() == others));

		controller.resume();
		assertTrue(StoreHost.waitFor(() -> hotWordCount() > 0));
		// Resuming must start exactly one rotation over the baseline; the final pause leaves the
		// screen paused.
		assertEquals(others + 1, rotations());
		controller.pause();
	}

	/** Live rotation threads of hot-word screens. */
	private static long rotations() {
		// A thread counts if any of its frames has a class name ending in HotwordRunnable, which
		// also matches that runnable when it is nested in another class.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(e -> e.getClassName().endsWith("HotwordRunnable"))).count();
	}

	private int hotWordCount() {
		GridView grid = (GridView) mActivity.findViewById(R.id.search_hot_words_grid);
		// -1 means the grid or its adapter is absent, kept apart from 0, an empty grid.
		return grid == null || grid.getAdapter() == null ? -1 : grid.getAdapter().getCount();
	}

	private int count(int listId) {
		ListView list = (ListView) mActivity.findViewById(listId);
		return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	private static void enter(EditText input) {
		// Down then up, as a real key press sends them.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** The "data" of a stand-in reply, for what the screen should show. */
	private static JSONArray data(String path) throws Exception {
		// Reads the data array of the server's reply for the path through a plain URL connection.
		try (InputStream in = new URL("http://127.0.0.1:" + StoreHost.server().getPort() + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data");
		}
	}
}
