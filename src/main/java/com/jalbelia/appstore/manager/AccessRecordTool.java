/*
 * Collects usage events as JSON objects and appends each to a per-kind array stored as a string in
 * the "AccessRecord" SharedPreferences file. The events are downloads, installs, uninstalls, item
 * views, page and ad access, push arrivals, searches and bug logs. startOneActivity and
 * stopOneActivity keep a set of live activities, and a periodic triggerTimer notices when that set
 * has stayed empty for about a minute. At that point it stores a session-duration record and
 * uploads every queued array, plus a diff of which listed store packages are installed, through
 * INetRequest. receiveReportResult then wipes the queued arrays on most server replies, so events
 * pile up locally until a report gets an answer.
 */
package com.jalbelia.appstore.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.beans.ExploreEntry;
import com.jalbelia.appstore.beans.LinkEntry;
import com.jalbelia.appstore.beans.WelfareEntry;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.NetConnectionTypeUtil;
import com.jalbelia.appstore.factory.NetProtocol;
import com.jalbelia.appstore.factory.NetRequestFactory;
import com.jalbelia.appstore.factory.ResultCode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessRecordTool implements INetRequest.IReportListener {

	public static final int DOWNLOAD_MODE_NEW = 1;
	public static final int DOWNLOAD_MODE_UPDATE = 2;
	public static final int DOWNLOAD_MODE_AUTO = 3;
    
	public static final int DOWNLOAD_ACT_START = 0;
	public static final int DOWNLOAD_ACT_COMPLETE = 1;
	public static final int DOWNLOAD_ACT_FAIL = 2;
    
    // 安装完成
	public static final int INSTALL_RESULT_SUCC = 1;
    // 安装失败
	public static final int INSTALL_RESULT_FAIL = 2;
    
	/**
	 * Single preferences file shared by every event queue and by the installed-package snapshot
	 * under COMPETEKEY.
	 */
	private final String ACCESSRECORD = "AccessRecord";
	
	/**
	 * Each key names one queue in the preferences file, holding a JSON array string of records of
	 * one kind; the short codes are also the names sent to the server.
	 */
	private final String TIMEKEY = "dur";
	private final String BUGLOGKEY = "blg";
	private final String SEARCHKEY = "sea";
	private final String PUSHKEY = "arr";
	private final String ACCESSKEY = "acc";
	private final String UNINSTALLKEY = "unl";
	private final String INSTALLKEY = "ins";
	private final String DOWNLOADKEY = "dow";
	private final String COMPETEKEY = "com";
	private final String ACCESSPAGEKEY = "pgacc";
	private final String ACCESSADKEY = "pgad";
	
	/**
	 * START while at least one tracked activity is live, PAUSE once the last one stops, STOP after
	 * the pause outlasted PAUSETOTAL and the data was sent.
	 */
	private final int STATE_START = 1;
	private final int STATE_PAUSE = 2;
	private final int STATE_STOP = 3;
	// 暂停超过1分钟后, 把所有数据上传到服务器
	private final int PAUSETOTAL = 60*1000;
	
	/**
	 * Activities currently counted as started; the same activity is never added twice.
	 */
	private ArrayList<Activity> mMasterLst = new ArrayList<Activity>();
	private long mStartTimepoint = 0;
	private long mStopTimepoint = 0;
	private int mState = STATE_STOP;
	/**
	 * Number of triggerTimer ticks seen since the session entered PAUSE.
	 */
	private int mPauseCount = 0;
	/**
	 * Zero is treated as not yet known and makes getNetType query again.
	 */
	private int mNetType = 0;
	private String mVersionName = "1.0";
	
	/**
	 * Queues uploaded and wiped together; COMPETEKEY is left out because it holds the last package
	 * snapshot, not queued events.
	 */
	String[] mKeyArray = new String[]{TIMEKEY, BUGLOGKEY, SEARCHKEY, PUSHKEY, ACCESSKEY, UNINSTALLKEY, INSTALLKEY, DOWNLOADKEY, ACCESSPAGEKEY, ACCESSADKEY};

	/**
	 * Packages whose install state statisticsCompetes compares between syncs.
	 */
	String[] mCompetes = new String[]{"com.tencent.android.qqdownloader", "com.dragon.android.pandaspace", 
			"com.wandoujia.phoenix2", "com.qihoo.appstore", "com.juying.androidmarket"};
	
	private INetRequest mRequest = null;
	private Context mContext = null;
	
	/**
	 * Network class and version name are read once here; download records reuse this network value
	 * as it stands.
	 */
	AccessRecordTool(Context con, INetRequest request)
	{
		mContext = con;
		mRequest = request;
		mNetType = NetConnectionTypeUtil.getNetworkClass(con);
		mVersionName = NetProtocol.getAppVersionName(con);
	}
	
	/**
	 * A new formatter per call uses the default time zone, e.g. 0 gives "1970-01-01 00:00:00" when
	 * that zone is UTC.
	 */
	public static String getCurrentTimePoint(long milliseconds)
	{
		Date currData = new Date(milliseconds);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(currData);
	}
	
	/**
	 * type is stored as flg and mode as mod; a null app records nothing, and null strings become
	 * "" through dataCheck.
	 */
	public void addDownloadRecord(int type, int mode, AppEntry app)
	{
		if(app != null){
			try {
				JSONObject jo = new JSONObject();
				jo.put("name", dataCheck(app.getName()));
				jo.put("pkg", dataCheck(app.getPackageName()));
				jo.put("fro", app.getSource());
				jo.put("fee", 0); // 是否收费
				jo.put("cid", app.getCategoryId());
				jo.put("cfy", dataCheck(app.getCategoryName()));
				jo.put("pos", app.getUiFstId());
				jo.put("cp", dataCheck(app.getCategoryPageName()));
				jo.put("pid", app.getUiFstNetId());
				jo.put("tp", app.getUiSndType());
				jo.put("tn", dataCheck(app.getUiSndName()));
				jo.put("tid", app.getUiSndId());
				jo.put("flg", type);
				jo.put("mod", mode);
				jo.put("net", mNetType);
				jo.put("time", getCurrentTimePoint(System.currentTimeMillis()));
				this.addRecord(DOWNLOADKEY, jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same fields as a download record, minus mod and net, with flag stored as flg.
	 */
	public void addInstallRecord(int flag, AppEntry app)
	{
		if(app != null){
			try {
				JSONObject jo = new JSONObject();
				jo.put("name", dataCheck(app.getName()));
				jo.put("pkg", dataCheck(app.getPackageName()));
				jo.put("fro", app.getSource());
				jo.put("fee", 0); // 是否收费
				jo.put("cid", app.getCategoryId());
				jo.put("cfy", dataCheck(app.getCategoryName()));
				jo.put("pos", app.getUiFstId());
				jo.put("cp", dataCheck(app.getCategoryPageName()));
				jo.put("pid", app.getUiFstNetId());
				jo.put("tp", app.getUiSndType());
				jo.put("tn", dataCheck(app.getUiSndName()));
				jo.put("tid", app.getUiSndId());
				jo.put("flg", flag);
				jo.put("time", getCurrentTimePoint(System.currentTimeMillis()));
				this.addRecord(INSTALLKEY, jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Has no null guard of its own; null name or package is stored as "".
	 */
	public void addUninstallRecord(String name, String packageName)
	{

		try {
			JSONObject jo = new JSONObject();
			jo.put("name", dataCheck(name));
			jo.put("pkg", dataCheck(packageName));
			jo.put("time", getCurrentTimePoint(System.currentTimeMillis()));
			this.addRecord(UNINSTALLKEY, jo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Branches on getType and casts, so the type code must match the entry's class; entries of any
	 * other type record nothing. Non-app entries send empty pkg and cfy and zero fro and cid, and
	 * only apps send cp.
	 */
	public void addAccessBaseEntry(BaseEntry entry)
	{
		if(entry != null){
			if(entry.getType() == BaseEntry.TYPE_APP){ // 应用显示
				AppEntry app = (AppEntry)entry;
				try {
					JSONObject jo = new JSONObject();
					jo.put("name", dataCheck(app.getName()));
					jo.put("pkg", dataCheck(app.getPackageName()));
					jo.put("fro", app.getSource());
					jo.put("fee", 0); // 是否收费
					jo.put("cid", app.getCategoryId());
					jo.put("cfy", dataCheck(app.getCategoryName()));
					jo.put("pos", app.getUiFstId());
					jo.put("cp", dataCheck(app.getCategoryPageName()));
					jo.put("pid", app.getUiFstNetId());
					jo.put("tp", app.getUiSndType());
					jo.put("tn", dataCheck(app.getUiSndName()));
					jo.put("tid", app.getUiSndId());
					jo.put("bpt", app.getUiBannerPos());
					jo.put("sef", BaseEntry.TYPE_APP);
					jo.put("time", getCurrentTimePoint(System.currentTimeMillis()));
					this.addRecord(ACCESSKEY, jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if(entry.getType() == BaseEntry.TYPE_EXPLORE){ // 专题
				ExploreEntry explore = (ExploreEntry)entry;
				try {
					JSONObject jo = new JSONObject();
					jo.put("name", dataCheck(explore.getName()));
					jo.put("pkg", "");
					jo.put("fro", 0); // 来源
					jo.put("fee", 0); // 是否收费
					jo.put("cid", 0);
					jo.put("cfy", "");
					jo.put("pos", explore.getUiFstId());
					jo.put("pid", explore.getUiFstNetId());
					jo.put("tp", explore.getUiSndType());
					jo.put("tn", dataCheck(explore.getName()));
					// A topic uses its own id as tid and repeats its name as tn.
					jo.put("tid", explore.getId());
					jo.put("bpt", explore.getUiBannerPos());
					jo.put("sef", BaseEntry.TYPE_EXPLORE);
					jo.put("time", getCurrentTimePoint(System.currentTimeMillis()));
					this.addRecord(ACCESSKEY, jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if(entry.getType() == BaseEntry.TYPE_WELFARE){ // 福利
				WelfareEntry welfare = (WelfareEntry)entry;
				try {
					JSONObject jo = new JSONObject();
					jo.put("name", dataCheck(welfare.getName()));
					jo.put("pkg", "");
					jo.put("fro", 0); // 来源
					jo.put("fee", 0); // 是否收费
					jo.put("cid", 0);
					jo.put("cfy", "");
					jo.put("pos", welfare.getUiFstId());
					jo.put("pid", welfare.getUiFstNetId());
					jo.put("tp", welfare.getUiSndType());
					jo.put("tn", dataCheck(welfare.getName()));
					jo.put("tid", welfare.getId());
					jo.put("bpt", welfare.getUiBannerPos());
					jo.put("sef", BaseEntry.TYPE_WELFARE);
					jo.put("time", getCurrentTimePoint(System.currentTimeMillis()));
					this.addRecord(ACCESSKEY, jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if(entry.getType() == BaseEntry.TYPE_LINK){ // 链接
				LinkEntry link = (LinkEntry)entry;
				try {
					JSONObject jo = new JSONObject();
					// For a link the stored name is the link address, not a title.
					jo.put("name", dataCheck(link.getLinkAddr()));
					jo.put("pkg", "");
					jo.put("fro", 0); // 来源
					jo.put("fee", 0); // 是否收费
					jo.put("cid", 0);
					jo.put("cfy", "");
					jo.put("pos", link.getUiFstId());
					jo.put("pid", link.getUiFstNetId());
					jo.put("tp", link.getUiSndType());
					jo.put("tn", dataCheck(link.getUiSndName()));
					jo.put("tid", link.getUiSndId());
					jo.put("bpt", link.getUiBannerPos());
					jo.put("sef", BaseEntry.TYPE_LINK);
					jo.put("time", getCurrentTimePoint(System.currentTimeMillis()));
					this.addRecord(ACCESSKEY, jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void addAccessPage(String pageName, int pos)
	{
		try {
			JSONObject jo = new JSONObject();
			jo.put("name", dataCheck(pageName));
			jo.put("pos", pos);
			jo.put("time", getCurrentTimePoint(System.currentTimeMillis()));
			this.addRecord(ACCESSPAGEKEY, jo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addAccessAd(String pageName, boolean isExposure, boolean isJump)
	{
		try {
			JSONObject jo = new JSONObject();
			jo.put("name", dataCheck(pageName));
			// Booleans go to the server as 1 or 0.
			jo.put("isexposure", isExposure ? 1 : 0);
			jo.put("isjump", isJump ? 1 : 0);
			jo.put("time", getCurrentTimePoint(System.currentTimeMillis()));
			this.addRecord(ACCESSADKEY, jo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addPushArrive(int id, String name)
	{
		try {
			JSONObject jo = new JSONObject();
			jo.put("id", id);
			jo.put("name", dataCheck(name));
			jo.put("time", getCurrentTimePoint(System.currentTimeMillis()));
			this.addRecord(PUSHKEY, jo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addSearchRecord(String searchKey)
	{
        // Null or empty search terms are not recorded.
        if(!TextUtils.isEmpty(searchKey)){
        	try {
				JSONObject jo = new JSONObject();
				jo.put("sk", dataCheck(searchKey));
				jo.put("time", getCurrentTimePoint(System.currentTimeMillis()));
				this.addRecord(SEARCHKEY, jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
	}

	/**
	 * From STOP this opens a new session with a fresh start time. From PAUSE it resumes the same
	 * session and keeps the old start time, so the paused gap counts toward the reported duration.
	 */
	public void startOneActivity(Activity act)
	{
		if((act != null) && !mMasterLst.contains(act)){
			mMasterLst.add(act);
			if(mState == STATE_STOP){
				mState = STATE_START;
				mStartTimepoint = System.currentTimeMillis();
			}
			else if(mState == STATE_PAUSE){
				mState = STATE_START;
				mPauseCount = 0;
			}
		}
	}
	
	public void stopOneActivity(Activity act)
	{
		// Removing a null or untracked activity changes nothing; only the last removal pauses the
		// session and stamps its stop time.
		if(mMasterLst.contains(act)){
			mMasterLst.remove(act);
			if(mMasterLst.size() == 0){
				mState = STATE_PAUSE;
				mStopTimepoint = System.currentTimeMillis();
				mPauseCount = 0;
			}
		}
	}

	public boolean existActivityStart(Activity act)
	{
		// A null activity with an empty list returns false at once; otherwise the answer is
		// whether the activity is in the tracked list.
		if((act == null) && (mMasterLst.size() == 0)){
			return false;
		}
		int ret = mMasterLst.indexOf(act);
		return ret != -1 ? true : false;
	}
	
	/**
	 * Expects to be called every duration milliseconds, and duration must be non-zero because it
	 * divides PAUSETOTAL. For example, with duration 10000 the limit is 60000/10000 = 6, so the
	 * seventh paused tick ends the session, about 70 s after the last stop. A duration above 60000
	 * gives a limit of 0, so the first paused tick ends it.
	 */
	public void triggerTimer(long duration)
	{
		if(mState == STATE_PAUSE){
			mPauseCount ++;
			if(mPauseCount > (PAUSETOTAL/duration)){
				mState = STATE_STOP;
				dumpLog("AccessRecordTool triggerTimer PAUSETOTAL="+PAUSETOTAL);
				// 1. 存储系统数据, 存储到本地, 存储成功, 一起上传
				try {
					JSONObject jo = new JSONObject();
					jo.put("ot", getCurrentTimePoint(mStartTimepoint));
					jo.put("ct", getCurrentTimePoint(mStopTimepoint));
					// Whole seconds, e.g. a start of 1,000,000 ms and a stop of 1,125,500 ms give
					// 125.
					jo.put("dur", (mStopTimepoint - mStartTimepoint) / 1000);
					// Unlike the other records, this re-queries the network class if the cached
					// value is still 0.
					jo.put("net", getNetType());
					this.addRecord(TIMEKEY, jo);
					// 2. 发送到服务器
					this.syncDataToServer();
				} catch (JSONException e) {
					e.printStackTrace();
					dumpLog("AccessRecordTool triggerTimer JSONException="+e);
				}
			}
		}
		else{
			dumpLog("AccessRecordTool triggerTimer mState != STATE_PAUSE");
		}
	}
	
	public void recordBugLog(String log)
	{
        // The log text skips dataCheck because the emptiness test already excludes null.
        if(!TextUtils.isEmpty(log)){
        	try {
				JSONObject jo = new JSONObject();
				jo.put("log", log);
				jo.put("ver", dataCheck(mVersionName));
				jo.put("time", getCurrentTimePoint(System.currentTimeMillis()));
				this.addRecord(BUGLOGKEY, jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Maps null to "" so JSON fields are present as empty strings instead of being left out.
	 */
	private String dataCheck(String origin)
	{
		return (origin == null ? "" : origin);
	}
	
	private int getNetType()
	{
		if(mNetType == 0){
			mNetType = NetConnectionTypeUtil.getNetworkClass(mContext);
		}
		return mNetType;
	}
	
	/**
	 * Compares the listed packages' install state with the snapshot saved under COMPETEKEY by the
	 * previous run and returns only the changes. A package newly found is reported with flg 1. A
	 * package that was in the snapshot but is now missing is reported as its old object with flg 2
	 * and a new time. Example: if the snapshot held one package that is now absent, it is reported
	 * once with flg 2 and dropped from the new snapshot, so later runs report nothing for it.
	 */
	private JSONArray statisticsCompetes() 
	{
		SharedPreferences sp = mContext.getSharedPreferences(ACCESSRECORD, Context.MODE_PRIVATE);
		String valueStr = sp.getString(COMPETEKEY, null);
		JSONArray ja = null;
		JSONArray oldJa = null;
		JSONArray modifyJa = null;
		try {
			if(valueStr != null){
				oldJa = new JSONArray(valueStr);
			}
			else{
				oldJa = new JSONArray();
			}
		} catch (JSONException e) {
			// An unreadable snapshot counts as empty, so every installed listed package is
			// reported as newly installed.
			e.printStackTrace();
			oldJa = new JSONArray();
		}
		ja = new JSONArray();
		modifyJa = new JSONArray();
		PackageManager pm = mContext.getPackageManager();
		for(String packageName : mCompetes){
	        JSONObject jo = null;
	        boolean bInstalled = false;
	        // On a match, jo is left pointing at the old entry, which the not-found branch below
	        // reuses for the flg 2 report.
	        for(int i = 0; i < oldJa.length(); i++){
				try {
					jo = oldJa.getJSONObject(i);
			        String pkg = jo.optString("pkg", null);
			        if((pkg != null) && pkg.equals(packageName)){
			        	bInstalled = true;
			        	break;
			        }
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
			try {
				// NameNotFoundException is what marks a package as absent; a found package is
				// re-recorded with its current label and version.
				PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
				if(packageInfo != null){
					try {
						jo = new JSONObject();
						jo.put("name", packageInfo.applicationInfo.loadLabel(pm).toString());
						jo.put("pkg", packageName);
						jo.put("ver", packageInfo.versionName);
						jo.put("flg", 1);
						jo.put("time", getCurrentTimePoint(System.currentTimeMillis()));
						ja.put(jo);
				        if(!bInstalled){
				        	modifyJa.put(jo);
				        }
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				// 之前已安装, 现在已卸载
		        if(bInstalled){
		        	try {
						jo.put("time", getCurrentTimePoint(System.currentTimeMillis()));
						jo.put("flg", 2);
						modifyJa.put(jo);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
		        }
			}
		}
		// The snapshot is replaced before the upload is attempted and is never cleared by
		// clearRecord, so each change is reported once whatever the server replies.
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(COMPETEKEY, ja.toString());
		editor.commit();
		return modifyJa;
	}
	
	/**
	 * Parses the whole stored array, appends one record and writes it all back synchronously with
	 * commit. If the stored string fails to parse, the new record is dropped and the old value is
	 * kept. Queues grow until clearRecord runs.
	 */
	private void addRecord(String key, JSONObject o)
	{
		if((key == null) || (o == null)){
			return;
		}
		SharedPreferences sp = mContext.getSharedPreferences(ACCESSRECORD, Context.MODE_PRIVATE);
		String valueStr = sp.getString(key, null);
		JSONArray ja;
		try {
			if(valueStr != null){
				ja = new JSONArray(valueStr);
			}
			else{
				ja = new JSONArray();
			}
			ja.put(o);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(key, ja.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void clearRecord()
	{
		SharedPreferences sp = mContext.getSharedPreferences(ACCESSRECORD, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		for(String key : mKeyArray){
			editor.remove(key);
		}
		editor.commit();
	}
	
	/**
	 * A missing queue is sent as an empty array, and a queue that fails to parse is left out of
	 * the map. The outcome arrives later through receiveReportResult, since this object is passed
	 * as the listener.
	 */
	private void syncDataToServer()
	{
		HashMap<String, JSONArray> sendData = new HashMap<String, JSONArray>();
		SharedPreferences sp = mContext.getSharedPreferences(ACCESSRECORD, Context.MODE_PRIVATE);
		for(String key : mKeyArray){
			String value = sp.getString(key, null);
			JSONArray ja = null;
			if(value != null){
				try {
					ja = new JSONArray(value);
					sendData.put(key, ja);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else{
				sendData.put(key, new JSONArray());
			}
		}
		JSONArray competes = statisticsCompetes();
		sendData.put(COMPETEKEY, competes);
		mRequest.reportDataToStatisticsServer(sendData, this);
		dumpLog("AccessRecordTool syncDataToServer ");
	}
	
	@Override
	public void receiveReportResult(int reportResult, ResultCode code) {
		if(code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN){
			dumpLog("AccessRecordTool receiveReportResult INetRequest.SUCC_REQUEST_RETURN");
			if(reportResult == INetRequest.REPORT_SUCC){
				this.clearRecord();
			}
			else{
				this.clearRecord();
			}
		}
		else if(code.mProtocolResult == ResultCode.ERR_PARSE_RETURN_DATA){
			dumpLog("AccessRecordTool receiveReportResult INetRequest.ERR_PARSE_RETURN_DATA");
			if(reportResult != INetRequest.REPORT_FAIL_ADDR){
				this.clearRecord();
			}
		}
		else{
			dumpLog("AccessRecordTool receiveReportResult failure");
		}
	}
	
	private void dumpELog(String log){NetRequestFactory.dumpELog(log);}
	private void dumpLog(String log){NetRequestFactory.dumpLog(log);}
	
}
