/*
 * Defines the network-request contract the app store calls: integer codes for data sources, work
 * states, list types, report results and category kinds; callback interfaces that each return a
 * payload with a ResultCode; and methods for launch data, lists, searches, details, reporting and
 * file downloads. Most fetch and download methods return nothing and answer through the listener
 * passed in, so callers must keep a listener alive until it is called back. The download methods
 * share FileDownloadInfo.IFileDownloadInfoReturn, so one receiver can follow start, progress,
 * pause and cancel for a given url and path.
 */
package com.jalbelia.appstore.factory;

import android.app.Activity;

import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.BannerEntry;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.beans.ClassifyEntry;
import com.jalbelia.appstore.beans.LaunchEntry;
import com.jalbelia.appstore.beans.WelfareEntry;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Constant groups reuse the same small integers, for example 0 is SOURCE_INVALIDATE, STATE_INIT,
 * APPTYPE_BOUTIQUE_ROOT, REPORT_SUCC and CATETYPE_GAME, so a value only has meaning together with
 * the parameter or callback it belongs to.
 */
public interface INetRequest {
	/**
	 * Zero marks no valid source; the other three values name the back ends a request can come
	 * from.
	 */
	public static final int SOURCE_INVALIDATE = 0;
	public static final int SOURCE_TENCENT = 1;
	public static final int SOURCE_360 = 2;
	public static final int SOURCE_DOOV = 3;
	
	//返回status
	public static final int STATE_INIT = 0;
	public static final int STATE_ON = 1;
	public static final int STATE_OFF = 2;
	public static final int STATE_FAIL = 3;
	
	/**
	 * The APPTYPE_ values run without gaps from 0 to 24 across the groups below, with
	 * APPTYPE_UNKNOWN as the last one, so each list type has its own code.
	 */
	public static final int APPTYPE_BOUTIQUE_ROOT = 0;
	public static final int APPTYPE_BOUTIQUE_NECESSARY = 1;
	public static final int APPTYPE_BOUTIQUE_NEW = 2;
	
	/**
	 * Hot, web-game and ranking list codes sit between the boutique codes and the push, banner and
	 * category codes, continuing the same numbering.
	 */
	public static final int APPTYPE_APP_HOT = 3;
	public static final int APPTYPE_GAME_HOT = 4;
	public static final int APPTYPE_GAME_WEB = 5;
	public static final int APPTYPE_RANK_APPLICATION = 6;
	public static final int APPTYPE_RANK_SINGLEGAME = 7;
	public static final int APPTYPE_RANK_WEBGAME = 8;
	
	/**
	 * Push, banner and category are list kinds too, and share the numbering with the other app
	 * lists so that a single int names any of them.
	 */
	public static final int APPTYPE_PUSH = 9;
	public static final int APPTYPE_BANNER = 10;
	public static final int APPTYPE_CATEGORY = 11;
	
	//返回reportResult
	public static final int REPORT_SUCC = 0;
	/**
	 * Failure codes lie above 100 and leave gaps (103, 104 and 107 are not defined), so a receiver
	 * should compare with these names and not assume a range.
	 */
	public static final int REPORT_FAIL_UNKNOWN = 101;
	public static final int REPORT_FAIL_FORMATE = 102;
	public static final int REPORT_FAIL_PARAM = 105;
	public static final int REPORT_FAIL_DATA = 106;
	public static final int REPORT_FAIL_AUTHORITY = 108;
	/**
	 * The last defined failure code; results that match none of these names should be treated as
	 * unknown failures.
	 */
	public static final int REPORT_FAIL_ADDR = 109;
	
	//返回appInfo
	public static final int APPTYPE_SEARCH = 12;
	/**
	 * Install, explore, welfare and update lists continue the APPTYPE_ numbering from 12 on the
	 * search code.
	 */
	public static final int APPTYPE_INSTALLLST = 13;
	public static final int APPTYPE_EXPLORELST = 14;
	public static final int APPTYPE_WELFARELST = 15;
	public static final int APPTYPE_GAMEEXPLORELST =16;
	public static final int APPTYPE_UPDATELST = 17;
	/**
	 * Detail and category codes follow the list codes; getWelfareDetailInfo takes an int type and
	 * getAppDetailInfo an int type as well.
	 */
	public static final int APPTYPE_EXPLORED_DETAILS = 18;
	public static final int APPTYPE_WELFARE_DETAILS = 19;
	public static final int APPTYPE_APP_CATEGORY = 20;
	public static final int APPTYPE_GAME_CATEGORY = 21;
	/**
	 * Hot words and search suggestions have their own codes, matching the two string-list calls
	 * getSearchHotWords and getSearchHintWords.
	 */
	public static final int APPTYPE_SEARCH_HOT = 22;
	public static final int APPTYPE_SEARCH_SUGGEST = 23;
	
