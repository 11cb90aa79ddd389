package com.jalbelia.appstore.manager;

import android.app.Activity;
import android.content.Context;

import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.ResultCode;

import java.util.ArrayList;

/**
 * 下载管理接口
 * 
 */
public interface IDownloadRequest {
	/**
	 * The two work-state values declared by this interface.
	 */
	public static final int STATE_INIT = 0;
	public static final int STATE_ON = 1;

	/**
	 * Listener type taken by registerChangeListener; it receives a key object and an AppEntry.
	 */
	public interface IStatusListener {
		public void packageStateChange(Object key, AppEntry old);
	}

	/**
	 * Listener type taken by registerInitListener. OnInitComplete has no arguments, so the
	 * listener learns only that initialization finished.
	 */
	public interface IInitListener {
		public void OnInitComplete();
	}

	/**
	 * Listener type taken by registerCheckUpdateCompleteListener; the ResultCode is the only data
	 * passed.
	 */
	public interface ICheckUpdateComplete {
		public void onCheckUpdateComplete(ResultCode appResult);
	}

	/**
	 * Shared by the update, download and local list registrations. Only additions and deletions
	 * have callbacks; there is none for an entry changed in place.
	 */
	public interface IListChangeListner {
		public void onAppended(AppEntry app);

		// 记录本地对应表发生变化，不支持修改功能
		public void onDeleted(AppEntry app);
	}

	public void startOneActivity(Activity activity);

	/**
	 * Counterpart of startOneActivity, taking the same Activity type.
	 */
	public void stopOneActivity(Activity activity);

	/**
	 * 开始下载文件，此时此函数会保证将此下载文件加入到队列中去
	 * 
	 * @param app
	 * @param activity
	 * @param bRemind
	 */
	public boolean startDownload(AppEntry app, Activity activity, boolean bRemind);

	/**
	 * 加入对用户发起的卸载功能的支持
	 * 
	 * @param app
	 * @param activity
	 * @return 是否卸载成功
	 */
	public boolean uninstallApp(AppEntry app, Activity activity);

	/**
	 * 打开一个商店应用
	 * 
	 * @param app
	 * @param activity
	 * @return
	 */
	public boolean openApp(AppEntry app, Context activity);

	/**
	 * 安装一个已经下载好的文件
	 * 
	 * @param app
	 * @param activity
	 * @return
	 */
	public boolean installApp(AppEntry app, Context activity);

	/**
	 * 忽略一个应用的更新
	 * 
	 * @param app
	 * @param activity
	 * @param bRemind
	 */
	public void ignoreUpdateApp(AppEntry app, Activity activity, boolean bRemind);

	/**
	 * 根据PackageManager的APK状态转换为appEntry的app状态
	 * 
	 * @param appPkg
	 * @return
	 */
	public int getPackageState(AppEntry appPkg);

	/**
	 * 注册状态变化，用来改变一个按钮的显示内容
	 * 
	 * @param reusekey
	 * @param keyToSave
	 * @param app
	 * @param listener
	 *            回调响应体
	 */
	public void registerChangeListener(Object reusekey, Object keyToSave, AppEntry app,
			IStatusListener listener);

	/**
	 * 对于不再监听的按钮，请移去监听，防止额外占内存空间
	 * 
	 * @param listener
	 *            要移去的响应控制原
	 */
	public void unRegisterChangeListener(Object listener);

	/** 注册系统初始化完毕监听器 */
	public void registerInitListener(Object objectForTimeCycle, IInitListener listener);

	/**
	 * 记录一次搜索记录
	 * 
	 * @param key
	 *            搜索关键字记录
	 */
	public void addSearchRecord(String key);

	/**
	 * 记录一次应用访问
	 * 
	 * @param baseEntry
	 */
	public void addAccessBaseEntry(BaseEntry baseEntry);

	/**
	 * 添加访问第三方推广次数
	 * 
	 * @param pushId
	 * @param pushName
	 */
	public void addPushArrive(int pushId, String pushName);

	/**
	 * 记录访问的页面
	 * 
	 * @param activityName
	 * @param pageIndex
	 */
	public void addAccessPage(String activityName, int pageIndex);

	/*********************** 用户与广告交互之间的数据记录 ******************************/
	/** 提供用户与广告交互时的数据回填 */
	public void addAccessAd(String adName, boolean isExposure, boolean isJump);

	/**
	 * 启动下载队列服务
	 */
	public void startDownloadQueue();

	/**
	 * 启动新版本检测
	 */
	public void startCheckNewVersion();

	/**
	 * 通知应用列表关发生変化
	 */
	public void registerUpdateListChangeListener(IListChangeListner listener);

	/**
	 * Counterpart of registerUpdateListChangeListener above.
	 */
	public void unregisterUpdateListChangeListener(IListChangeListner listener);

	/**
	 * 添加一条错误信息
	 * 
	 * @param error
	 *            具体错误信息
	 */
	public void recordBugLog(String error);

	/**
	 * 通知下载应用列表关发生変化
	 */
	public void registerDownloadListChangeListener(IListChangeListner listener);

	/**
	 * Counterpart of registerDownloadListChangeListener above.
	 */
	public void unregisterDownloadListChangeListener(IListChangeListner listener);

	/**
	 * 取得当前下载队列中的应用列表
	 * 
	 */
	public ArrayList<AppEntry> getDownloadList();

	/**
	 * 注册扫描本地应用列表关发生変化
	 * 
	 */
	public void registerLocalListChangeListener(IListChangeListner listener);

	/**
	 * Counterpart of registerLocalListChangeListener above.
	 */
	public void unregisterLocalListChangeListener(IListChangeListner listener);

	/**
	 * 注册请求发送完成
	 * 
	 */
	public void registerCheckUpdateCompleteListener(ICheckUpdateComplete listener);

	/**
	 * Counterpart of registerCheckUpdateCompleteListener above.
	 */
	public void unregisterCheckUpdateCompleteListener(ICheckUpdateComplete listener);

	/**
	 * 暂停自动下载
	 */
	public void pauseAutoDownload();

	/**
	 * 取得当前工作状态
	 */
	public int getWorkStatus();

	/**
	 * 启动自动下载或更新
	 */
	public void startAutoDownloadOrUpdate();

	/**
	 * 显示一个暂停提示 屏幕底部的暂停或开始提示
	 * 
	 */
	public void showPauseToast(Activity activity, AppEntry app);

	/**
	 * 取得更新的应用列表
	 * 
	 */
	public ArrayList<AppEntry> getUpdateAppList();

	/**
	 * 取得内置的请求模块
	 * 
	 */

	public INetRequest getBuiltInRequst();

	/**
	 * 取得下载进度
	 * 
	 * @param app
	 * @return
	 */
	public long getDownloadProgress(AppEntry app);

	/**
	 * 取得扫描本地的应用列表
	 * 
	 */
	public ArrayList<AppEntry> getLocalAppList();

	/**
	 * 暂停一个下载
	 * 
	 * @param app
	 * @return
	 */
	public boolean pauseDownload(AppEntry app);

	/**
	 * 取消一个下载
	 * 
	 * @param app
	 * @param activity
	 * @param bRemind
	 * @return
	 */
	public boolean cancelDownload(AppEntry app, Activity activity, boolean bRemind);
}
