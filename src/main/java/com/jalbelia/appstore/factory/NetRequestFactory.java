/*
 * Builds INetRequest objects that map each store call onto an HTTP request through one shared
 * CommClient. A call builds a CommData request, registers a Pending under the request's mId in the
 * shared map, then sends it. Replies come from the client on the main thread into Shared, which
 * finds the Pending by mId. The Pending either parses the JSON envelope or maps file replies to
 * FileDownloadInfo, then calls the caller's listener. Text replies and final file replies remove
 * their entry; a refused send removes it and reports through the same listener; releaseNetRequest
 * drops its instance's entries.
 */
package com.jalbelia.appstore.factory;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.BannerEntry;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.beans.ClassifyEntry;
import com.jalbelia.appstore.beans.LaunchEntry;
import com.jalbelia.appstore.beans.PushEntry;
import com.jalbelia.appstore.beans.WelfareEntry;
import com.jalbelia.appstore.comm.client.CommClient;
import com.jalbelia.appstore.comm.client.CommClientRespond;
import com.jalbelia.appstore.comm.client.ICommClientRequest;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.comm.data.business.http.CommDataRequestFileHttp;
import com.jalbelia.appstore.comm.data.business.http.CommDataRequestTextHttp;
import com.jalbelia.appstore.comm.data.business.http.CommDataRespondFileHttp;
import com.jalbelia.appstore.comm.data.business.http.CommDataRespondTextHttp;
import com.jalbelia.appstore.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands out INetRequest instances: one per screen or service (getNetRequest) and the app-wide one
 * of the download manager (getAppNetRequest). All of them share one CommClient per process, so a
 * download started through one instance can be checked, paused or cancelled through another.
 * Every listener is called on the main thread.
 */
public class NetRequestFactory {
	private static final String TAG = "NetRequestFactory";

	/**
	 * Told once per startInit call, with the result of the init checks.
	 */
	public interface INetRequestListener {
		public void informInitComplete(ResultCode resultCode);
	}

	/**
	 * Created lazily by getShared and replaced when a different application context arrives.
	 */
	private static Shared mShared;

	public static INetRequest getNetRequest(Context ctx, INetRequestListener listener) {
		NetRequest request = new NetRequest(ctx, listener);
		// The first init goes the same way as any later one: the instance reports readiness
		// through its listener after a post.
		request.startInit(false);
		return request;
	}

	public static INetRequest getAppNetRequest(Context ctx, INetRequestListener listener) {
		// the account id goes with every request once the account service has read it
		final BindAccountService account = BindAccountService.getInstance(ctx);
		// getData is called now and again each time the account service reports its state.
		account.registerStateComplete(new BindAccountService.AccountStateComfirmInterface() {
			public void informAccount() {
				account.getData();
			}
		});
		account.getData();
		return getNetRequest(ctx, listener);
	}

	public static void dumpLog(String log) {
		LogUtil.i(TAG, log);
	}

	public static void dumpELog(String log) {
		LogUtil.e(TAG, log);
	}

	/** The process-wide comm client; made again when the application context changes. */
	private static synchronized Shared getShared(Context ctx) {
		Context app = ctx.getApplicationContext();
		// A new client is made only when the application context object differs; the old one is
		// released first, so its registration and binding end.
		if (mShared == null || mShared.mContext != app) {
			if (mShared != null) {
				mShared.mClient.releaseCommClient();
			}
			mShared = new Shared(app);
		}
		return mShared;
	}

	private static class Shared extends CommClientRespond {
		Context mContext;
		CommClient mClient;
		/**
		 * Keyed by the request's mId, with one entry per request still waiting for replies.
		 */
		HashMap<Integer, Pending> mPendingMap = new HashMap<Integer, Pending>();
		/**
		 * Every live NetRequest, kept so a network change reaches each instance's listeners.
		 */
		ArrayList<NetRequest> mRequestLst = new ArrayList<NetRequest>();
		/**
		 * Set before the first launch fetch so only one instance fetches it; cleared when the
		 * fetch fails, so a later startInit tries again.
		 */
		boolean mLaunchFetched;

		Shared(Context app) {
			mContext = app;
			mClient = new CommClient(app, "appstore:" + NetProtocol.getAppVersionName(app), this);
		}

		@Override
		public void respondHttpTextRequest(CommDataRespondTextHttp respondData) {
			// A text request gets a single reply, so its entry is removed at once; a reply with no
			// entry, because its owner was released, is ignored.
			Pending p = mPendingMap.remove(respondData.mId);
			if (p != null) {
				p.text(respondData);
			}
		}

		@Override
		public void respondHttpFileRequest(CommDataRespondFileHttp respondData) {
			// Only the final reply of a file request removes the entry; start and progress replies
			// keep it, so later replies still find it.
			Pending p = respondData.isRequestFinalResult() ? mPendingMap.remove(respondData.mId)
					: mPendingMap.get(respondData.mId);
			if (p != null) {
				p.file(respondData);
			}
		}

