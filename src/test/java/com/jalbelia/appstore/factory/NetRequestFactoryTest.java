/*
 * Exercises the INetRequest returned by NetRequestFactory against the server that StoreHost
 * starts, and also uses CommClient directly. Every answer arrives through a callback, so results
 * are collected in AtomicReference objects or lists. The test then blocks in await, done or
 * download, each of which polls StoreHost.waitFor and fails the test on timeout. setUp must see
 * initialisation report success before any test sends requests. What the server received is read
 * back through StoreHost.server().received(kind), which also returns earlier rows.
 */
package com.jalbelia.appstore.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.jalbelia.appstore.StoreHost;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.beans.ExploreEntry;
import com.jalbelia.appstore.beans.WelfareEntry;
import com.jalbelia.appstore.comm.client.CommClient;
import com.jalbelia.appstore.comm.client.CommClientRespond;
import com.jalbelia.appstore.comm.data.business.http.CommDataRequestFileHttp;
import com.jalbelia.appstore.comm.data.business.http.CommDataRespondFileHttp;
import com.jalbelia.appstore.comm.service.CommServiceRequestWrap;
import com.jalbelia.appstore.comm.service.http.DownloadCheckTool;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store calls as the screens make them, and the network client under them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetRequestFactoryTest {
	private Application mApp;
	private INetRequest mRequest;

	@Before
	public void setUp() {
		StoreHost.start();
		mApp = RuntimeEnvironment.getApplication();
		AtomicReference<ResultCode> init = new AtomicReference<>();
		// Initialisation is reported through init::set.
		mRequest = NetRequestFactory.getNetRequest(mApp, init::set);
		// told after the caller's onCreate, never from inside getNetRequest
		assertNull(init.get());
		// await blocks until the report arrives. A protocol result of 0 together with STATE_ON
		// means the request object is ready.
		assertEquals(0, await(init).mProtocolResult);
		assertEquals(INetRequest.STATE_ON, mRequest.getWorkStatus());
	}

	@Test
	public void startStoresTheSplashAdInMilliseconds() {
		SharedPreferences pref = mApp.getSharedPreferences("appstore_net", 0);
		// Written asynchronously after start, so the test polls. The show time must already be in
		// milliseconds (3000), and the image address must sit under the server address.
		assertTrue(StoreHost.waitFor(() -> pref.getLong("ad_showtime", 0) == 3000L));
		assertTrue(pref.getString("ad_imgurl", "").startsWith(NetProtocol.getServerAddr(mApp) + "img/"));
	}

	@Test
	public void listsPageByOffsetWithEachRowTyped() {
		AtomicReference<ArrayList<BaseEntry>> first = new AtomicReference<>();
		AtomicReference<ArrayList<BaseEntry>> second = new AtomicReference<>();
		AtomicReference<ArrayList<BaseEntry>> boutique = new AtomicReference<>();
		mRequest.getBaseLst(INetRequest.APPTYPE_APP_HOT, 0, 10, (l, c) -> first.set(l));
		// Offset 10 with count 10 is the second page, so its first package must differ from the
		// first page's first package.
		mRequest.getBaseLst(INetRequest.APPTYPE_APP_HOT, 10, 10, (l, c) -> second.set(l));
		mRequest.getBaseLst(INetRequest.APPTYPE_BOUTIQUE_ROOT, 0, 40, (l, c) -> boutique.set(l));
		assertEquals(10, await(first).size());
		assertFalse(await(second).isEmpty());
		assertFalse(((AppEntry) first.get().get(0)).getPackageName()
				.equals(((AppEntry) second.get().get(0)).getPackageName()));
		int kinds = 0;
		for (BaseEntry e : await(boutique)) {
			// The class of each row decides its expected type (WelfareEntry 2, ExploreEntry 3, any
			// other class 1), and getType must agree with it.
			int type = e instanceof WelfareEntry ? 2 : e instanceof ExploreEntry ? 3 : 1;
			assertEquals(type, e.getType());
			// Each row sets the bit for its type; a list with at least one row of each kind gives
			// 2 | 4 | 8 = 14, which is the value the assertion requires.
			kinds |= 1 << type;
			if (type == 2) {
				assertNotNull(((WelfareEntry) e).getApp().getName());
			}
		}
		assertEquals((1 << 1) | (1 << 2) | (1 << 3), kinds);
	}

	@Test
	public void detailOfAnAppAndOfAnUnknownPackage() {
		AppEntry app = detail("com.demoapps.compass", 0);
		assertEquals("Compass", app.getName());
		assertEquals(BaseEntry.TYPE_APP, app.getType());
		assertNotNull(app.getPreviewList());
		AtomicReference<ResultCode> code = new AtomicReference<>();
		// The code is awaited rather than the entry, because only the code is relied on to arrive
		// for an unknown package, and it must be REPORT_FAIL_DATA.
		mRequest.getAppDetailInfo(1, "com.no.such.app", (id, pkg, a, c) -> code.set(c));
		assertEquals(INetRequest.REPORT_FAIL_DATA, await(code).mProtocolResult);
	}

	@Test
	public void searchByKeywordAndTheEmptyKeyword() {
		AtomicReference<ArrayList<BaseEntry>> found = new AtomicReference<>();
		AtomicReference<ResultCode> empty = new AtomicReference<>();
		mRequest.getSearchResultLst("compass", 0, 40, (k, l, c) -> found.set(l));
		// An empty keyword is rejected with REPORT_FAIL_PARAM in the ResultCode.
		mRequest.getSearchResultLst("", 0, 40, (k, l, c) -> empty.set(c));
		assertEquals("Compass", ((AppEntry) await(found).get(0)).getName());
		assertEquals(INetRequest.REPORT_FAIL_PARAM, await(empty).mProtocolResult);
	}

	@Test
	public void downloadReportsProgressAndResumesAPartialFile() throws Exception {
		AppEntry app = detail("com.demoapps.compass", 0);
		File whole = new File(mApp.getFilesDir(), "whole.apk");
		List<FileDownloadInfo> infos = download(app.getDownloadUrl(), whole);
		// The helper already checked that the last step is complete, so the step before it must be
		// a progress report. The file length must then equal the advertised size.
		assertEquals(FileDownloadInfo.ACTION_PROGRESS, infos.get(infos.size() - 2).mAction);
		assertEquals(app.getSize(), whole.length());
		byte[] bytes = Files.readAllBytes(whole.toPath());

		// what a download broken off after 600 bytes leaves: the partial file and its record
		File part = new File(mApp.getFilesDir(), "part.apk");
		try (RandomAccessFile rw = new RandomAccessFile(part.getPath() + ".tmp", "rw")) {
			byte[] mark = new byte[600];
			Arrays.fill(mark, (byte) 'x');
			// The length is set to the full size before the 600 'x' bytes go at the start. A
			// resumed download must not rewrite them, which the check on resumed[599] shows.
			rw.setLength(bytes.length);
			rw.write(mark);
		}
		DownloadCheckTool records = new DownloadCheckTool(mApp);
		records.addRequestRecord(new CommServiceRequestWrap(2002, "test", "1", null,
				new CommDataRequestFileHttp(1, null, part.getPath(), app.getDownloadUrl(), 0)), 600, bytes.length);
		records.releaseDownloadRecord();

		AtomicReference<FileDownloadInfo> check = new AtomicReference<>();
		// Nothing is downloading, so the answer comes from the record: paused, at 600 bytes.
		mRequest.getFileDownloadProgress(app.getDownloadUrl(), part.getPath(), false, (i, c) -> check.set(i));
		assertEquals(FileDownloadInfo.ACTION_PAUSE, await(check).mAction);
		assertEquals(600, check.get().mProgress);

		download(app.getDownloadUrl(), part);
		byte[] resumed = Files.readAllBytes(part.toPath());
		assertEquals('x', resumed[599]);
		// Only bytes from offset 600 onward must match the real package; the first 600 stay as the
		// marker.
		assertArrayEquals(Arrays.copyOfRange(bytes, 600, bytes.length), Arrays.copyOfRange(resumed, 600, resumed.length));

		// the same package sent with no length
		File streamed = new File(mApp.getFilesDir(), "streamed.apk");
		// The same package sent without a length must still arrive whole, byte for byte.
		download(app.getDownloadUrl() + "?chunked", streamed);
		assertArrayEquals(bytes, Files.readAllBytes(streamed.toPath()));
	}

	/** Requests made on the client itself: a list of addresses, GET parameters as given, a retry, an offline download. */
	@Test
	public void clientTriesTheNextAddressRetriesAndCancelsAll() throws Exception {
		List<CommDataRespondFileHttp> replies = new ArrayList<>();
		// The callback gets intermediate and final replies alike, and done() picks out the final
		// one for a given request.
		CommClient client = new CommClient(mApp, "test:1", new CommClientRespond() {
			@Override
			public void respondHttpFileRequest(CommDataRespondFileHttp respond) {
				replies.add(respond);
			}
		});
		// the first address does not parse; the keyword goes into the query unencoded (text type 2)
		CommDataRequestFileHttp suggest = new CommDataRequestFileHttp(1, null, null, "http://127.0.0.1/no such/", 0);
		suggest.addUrl(NetProtocol.getUrl(mApp, NetProtocol.PATH_SEARCH_SUGGEST));
		suggest.setOutputMode(1);
		suggest.setTextType(2);
		suggest.addRequestStrParam(NetProtocol.PARAM_KEYWORD, "comp");
		client.sendHttpFileRequest(suggest);
		// The expected value is the same final code that the stale download below must end with.
		assertEquals(12, done(replies, suggest).mReturnVal);
		assertTrue(new String(done(replies, suggest).getData(), "UTF-8").contains("Compass"));

		// a partial download whose recorded size the package no longer has: the one retry allowed starts afresh
		AppEntry app = detail("com.demoapps.compass", 0);
		File stale = new File(mApp.getFilesDir(), "stale.apk");
		// 600 zero bytes stand as the partial file, while the record below claims a total 100
		// bytes larger than the package.
		Files.write(new File(stale.getPath() + ".tmp").toPath(), new byte[600]);
		CommDataRequestFileHttp again = new CommDataRequestFileHttp(1, null, stale.getPath(), app.getDownloadUrl(), 0);
		again.setRetryConnectCount(1);
		DownloadCheckTool records = new DownloadCheckTool(mApp);
		records.addRequestRecord(new CommServiceRequestWrap(2002, "test", "1", null, again), 600, app.getSize() + 100);
		records.releaseDownloadRecord();
		client.sendHttpFileRequest(again);
		assertEquals(12, done(replies, again).mReturnVal);
		// After the restart the file has exactly the package's size, not the recorded size.
		assertEquals(app.getSize(), stale.length());

		// cancelling all the client's requests pauses the offline download that it shares
		CommDataRequestFileHttp offline = new CommDataRequestFileHttp(1, null, new File(mApp.getFilesDir(), "offline.apk").getPath(),
				app.getDownloadUrl(), 0);
		offline.setOffLineProcess(true);
		offline.setNeedProgress(3);
		client.sendHttpFileRequest(offline);
		// Waits for a reply with code 11 for this request before cancelling, so the cancel reaches
		// a download that is underway; the cancel must then end it with code 14.
		assertTrue(StoreHost.waitFor(() -> replies.stream().anyMatch(r -> r.mId == offline.mId && r.mReturnVal == 11)));
		client.cancelAllRequest(false);
		assertEquals(14, done(replies, offline).mReturnVal);
		client.releaseCommClient();
	}

	@Test
	public void feedbackUploadsTextAndPictures() throws Exception {
		File picture = new File(mApp.getFilesDir(), "shot.png");
		Files.write(picture.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		AtomicReference<FileDownloadInfo> info = new AtomicReference<>();
		// Feedback completion arrives as a FileDownloadInfo, and the server row must hold the text
		// and one image.
		mRequest.sendFeedback("Crashes on start", "a@b.cn", new ArrayList<>(Arrays.asList(picture.getPath())), 1,
				(i, c) -> info.set(i));
		assertEquals(FileDownloadInfo.ACTION_COMPLETE, await(info).mAction);
		Map<String, Object> row = last("feedback");
		assertEquals("Crashes on start", row.get("content"));
		assertEquals(1, ((List<?>) row.get("images")).size());
	}

	@Test
	public void reportOfAnAppAndTheEmptyReport() {
		AppEntry app = detail("com.demoapps.compass", 0);
		AtomicReference<Integer> sent = new AtomicReference<>();
		AtomicReference<Integer> empty = new AtomicReference<>();
		mRequest.reportQuestionApp(app, "Shows ads\nslow", (r, c) -> sent.set(r));
		// An empty report is rejected with REPORT_FAIL_PARAM. The last stored report row is still
		// the first call's, so the rejected call adds no row after it.
		mRequest.reportQuestionApp(app, "", (r, c) -> empty.set(r));
		assertEquals(INetRequest.REPORT_SUCC, (int) await(sent));
		assertEquals(INetRequest.REPORT_FAIL_PARAM, (int) await(empty));
		Map<String, Object> row = last("report");
		assertEquals("com.demoapps.compass", row.get("pkg"));
		assertEquals("Shows ads\nslow", row.get("content"));
	}

	private AppEntry detail(String pkg, int source) {
		AtomicReference<AppEntry> app = new AtomicReference<>();
		// Awaits the entry itself, so a lookup that never delivers an entry fails inside await.
		mRequest.getAppDetailInfo(source, pkg, (id, p, a, c) -> app.set(a));
		return await(app);
	}

	/** Downloads to file and returns every step, the last one complete. */
	private List<FileDownloadInfo> download(String url, File file) {
		List<FileDownloadInfo> infos = new ArrayList<>();
		// Progress arguments are passed through unchanged.
		mRequest.getFileFromUrl(url, file.getPath(), 3, false, (i, c) -> infos.add(i));
		// Waits until the last step is neither START nor PROGRESS, then requires COMPLETE, so a
		// pause or a failure fails the test here.
		assertTrue(StoreHost.waitFor(() -> !infos.isEmpty() && infos.get(infos.size() - 1).mAction != FileDownloadInfo.ACTION_PROGRESS
				&& infos.get(infos.size() - 1).mAction != FileDownloadInfo.ACTION_START));
		assertEquals(FileDownloadInfo.ACTION_COMPLETE, infos.get(infos.size() - 1).mAction);
		return infos;
	}

	/** The first final reply to the request. */
	private static CommDataRespondFileHttp done(List<CommDataRespondFileHttp> replies, CommDataRequestFileHttp request) {
		// Matches replies on mId and isRequestFinalResult, and returns the first such reply if
		// more than one arrives.
		assertTrue(StoreHost.waitFor(() -> replies.stream().anyMatch(r -> r.mId == request.mId && r.isRequestFinalResult())));
		return replies.stream().filter(r -> r.mId == request.mId && r.isRequestFinalResult()).findFirst().get();
	}

	private static Map<String, Object> last(String kind) {
		List<Map<String, Object>> rows = StoreHost.server().received(kind);
		// An empty list for this kind throws IndexOutOfBoundsException instead of returning null.
		return rows.get(rows.size() - 1);
	}

	private static <T> T await(AtomicReference<T> ref) {
		// waitFor returning false fails the assertion, so this never returns null.
		assertTrue(StoreHost.waitFor(() -> ref.get() != null));
		return ref.get();
	}
}
