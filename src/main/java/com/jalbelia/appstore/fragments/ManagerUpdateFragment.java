/*
 * Lists the apps that have updates and lets the user download, pause, install, open or ignore each
 * one, or update them all at once. In onCreate the fragment registers for update-list changes and
 * for the end of an update check. OnInitComplete fills mAppList from getUpdateAppList, and
 * setUpdateApp renders it. The one-key button starts a fresh update check when the list is empty
 * and otherwise queues every listed app, after an optional mobile-network reminder. The
 * "detection_udate" flag is set true before a check and set false in onCheckUpdateComplete. Each
 * row render sets up the icon, the expand or collapse state kept by the adapter, and a progress
 * button drawn from the manager's package state. The button is registered so that
 * packageStateChange can redraw it.
 */
package com.jalbelia.appstore.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.activities.SettingActivity;
import com.jalbelia.appstore.adapters.UpdateAppAdapter;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.factory.NetConnectionTypeUtil;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.appstore.manager.RemindOperate;
import com.jalbelia.appstore.utils.BitmapUtils;
import com.jalbelia.appstore.utils.Utils;
import com.jalbelia.appstore.views.InstallButton;
import com.jalbelia.appstore.views.RoundedDrawable;
import com.jalbelia.common.imageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ManagerUpdateFragment extends BaseFragment implements UpdateAppAdapter.OnItemRenderListener,
			AdapterView.OnItemClickListener,IDownloadRequest.IListChangeListner,IDownloadRequest.IStatusListener, IDownloadRequest.ICheckUpdateComplete{
	/**
	 * One button serves two roles: it refreshes when the list is empty and updates everything
	 * otherwise. setUpdateApp and onCheckUpdateComplete change its label to match.
	 */
	private Button mOnekeyinstallButton;
	private Activity mActivity;
	private ListView mListView;
	private UpdateAppAdapter mAdapter;
	private List<AppEntry> mAppList = new ArrayList<AppEntry>();
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDownloadRequest.registerUpdateListChangeListener(this);
        mDownloadRequest.registerCheckUpdateCompleteListener(this);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.manager_updatel_fragment, container, false);
        mOnekeyinstallButton = (Button)v.findViewById(R.id.onekey_install_button);
        mOnekeyinstallButton.setOnClickListener(this);
        mListView=(ListView)v.findViewById(R.id.update_list);
        mListView.setOnItemClickListener(this);
        
		// The hint is attached to the list_layout container rather than the root view. It reads
		// "checking" until a result or a list arrives.
		addHintView(v.findViewById(R.id.list_layout),initHintView());
    	setHintText(mActivity.getResources().getString(R.string.hint_checking_text));
		// A view rebuilt for a fragment that lives on is given the adapter and list it already has.
		if(mAdapter != null){
			mListView.setAdapter(mAdapter);
			setUpdateApp(mAppList);
		}
        
		return v;
	}
	
	private void setUpdateApp(List<AppEntry> appList){
		// An existing list with no entries shows the no-update hint and relabels the button as
		// refresh. Any other case shows the update-all label and hides the hint.
		if(appList != null && appList.size()<=0){
			showErrorMessage(R.drawable.hint_no_update_icon, R.string.hint_no_update_text,R.string.hint_go_find_btn_text);
			mOnekeyinstallButton.setText(R.string.onekey_refresh_text);
		}else{
			mOnekeyinstallButton.setText(R.string.onekey_update_text);
			hideHintView();
		}
		if(mAdapter == null){
			mAdapter = new UpdateAppAdapter(mActivity,appList,this);
			mListView.setAdapter(mAdapter);
		}else{
			mAdapter.notifyDataSetChanged();
		}
		
	}
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mDownloadRequest.unregisterUpdateListChangeListener(this);
        mDownloadRequest.unregisterCheckUpdateCompleteListener(this);
		mDownloadRequest.unRegisterChangeListener(this);
	}

    @Override
    public void onClick(View v) {
    	super.onClick(v);
		if(v.getId()==R.id.hint_refresh_button){
			BaseApplication.startAppStoreActivity(mActivity);
			mActivity.finish();
		}else if(v.getId()==R.id.onekey_install_button){
			// With nothing listed, the button asks for a new version check. The loading view and
			// the flag stay in place until onCheckUpdateComplete reports back.
			if(mAppList.size()<=0){
				showloading();
				Utils.setChecked(mActivity.getApplicationContext(), "detection_udate", true);
				mDownloadRequest.startCheckNewVersion();
			}else{
				// The downloads, and the reminder dialog, work on a copy rather than mAppList
				// itself. A later onAppended or onDeleted therefore does not change the set being
				// started.
				ArrayList<AppEntry> list = new ArrayList<AppEntry>();			
				list.addAll(mAppList);
				// The queue is started before any single startDownload call, in the same order
				// OnProgressClickListenner uses.
				mDownloadRequest.startDownloadQueue();
				if(list.size()>0){
					boolean bNeedRemind = SettingActivity.getDownloadRemindMobileNet(mActivity);
					NetConnectionTypeUtil.NetType ntype = mRequest.getCurrentNetType();
					// The reminder is shown only when the setting is on and the network is neither
					// WIFI nor NONE. For example, mobile data with the setting on shows the
					// dialog, while WIFI starts the downloads directly.
					if(bNeedRemind && ntype != NetConnectionTypeUtil.NetType.WIFI && ntype != NetConnectionTypeUtil.NetType.NONE){					
						RemindOperate remindOperate = new RemindOperate(RemindOperate.TYPE_DOWNLOAD,list,mActivity,new RemindOperate.RemindListener() {
							
							@Override
							public void onClick(int result, Object data, Activity act) {
								// With RESULT_OK, each app in the returned list is started. Any
								// other result calls Utils.setWifiLink on the dialog's activity.
								if(result==RemindOperate.RESULT_OK){
									if(data instanceof ArrayList){
										@SuppressWarnings("unchecked")
										ArrayList<AppEntry> list = (ArrayList<AppEntry>)data;
										for(AppEntry appEntry : list){
											mDownloadRequest.startDownload(appEntry,mActivity,false);
										}
									}
								}else{
									Utils.setWifiLink(act);
								}
							}
						});
						remindOperate.excute();
					}else{
						for(AppEntry appEntry : list){
							mDownloadRequest.startDownload(appEntry,mActivity,false);
						}
					}
				}
			}
		} 
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onItemRender(UpdateAppAdapter.UpdateAppViewHolder viewHolder, final HashMap<Integer,UpdateAppAdapter.UpdateAppViewHolder> otherMap, final int position) {
		if(viewHolder instanceof UpdateAppAdapter.UpdateAppViewHolder){
			final UpdateAppAdapter.UpdateAppViewHolder updateAppViewHolder = viewHolder;
			final AppEntry appEntry = (AppEntry)updateAppViewHolder.mAppIcon.getTag();
			//图标异步加载，默认图标被圆角化处理
			updateAppViewHolder.mAppIcon.setImageDrawable(new RoundedDrawable(BitmapUtils.readBitmap(mActivity,R.drawable.icon_default), 
                    20, 0));
			ImageLoader.getInstance().displayImage(appEntry.getIconUrl(), updateAppViewHolder.mAppIcon,mAppIconOptions);
			
			// A collapsed row shows the single-line description. If mAdapter is still null, the
			// else branch draws the row as expanded.
			if(mAdapter != null && !mAdapter.getItemStatus(position)){
				updateAppViewHolder.mAppExpanderImg.setImageResource(R.drawable.expander_close_holo_dark);
				updateAppViewHolder.mAppSingleLineDesc.setVisibility(View.VISIBLE);
				updateAppViewHolder.mAppMultiLineDesc.setVisibility(View.GONE);
			}else{
				updateAppViewHolder.mAppExpanderImg.setImageResource(R.drawable.expander_open_holo_dark);
				updateAppViewHolder.mAppSingleLineDesc.setVisibility(View.GONE);
				updateAppViewHolder.mAppMultiLineDesc.setVisibility(View.VISIBLE);
			}
			updateAppViewHolder.mAppExpanderBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mAdapter != null){
						// Only one item is meant to be open at a time. If a different position was
						// open and its holder is in otherMap, only that holder's views are
						// collapsed here.
						int prevPosition = mAdapter.getOpenItemPosition();
						if(prevPosition!=position 
								&& otherMap != null && otherMap.containsKey(prevPosition)){
							UpdateAppAdapter.UpdateAppViewHolder vh = otherMap.get(prevPosition);
							vh.mAppExpanderImg.setImageResource(R.drawable.expander_close_holo_dark);
							vh.mAppSingleLineDesc.setVisibility(View.VISIBLE);
							vh.mAppMultiLineDesc.setVisibility(View.GONE);
						}
						// The toggle is decided by the current visibility of the multi-line text.
						// The adapter's status for this position is set or cleared to match, so a
						// re-render redraws the same state.
						if(updateAppViewHolder.mAppMultiLineDesc.getVisibility() == View.GONE){
							mAdapter.itemStatusChanged(position);
							updateAppViewHolder.mAppSingleLineDesc.setVisibility(View.GONE);
							updateAppViewHolder.mAppMultiLineDesc.setVisibility(View.VISIBLE);
							updateAppViewHolder.mAppExpanderImg.setImageResource(R.drawable.expander_open_holo_dark);
						}else{
							mAdapter.clearitemStatus(position);
							updateAppViewHolder.mAppSingleLineDesc.setVisibility(View.VISIBLE);
							updateAppViewHolder.mAppMultiLineDesc.setVisibility(View.GONE);
							updateAppViewHolder.mAppExpanderImg.setImageResource(R.drawable.expander_close_holo_dark);
						}	
					}
				}
			});
			InstallButton downloadButton = updateAppViewHolder.mAppDownloadButton;
			// The state comes from the download manager, not from the entry. The button is then
			// registered so that state changes redraw it through packageStateChange.
			int status = mDownloadRequest.getPackageState(appEntry);
			updateProgressButton(appEntry,downloadButton,status);
			mDownloadRequest.registerChangeListener(this,downloadButton, appEntry, this);
			downloadButton.setDownloadOnClickListener(new OnProgressClickListenner(appEntry));
			TextView ignoreTv = updateAppViewHolder.mAppIgnoreUpdate;
			ignoreTv.setOnClickListener(new OnIgnoreClickListener(appEntry));
			}
	}
	/**
	 * Every handled status sets the maximum to the app's size scaled by
	 * Utils.convertLongToIntWithScale. The progress and label then depend on the status. For
	 * example, PAUSE shows the current process with the extra false argument and the continue
	 * label. DOWNLOADING updates only the numbers and keeps the existing text. An unlisted status
	 * leaves the button unchanged.
	 */
	private void updateProgressButton(AppEntry appEntry,InstallButton downloadButton,int status){
		switch (status) {
		case AppEntry.STATUS_DISPLAY:
		case AppEntry.STATUS_DOWNLOAD_FAIL:
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
			downloadButton.setProgress(0);
			downloadButton.setText(R.string.download_text);
			break;
		case AppEntry.STATUS_NEWVERSION:
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
			downloadButton.setProgress(0);
			downloadButton.setText(R.string.update_text);
			break;
		case AppEntry.STATUS_WAITDOWNLOAD:
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
			downloadButton.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()),false);
			downloadButton.setText(R.string.wait_downlaod_text);
			break;
		case AppEntry.STATUS_DOWNLOADING:
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
			downloadButton.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()));
			break;
		case AppEntry.STATUS_PAUSE:
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
			downloadButton.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()), false);
			downloadButton.setText(R.string.continue_text);
			break;
		case AppEntry.STATUS_DOWNLOADED:
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
			// A downloaded app shows progress equal to its size, so the bar reads full.
			downloadButton.setProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
			downloadButton.setText(R.string.installed_text);
			break;
		case AppEntry.STATUS_WAITINSTALL:
		case AppEntry.STATUS_INSTALLING:
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
			downloadButton.setProgress(0);
			downloadButton.setText(R.string.installing_text);
			break;
		case AppEntry.STATUS_INSTALLED:
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
			downloadButton.setProgress(0);
			downloadButton.setText(R.string.open_text);
			break;
		default:
			break;
		}
	}
	
	/**
	 * obj is cast to InstallButton because onItemRender registers the row's InstallButton. The
	 * toast call comes first and runs even when no listed entry matches.
	 */
	@Override
	public void packageStateChange(Object obj,AppEntry app) {
		mDownloadRequest.showPauseToast(mActivity, app);
		for(AppEntry appEntry : mAppList){
			if(appEntry.getPackageName().equals(app.getPackageName())){
				InstallButton downloadButton = (InstallButton)obj;
				// The button is redrawn from the incoming app and its current state, not from the
				// stored entry.
				int status = mDownloadRequest.getPackageState(app);
				updateProgressButton(app,downloadButton,status);
			}
		}
	}

	@Override
	public void onAppended(AppEntry app) {
		if(!Utils.containApp(mAppList, app)){
			mAppList.add(app);
			setUpdateApp(mAppList);
		}
	}

	@Override
	public void onDeleted(AppEntry app) {
		if(Utils.removeApp(mAppList, app)){
			setUpdateApp(mAppList);
		}
	}
	
	@Override
	public void OnInitComplete() {
		super.OnInitComplete();
		mAppList.addAll(mDownloadRequest.getUpdateAppList());
		setUpdateApp(mAppList);
	}
	@Override
	public void onCheckUpdateComplete(ResultCode code) {
		// After a check with the list still empty, a successful protocol result shows the
		// no-update hint. Any other result code shows the no-network hint. In both cases the
		// button offers refresh.
		if(mAppList != null && mAppList.size()<=0){
			if(code.mProtocolResult==ResultCode.SUCC_REQUEST_RETURN){
				showErrorMessage(R.drawable.hint_no_update_icon, R.string.hint_no_update_text,R.string.hint_go_find_btn_text);
			}else{
				showErrorMessage(R.drawable.hint_no_network_icon, 
						R.string.hint_no_network_text,R.string.hint_go_find_btn_text);
			}
			mOnekeyinstallButton.setText(R.string.onekey_refresh_text);
		}else{
			mOnekeyinstallButton.setText(R.string.onekey_update_text);
			hideHintView();
		}
		// This clears the flag that the one-key click set before calling startCheckNewVersion.
		Utils.setChecked(mActivity.getApplicationContext(), "detection_udate", false);
	}

	/**
	 * A click is mapped from the manager's current state. DISPLAY, NEWVERSION, DOWNLOAD_FAIL and
	 * PAUSE start the queue and then the download with true. DOWNLOADING and WAITDOWNLOAD pause.
	 * DOWNLOADED installs and INSTALLED opens. WAITINSTALL, INSTALLING and any other state do
	 * nothing.
	 */
	private class OnProgressClickListenner implements View.OnClickListener {
		private AppEntry mAppEntry;
		public OnProgressClickListenner(AppEntry appEntry)
		{
			mAppEntry = appEntry;
		}

		@Override
		public void onClick(View v) {
			int status = mDownloadRequest.getPackageState(mAppEntry);
			switch (status) {
			case AppEntry.STATUS_DISPLAY:
			case AppEntry.STATUS_NEWVERSION:
			case AppEntry.STATUS_DOWNLOAD_FAIL: 
			case AppEntry.STATUS_PAUSE:
				mDownloadRequest.startDownloadQueue();
				mDownloadRequest.startDownload(mAppEntry,mActivity,true);
				break;
			case AppEntry.STATUS_DOWNLOADING:
			case AppEntry.STATUS_WAITDOWNLOAD:
				mDownloadRequest.pauseDownload(mAppEntry);
				break;
			case AppEntry.STATUS_DOWNLOADED:
				mDownloadRequest.installApp(mAppEntry,mActivity);
				break;
			case AppEntry.STATUS_INSTALLED:
				mDownloadRequest.openApp(mAppEntry,mActivity);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * The click only asks the manager to ignore the update. mAppList is not changed here; removal
	 * from the list happens only through onDeleted.
	 */
	private class OnIgnoreClickListener implements View.OnClickListener {
		private AppEntry mAppEntry;
		public OnIgnoreClickListener(AppEntry appEntry){
			mAppEntry = appEntry;
		}
		@Override
		public void onClick(View v) {
			mDownloadRequest.ignoreUpdateApp(mAppEntry,mActivity,true);
		}
	}
}