		@Override
		public void respondNetChange() {
			// Both lists are copied, so a listener that registers, unregisters or releases inside
			// the callback does not break the loop.
			for (NetRequest request : new ArrayList<NetRequest>(mRequestLst)) {
				for (INetRequest.INetTypeChangeListener l : new ArrayList<INetRequest.INetTypeChangeListener>(request.mNetListenLst)) {
					l.receiveNetTypeChange();
				}
			}
		}
	}

	/** A request waiting for its replies; dropped when its owner is released. */
	private static abstract class Pending {
		/**
		 * Set by send; releaseNetRequest removes the entries whose owner is the released instance.
		 */
		NetRequest mOwner;

		void text(CommDataRespondTextHttp respond) {
		}

		void file(CommDataRespondFileHttp respond) {
		}

		/** called when the request never reaches the service */
		abstract void refuse(ResultCode code);
	}

	/**
	 * Reply of a text call: the envelope's data is parsed by parse() and handed to reply(); a comm
	 * failure, a server code other than 0 or data that does not parse give reply(null, code).
	 */
	private static abstract class TextReply extends Pending {
		/**
		 * Receives the envelope's "data" value, which may be a JSONObject, a JSONArray or null
		 * when the key is missing; an exception here becomes a parse error.
		 */
		abstract Object parse(Object data) throws Exception;

		abstract void reply(Object result, ResultCode code);

		@Override
		void text(CommDataRespondTextHttp respond) {
			// Any return other than complete means the comm layer failed; the listener gets null
			// with ERR_REQUEST_COMMTOOL and the comm return value.
			if (respond.mReturnVal != CommDataConstant.RETURN_SUCC_COMPLETE) {
				reply(null, new ResultCode(ResultCode.ERR_REQUEST_COMMTOOL, respond.mReturnVal, respond.mRespondStr));
				return;
			}
			Object result = null;
			ResultCode code;
			try {
				JSONObject obj = new JSONObject(respond.mRespondStr);
				// A reply without "code" counts as a parse error;
				// {"code":0,"msg":"ok","data":[...]} has its data parsed, while {"code":5,...}
				// gives reply(null) with 5 as the protocol result.
				code = new ResultCode(obj.optInt(NetProtocol.KEY_CODE, ResultCode.ERR_PARSE_RETURN_DATA),
						respond.mReturnVal, obj.optString(NetProtocol.KEY_MSG));
				if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
					result = parse(obj.opt(NetProtocol.KEY_DATA));
				}
			} catch (Exception e) {
				dumpELog("parse fail: " + e + " in " + respond.mRespondStr);
				// Bad JSON and an exception in parse() both land here; the raw reply text goes
				// into the ResultCode.
				code = new ResultCode(ResultCode.ERR_PARSE_RETURN_DATA, respond.mReturnVal, respond.mRespondStr);
			}
			reply(result, code);
		}

