/*
 * Runs a bounded queue of per-app network requests whose kind is fixed by the queue type:
 * download-progress checks, download cancellation, new-version lookups, or a version lookup
 * followed by a file download. Apps wait in mAppLst, and excuteTask takes the first eligible
 * entry, swaps a fresh placeholder object into its slot, starts the request and records the
 * request's listener in mReturnLst, whose size is capped by mConcurrentCount. When a reply ends a
 * task, the inner listener class removes its placeholder and itself, then calls excuteTask again,
 * so the queue refills one slot at a time. Nothing starts until setWorkStatus(true), after which
 * addNewTask, notifyChange and setWorkStatus fill every free slot. Results reach the caller
 * through ExecuteListener.
 */
package com.jalbelia.appstore.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.factory.FileDownloadInfo;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.NetRequestFactory;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.utils.FileCacheUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 下载队列
 * 
 */
public class DownloadUpdateQueue {

	/********************* 更新队列类型 ***************************************/
	public static final int TYPE_CHECK = 0; // 进行本地扫描时同时启动队列取得下载信息状态
	public static final int TYPE_INVALIDATE = 1; // 卸载时的取下载信息状态
	public static final int TYPE_DOWNLOAD = 2; // 下载状态更新
	public static final int TYPE_NEWVERSION_CHECK = 3; // 检测更新时的检测新版本功能

	/************************* 队列状态* *****************************/
	public static final int STATUS_OFF = 0;
	public static final int STATUS_ON = 1;

	/*************************** 并行数量***************************/
	public static final int MIN_CONCURRENTCOUNT = 1;
	public static final int MAX_CONCURRENTCOUNT = 5;
	/**
	 * Clamped by the constructor to the MIN to MAX range; it bounds mReturnLst.size(), not the
	 * number of waiting entries.
	 */
	private int mConcurrentCount = MIN_CONCURRENTCOUNT;

	private Context mContext = null;
	private int mType = TYPE_CHECK;
	private int mStatus = STATUS_OFF;
	/**
	 * Holds waiting AppEntry objects and, for each started task, a bare Object placeholder at the
	 * entry's old position. Placeholders are not AppEntry, so excuteTask skips them, and a paused
	 * or failed download comes back as its AppEntry at the end.
	 */
	private ArrayList<Object> mAppLst = new ArrayList<Object>();

	/**
	 * Listeners of requests still awaiting a reply; its size is the number of occupied concurrency
	 * slots.
	 */
	private ArrayList<Object> mReturnLst = new ArrayList<Object>();

	private INetRequest mRequest = null;

	private FileCacheUtils mFileCacheUtils = null;

	private ExecuteListener mCb = null;

	/**
	 * @param con
	 *            环境变量
	 * @param type
	 *            队列类型，分为下载队列，更新时的状态队列，卸载后的状态队列
	 * @param request
	 *            网络连接的基本类
	 * @param concurrentCount
	 *            并行数量
	 * @param cb
	 *            当队列中的一条记录完成或者相关反馈要出去时的回调
	 */
	public DownloadUpdateQueue(Context con, int type, INetRequest request, int concurrentCount, ExecuteListener cb) {
		mContext = con;
		mType = type;
		mRequest = request;
		mCb = cb;
		mFileCacheUtils = new FileCacheUtils(con);
		// 控制队列大小
		if (concurrentCount > MAX_CONCURRENTCOUNT) {
			mConcurrentCount = MAX_CONCURRENTCOUNT;
		} else if (concurrentCount < MIN_CONCURRENTCOUNT) {
			mConcurrentCount = MIN_CONCURRENTCOUNT;
		} else {
			mConcurrentCount = concurrentCount;
		}
		mStatus = STATUS_OFF;
	}

	/**
	 * 添加一个下载（此前不存在）
	 * 
	 * @param app
	 */
	public void addNewTask(AppEntry app) {
		// The entry is queued even while the queue is off; setWorkStatus(true) starts it later.
		mAppLst.add(app);
		// 判断是否在工作
		if (mStatus == STATUS_ON) {
			while (mAppLst.size() > 0 && mReturnLst.size() < mConcurrentCount) {
				// 若执行到尽头，则判断是否能停下
				if (!excuteTask()) {
					// The break is required: in download mode, entries not in STATUS_WAITDOWNLOAD
					// keep mAppLst non-empty while excuteTask finds nothing to start, so without
					// it the loop would never end.
					break;
				}
			}
		}
	}

