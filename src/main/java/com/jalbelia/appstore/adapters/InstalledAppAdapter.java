/*
 * Feeds a list view with one row per installed app, taken from the AppEntry list given at
 * construction. getView inflates or reuses a row, fills in name, icon, formatted size and version,
 * and tags the icon with the entry. It then hands the holder and position to the render listener,
 * which can wire up the open and uninstall controls. A null list shows as zero rows and never
 * reaches getView's fill step.
 */
package com.jalbelia.appstore.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.utils.Utils;

import java.util.List;

public class InstalledAppAdapter extends AppBaseAdapter {
    public static final String TAG = InstalledAppAdapter.class.getSimpleName();
    /**
     * The field keeps the caller's list reference, so later edits to that list show once the list
     * view is told to refresh.
     */
    private List<AppEntry> mAppList;

    public InstalledAppAdapter(Context context, List<AppEntry> data, OnItemRenderListener listener) {
        super(context, listener);
        mAppList = data;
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
        // The position doubles as the id, so ids shift whenever entries are added or removed
        // before a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AppInstalledViewHolder holder;
        if (convertView == null) {
            holder = new AppInstalledViewHolder();
            // Inflated with no parent, so the root's XML layout params are not resolved against
            // the list.
            convertView = mInflater.inflate(R.layout.app_installed_list_item, null, false);

            holder.mAppIcon = (ImageView)convertView.findViewById(R.id.app_icon);
            holder.mAppOpenButton = (Button)convertView.findViewById(R.id.app_open_button);
            holder.mAppUninstall = convertView.findViewById(R.id.app_delete_btn);
            holder.mAppName = (TextView)convertView.findViewById(R.id.app_name);
            holder.mAppMBTotal = (TextView)convertView.findViewById(R.id.app_mb_total);
            holder.mAppVersion = (TextView)convertView.findViewById(R.id.app_version);

            // Storing the holder as the tag lets a recycled row skip every findViewById lookup.
            convertView.setTag(holder);
        } else {
            holder = (AppInstalledViewHolder)convertView.getTag();
        }
        if (mAppList != null) {
            AppEntry entry = mAppList.get(position);
            holder.mAppName.setText(entry.getName());
            holder.mAppIcon.setImageDrawable(entry.getIconDrawable());
            holder.mAppMBTotal.setText(Utils.formatAppSize(entry.getSize()));
            holder.mAppVersion.setText(entry.getVersionName());
            // The icon carries the whole entry, so handlers set up by the listener can recover
            // which app the row shows.
            holder.mAppIcon.setTag(entry);
            if (mListener != null) {
                // Runs after the row is filled, so the listener sees current data; it gets only
                // the holder and position, not the entry.
                mListener.onItemRender(holder, position);
            }
        }
        return convertView;
    }

    public class AppInstalledViewHolder extends ViewHolder {
        public ImageView mAppIcon;
        public Button mAppOpenButton;
        public View mAppUninstall;
        public TextView mAppName;
        public TextView mAppMBTotal;
        public TextView mAppVersion;
    }
}