	/**
	 * Placed after every defined list type, so any code at or above it falls outside the known
	 * types.
	 */
	public static final int APPTYPE_UNKNOWN = 24;
	
	//分类类型
	public static final int CATETYPE_GAME = 0;
	/**
	 * The two category kinds repeat values 0 and 1 that other groups also use.
	 */
	public static final int CATETYPE_APP = 1;
	
	
	/**
	 * Carries no data; a receiver that needs the new type calls getCurrentNetType after being
	 * notified.
	 */
	public interface INetTypeChangeListener {
		public void receiveNetTypeChange();
	}
	
	/**
	 * The int is expected to be one of the REPORT_ codes; both reportDataToStatisticsServer and
	 * reportQuestionApp answer through this callback.
	 */
	public interface IReportListener {
		public void receiveReportResult(int result, ResultCode resultCode);
	}
	
	/**
	 * Returned by getLaunchInfo; the cached copy can also be read synchronously with
	 * getLaunchEntryFromLocal.
	 */
	public interface ILaunchListener {
		public void receiveLaunchInfo(LaunchEntry entry, ResultCode resultCode);
	}
	
	/**
	 * Used both by getBannerLst and by getPushInfo, so push items come back as BannerEntry
	 * objects.
	 */
	public interface IBannerLstListener {
		public void receiveBannerLstInfo(ArrayList<BannerEntry> arrayPair, ResultCode resultCode);
	}
	
	/**
	 * Serves getCategoryLst and getCategoryLstByCategoryId alike.
	 */
	public interface ICategoryLstListener {
		public void receiveCategoryLstInfo(ArrayList<ClassifyEntry> arrayPair, ResultCode resultCode);
	}
	
	/**
	 * Besides the list, it returns a String key, which lets a receiver tell which query a list of
	 * hint or hot words answers.
	 */
	public interface IStrLstListener {
		public void receiveStrLstInfo(String key, ArrayList<String> arrayPair,ResultCode resultCode);
	}
	
	/**
	 * The generic list callback used by getBaseLst and by the necessary, explore, welfare,
	 * category-app and explore-detail list calls.
	 */
	public interface IBaseLstListener {
		public void receiveBaseLstInfo(ArrayList<BaseEntry> arrayPair,ResultCode resultCode);
	}
	
	/**
	 * Its method has the same name as the one in IBaseLstListener but a different signature, so
	 * one class can implement both as overloads; the key lets search results be matched to their
	 * keyword.
	 */
	public interface IBaseLstKeywordsListener {
		public void receiveBaseLstInfo(String key, ArrayList<BaseEntry> arrayPair,ResultCode resultCode);
	}
	
	/**
	 * Repeats the int and string ids with the entry, so one receiver can answer detail lookups as
	 * well as the store and per-app new-version checks.
	 */
	public interface IDetailAppListener {
		public void receiveDetailAppInfo(int id, String app_id,AppEntry app, ResultCode resultCode);
	}
	
	/**
	 * Answers getWelfareDetailInfo, whose page index and page size arguments select the part of
	 * the welfare details that is returned.
	 */
	public interface IDetailWelfareListener {
		public void receiveDetailWelfareInfo(WelfareEntry welfare, ResultCode resultCode);
	}
	
	/**
	 * 获取Server地址
	 */
	public int getServerAddr();
	
	/**设置账户信息
	 */
	public void setUserAccount(final String actid);
	
	/**
	 * 启动初始化
	 */
	public void startInit(boolean debugMode);
	
	/**
     * 释放资源
     */
    public void releaseNetRequest();

	/**
	 * 获取启动信息
	 */
	public void getLaunchInfo(ILaunchListener completioninterface);
	
	/**
	 * 获取本地启动信息
	 */
	public LaunchEntry getLaunchEntryFromLocal();
	
	/**
	 * 保存启动信息至本地
	 */
	public void storeLaunchEntryToLocal(LaunchEntry entry);
	
	/**
	 * 删除本地启动信息
	 */
	public void removeLaunchEntryFromLocal();
	
	/**
     * 获取当前网络类型
     */
    public NetConnectionTypeUtil.NetType getCurrentNetType();
    
    /**
     * 获取工作状态
     */
    public int getWorkStatus();
	
	/**
	 * 注册网络改变监听回调
	 * @param listener
	 */
	public void registerNetTypeChangeListener(INetTypeChangeListener listener);
	/**
	 * 注销网络改变监听回调
	 * @param listener
	 */
	public void unregisterNetTypeChangeListener(INetTypeChangeListener listener);
	
	/**
	 * 上报统计数据
	 */
	public void reportDataToStatisticsServer(HashMap<String,JSONArray> reportSet, final IReportListener completioninterface);
	