	/**
	 * 暂停一个下载过程
	 * 
	 * @param app
	 */
	public void pauseDownload(AppEntry app) {
		// Only download queues support pausing; the app is matched by reference, first among
		// in-flight requests and then among waiting entries.
		if (mType == TYPE_DOWNLOAD) {
			// 找到返回列表
			for (int i = 0; i < mReturnLst.size(); i++) {
				Object obj = mReturnLst.get(i);
				if (obj instanceof CheckNewVersionApp) {
					CheckNewVersionApp checkVersion = (CheckNewVersionApp) obj;
					if (checkVersion.mApp == app) {
						// A version lookup already sent cannot be stopped, so pause() sets flags
						// that make its reply skip starting the download.
						checkVersion.mApp.setStatus(AppEntry.STATUS_PAUSE);
						// 设置暂停标志
						checkVersion.pause();
						int index = mAppLst.indexOf(checkVersion.mAppKey);
						// 找到了一个已经存在的对象
						if (index != -1) {
							mAppLst.add(checkVersion.mApp);
							mReturnLst.remove(i);
						}
						mAppLst.remove(index);

						return;
					}
				} else if (obj instanceof ProcessFileDownloadInfoReturn) {
					ProcessFileDownloadInfoReturn processInfo = (ProcessFileDownloadInfoReturn) obj;
					if (processInfo.mApp == app) {
						// 执行暂停动作
						PauseFileDownloadInfoReturn pauseListen = new PauseFileDownloadInfoReturn(app);
						// For a running download, a pause request is sent, the placeholder is
						// swapped for the app at the list end, and the listener leaves mReturnLst
						// at once; nothing here starts another task into the freed slot.
						mRequest.pauseFileDownload(app.getDownloadUrl(), getDownloadAllFileName(app),
								false, pauseListen);

						// 更改状态
						processInfo.mApp.setStatus(AppEntry.STATUS_PAUSE);
						int index = mAppLst.indexOf(processInfo.mAppKey);
						if (index != -1) {
							mAppLst.remove(index);
							mAppLst.add(processInfo.mApp);
						}
						mReturnLst.remove(i);
						return;
					}
				}
			}
			// 再在等待列表里找
			for (int i = 0; i < mAppLst.size(); i++) {
				Object obj = mAppLst.get(i);
				if (obj instanceof AppEntry) {
					AppEntry appW = (AppEntry) obj;
					// A waiting entry stays in place; STATUS_PAUSE is enough because download-mode
					// excuteTask only takes STATUS_WAITDOWNLOAD entries.
					if (appW == app) {
						// 更改其状态
						appW.setStatus(AppEntry.STATUS_PAUSE);
						return;
					}
				}
			}
		}
	}

