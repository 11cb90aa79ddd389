/*
 * Lists apps for download. getView binds only the name and tags the icon with the AppEntry; the
 * button, progress bar, hint and delete view stay in the holder for the render listener to fill.
 */
package com.jalbelia.appstore.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.beans.AppEntry;

import java.util.List;

public class DownloadAppAdapter extends AppBaseAdapter {

	public static final String TAG = DownloadAppAdapter.class.getSimpleName();

	private List<AppEntry> mAppList;

	public DownloadAppAdapter(Context context, List<AppEntry> appList,
			OnItemRenderListener listener) {
		super(context, listener);

		mAppList = appList;
	}

	@Override
	public int getCount() {
		return mAppList != null ? mAppList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mAppList != null ? mAppList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppDownloadViewHolder holder;
		if (convertView == null) {
			holder = new AppDownloadViewHolder();
			convertView = mInflater.inflate(R.layout.app_download_list_item,
					null, false);
			holder.mAppIcon = (ImageView) convertView
					.findViewById(R.id.app_icon);
			holder.mAppDownloadButton = (Button) convertView
					.findViewById(R.id.app_download_button);
			holder.mAppName = (TextView) convertView.findViewById(R.id.app_name);
			holder.mAppProgressBar = (ProgressBar) convertView
					.findViewById(R.id.app_download_progress);
			holder.mAppDownloadHint = (TextView) convertView
					.findViewById(R.id.app_download_hint);
			holder.mAppDelete = convertView.findViewById(R.id.app_delete_btn);
			convertView.setTag(holder);
		} else {
			holder = (AppDownloadViewHolder) convertView.getTag();
		}

		// When the list is null, binding and the listener call are skipped, and the row is
		// returned as inflated or recycled.
		if (mAppList != null) {

			AppEntry appEntry = mAppList.get(position);

			// 设置应用名称
			holder.mAppName.setText(appEntry.getName());

			holder.mAppIcon.setTag(appEntry);

			if (mListener != null) {
				mListener.onItemRender(holder, position);
			}
		}

		return convertView;
	}

	/**
	 * mAppName has package access while the other fields are public, so a listener outside this
	 * package cannot reach the name view through the holder.
	 */
	public class AppDownloadViewHolder extends ViewHolder {
		public ImageView mAppIcon;
		public Button mAppDownloadButton;
		TextView mAppName;
		public ProgressBar mAppProgressBar;
		public TextView mAppDownloadHint;
		public View mAppDelete;
	}
}
