/*
 * Shows a first-run grid of recommended apps, lets the user tick which ones to install, then
 * queues their downloads and opens the main store screen. Once base setup succeeds,
 * informInitComplete asks for the must-install list. receiveBaseLstInfo keeps up to 30 app
 * entries, builds the adapter and marks every tile as checked. mCheckedList runs parallel to
 * mAppEntryLst by index, and mAppNumTotal counts the checked tiles that are not installed; that
 * count is shown on the bottom button. The bottom button downloads the checked, uninstalled apps,
 * sometimes after a mobile-data prompt; skip and back just open the store, and onDestroy records
 * in preferences that the first run is over.
 */
package com.jalbelia.appstore.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.NetConnectionTypeUtil;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.appstore.manager.RemindOperate;
import com.jalbelia.appstore.utils.LogUtil;
import com.jalbelia.appstore.utils.Utils;
import com.jalbelia.common.imageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 内容：首次进入app进行快速安装的界面
 */

public class FastInstallActivity extends BaseActivity
		implements View.OnClickListener, INetRequest.IBaseLstListener, AdapterView.OnItemClickListener{

	private static final String TAG = "FastInstallActivity";
	private MyAdapter mAdapter = null;
	private GridView mGv;
	private Button mJump;
	private Button mButton;
	private ArrayList<AppEntry> mAppEntryLst = new ArrayList<AppEntry>();
	private ArrayList<AppEntry> mAppEntryLstNew = new ArrayList<AppEntry>();
	/**
	 * One flag per entry of mAppEntryLst, at the same index; null until the list arrives, then
	 * every flag starts true.
	 */
	private boolean[] mCheckedList;
	private int mAppNumTotal;// gridView 中选中且未安装应用的数量
	/**
	 * Preference file and key holding the first-run flag that getIsFirstIn reads and setIsFirstIn
	 * clears.
	 */
	public static final String PREFERENCE_FASTINSTALLACTIVITY = "preference_fastinstallactivity";
	public static final String ISFIRST = "isfirst";
	public static final String  appEntrySize= "appEntrySize";
	private int mAppInstallNum;// 已安装应用的数量

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature and the fullscreen flag are set before super.onCreate and
		// setContentView, because window features must be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);//  隐藏通知栏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fast_install);

		initView();
		// The hint view sits under the title area; onClick handles the hint_refresh_button id by
		// showing loading and asking for the list again.
		addHintView(findViewById(R.id.title_rl), initHintView());
	}

	/**
	 * 初始化gridview布局和按钮。
	 */
	private void initView() {
		mGv = (GridView) findViewById(R.id.gv);
		mGv.setOnItemClickListener(this);
		mJump = (Button) findViewById(R.id.btn_jump);
		mJump.setOnClickListener(this);
		mButton = (Button) findViewById(R.id.fast_install_bottom);
		mButton.setOnClickListener(this);
	}

	@Override
	public void informInitComplete(ResultCode retcode) {
		super.informInitComplete(retcode);
		// The must-install list is only requested once the base request reports success, and only
		// if mRequest is non-null; the answer arrives in receiveBaseLstInfo.
		if (retcode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			if (mRequest != null) {
				mRequest.getNecessaryInstallLst(this);
			}
		} else if (retcode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET) {
		}
		showErrorMessage(retcode, true);
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btn_jump){
			BaseApplication.startAppStoreActivity(this);
			finish();
		}else if (v.getId() == R.id.fast_install_bottom) {
			// The installed count and the selection are rebuilt from scratch on each press, so
			// repeated taps do not pile up.
			mAppInstallNum = 0;
			mAppEntryLstNew.clear();
			// Each entry falls into one bucket: installed (counted, never downloaded), unchecked
			// (only logged), or checked and not installed (queued in mAppEntryLstNew). Example: 5
			// apps, 2 installed and 1 unchecked give mAppInstallNum 2 and 2 entries to download.
			for (int i = 0; i < mAppEntryLst.size(); i++) {
				AppEntry item = mAppEntryLst.get(i);
				if (mDownloadRequest.getPackageState(item) == AppEntry.STATUS_INSTALLED) {
					mAppInstallNum++;
				} else if(!mCheckedList[i]){
						LogUtil.i(TAG, "position: " + i + " " + mCheckedList[i]);
				}else{
					mAppEntryLstNew.add(item);
				}
			}
			if (mAppEntryLstNew.size()>0) {
				// A confirmation is shown only when the mobile-data reminder setting is on and the
				// network is neither Wi-Fi nor none; otherwise the downloads start at once.
				boolean bNeedRemind = SettingActivity.getDownloadRemindMobileNet(this);
				NetConnectionTypeUtil.NetType ntype = mRequest.getCurrentNetType();
				if (bNeedRemind && ntype != NetConnectionTypeUtil.NetType.WIFI
						&& ntype != NetConnectionTypeUtil.NetType.NONE) {
					RemindOperate remindOperate = new RemindOperate(RemindOperate.TYPE_DOWNLOAD, mAppEntryLstNew, this,
							new RemindOperate.RemindListener() {

								@Override
								public void onClick(int result, Object data, Activity act) {
									// On confirmation the same start loop as the direct branch
									// runs; any other result calls Utils.setWifiLink and stays on
									// this screen with the selection kept.
									if (result == RemindOperate.RESULT_OK) {
										for(AppEntry appEntry: mAppEntryLstNew){
											final int state = mDownloadRequest.getPackageState(appEntry);
											// Only entries in the display, new-version or
											// download-failed state start a download; entries in
											// any other state are left as they are.
											// startDownloadQueue is called before each
											// startDownload.
											switch (state) {
												case AppEntry.STATUS_DISPLAY:
												case AppEntry.STATUS_NEWVERSION:
												case AppEntry.STATUS_DOWNLOAD_FAIL: {
													mDownloadRequest.startDownloadQueue();
													mDownloadRequest.startDownload(appEntry, null, false);
													break;
												}
												default: // Nothing happen. We just keep status.
													break;
											}
										}
										BaseApplication.startAppStoreActivity(FastInstallActivity.this);
										finish();
									} else {
										Utils.setWifiLink(act);
									}
								}

							});
					remindOperate.excute();
				} else {
					// Same start rules as the confirmed branch above; afterwards the store opens
					// and this screen closes.
					for(AppEntry appEntry: mAppEntryLstNew){
						final int state = mDownloadRequest.getPackageState(appEntry);
						switch (state) {
							case AppEntry.STATUS_DISPLAY:
							case AppEntry.STATUS_NEWVERSION:
							case AppEntry.STATUS_DOWNLOAD_FAIL: {
								mDownloadRequest.startDownloadQueue();
								mDownloadRequest.startDownload(appEntry, null, false);
								break;
							}
							default: // Nothing happen. We just keep status.
								break;
						}
					}
					BaseApplication.startAppStoreActivity(this);
					finish();
				}
			} else {
				// Nothing to download: if every entry is installed (an empty list counts too,
				// since 0 equals 0) the store opens. Otherwise the user has unchecked every
				// remaining app, is asked to pick one, and stays here.
				if (mAppInstallNum == mAppEntryLst.size()){
					Toast.makeText(this,
							getResources().getString(R.string.fast_install_no_installapp), Toast.LENGTH_SHORT)
							.show();
					BaseApplication.startAppStoreActivity(this);
					finish();
				}else{
					Toast.makeText(this,
							getResources().getString(R.string.fast_install_installapp), Toast.LENGTH_SHORT)
							.show();
				}
			}
		}else if (v.getId() == R.id.hint_refresh_button) {
			// Retry path: shows loading and requests the list again, which ends in
			// receiveBaseLstInfo.
			showloading();
			mRequest.getNecessaryInstallLst(this);
		}
	}

	@Override
	public void receiveBaseLstInfo(ArrayList<BaseEntry> retDataLst, ResultCode retcode) {
		if (retcode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
			// The grid draws apps (type 1) only, and at most 30 of them, so only those are offered.
			ArrayList<AppEntry> apps = new ArrayList<AppEntry>();
			for (BaseEntry entry : retDataLst) {
				if (entry.getType() == BaseEntry.TYPE_APP && apps.size() < 30) {
					apps.add((AppEntry) entry);
				}
			}
			// The filtered list replaces mAppEntryLst through setData, so the adapter, the flag
			// array and the button count all start from the same list.
			this.setData(apps);
			mAppEntryLst = this.getData();
			// 控件赋值
			mAdapter = new MyAdapter(mAppEntryLst);
			mGv.setAdapter(mAdapter);
			// A fresh array sized to the new list replaces any earlier flags, so a refresh checks
			// every tile again.
			mCheckedList = new boolean[mAppEntryLst.size()];
			for (int i = 0; i < mAppEntryLst.size(); i++) {
				mCheckedList[i] = true;
			}
			showErrorMessage(retcode, false);
			// Sets the first total now that the flags exist.
			refeshAppSize();
		} else {
			showErrorMessage(retcode, true);
		}

	}

	/**
	 * Recomputes mAppNumTotal from scratch: it starts at the list size and subtracts each entry
	 * that is unchecked or installed. Example: 6 entries, 1 installed and 1 unchecked give 4,
	 * which fills the button label.
	 */
	private void refeshAppSize(){
		mAppNumTotal = mAppEntryLst.size();
		for (int i = 0; i < mAppEntryLst.size(); i++) {
			AppEntry item = mAppEntryLst.get(i);
			int appstate = mDownloadRequest.getPackageState(item);
			if (!mCheckedList[i] || appstate == AppEntry.STATUS_INSTALLED) {
				LogUtil.i(TAG, "position: " + i + " " + mCheckedList[i]);
				mAppNumTotal -= 1;
			}
		}
		mButton.setText(getResources().getString(R.string.fast_install_btn,mAppNumTotal));
	}

	//gridView 点击事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mGv == parent) {
			// The flag flips for any tile, installed or not, but the total and the button change
			// only for tiles that are not installed, which keeps mAppNumTotal equal to the count
			// of checked, uninstalled apps.
			mCheckedList[position] = !mCheckedList[position];
			AppEntry item = mAppEntryLst.get(position);
			int appstate = mDownloadRequest.getPackageState(item);
			if(appstate != AppEntry.STATUS_INSTALLED) {
				//计算下载的总数量。
				if (mCheckedList[position]) {
					mAppNumTotal += 1;
				} else {
					mAppNumTotal -= 1;
				}
				LogUtil.i(TAG, "onItemClicl  match :position: " + position + " " + mCheckedList[position]);
				mButton.setText(getResources().getString(R.string.fast_install_btn,mAppNumTotal));
				// Redraws the grid so the tile's check image matches its new flag.
				mAdapter.notifyDataSetChanged();

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the status listeners that getView registered under this activity.
		mDownloadRequest.unRegisterChangeListener(this);
		// Clears the first-run flag on every destroy, so getIsFirstIn returns false from then on.
		setIsFirstIn(this);
	}

	public void setData(ArrayList data) {
		mAppEntryLst = data;
	}

	public ArrayList<AppEntry> getData() {
		return mAppEntryLst;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back acts like skip: the store screen opens and this one finishes before the default key
		// handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			BaseApplication.startAppStoreActivity(this);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Grid adapter over the app list; it reads the activity's mCheckedList and mDownloadRequest by
	 * position, so the flags must match dataLst in order and size.
	 */
	private class MyAdapter extends BaseAdapter {
		private ArrayList<AppEntry> dataLst;

		public MyAdapter(ArrayList<AppEntry> dataLst) {
			// A null list becomes an empty one, so getCount returns 0.
			this.dataLst = (dataLst == null) ? (new ArrayList<AppEntry>()) : dataLst;
		}

		@Override
		public int getCount() {
			return (dataLst == null) ? 0 : dataLst.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public class InstallAppHolder {
			public ImageView mAppIcon;
			public TextView mAppName;
			public TextView mAppStatus;
			public ImageView mAppIconCheck;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//防止越界
			final AppEntry appEntry = dataLst.get(position);
			if (position >= 30) {
				return null;
			}
			// View holder pattern: a new row inflates the tile layout and caches its views in the
			// tag; a recycled row reuses them.
			InstallAppHolder mHolder;
			if (convertView == null) {
				mHolder = new InstallAppHolder();
				convertView = LayoutInflater.from(FastInstallActivity.this)
						.inflate(R.layout.fastinstall_gv_item, null);
				mHolder.mAppIcon = (ImageView) convertView.findViewById(R.id.gv_appIcon);
				mHolder.mAppName = (TextView) convertView.findViewById(R.id.gv_appName);
				mHolder.mAppStatus = (TextView) convertView.findViewById(R.id.gv_appStatus);
				mHolder.mAppIconCheck = (ImageView) convertView.findViewById(R.id.gv_appIcon_checkbox);
				convertView.setTag(mHolder);
			} else {
				mHolder = (InstallAppHolder) convertView.getTag();
			}
			if (dataLst.get(position).getType() == BaseEntry.TYPE_APP) {
				mHolder.mAppName.setText(appEntry.getName());
				ImageLoader.getInstance().displayImage(appEntry.getIconUrl(), mHolder.mAppIcon, mAppIconOptions);
				// 更新状态文字
				final TextView mAppStatus = mHolder.mAppStatus;
				int appstate = mDownloadRequest.getPackageState(appEntry);
				updateStateTextView(appEntry, mAppStatus, appstate);
				// A status listener is registered on every bind under this activity, keyed to the
				// recycled status view, and removed in onDestroy; on change it redraws the label and
				// calls showPauseToast.
				mDownloadRequest.registerChangeListener(FastInstallActivity.this, mAppStatus, appEntry, new IDownloadRequest.IStatusListener() {
					@Override
					public void packageStateChange(Object obj, AppEntry appEntry) {
						TextView tv = (TextView) obj;
						int state = mDownloadRequest.getPackageState(appEntry);
						updateStateTextView(appEntry, tv, state);
						mDownloadRequest.showPauseToast(FastInstallActivity.this, appEntry);
					}
				});
				// Installed apps hide the check image because they are never downloaded; all other
				// states show it.
				if (appstate == AppEntry.STATUS_INSTALLED) {
					mHolder.mAppIconCheck.setVisibility(View.INVISIBLE);
				} else if (appstate == AppEntry.STATUS_NEWVERSION) {
					mHolder.mAppIconCheck.setVisibility(View.VISIBLE);
				} else {
					mHolder.mAppIconCheck.setVisibility(View.VISIBLE);
				}
				// The drawable follows the tile's flag, which onItemClick flips before calling
				// notifyDataSetChanged.
				if (mCheckedList[position]) {
					mHolder.mAppIconCheck.setImageDrawable(getResources().getDrawable(R.drawable.fastinstall_app_checkbox_press));
				} else {
					mHolder.mAppIconCheck.setImageDrawable(getResources().getDrawable(R.drawable.fastinstall_app_checkbox_normal));
				}
				return convertView;
			}
			return null;
		}

		/**
		 * 更新状态
		 * @param appEntry
		 * @param tv
		 * @param state
		 */
		protected void updateStateTextView(AppEntry appEntry, TextView tv, int state) {
			// Only installed and new-version apps get a visible label; every other state hides the
			// text view.
			switch (state) {
				case AppEntry.STATUS_INSTALLED:
					tv.setVisibility(View.VISIBLE);
					tv.setText(getResources().getText(R.string.tab_manager_installed_text));
					break;
				case AppEntry.STATUS_NEWVERSION:
					tv.setVisibility(View.VISIBLE);
					tv.setText(getResources().getText(R.string.fast_install_update_text));
					break;
				default:
					tv.setVisibility(View.INVISIBLE);
					break;
			}
		}
	}

	/**
	 * 首次进入获取是否是第一次安装状态/
	 */
	public static boolean getIsFirstIn(Context context) {
		// Returns true when the key was never written, so the very first launch counts as first.
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FASTINSTALLACTIVITY,
				Context.MODE_PRIVATE);
		boolean isFirst = preferences.getBoolean(ISFIRST, true);
		return isFirst;
	}

	/**
	 * 安装设置为不是第一次安装
	 */

	public void setIsFirstIn(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FASTINSTALLACTIVITY,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(ISFIRST, false);
		// commit writes synchronously, so the flag is stored before this call returns.
		editor.commit();
	}

}