	/**
	 * 取消一个下载过程
	 * 
	 * @param app
	 */
	public void cancelDownload(AppEntry app) {
		// Cancel listeners created here get a null key, so their replies never remove a
		// placeholder; the listener being cancelled handles its own placeholder.
		if (mType == TYPE_DOWNLOAD) {
			// 找到返回列表
			for (int i = 0; i < mReturnLst.size(); i++) {
				Object obj = mReturnLst.get(i);
				if (obj instanceof CheckNewVersionApp) {
					CheckNewVersionApp checkVersion = (CheckNewVersionApp) obj;
					if (checkVersion.mApp == app) {
						// 执行取消动作
						CancelFileDownloadInfoReturn cancelListen = new CancelFileDownloadInfoReturn(null,
								(AppEntry) app.clone());
						// The cancel request uses the current URL and path, and cancel() makes the
						// pending lookup reply remove the placeholder and start the next task
						// instead of downloading.
						mRequest.cancelFileDownload(app.getDownloadUrl(), getDownloadAllFileName(app),
								false, cancelListen);
						// 设置取消标志
						checkVersion.cancel();

						return;
					}
				} else if (obj instanceof ProcessFileDownloadInfoReturn) {
					ProcessFileDownloadInfoReturn processInfo = (ProcessFileDownloadInfoReturn) obj;
					if (processInfo.mApp == app) {
						// 执行取消动作
						CancelFileDownloadInfoReturn cancelListen = new CancelFileDownloadInfoReturn(null,
								(AppEntry) app.clone());
						mRequest.cancelFileDownload(app.getDownloadUrl(), getDownloadAllFileName(app),
								false, cancelListen);
						// A running download keeps its slot until its own final reply; the flag
						// only suppresses its ExecuteListener callbacks.
						processInfo.cancel();
						return;
					}
				}
			}
			// 再在等待列表里找
			for (int i = 0; i < mAppLst.size(); i++) {
				Object obj = mAppLst.get(i);
				if (obj instanceof AppEntry) {
					AppEntry appW = (AppEntry) obj;
					if (appW == app) {
						// 从列表里移去
						mAppLst.remove(i);
						// 执行取消动作
						CancelFileDownloadInfoReturn cancelListen = new CancelFileDownloadInfoReturn(null,
								(AppEntry) app.clone());
						// A waiting entry is removed from the list, and a cancel request is still
						// sent for its URL and file path.
						mRequest.cancelFileDownload(app.getDownloadUrl(), getDownloadAllFileName(app),
								false, cancelListen);
						return;
					}
				}
			}
		}
	}

	/**
	 * 通知进行任务变更了
	 */
	public void notifyChange() {
		// 判断是否在工作
		if (mStatus == STATUS_ON) {
			// Starts tasks until every slot is used or no eligible entry remains.
			while (mAppLst.size() > 0 && mReturnLst.size() < mConcurrentCount) {
				// 若执行到尽头，则判断是否能停下
				if (!excuteTask()) {
					break;
				}
			}
		}
	}

	/**
	 * 取得当前任务数
	 * 
	 * @return
	 */
	public int getTaskCount() {
		// A running task counts twice, once for its placeholder and once for its listener, so the
		// sum is 0 only when nothing waits or runs.
		return mAppLst.size() + mReturnLst.size();
	}

	/**
	 * 当系统启动并且各数据准备完毕时，设置当前工作状态，准备工作
	 * 
	 * @param bWork
	 */
	public void setWorkStatus(boolean bWork) {
		if (bWork) {
			// Turning the queue off only blocks new starts; requests in flight still reply, and
			// their calls to excuteTask then return false.
			mStatus = STATUS_ON;
			// 判断队列中是否还有任务处理
			while (mAppLst != null && mAppLst.size() > 0 && mReturnLst != null
					&& mReturnLst.size() < mConcurrentCount) {
				// 若执行到尽头，则判断是否能停下
				if (!excuteTask()) {
					break;
				}
			}
		} else {
			mStatus = STATUS_OFF;
		}
	}