		@Override
		void refuse(ResultCode code) {
			reply(null, code);
		}
	}

	/** Reply of a list call: rows of apps, gift events and topics. */
	private static class RowsReply extends TextReply {
		private INetRequest.IBaseLstListener mListen;

		RowsReply(INetRequest.IBaseLstListener l) {
			mListen = l;
		}

		@Override
		Object parse(Object data) throws Exception {
			return NetProtocol.parseRows(data);
		}

		@SuppressWarnings("unchecked")
		@Override
		void reply(Object result, ResultCode code) {
			mListen.receiveBaseLstInfo((ArrayList<BaseEntry>) result, code);
		}
	}

	/** Reply of an app detail or new-version call. */
	private static class AppReply extends TextReply {
		private int mId;
		private String mAppId;
		private INetRequest.IDetailAppListener mListen;

		AppReply(int id, String appId, INetRequest.IDetailAppListener l) {
			mId = id;
			mAppId = appId;
			mListen = l;
		}

		@Override
		Object parse(Object data) throws Exception {
			return NetProtocol.parseBean((JSONObject) data, AppEntry.class);
		}

		@Override
		void reply(Object result, ResultCode code) {
			mListen.receiveDetailAppInfo(mId, mAppId, (AppEntry) result, code);
		}
	}

	/** Reply of a report, statistics upload or feedback: the protocol code as REPORT_ value. */
	private static class ReportReply extends TextReply {
		private INetRequest.IReportListener mListen;

		ReportReply(INetRequest.IReportListener l) {
			mListen = l;
		}

		@Override
		Object parse(Object data) {
			// Only the code of a report reply matters, so no data is parsed.
			return null;
		}

		@Override
		void reply(Object result, ResultCode code) {
			// the server was not reached: REPORT_FAIL_ADDR
			int report = code.mProtocolResult == ResultCode.ERR_REQUEST_COMMTOOL
					|| code.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_COMM ? INetRequest.REPORT_FAIL_ADDR
					: code.mProtocolResult;
			mListen.receiveReportResult(report, code);
		}
	}

	/**
	 * Replies of a file request mapped to FileDownloadInfo actions: 10 start, 11 progress, 12 done
	 * (by command: download complete, check state, pause, cancel, upload), 13 cancel, 14 pause,
	 * anything else a failure with the last progress.
	 */
	private static class FileReply extends Pending {
		private int mCmd;
		private FileDownloadInfo.IFileDownloadInfoReturn mListen;
		private long mProgress;
		private long mTotal;

		FileReply(int cmd, FileDownloadInfo.IFileDownloadInfoReturn l) {
			mCmd = cmd;
			mListen = l;
		}

		@Override
		void file(CommDataRespondFileHttp respond) {
			int ret = respond.mReturnVal;
			// Progress is only taken from replies that carry a total, so a reply without sizes
			// repeats the last known values.
			if (respond.mTotalSize > 0) {
				mProgress = respond.mProgress;
				mTotal = respond.mTotalSize;
			}
			int action;
			int protocol = ResultCode.SUCC_REQUEST_RETURN;
			String server = respond.mRespondStr;
			// The start, progress, cancel and pause returns are checked before the failure test,
			// and only a complete return reaches the per-command branches.
			if (ret == CommDataConstant.RETURN_SUCC_LAUNCH) {
				action = FileDownloadInfo.ACTION_START;
			} else if (ret == CommDataConstant.RETURN_SUCC_PROCESS) {
				action = FileDownloadInfo.ACTION_PROGRESS;
			} else if (ret == CommDataConstant.RETURN_SUCC_CANCEL) {
				action = FileDownloadInfo.ACTION_CANCEL;
			} else if (ret == CommDataConstant.RETURN_SUCC_PAUSE) {
				action = FileDownloadInfo.ACTION_PAUSE;
			} else if (ret != CommDataConstant.RETURN_SUCC_COMPLETE) {
				action = FileDownloadInfo.ACTION_FAIL;
				protocol = ResultCode.ERR_REQUEST_COMMTOOL;
			} else if (mCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD_CHECK) {
				// For a check, the stored download state decides: complete, paused for a recorded
				// download, running for one in progress, or none otherwise.
				int state = respond.getFileDownloadState();
				action = state == CommDataConstant.STATE_FILEDOWNLOAD_COMPLETE ? FileDownloadInfo.ACTION_COMPLETE
						: state == CommDataConstant.STATE_FILEDOWNLOAD_RECORD ? FileDownloadInfo.ACTION_PAUSE
						: state == CommDataConstant.STATE_FILEDOWNLOAD_PROCESS ? FileDownloadInfo.ACTION_PROGRESS
						: FileDownloadInfo.ACTION_NONE;
			} else if (mCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD_PAUSE) {
				// A pause only reports paused when the download was running; otherwise the action
				// is none.
				action = respond.getFileDownloadState() == CommDataConstant.STATE_FILEDOWNLOAD_PROCESS ? FileDownloadInfo.ACTION_PAUSE
						: FileDownloadInfo.ACTION_NONE;
			} else if (mCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD_CANCEL) {
				action = FileDownloadInfo.ACTION_CANCEL;
			} else if (mCmd == CommDataConstant.REQUEST_FILE_UPLOAD) {
				try {
					// An upload's reply text is the store envelope, so its code and msg decide
					// success rather than the comm return value.
					JSONObject obj = new JSONObject(respond.mRespondStr);
					protocol = obj.optInt(NetProtocol.KEY_CODE, ResultCode.ERR_PARSE_RETURN_DATA);
					server = obj.optString(NetProtocol.KEY_MSG);
				} catch (Exception e) {
					protocol = ResultCode.ERR_PARSE_RETURN_DATA;
				}
				action = protocol == ResultCode.SUCC_REQUEST_RETURN ? FileDownloadInfo.ACTION_COMPLETE : FileDownloadInfo.ACTION_FAIL;
			} else {
				// a freshly finished download still says state 1: code 12 on a download is complete
				action = FileDownloadInfo.ACTION_COMPLETE;
			}
			// The ResultCode carries the protocol code, the comm return value and the server text;
			// for example, a failed download reports ACTION_FAIL with ERR_REQUEST_COMMTOOL.
			mListen.receiveFileDownloadInfo(new FileDownloadInfo(action, mTotal, mProgress), new ResultCode(protocol, ret, server));
		}

		@Override
		void refuse(ResultCode code) {
			// A refused file request reports failure with the last progress, which is zero when no
			// reply with sizes came.
			mListen.receiveFileDownloadInfo(new FileDownloadInfo(FileDownloadInfo.ACTION_FAIL, mTotal, mProgress), code);
		}
	}

	private static class NetRequest implements INetRequest {
		private static final String PREF_NAME = "appstore_net";
		private static final String PREF_AD_IMGURL = "ad_imgurl";
		private static final String PREF_AD_NAME = "ad_name";
		private static final String PREF_AD_SHOWTIME = "ad_showtime";

		private Context mContext;
		private INetRequestListener mListener;
		/**
		 * Main-looper handler for init results and refusals, so those listener calls run on the UI
		 * thread.
		 */
		private Handler mHandler = new Handler(Looper.getMainLooper());
		/**
		 * Changes to STATE_ON or STATE_FAIL only inside the posted init runnable.
		 */
		private int mStatus = STATE_INIT;
		private boolean mReleased;
		ArrayList<INetTypeChangeListener> mNetListenLst = new ArrayList<INetTypeChangeListener>();

		NetRequest(Context ctx, INetRequestListener listener) {
			mContext = ctx;
			mListener = listener;
			// Registering here makes the instance reachable for network-change broadcasts until
			// release.
			getShared(ctx).mRequestLst.add(this);
		}

		@Override
		public int getServerAddr() {
			// Only the port of the server address is returned, -1 when the address names none.
			return Uri.parse(NetProtocol.getServerAddr(mContext)).getPort();
		}

		@Override
		public void setUserAccount(String actid) {
			NetProtocol.setUserAccount(actid);
		}

		/**
		 * Callers pass true on every Wi-Fi reconnect: it means "init again"; the server stays the
		 * one NetProtocol names. The listener hears the result after the caller's onCreate.
		 */
		@Override
		public void startInit(boolean debugMode) {
			Shared shared = getShared(mContext);
			final ResultCode code;
			final int status;
			// The checks run in order, unbound service then no network; the launch fetch starts
			// only when both pass.
			if (!shared.mClient.isBound()) {
				status = STATE_FAIL;
				code = new ResultCode(ResultCode.ERR_REQUEST_REFUSE_COMM, ICommClientRequest.REQUEST_FAIL_UNBIND_SERVICE, null);
			} else if (NetConnectionTypeUtil.getNetConnectionType(mContext) == NetConnectionTypeUtil.NetType.NONE) {
				status = STATE_FAIL;
				code = new ResultCode(ResultCode.ERR_REQUEST_REFUSE_NET, CommDataConstant.RETURN_ERR_SERVE_NET, null);
			} else {
				status = STATE_ON;
				code = new ResultCode(ResultCode.SUCC_REQUEST_RETURN, 0, null);
				// Only the first successful init in the process fetches the launch ad.
				if (!shared.mLaunchFetched) {
					shared.mLaunchFetched = true;
					fetchLaunchInfo();
				}
			}
			// Posted so the listener is never called from inside startInit, which getNetRequest
			// runs before it returns the instance.
			mHandler.post(new Runnable() {
				public void run() {
					// ready (1) only once the listener hears it, so callers that check the status first do not ask twice
					mStatus = status;
					if (!mReleased && mListener != null) {
						mListener.informInitComplete(code);
					}
				}
			});
		}

		/** The splash ad of the next start: stored for WelcomeActivity, removed when there is none. */
		private void fetchLaunchInfo() {
			getLaunchInfo(new ILaunchListener() {
				public void receiveLaunchInfo(LaunchEntry entry, ResultCode resultCode) {
					if (resultCode.mProtocolResult != ResultCode.SUCC_REQUEST_RETURN) {
						// A failed fetch allows a retry on a later init and leaves any stored ad
						// in place.
						getShared(mContext).mLaunchFetched = false;
					} else if (entry != null && entry.getShowImageUrl() != null) {
						storeLaunchEntryToLocal(entry);
					} else {
						removeLaunchEntryFromLocal();
					}
				}
			});
		}

		@Override
		public void releaseNetRequest() {
			mReleased = true;
			mListener = null;
			mNetListenLst.clear();
			// Drops the init result and any refusals that were posted but have not run yet.
			mHandler.removeCallbacksAndMessages(null);
			Shared shared = getShared(mContext);
			shared.mRequestLst.remove(this);
			// Entries of other instances stay; replies for removed entries find nothing in Shared
			// and are ignored.
			Iterator<Pending> it = shared.mPendingMap.values().iterator();
			while (it.hasNext()) {
				if (it.next().mOwner == this) {
					it.remove();
				}
			}
		}

		@Override
		public void getLaunchInfo(final ILaunchListener completioninterface) {
			sendText(NetProtocol.PATH_LAUNCH, null, new TextReply() {
				Object parse(Object data) throws Exception {
					// A reply whose data is not an object is not an error: the listener gets null
					// and the stored ad is removed.
					return data instanceof JSONObject ? NetProtocol.parseBean((JSONObject) data, LaunchEntry.class) : null;
				}

				void reply(Object result, ResultCode code) {
					completioninterface.receiveLaunchInfo((LaunchEntry) result, code);
				}
			});
		}

		@Override
		public LaunchEntry getLaunchEntryFromLocal() {
			SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			// No stored image URL means no stored ad.
			String url = pref.getString(PREF_AD_IMGURL, "");
			if (url.length() == 0) {
				return null;
			}
			LaunchEntry entry = new LaunchEntry();
			entry.setShowImageUrl(url);
			entry.setShowName(pref.getString(PREF_AD_NAME, ""));
			// ad_showtime is stored in milliseconds, so 5000 reads back as 5 seconds.
			entry.setShowSeconds((int) (pref.getLong(PREF_AD_SHOWTIME, 0) / 1000));
			return entry;
		}

		/** WelcomeActivity reads ad_showtime as a long in ms; showSeconds is in seconds. */
		@Override
		public void storeLaunchEntryToLocal(LaunchEntry entry) {
			mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
					.putString(PREF_AD_IMGURL, entry.getShowImageUrl())
					.putString(PREF_AD_NAME, entry.getShowName() != null ? entry.getShowName() : "")
					.putLong(PREF_AD_SHOWTIME, entry.getShowSeconds() * 1000L).apply();
		}

		@Override
		public void removeLaunchEntryFromLocal() {
			mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(PREF_AD_IMGURL)
					.remove(PREF_AD_NAME).remove(PREF_AD_SHOWTIME).apply();
		}

		@Override
		public NetConnectionTypeUtil.NetType getCurrentNetType() {
			return NetConnectionTypeUtil.getNetConnectionType(mContext);
		}

		@Override
		public int getWorkStatus() {
			return mStatus;
		}

		@Override
		public void registerNetTypeChangeListener(INetTypeChangeListener listener) {
			// Duplicates are ignored, so one listener hears each change once.
			if (!mNetListenLst.contains(listener)) {
				mNetListenLst.add(listener);
			}
		}

		@Override
		public void unregisterNetTypeChangeListener(INetTypeChangeListener listener) {
			mNetListenLst.remove(listener);
		}

		/** POST /stats with the whole set as one JSON object. */
		@Override
		public void reportDataToStatisticsServer(HashMap<String, JSONArray> reportSet, IReportListener completioninterface) {
			// Each key becomes a top-level field holding its JSONArray; a put that throws is
			// logged, the remaining keys are skipped and the request still goes out.
			JSONObject body = new JSONObject();
			try {
				for (String key : reportSet.keySet()) {
					body.put(key, reportSet.get(key));
				}
			} catch (Exception e) {
				dumpELog("reportDataToStatisticsServer: " + e);
			}
			// The body is the JSON, so uid and ver go in the query string instead.
			CommDataRequestTextHttp request = new CommDataRequestTextHttp(body.toString(),
					NetProtocol.getUrl(mContext, NetProtocol.PATH_STATS) + "?" + NetProtocol.PARAM_UID + "="
							+ Uri.encode(NetProtocol.getUserAccount()) + "&" + NetProtocol.PARAM_VER + "="
							+ Uri.encode(NetProtocol.getAppVersionName(mContext)),
					CommDataConstant.HTTP_METHOD_POST);
			request.setCharsetName(NetProtocol.CHARSET);
			send(request, new ReportReply(completioninterface));
		}

		@Override
		public void getBannerLst(final IBannerLstListener completioninterface) {
			sendText(NetProtocol.PATH_BANNERS, null, new BannerReply(BannerEntry.class, completioninterface));
		}

		/** Pushes newer than id, each a PushEntry. */
		@Override
		public void getPushInfo(int id, final IBannerLstListener completioninterface) {
			sendText(NetProtocol.PATH_PUSH, new String[] { NetProtocol.PARAM_ID, String.valueOf(id) },
					new BannerReply(PushEntry.class, completioninterface));
		}

		/** Reply of the banner and push calls: rows of BannerEntry or of its subclass PushEntry. */
		private class BannerReply extends TextReply {
			private Class<? extends BannerEntry> mCls;
			private IBannerLstListener mListen;

			BannerReply(Class<? extends BannerEntry> cls, IBannerLstListener l) {
				mCls = cls;
				mListen = l;
			}

			Object parse(Object data) throws Exception {
				// Copied into an ArrayList<BannerEntry>, so PushEntry rows reach the caller
				// through the banner listener type.
				return new ArrayList<BannerEntry>(NetProtocol.parseList(data, mCls));
			}

			@SuppressWarnings("unchecked")
			void reply(Object result, ResultCode code) {
				mListen.receiveBannerLstInfo((ArrayList<BannerEntry>) result, code);
			}
		}

		/** id is the category type: CATETYPE_GAME or CATETYPE_APP. */
		@Override
		public void getCategoryLst(int id, ICategoryLstListener completioninterface) {
			sendText(NetProtocol.PATH_CATEGORIES, new String[] { NetProtocol.PARAM_TYPE, String.valueOf(id) },
					new CategoryReply(completioninterface));
		}

		@Override
		public void getCategoryLstByCategoryId(int id, String order, ICategoryLstListener completionCallback) {
			sendText(NetProtocol.PATH_CATEGORY, new String[] { NetProtocol.PARAM_ID, String.valueOf(id) },
					new CategoryReply(completionCallback));
		}

		private class CategoryReply extends TextReply {
			private ICategoryLstListener mListen;

			CategoryReply(ICategoryLstListener l) {
				mListen = l;
			}

			Object parse(Object data) throws Exception {
				return NetProtocol.parseList(data, ClassifyEntry.class);
			}

			@SuppressWarnings("unchecked")
			void reply(Object result, ResultCode code) {
				mListen.receiveCategoryLstInfo((ArrayList<ClassifyEntry>) result, code);
			}
		}

		@Override
		public void getSearchHintWords(String keyword, IStrLstListener completioninterface) {
			// The keyword is handed back with the words, so the listener can match them to the
			// text they were asked for.
			sendText(NetProtocol.PATH_SEARCH_SUGGEST, new String[] { NetProtocol.PARAM_KEYWORD, keyword },
					new WordsReply(keyword, completioninterface));
		}

		@Override
		public void getSearchHotWords(IStrLstListener completioninterface) {
			// Hot words come back with an empty keyword.
			sendText(NetProtocol.PATH_SEARCH_HOT, null, new WordsReply("", completioninterface));
		}

		private class WordsReply extends TextReply {
			private String mKey;
			private IStrLstListener mListen;

			WordsReply(String key, IStrLstListener l) {
				mKey = key;
				mListen = l;
			}

			Object parse(Object data) throws Exception {
				return NetProtocol.parseList(data, String.class);
			}

			@SuppressWarnings("unchecked")
			void reply(Object result, ResultCode code) {
				mListen.receiveStrLstInfo(mKey, (ArrayList<String>) result, code);
			}
		}

		/** pageIndex is the offset of the first row, as every caller passes it. */
		@Override
		public void getBaseLst(int appPairType, int pageIndex, int pageSize, IBaseLstListener pairLstListener) {
			// For example, type 3 with pageIndex 20 and pageSize 10 sends type=3, offset=20 and
			// size=10 along with uid and ver.
			sendText(NetProtocol.PATH_LIST, new String[] { NetProtocol.PARAM_TYPE, String.valueOf(appPairType),
					NetProtocol.PARAM_OFFSET, String.valueOf(pageIndex), NetProtocol.PARAM_SIZE, String.valueOf(pageSize) },
					new RowsReply(pairLstListener));
		}

		@Override
		public void getSearchResultLst(final String keyword, int pageIndex, int pageSize,
				final IBaseLstKeywordsListener completioninteface) {
			sendText(NetProtocol.PATH_SEARCH, new String[] { NetProtocol.PARAM_KEYWORD, keyword, NetProtocol.PARAM_OFFSET,
					String.valueOf(pageIndex), NetProtocol.PARAM_SIZE, String.valueOf(pageSize) },
					new RowsReply(new IBaseLstListener() {
						public void receiveBaseLstInfo(ArrayList<BaseEntry> arrayPair, ResultCode resultCode) {
							completioninteface.receiveBaseLstInfo(keyword, arrayPair, resultCode);
						}
					}));
		}

		/**
		 * AppClassifyListFragment passes (type, pid, id, offset, size, name, pidName): the category
		 * is the third argument, the offset and size the fourth and fifth.
		 */
		@Override
		public void getCategoryAppLst(int type, int pid, int id, int offset, int size, String name, String pidName,
				IBaseLstListener completioninterface) {
			sendText(NetProtocol.PATH_CATEGORY_APPS, new String[] { NetProtocol.PARAM_ID, String.valueOf(id),
					NetProtocol.PARAM_OFFSET, String.valueOf(offset), NetProtocol.PARAM_SIZE, String.valueOf(size) },
					new RowsReply(completioninterface));
		}

		@Override
		public void getNecessaryInstallLst(IBaseLstListener completioninterface) {
			sendText(NetProtocol.PATH_NECESSARY, null, new RowsReply(completioninterface));
		}

		@Override
		public void getGameExploreLst(IBaseLstListener completioninterface) {
			sendText(NetProtocol.PATH_EXPLORES_GAME, null, new RowsReply(completioninterface));
		}

		@Override
		public void getExploreLst(int pageIndex, int pageSize, IBaseLstListener completioninterface) {
			sendText(NetProtocol.PATH_EXPLORES, new String[] { NetProtocol.PARAM_OFFSET, String.valueOf(pageIndex),
					NetProtocol.PARAM_SIZE, String.valueOf(pageSize) }, new RowsReply(completioninterface));
		}

		@Override
		public void getWelfareLst(int pageIndex, int pageSize, IBaseLstListener completioninterface) {
			sendText(NetProtocol.PATH_WELFARES, new String[] { NetProtocol.PARAM_OFFSET, String.valueOf(pageIndex),
					NetProtocol.PARAM_SIZE, String.valueOf(pageSize) }, new RowsReply(completioninterface));
		}

		/** The store's own newest version when newer than the installed one, else 106. */
		@Override
		public void getAppStoreNewVersion(IDetailAppListener completioninterface) {
			// The installed versionCode goes to the server along with the request.
			sendText(NetProtocol.PATH_STORE_NEWEST, new String[] { NetProtocol.PARAM_VERSIONCODE,
					String.valueOf(NetProtocol.getAppVersionCode(mContext)) },
					new AppReply(0, mContext.getPackageName(), completioninterface));
		}

		/**
		 * DownloadUpdateQueue passes (name, packageName): the package is the second argument. The
		 * catalog's newest entry comes back and the caller compares the versions itself.
		 */
		@Override
		public void getAppNewVersionInfo(String name, String packageName, IDetailAppListener completioninterface) {
			sendText(NetProtocol.PATH_APP_NEWEST, new String[] { NetProtocol.PARAM_PACKAGE, packageName,
					NetProtocol.PARAM_VERSIONCODE, "0" }, new AppReply(0, packageName, completioninterface));
		}

		/** Callers pass (source, packageName); both come back with the entry. */
		@Override
		public void getAppDetailInfo(int type, String id, IDetailAppListener completioninterface) {
			// Source and package go as query parameters; AppReply hands both back unchanged with
			// the entry.
			sendText(NetProtocol.PATH_APP, new String[] { NetProtocol.PARAM_SOURCE, String.valueOf(type),
					NetProtocol.PARAM_PACKAGE, id }, new AppReply(type, id, completioninterface));
		}

		/** WelfareDetailsActivity passes the gift event's id first. */
		@Override
		public void getWelfareDetailInfo(int type, int id, int pageIndex, int pageSize,
				final IDetailWelfareListener completioninterface) {
			sendText(NetProtocol.PATH_WELFARE, new String[] { NetProtocol.PARAM_ID, String.valueOf(type) }, new TextReply() {
				Object parse(Object data) throws Exception {
					return NetProtocol.parseBean((JSONObject) data, WelfareEntry.class);
				}

				void reply(Object result, ResultCode code) {
					completioninterface.receiveDetailWelfareInfo((WelfareEntry) result, code);
				}
			});
		}

		/** ExploreDetailsActivity passes (exploreId, offset, size, ...). */
		@Override
		public void getExploreDetailAppLst(int id, int page, int limit, int order_type, int filter_type, String filter,
				int type, IBaseLstListener completioninterface) {
			sendText(NetProtocol.PATH_EXPLORE_APPS, new String[] { NetProtocol.PARAM_ID, String.valueOf(id),
					NetProtocol.PARAM_OFFSET, String.valueOf(page), NetProtocol.PARAM_SIZE, String.valueOf(limit) },
					new RowsReply(completioninterface));
		}

		/** prePath is the full path of the target file. */
		@Override
		public void getFileFromUrl(String url, String prePath, int apkLoadType, boolean isWifiLoad,
				FileDownloadInfo.IFileDownloadInfoReturn comfirminterface) {
			sendFile(CommDataConstant.REQUEST_FILE_DOWNLOAD, url, prePath, comfirminterface);
		}

		@Override
		public void getFileDownloadProgress(String url, String prePath, boolean isWifiLoad,
				FileDownloadInfo.IFileDownloadInfoReturn comfirminterface) {
			sendFile(CommDataConstant.REQUEST_FILE_DOWNLOAD_CHECK, url, prePath, comfirminterface);
		}

		@Override
		public void cancelFileDownload(String url, String prePath, boolean isWifiLoad,
				FileDownloadInfo.IFileDownloadInfoReturn comfirminterface) {
			sendFile(CommDataConstant.REQUEST_FILE_DOWNLOAD_CANCEL, url, prePath, comfirminterface);
		}

		@Override
		public void pauseFileDownload(String url, String prePath, boolean isWifiLoad,
				FileDownloadInfo.IFileDownloadInfoReturn comfirminterface) {
			sendFile(CommDataConstant.REQUEST_FILE_DOWNLOAD_PAUSE, url, prePath, comfirminterface);
		}

		@Override
		public void getGloFileFromUrl(String url, String prePath, Activity targetActivity, int apkLoadType,
				FileDownloadInfo.IFileDownloadInfoReturn comfirminterface) {
			sendFile(CommDataConstant.REQUEST_FILE_DOWNLOAD, url, prePath, comfirminterface);
		}

		/** POST /report: the app and the text the user wrote. */
		@Override
		public void reportQuestionApp(AppEntry app, String questionType, IReportListener completioninterface) {
			// POST with form parameters: the package, the numeric app id, the source as type and
			// the user's text as content.
			sendText(NetProtocol.PATH_REPORT, CommDataConstant.HTTP_METHOD_POST, new String[] { NetProtocol.PARAM_PACKAGE,
					app.getPackageName(), NetProtocol.PARAM_APPID, String.valueOf(app.getId()), NetProtocol.PARAM_TYPE,
					String.valueOf(app.getSource()), NetProtocol.PARAM_CONTENT, questionType },
					new ReportReply(completioninterface));
		}

		/** POST /feedback as multipart, the pictures as files under "images". */
		@Override
		public void sendFeedback(String content, String contact, ArrayList<String> imageLst, int feedbackType,
				FileDownloadInfo.IFileDownloadInfoReturn comfirminterface) {
			// There is no local file path: the reply text is the JSON envelope that FileReply
			// parses for REQUEST_FILE_UPLOAD.
			CommDataRequestFileHttp request = new CommDataRequestFileHttp(CommDataConstant.REQUEST_FILE_UPLOAD, null, null,
					NetProtocol.getUrl(mContext, NetProtocol.PATH_FEEDBACK), CommDataConstant.HTTP_METHOD_POST);
			request.setCharsetName(NetProtocol.CHARSET);
			request.addRequestStrParam(NetProtocol.PARAM_UID, NetProtocol.getUserAccount());
			request.addRequestStrParam(NetProtocol.PARAM_VER, NetProtocol.getAppVersionName(mContext));
			request.addRequestStrParam(NetProtocol.PARAM_CONTENT, content);
			request.addRequestStrParam(NetProtocol.PARAM_CONTACT, contact);
			request.addRequestStrParam(NetProtocol.PARAM_TYPE, String.valueOf(feedbackType));
			// A null image list sends a text-only form.
			if (imageLst != null) {
				for (String path : imageLst) {
					request.addRequestFileParam(NetProtocol.PARAM_IMAGES, path);
				}
			}
			send(request, new FileReply(CommDataConstant.REQUEST_FILE_UPLOAD, comfirminterface));
		}

		private void sendText(String path, String[] params, TextReply reply) {
			sendText(path, CommDataConstant.HTTP_METHOD_GET, params, reply);
		}

		/** A text call: params are name, value pairs; uid and ver go with every call. */
		private void sendText(String path, int method, String[] params, TextReply reply) {
			CommDataRequestTextHttp request = new CommDataRequestTextHttp(null, NetProtocol.getUrl(mContext, path), method);
			request.setCharsetName(NetProtocol.CHARSET);
			request.addRequestParameter(NetProtocol.PARAM_UID, NetProtocol.getUserAccount());
			request.addRequestParameter(NetProtocol.PARAM_VER, NetProtocol.getAppVersionName(mContext));
			// Pairs are read two at a time, so {"id", "7"} adds id=7; a null value is sent as an
			// empty string.
			for (int i = 0; params != null && i < params.length; i += 2) {
				request.addRequestParameter(params[i], params[i + 1] != null ? params[i + 1] : "");
			}
			send(request, reply);
		}

		private void sendFile(int cmd, String url, String path, FileDownloadInfo.IFileDownloadInfoReturn l) {
			// A GET on the url with the target path; cmd chooses download, check, pause or cancel
			// for the same url and path.
			CommDataRequestFileHttp request = new CommDataRequestFileHttp(cmd, null, path, url, CommDataConstant.HTTP_METHOD_GET);
			request.setCharsetName(NetProtocol.CHARSET);
			// Output goes to the file at path; start and progress replies are asked for, so
			// FileReply can report both.
			request.setOutputMode(CommDataConstant.REQUEST_FILE_OUTPUT_FILE);
			request.setNeedProgress(CommDataConstant.INTERMEDIATE_LAUNCH_NEED | CommDataConstant.INTERMEDIATE_PROGRESS_NEED);
			send(request, new FileReply(cmd, l));
		}

		private void send(Object request, final Pending pending) {
			Shared shared = getShared(mContext);
			// The owner is recorded before registering, so release can find the entry while the
			// send is still pending.
			pending.mOwner = this;
			int id;
			int ret;
			// A request that is not a text request is taken as a file request.
			if (request instanceof CommDataRequestTextHttp) {
				id = ((CommDataRequestTextHttp) request).mId;
				// Put in the map before the client is called, so the entry exists whenever a reply
				// is handled.
				shared.mPendingMap.put(id, pending);
				ret = shared.mClient.sendHttpTextRequest((CommDataRequestTextHttp) request);
			} else {
				id = ((CommDataRequestFileHttp) request).mId;
				shared.mPendingMap.put(id, pending);
				ret = shared.mClient.sendHttpFileRequest((CommDataRequestFileHttp) request);
			}
			// A refused request gets no reply, so its entry is removed and refuse gets
			// ERR_REQUEST_REFUSE_COMM with the client's code, for example
			// REQUEST_FAIL_UNBIND_SERVICE.
			if (ret != ICommClientRequest.REQUEST_SUCCESS_ACCEPT) {
				dumpELog("request refused: " + ret);
				shared.mPendingMap.remove(id);
				final ResultCode code = new ResultCode(ResultCode.ERR_REQUEST_REFUSE_COMM, ret, null);
				// Posted rather than called, so the refusal reaches the listener after the calling
				// method returns, as a real reply would.
				mHandler.post(new Runnable() {
					public void run() {
						pending.refuse(code);
					}
				});
			}
		}
	}
}