	/**
	 * 获取banner列表
	 */
	public void getBannerLst( final IBannerLstListener completioninterface);
	
	/**
	 * 获取push信息
	 */
	public void getPushInfo(int id, final IBannerLstListener completioninterface);
	
	/**
	 * 获取category信息
	 */
	public void getCategoryLst(int id, final ICategoryLstListener completioninterface);
	
	/**
	 * 获取搜索提示词
	 */
	public void getSearchHintWords(String keyword, IStrLstListener completioninterface);
	
	/**
	 * 获取搜索关键词
	 */
	public void getSearchHotWords(IStrLstListener completioninterface);
	
	/**
	 * 按类型获取列表
	 */
	public void getBaseLst(int appPairType, int pageIndex, int pageSize, IBaseLstListener pairLstListener);
	
	/**
	 * 获取搜索列表
	 */
	public void getSearchResultLst(String keyword, int pageIndex, int pageSize, IBaseLstKeywordsListener completioninteface);
	
	/**
	 * 获取软件分类列表
	 * @param id
	 * @param completionCallback
	 */
	public void getCategoryLstByCategoryId(int id, String order, ICategoryLstListener completionCallback);
	
	/**
	 * 根据软件id获取分类软件列表
	 */
	public void getCategoryAppLst(int id, int page, int limit, int order_type, int filter_type, String filter, String order, IBaseLstListener completioninterface);
	
	/**
	 * 获取必装列表
	 */
	public void getNecessaryInstallLst(IBaseLstListener completioninterface);
	
	/**
	 * 获取必玩列表
	 */
	public void getGameExploreLst(IBaseLstListener completioninterface);
	
	/**
	 * 获取发现列表
	 */
	public void getExploreLst(int pageIndex, int pageSize, IBaseLstListener completioninterface);
	
	/**
	 * 获取福利列表
	 */
	public void getWelfareLst(int pageIndex, int pageSize, IBaseLstListener completioninterface);
	
	/**
	 * 获取应用商店最新版本
	 */
	public void getAppStoreNewVersion(IDetailAppListener completioninterface);
	
	/**
	 * 获取某一软件最新版本
	 */
	public void getAppNewVersionInfo(String packageName, String version, IDetailAppListener completioninterface);
	
	/**
	 * 获取软件详细信息
	 */
	public void getAppDetailInfo(int type,String id, IDetailAppListener completioninterface);
	
	/**
	 * 获取福利详细信息
	 */
	public void getWelfareDetailInfo(int type, int id, int pageIndex, int pageSize, IDetailWelfareListener completioninterface);
	
	/**
	 * 获取发现详细信息中软件列表
	 */
	public void getExploreDetailAppLst(int id, int page, int limit, int order_type, int filter_type, String filter, int type, IBaseLstListener completioninterface);
	
	/**
	 * 下载文件
	 * @param url
	 * @param prePath
	 * @param apkLoadType
	 * @param isWifiLoad
	 * @param comfirminterface
	 */
	public void getFileFromUrl(
			String url,
			String prePath,
			int apkLoadType,
			boolean isWifiLoad, 
			FileDownloadInfo.IFileDownloadInfoReturn comfirminterface);
	
	/**
	 * 获取文件下载进度
	 * @param url
	 * @param prePath
	 */
	public void getFileDownloadProgress(
			String url, 
			String prePath, 
			boolean isWifiLoad, 
			FileDownloadInfo.IFileDownloadInfoReturn comfirminterface);
	
	/**
	 * 取消文件下载
	 */
	public void cancelFileDownload(
			String url, 
			String prePath, 
			boolean isWifiLoad, 
			FileDownloadInfo.IFileDownloadInfoReturn comfirminterface);
	
	/**
	 * 暂停文件下载
	 */
	public void pauseFileDownload(
			String url, 
			String prePath, 
			boolean isWifiLoad, 
			FileDownloadInfo.IFileDownloadInfoReturn comfirminterface);
	
	/**
	 * 全局层获取文件下载进度
	 * @param url
	 * @param prePath
	 * @param targetActivity
	 * @param apkLoadType
	 * @param comfirminterface
	 */
	public void getGloFileFromUrl(
			String url,
			String prePath,
			Activity targetActivity,
			int apkLoadType,
			FileDownloadInfo.IFileDownloadInfoReturn comfirminterface);
	
	/**
     * 上报问题app
     */
    public void reportQuestionApp(AppEntry app, String questionType, final IReportListener completioninterface);
	
    /**
     * 发送反馈意见
     */
    public void sendFeedback(String content, String contact, ArrayList<String> imageLst, int feedbackType, final FileDownloadInfo.IFileDownloadInfoReturn comfirminterface);
	
}