	// 进行实际操作
	private boolean excuteTask() {
		boolean bExcuted = false;
		// Returns false when nothing waits, the queue is off, or as many requests are pending as
		// the limit. The fill loops stop on false.
		if (mAppLst.size() == 0 || mStatus == STATUS_OFF || mReturnLst.size() >= mConcurrentCount) {
			return bExcuted;
		}

		// Scans from the front. In download mode only STATUS_WAITDOWNLOAD entries qualify, in
		// other modes any AppEntry, and the match is replaced in place by a new placeholder that
		// the listener keeps as its key.
		AppEntry app = null;
		Object appkey = null;
		boolean bExist = false;
		// 找到第一个可执行的任务，用占位对象替换其在列表中的位置
		for (int i = 0; i < mAppLst.size(); i++) {
			Object obj = mAppLst.get(i);
			if (obj instanceof AppEntry) {
				app = (AppEntry) obj;
				if ((mType == TYPE_DOWNLOAD && app.getStatus() == AppEntry.STATUS_WAITDOWNLOAD)) {
					appkey = new Object();
					mAppLst.remove(i);
					mAppLst.add(i, appkey);
					bExist = true;
					break;
				} else if (mType != TYPE_DOWNLOAD) {
					appkey = new Object();
					mAppLst.remove(i);
					mAppLst.add(i, appkey);
					bExist = true;
					break;
				}
			}
		}
		if (bExist) {
			// The full path is stored on the app before the request, because the download listener
			// later reads it to inspect the finished file.
			String fileName = getDownloadAllFileName(app);
			app.setLocalPath(fileName);
			switch (mType) {
			case TYPE_CHECK: { // 检查队列
				CheckFileDownloadInfoReturn checkListen = new CheckFileDownloadInfoReturn(appkey, app);
				mRequest.getFileDownloadProgress(app.getDownloadUrl(), getDownloadAllFileName(app), false,
						checkListen);
				mReturnLst.add(checkListen);
				break;
			}
			case TYPE_INVALIDATE: { // 删除队列
				CancelFileDownloadInfoReturn cancelListen = new CancelFileDownloadInfoReturn(appkey, app);
				mRequest.cancelFileDownload(app.getDownloadUrl(), getDownloadAllFileName(app), false,
						cancelListen);
				mReturnLst.add(cancelListen);
				break;
			}
			// Both types begin with a version lookup; in download mode the lookup reply starts the
			// actual download.
			case TYPE_NEWVERSION_CHECK:
			case TYPE_DOWNLOAD: { // 下载队列及新版本检测队列
				CheckNewVersionApp checkNewListen = new CheckNewVersionApp(appkey, app);
				mRequest.getAppNewVersionInfo(app.getName(), app.getPackageName(), checkNewListen);
				mReturnLst.add(checkNewListen);
				break;
			}
			default:
				break;
			}
			// True only when a request was sent and its listener added to mReturnLst.
			bExcuted = true;
		}
		return bExcuted;
	}

	/**
	 * 取得下载时的完全路径
	 * 
	 * @param app
	 * @return
	 */
	private String getDownloadAllFileName(AppEntry app) {
		// For package com.a.b at version 1.2 this gives the download directory plus
		// com.a.b_1.2.apk, so two versions of one app use different files.
		String fileName = app.getPackageName() + "_" + app.getVersionName() + ".apk";
		String filePath = mFileCacheUtils.getDownloadDirectory() + File.separator + fileName;
		return filePath;
	}

	/**
	 * 取得下载时的文件名
	 * 
	 * @param app
	 * @return
	 */
	public static String getDownloadFileName(AppEntry app) {
		// Same name as getDownloadAllFileName but without the directory.
		String fileName = app.getPackageName() + "_" + app.getVersionName() + ".apk";
		return fileName;
	}

	/**
	 * 处理一次下载任务时的联系信息
	 * 
	 */
	class ProcessFileDownloadInfoReturn implements FileDownloadInfo.IFileDownloadInfoReturn {
		/**
		 * Listener for a running download that receives several replies; mAppKey is the
		 * placeholder taken over from the lookup that started it.
		 */
		private AppEntry mApp = null;
		private Object mAppKey = null;
		private boolean bCancelled = false;

		public ProcessFileDownloadInfoReturn(Object appkey, AppEntry app) {
			mAppKey = appkey;
			mApp = app;
		}

		public void cancel() {
			bCancelled = true;
		}

