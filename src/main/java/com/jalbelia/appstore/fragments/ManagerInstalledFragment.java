/*
 * Shows the apps the download manager reports as installed locally and keeps that list current. In
 * onCreate the fragment registers for local-list changes. OnInitComplete copies the manager's
 * local app list into mAppList, and setInstalledApp then either builds the adapter or refreshes
 * it, showing a hint view when the list is empty. onAppended and onDeleted edit mAppList and
 * re-render it. Each row render wires the open and uninstall buttons and registers the row's size
 * text, which packageStateChange later updates. All three listener registrations are removed in
 * onDestroy.
 */
package com.jalbelia.appstore.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.adapters.AppBaseAdapter;
import com.jalbelia.appstore.adapters.InstalledAppAdapter;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.appstore.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ManagerInstalledFragment extends BaseFragment implements
		AppBaseAdapter.OnItemRenderListener,AdapterView.OnItemClickListener,IDownloadRequest.IListChangeListner,IDownloadRequest.IStatusListener{
	private Activity mActivity;
	private ListView mListView;
	private InstalledAppAdapter mAdapter;
	/**
	 * The adapter is built from this list the first time it is shown. After that, entries are
	 * added or removed here and followed by notifyDataSetChanged instead of building a new
	 * adapter.
	 */
	private List<AppEntry> mAppList = new ArrayList<AppEntry>();
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is registered here rather than in onCreateView, so it outlives a rebuilt
		// view until onDestroy unregisters it.
		mDownloadRequest.registerLocalListChangeListener(this);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.manager_installed_fragment, container, false);
         
        mListView=(ListView)v.findViewById(R.id.installed_list);
        mListView.setOnItemClickListener(this);
        
		// The hint view is attached before any list is rendered, so setInstalledApp can show or
		// hide it.
		addHintView(v,initHintView());
		// A view rebuilt for a fragment that lives on is given the adapter and list it already has.
		if(mAdapter != null){
			mListView.setAdapter(mAdapter);
			setInstalledApp(mAppList);
		}
        
		return v;
	}
	private void setInstalledApp(List<AppEntry> appList){
		// Only a non-null list with no entries shows the empty hint; a null list takes the else
		// branch and hides the hint.
		if(appList != null && appList.size()<=0){
			showErrorMessage(R.drawable.hint_no_downloading_icon, 
					R.string.hint_no_install_text,R.string.hint_go_find_btn_text);
		}else{
			hideHintView();
		}
		if(mAdapter == null){
			mAdapter = new InstalledAppAdapter(mActivity,appList,this);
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
		mDownloadRequest.unregisterLocalListChangeListener(this);
		mDownloadRequest.unRegisterChangeListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}
    
    @Override
    public void onClick(View v) {
    	super.onClick(v);
    	if(v.getId()==R.id.hint_refresh_button){
			BaseApplication.startAppStoreActivity(mActivity);
			mActivity.finish();
    	}
    }

	/**
	 * The row's AppEntry is read from the icon's tag, so the adapter must set that tag before this
	 * callback. The open button is enabled only when isHasLaunch is true.
	 */
	@Override
	public void onItemRender(AppBaseAdapter.ViewHolder viewHolder, int position) {
		if(viewHolder instanceof InstalledAppAdapter.AppInstalledViewHolder){
			InstalledAppAdapter.AppInstalledViewHolder appInstalledViewHolder = 
					(InstalledAppAdapter.AppInstalledViewHolder)viewHolder;
			final AppEntry appEntry = (AppEntry)appInstalledViewHolder.mAppIcon.getTag();
			if(appEntry.isHasLaunch()){
				appInstalledViewHolder.mAppOpenButton.setEnabled(true);
				appInstalledViewHolder.mAppOpenButton.setTextColor(getResources()
						.getColor(R.color.progress_button_normal_text_color));
			}else{
				appInstalledViewHolder.mAppOpenButton.setEnabled(false);
				appInstalledViewHolder.mAppOpenButton.setTextColor(getResources()
						.getColor(R.color.progress_button_disable_text_color));
			}
			appInstalledViewHolder.mAppOpenButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDownloadRequest.openApp(appEntry,mActivity);
				}
			});
			
			appInstalledViewHolder.mAppUninstall.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDownloadRequest.uninstallApp(appEntry,mActivity);
				}
			});
			// The size TextView is the object handed back as obj to packageStateChange. The
			// registration is repeated on every render of the row.
			mDownloadRequest.registerChangeListener(this,appInstalledViewHolder.mAppMBTotal, appEntry, this);
		}
	}

	@Override
	public void onAppended(AppEntry app) {
		// A list refresh happens only when Utils.containApp does not already find the app.
		if(!Utils.containApp(mAppList, app)){
			mAppList.add(app);
			setInstalledApp(mAppList);
		}			
	}

	@Override
	public void onDeleted(AppEntry app) {
		// The list is re-rendered only when Utils.removeApp reports that something was removed.
		if(Utils.removeApp(mAppList, app)){
			setInstalledApp(mAppList);
		}
	}

	@Override
	public void packageStateChange(Object obj, AppEntry app) {
		// Every entry with a matching package name gets the new size. Its text is rewritten only
		// if the registered object is a TextView.
		for(AppEntry appInfo : mAppList){
			if(appInfo.getPackageName().equals(app.getPackageName())){
				appInfo.setSize(app.getSize());
				if(obj instanceof TextView){
					TextView totalTv = (TextView)obj;
					totalTv.setText(Utils.formatAppSize(appInfo.getSize()));
				}
			}
		}
		// The toast call runs whether or not any entry matched.
		mDownloadRequest.showPauseToast(mActivity, app);
	}
	@Override
	public void OnInitComplete() {
		super.OnInitComplete();
		mAppList.addAll(mDownloadRequest.getLocalAppList());
		setInstalledApp(mAppList);
	}
}
