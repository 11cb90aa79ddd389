/*
 * Lists the apps held by the download manager and lets the user start, pause, install, open or
 * cancel each one. The list is filled from mDownloadRequest.getDownloadList in OnInitComplete and
 * then kept in step through onAppended and onDeleted. The fragment receives those calls because it
 * registers as a list listener in onCreate and unregisters in onDestroy. Each rendered row
 * registers its view holder, and packageStateChange uses that holder to redraw the row through
 * updateProgress. When the list is empty, a hint is shown whose button leads back to the store.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.adapters.AppBaseAdapter;
import com.jalbelia.appstore.adapters.DownloadAppAdapter;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.appstore.utils.Utils;
import com.jalbelia.common.imageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ManagerDownloadFragment extends BaseFragment implements AppBaseAdapter.OnItemRenderListener, AdapterView.OnItemClickListener, IDownloadRequest.IListChangeListner, IDownloadRequest.IStatusListener {
    private Activity mActivity;

    private DownloadAppAdapter mAdapter;

    private ListView mListView;

    /**
     * The list the adapter is built with. It is changed only by OnInitComplete, onAppended and
     * onDeleted.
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
        // Registered for the fragment's whole life and removed in onDestroy, not tied to the
        // view's life.
        mDownloadRequest.registerDownloadListChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.manager_download_fragment, container, false);
        mListView = (ListView) v.findViewById(R.id.download_list);
        mListView.setOnItemClickListener(this);

        addHintView(v, initHintView());
        // A view rebuilt for a fragment that lives on is given the adapter and list it already has.
        if (mAdapter != null) {
            mListView.setAdapter(mAdapter);
            setDownloadApp(mAppList);
        }
        return v;
    }

    /**
     * A non-null empty list shows the no-downloads hint with a button; a null or non-empty list
     * hides the hint. The adapter is created once, and later calls only notify it.
     */
    private void setDownloadApp(List<AppEntry> appList) {
        if ((appList != null) && (appList.size() <= 0)) {
            showErrorMessage(R.drawable.hint_no_downloading_icon, R.string.hint_no_downlaod_text, R.string.hint_go_find_btn_text);
        } else {
            hideHintView();
        }

        if (mAdapter == null) {
            mListView.setAdapter(mAdapter = new DownloadAppAdapter(mActivity, appList, this));
        } else {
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
        // Removes both the list listener and the per-row state listeners registered in
        // onItemRender.
        mDownloadRequest.unregisterDownloadListChangeListener(this);
        mDownloadRequest.unRegisterChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The hint button opens the store screen and finishes the activity holding this fragment.
        if (v.getId() == R.id.hint_refresh_button) {
            BaseApplication.startAppStoreActivity(mActivity);
            mActivity.finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onItemRender(AppBaseAdapter.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof DownloadAppAdapter.AppDownloadViewHolder) {
            DownloadAppAdapter.AppDownloadViewHolder appDownloadViewHolder = (DownloadAppAdapter.AppDownloadViewHolder) viewHolder;
            // The adapter stores the row's AppEntry as the tag of the icon view.
            final AppEntry appEntry = (AppEntry) appDownloadViewHolder.mAppIcon.getTag();
            ImageLoader.getInstance().displayImage(appEntry.getIconUrl(), appDownloadViewHolder.mAppIcon,
                    mAppIconOptions);
            appDownloadViewHolder.mAppDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is read at click time. Waiting-to-install and installing states
                    // fall through with no action.
                    int status = mDownloadRequest.getPackageState(appEntry);
                    switch (status) {
                    case AppEntry.STATUS_DISPLAY:
                    case AppEntry.STATUS_NEWVERSION:
                    case AppEntry.STATUS_PAUSE:
                    case AppEntry.STATUS_DOWNLOAD_FAIL:
                        mDownloadRequest.startDownloadQueue();
                        mDownloadRequest.startDownload(appEntry, mActivity, true);
                        break;
                    case AppEntry.STATUS_WAITDOWNLOAD:
                    case AppEntry.STATUS_DOWNLOADING:
                        mDownloadRequest.pauseDownload(appEntry);
                        break;
                    case AppEntry.STATUS_DOWNLOADED:
                        mDownloadRequest.installApp(appEntry, mActivity);
                        break;
                    case AppEntry.STATUS_INSTALLED:
                        mDownloadRequest.openApp(appEntry, mActivity);
                        break;
                    }
                }
            });
            appDownloadViewHolder.mAppDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete control cancels the download for this row's entry.
                    mDownloadRequest.cancelDownload(appEntry, mActivity, true);
                }
            });

            // The row is drawn from the current state before it is registered, so it shows
            // correctly before any change arrives.
            int status = mDownloadRequest.getPackageState(appEntry);
            updateProgress(appEntry, appDownloadViewHolder.mAppDownloadButton, appDownloadViewHolder.mAppDownloadHint,
                    appDownloadViewHolder.mAppProgressBar, appDownloadViewHolder.mAppDelete, status);

            // The view holder is the object passed back as obj to packageStateChange.
            mDownloadRequest.registerChangeListener(this, appDownloadViewHolder, appEntry, this);
        }
    }

    @Override
    public void onAppended(AppEntry app) {
        // Appends only if the app is not already listed, so repeated notices for the same app do
        // not add duplicate rows.
        if (!Utils.containApp(mAppList, app)) {
            mAppList.add(app);
            setDownloadApp(mAppList);
        }
    }

    @Override
    public void onDeleted(AppEntry app) {
        // The list is redrawn only when Utils.removeApp reports that an entry was actually
        // removed.
        if (Utils.removeApp(mAppList, app)) {
            setDownloadApp(mAppList);
        }
    }

    @Override
    public void packageStateChange(Object obj, AppEntry app) {
        // Only view holders registered by onItemRender are redrawn; any other object is ignored.
        if (obj instanceof DownloadAppAdapter.AppDownloadViewHolder) {
            mDownloadRequest.showPauseToast(mActivity, app);
            DownloadAppAdapter.AppDownloadViewHolder appDownloadViewHolder = (DownloadAppAdapter.AppDownloadViewHolder) obj;
            int status = mDownloadRequest.getPackageState(app);
            updateProgress(app, appDownloadViewHolder.mAppDownloadButton, appDownloadViewHolder.mAppDownloadHint,
                    appDownloadViewHolder.mAppProgressBar, appDownloadViewHolder.mAppDelete, status);
        }
    }

    /**
     * Sets the progress bar, button label, status text and delete control for one state. A state
     * with no case changes nothing.
     */
    private void updateProgress(AppEntry appEntry, Button downloadButton, TextView downloadStateText, ProgressBar progressBar, View deleteView,
            int status) {
        switch (status) {
        case AppEntry.STATUS_DISPLAY:
        case AppEntry.STATUS_DOWNLOAD_FAIL:
            progressBar.setMax(Utils.convertLongToIntWithScale(appEntry.getSize()));
            progressBar.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()));
            downloadStateText.setText(R.string.download_text);
            downloadButton.setText(R.string.download_text);
            deleteView.setVisibility(View.VISIBLE);
            break;
        case AppEntry.STATUS_NEWVERSION:
            progressBar.setMax(Utils.convertLongToIntWithScale(appEntry.getSize()));
            progressBar.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()));
            downloadButton.setText(R.string.update_text);
            downloadStateText.setText(R.string.update_text);
            deleteView.setVisibility(View.VISIBLE);
            break;
        case AppEntry.STATUS_WAITDOWNLOAD:
            progressBar.setMax(Utils.convertLongToIntWithScale(appEntry.getSize()));
            progressBar.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()));
            downloadButton.setText(R.string.wait_downlaod_text);
            downloadStateText.setText(R.string.wait_downlaod_text1);
            deleteView.setVisibility(View.VISIBLE);
            break;
        case AppEntry.STATUS_DOWNLOADING:
            progressBar.setMax(Utils.convertLongToIntWithScale(appEntry.getSize()));
            progressBar.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()));
            downloadButton.setText(R.string.pause_text);
            // While downloading, the status text shows the formatted downloaded size, a slash, and
            // the formatted total size.
            downloadStateText.setText(Utils.formatAppSize(appEntry.getProcess()) + "/" + Utils.formatAppSize(appEntry.getSize()));
            deleteView.setVisibility(View.VISIBLE);
            break;
        case AppEntry.STATUS_PAUSE:
            progressBar.setMax(Utils.convertLongToIntWithScale(appEntry.getSize()));
            progressBar.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()));
            downloadButton.setText(R.string.continue_text);
            downloadStateText.setText(R.string.pausing_text);
            deleteView.setVisibility(View.VISIBLE);
            break;
        case AppEntry.STATUS_DOWNLOADED:
            progressBar.setMax(Utils.convertLongToIntWithScale(appEntry.getSize()));
            progressBar.setProgress(Utils.convertLongToIntWithScale(appEntry.getSize()));
            downloadButton.setText(R.string.installed_text);
            downloadStateText.setText(R.string.installed_text);
            deleteView.setVisibility(View.VISIBLE);
            break;
        case AppEntry.STATUS_WAITINSTALL:
            progressBar.setMax(Utils.convertLongToIntWithScale(appEntry.getSize()));
            progressBar.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()));
            downloadButton.setText(R.string.wait_downlaod_text);
            downloadStateText.setText(R.string.wait_install_text);
            deleteView.setVisibility(View.VISIBLE);
            break;
        case AppEntry.STATUS_INSTALLING:
            progressBar.setMax(Utils.convertLongToIntWithScale(appEntry.getSize()));
            progressBar.setProgress(Utils.convertLongToIntWithScale(appEntry.getProcess()));
            downloadButton.setText(R.string.installing_text);
            downloadStateText.setText(R.string.installing_text);
            // Installing is the only state that hides the delete control; every other handled
            // state shows it.
            deleteView.setVisibility(View.GONE);
            break;
        case AppEntry.STATUS_INSTALLED:
            // Installed does not touch the progress bar, which keeps its last values.
            downloadButton.setText(R.string.install_finish_text);
            downloadStateText.setText(R.string.install_success_text);
            deleteView.setVisibility(View.VISIBLE);
            break;
        }
    }

    @Override
    public void OnInitComplete() {
        super.OnInitComplete();
        // Appends the manager's current download list to whatever mAppList already holds, then
        // draws it.
        mAppList.addAll(mDownloadRequest.getDownloadList());
        setDownloadApp(mAppList);
    }
}