		@Override
		public void receiveFileDownloadInfo(FileDownloadInfo info, ResultCode code) {
			boolean bComplete = false;
			if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
				dumpELog("info.mAction: " + info.mAction + ",info.mProgress=" + info.mProgress
						+ ",info.mTotal:" + info.mTotal);
				// Start and progress replies keep the slot; any other action, or any failed reply,
				// ends the task.
				if (info.mAction == FileDownloadInfo.ACTION_START || info.mAction == FileDownloadInfo.ACTION_PROGRESS) {
					// do nothing
				} else {
					bComplete = true;
					if (info.mAction == FileDownloadInfo.ACTION_PAUSE) {// 停止时，不将其除去，放在列表的下面，保持点击列表时的一致性
						mApp.setStatus(AppEntry.STATUS_PAUSE);
						// On pause the placeholder is swapped for the app at the list end, so the
						// later removal of mAppKey finds nothing.
						int index = mAppLst.indexOf(mAppKey);
						if (index != -1) {
							mAppLst.remove(index);
							mAppLst.add(mApp);
						}
					} else if (info.mAction == FileDownloadInfo.ACTION_COMPLETE) {
						// After completion the archive is parsed only so that its readability and
						// file length can be logged; no queue state changes here.
						final PackageManager pm = mContext.getPackageManager();

						PackageInfo pInfo = pm.getPackageArchiveInfo(mApp.getLocalPath(),
								PackageManager.GET_ACTIVITIES);
						dumpELog("pInfo: " + pInfo + ",mApp.getLocalPath:" + mApp.getLocalPath()
								+ ", appInfo: " + mApp.getPackageName());
						if (pInfo == null) {
							// 输出当前下载信息，看看转移是否成功
							File file = new File(mApp.getLocalPath());
							dumpELog("pInfo: file length:" + file.length());
							if (file.length() != info.mTotal) {
							}
						}
					}
				}
			} else {
				dumpELog("queue receiveFileDownloadInfo error: " + code + " appInfo: "
						+ mApp.getPackageName());
				// A failed reply is handled like a pause: the app returns to the list end with
				// STATUS_PAUSE.
				bComplete = true;
				mApp.setStatus(AppEntry.STATUS_PAUSE);
				int index = mAppLst.indexOf(mAppKey);
				if (index != -1) {
					mAppLst.remove(index);
					mAppLst.add(mApp);
				}
			}

			if (bComplete) {
				// 从原列表中去除
				if (mAppKey != null) {
					// Removes the placeholder when it is still present, which drops a completed
					// download from the queue.
					mAppLst.remove(mAppKey);
				}
				// 从返回列表中去除
				mReturnLst.remove(this);
				// 进行下一个任务
				excuteTask();
			}

			// A cancelled download still frees its slot above but reports nothing to the caller.
			if (!bCancelled) {
				// 进行回调
				if (mCb != null) {
					mCb.processDownloadAppTask(mApp, info, code);
				}
			}

		}

	}

	/**
	 * 在下载队列中时，用来对应具体的对象来用
	 * 
	 */
	class CheckNewVersionApp implements INetRequest.IDetailAppListener {

		/**
		 * Listener for the version lookup; in download mode it hands its slot and placeholder to a
		 * ProcessFileDownloadInfoReturn.
		 */
		private AppEntry mApp = null;
		private Object mAppKey = null;
		// 取消下载
		private boolean bCancelled = false;
		// 暂停下载
		private boolean bPaused = false;

		CheckNewVersionApp(Object appKey, AppEntry app) {
			mAppKey = appKey;
			mApp = app;
		}

		public void cancel() {
			bCancelled = true;
		}

		public void pause() {
			// Setting bCancelled makes the reply skip starting the download, and bPaused then
			// stops it from removing mAppKey.
			bCancelled = true;
			bPaused = true;
		}

		@Override
		public void receiveDetailAppInfo(int source, String packageName, AppEntry appInfo, ResultCode code) {
			boolean bNewVersion = false;
			// A failed lookup or a null appInfo counts as no new version, so in download mode the
			// download starts with the existing app data.
			if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN && appInfo != null) {
				// 下载更新和发现更新时对待方式不一样，当直接担心是否有是新版本有无
				bNewVersion = (PackageSignatureTool.isNewAppVersion(appInfo, mApp,
						mType == TYPE_NEWVERSION_CHECK));
			}
			if (bNewVersion) {
				if (mType == TYPE_NEWVERSION_CHECK) {
					// 找到完全匹配的，调用回调函数
					// 从列表中去除
					if (mAppKey != null) {
						mAppLst.remove(mAppKey);
					}

					mReturnLst.remove(this);
					// 准备好下一个，防止这边因为异步导致执行失败
					excuteTask();

					// 发现更新时的回调
					if (mCb != null) {
						mCb.discoverAppNewVersion(appInfo);
						// excuteTask runs before this check, so completion is reported only when
						// no further task was started and nothing else waits or runs.
						if (getTaskCount() == 0) {
							mCb.completeCheckNewApp(code);
						}
					}
				} else if (mType == TYPE_DOWNLOAD) {
					// 下载队列时的回调
					mReturnLst.remove(this);
					// 放在此时，防止因为取消功能导致触发的完成返回，提前于新任务的执行

					if (!bCancelled) {
						// 取消The names of package and its version might have changed.
						// 执行取消动作
						CancelFileDownloadInfoReturn cancelListen = new CancelFileDownloadInfoReturn(null,
								(AppEntry) mApp.clone());
						// The old download is cancelled with the URL and path from before the
						// copy; the fields are then merged, the path moves to the new version's
						// file name, and progress restarts at 0.
						mRequest.cancelFileDownload(mApp.getDownloadUrl(), getDownloadAllFileName(mApp),
								false, cancelListen);

						DownloadUpdateManager.copyLocalInfoAppToAnother(mApp, appInfo);
						DownloadUpdateManager.copyAppToAnother(appInfo, mApp);
						mApp.setLocalPath(getDownloadAllFileName(appInfo));
						mApp.setProcess(0L);
						// 启动命令到后台去
						// 放在前端
						ProcessFileDownloadInfoReturn startListen = new ProcessFileDownloadInfoReturn(
								mAppKey, mApp);
						// The new listener reuses mAppKey, so the app keeps its place in mAppLst,
						// and swapping listeners in mReturnLst leaves the slot count unchanged.
						mRequest.getFileFromUrl(mApp.getDownloadUrl(), getDownloadAllFileName(mApp), 3,
								false, startListen);
						mReturnLst.add(startListen);
					} else {
						// 是暂停，放在列表的最后
						if (!bPaused && mAppKey != null) {
							// 从列表中去除
							mAppLst.remove(mAppKey);
						}
						// 已经去除过一遍了
						excuteTask();
					}
					// In download mode this callback fires even when the task was cancelled or
					// paused.
					if (mCb != null) {
						mCb.discoverAppNewVersion(mApp);
					}
				}
			} else {
				// 分两种处理，一种是 更新是的处理，一种是下载时需要经过三次握手的处理
				if (mType == TYPE_NEWVERSION_CHECK) {// 更新时
					// 从列表中去除
					if (mAppKey != null) {
						mAppLst.remove(mAppKey);
					}

					mReturnLst.remove(this);
					// 准备好下一个，防止这边因为异步导致执行失败
					excuteTask();
					// 检测全部完成的回调
					if (mCb != null) {
						// 看看当前队列里是否已经是空了
						if (getTaskCount() == 0) {
							mCb.completeCheckNewApp(code);
						}
					}
				} else if (mType == TYPE_DOWNLOAD) {
					// 下载队列时的取消
					mReturnLst.remove(this);
					// 放在此时，防止因为取消功能导致触发的完成返回，提前于新任务的执行
					if (!bCancelled) {
						// 执行正常操作
						// 启动命令到后台去
						// 放在前端
						ProcessFileDownloadInfoReturn startListen = new ProcessFileDownloadInfoReturn(
								mAppKey, mApp);
						// With no newer version, the download starts from the app's current URL
						// and path.
						mRequest.getFileFromUrl(mApp.getDownloadUrl(), getDownloadAllFileName(mApp), 3,
								false, startListen);
						mReturnLst.add(startListen);
					} else {
						// 是暂停，放在列表的最后
						if (!bPaused && mAppKey != null) {
							// 从列表中去除
							mAppLst.remove(mAppKey);
						}
						// 已经去除过一遍了
						excuteTask();
					}

				}

			}

		}
	}

	/*** 用来检测一个下载的列表时，当响应完成后的操作 */
	class CheckFileDownloadInfoReturn implements FileDownloadInfo.IFileDownloadInfoReturn {
		/**
		 * One-shot listener: any reply, successful or not, ends the task, starts the next one and
		 * is passed to completeCheckAppTask.
		 */
		private AppEntry mApp = null;
		private Object mAppKey = null;

		public CheckFileDownloadInfoReturn(Object appKey, AppEntry app) {
			mAppKey = appKey;
			mApp = app;
		}

		@Override
		public void receiveFileDownloadInfo(FileDownloadInfo info, ResultCode code) {
			// 从列表中去除
			if (mAppKey != null) {
				mAppLst.remove(mAppKey);
			}

			mReturnLst.remove(this);
			// 准备好下一个，防止这边因为异步导致执行失败
			excuteTask();
			// 进行回调
			if (mCb != null) {
				mCb.completeCheckAppTask(mApp, info, code);
			}
		}

	}

	/*********************** 取消下载后的响应处理 ************************/
	class CancelFileDownloadInfoReturn implements FileDownloadInfo.IFileDownloadInfoReturn {
		private AppEntry mApp = null;
		private Object mAppKey = null;

		public CancelFileDownloadInfoReturn(Object appkey, AppEntry app) {
			mAppKey = appkey;
			mApp = app;
		}

		@Override
		public void receiveFileDownloadInfo(FileDownloadInfo info, ResultCode code) {
			// A failed cancel is only logged; the task still ends.
			if (code.mProtocolResult != ResultCode.SUCC_REQUEST_RETURN) {
				dumpLog("queue CancelFileDownloadInfoReturn return error: " + code + " appentry: "
						+ mApp.getPackageName());
			}
			// In invalidate mode the reply ends a queued task the way a progress check does; in
			// download mode it only clears its own bookkeeping, then starts nothing and reports
			// nothing.
			if (mType == TYPE_INVALIDATE) {
				// 从列表中去除
				if (mAppKey != null) {
					mAppLst.remove(mAppKey);
				}

				mReturnLst.remove(this);
				// 准备好下一个，防止这边因为异步导致执行失败
				excuteTask();
				// 进行回调
				if (mCb != null) {
					mCb.completeCancelAppTask(mApp, info, code);
				}
			} else if (mType == TYPE_DOWNLOAD) {
				if (mAppKey != null) {
					mAppLst.remove(mAppKey);
				}
				mReturnLst.remove(this);
			}
		}
	}

	/*********************** 暂停下载后的响应处理 ************************/
	class PauseFileDownloadInfoReturn implements FileDownloadInfo.IFileDownloadInfoReturn {
		/**
		 * Forwards the pause reply to completePauseAppTask; a failure is only logged, and no task
		 * is started here.
		 */
		private AppEntry mApp = null;

		public PauseFileDownloadInfoReturn(AppEntry app) {
			mApp = app;
		}

		@Override
		public void receiveFileDownloadInfo(FileDownloadInfo info, ResultCode code) {
			if (code.mProtocolResult != ResultCode.SUCC_REQUEST_RETURN) {
				dumpLog("queue PauseFileDownloadInfoReturn return error: " + code + " appentry: "
						+ mApp.getPackageName());
			}
			mReturnLst.remove(this);
			if (mCb != null) {
				mCb.completePauseAppTask(mApp, info, code);
			}

		}
	}

	/**
	 * discoverAppNewVersion and completeCheckNewApp come from version lookups, and
	 * processDownloadAppTask from each download reply. The other three methods come from
	 * progress-check, cancel and pause replies.
	 */
	public interface ExecuteListener {
		public void discoverAppNewVersion(final AppEntry newApp);

		public void completeCheckNewApp(ResultCode result);

		public void processDownloadAppTask(AppEntry app, FileDownloadInfo info, ResultCode code);

		public void completeCancelAppTask(AppEntry app, FileDownloadInfo info, ResultCode code);

		public void completeCheckAppTask(AppEntry app, FileDownloadInfo info, ResultCode code);

		public void completePauseAppTask(AppEntry mApp, FileDownloadInfo info, ResultCode code);
	}

	/**
	 * Both log helpers only forward to NetRequestFactory.
	 */
	public static void dumpELog(String log) {
		NetRequestFactory.dumpELog(log);
	}

	public static void dumpLog(String log) {
		NetRequestFactory.dumpLog(log);
	}
}
