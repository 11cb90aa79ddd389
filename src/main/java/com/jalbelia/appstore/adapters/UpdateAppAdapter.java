/*
 * Drives the list of apps with pending updates, tracking at most one expanded row and a map from
 * positions to the holders now displaying them. getView inflates or reuses a row and fills in the
 * name, size and version. It sets a description that falls back from the update notes to the
 * introduction and then to a fixed string. It then moves the holder to its new position in the map
 * and calls the render listener with the holder, the map and the position. The open row is
 * recorded through itemStatusChanged, clearitemStatus and getItemStatus, where -1 means no row is
 * open.
 */
package com.jalbelia.appstore.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.utils.Utils;
import com.jalbelia.appstore.views.InstallButton;

import java.util.HashMap;
import java.util.List;

public class UpdateAppAdapter  extends BaseAdapter {
    /**
     * A one-element array holding the expanded row's position, or -1 when none is open; anyone
     * holding this public array sees later changes.
     */
    public int[] mOpenItem;
    public LayoutInflater mInflater;
    public OnItemRenderListener mListener;
    public static final String TAG = UpdateAppAdapter.class.getSimpleName();

    public boolean getItemStatus(int position) {
        // True only for the one open position; while the value is -1, no valid position matches.
        return this.mOpenItem[0] == position;
    }

    public int getOpenItemPosition() {
        return this.mOpenItem[0];
    }

    /**
     * Opening a row replaces any earlier one, so at most one row counts as open.
     */
    public void itemStatusChanged(int position) {
        this.mOpenItem[0] = position;
    }

    /**
     * The argument is ignored: this always resets to -1, whichever row was open.
     */
    public void clearitemStatus(int position) {
        this.mOpenItem[0] = -1;
    }

    private List<AppEntry> mAppList;
    private Context mContext;
    /**
     * Maps a position to the holder now showing it. A recycled holder leaves its earlier position.
     */
    public HashMap<Integer, UpdateAppAdapter.UpdateAppViewHolder> mOtherMap;

    /**
     * The listener also receives the position-to-holder map, so it can reach the holders of other
     * rows by position.
     */
    public static abstract interface OnItemRenderListener {
        public abstract void onItemRender(UpdateAppAdapter.UpdateAppViewHolder holder, HashMap<Integer, UpdateAppAdapter.UpdateAppViewHolder> other, int position);
    }

    public UpdateAppAdapter(Context context, List<AppEntry> data, OnItemRenderListener listener) {
        mContext = context;
        this.mAppList = data;
        this.mOtherMap = new HashMap<Integer, UpdateAppAdapter.UpdateAppViewHolder>();
        // The adapter starts with no row open.
        this.mOpenItem = new int[]{-1};
        this.mInflater = LayoutInflater.from(context);
        mListener = listener;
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
        UpdateAppViewHolder holder;
        if (convertView == null) {
            holder = new UpdateAppViewHolder();
            convertView = mInflater.inflate(R.layout.app_update_list_item, null, false);

            holder.mAppIcon = (ImageView) convertView.findViewById(R.id.app_icon);
            holder.mAppDownloadButton = (InstallButton) convertView.findViewById(R.id.app_download_button);
            holder.mAppIgnoreUpdate = (TextView)convertView.findViewById(R.id.app_ignore_update);
            holder.mAppName = (TextView) convertView.findViewById(R.id.app_name);
            holder.mAppMBTotal = (TextView) convertView.findViewById(R.id.app_mb_total);
            holder.mAppVersion = (TextView) convertView.findViewById(R.id.app_version);
            holder.mAppSingleLineDesc = (TextView)convertView.findViewById(R.id.app_single_line_desc);
            holder.mAppMultiLineDesc = (TextView)convertView.findViewById(R.id.app_multi_line_desc);
            holder.mAppExpanderBtn = convertView.findViewById(R.id.app_expander_btn);
            holder.mAppExpanderImg = (ImageView)convertView.findViewById(R.id.app_expander_img);

            convertView.setTag(holder);
        } else {
            holder = (UpdateAppViewHolder) convertView.getTag();
        }
        if (mAppList != null) {
            AppEntry entry = mAppList.get(position);
            holder.mAppName.setText(entry.getName());
            holder.mAppMBTotal.setText(Utils.formatAppSize(entry.getSize()));
            holder.mAppVersion.setText(entry.getVersionName());
            String desc = entry.getUpdateInfo();
            // Falls back to the introduction when the update notes are null or empty.
            if (desc == null || desc.length() <= 0) {
                desc = entry.getIntroduction();
            }
            // This reduces to "desc is null or empty"; for example, empty update notes plus a null
            // introduction end on the fixed no-update string.
            if (desc != null && desc.length() <= 0 || desc == null) {
                desc = mContext.getResources().getString(R.string.have_no_update_text);
            }
            holder.mAppSingleLineDesc.setText(desc);
            // Both description views get the same text, so switching between them never needs the
            // entry again.
            holder.mAppMultiLineDesc.setText(desc);
            holder.mAppIcon.setTag(entry);
            // Views are recycled, so a holder may already sit under an earlier position. It moves
            // to this one rather than being stored twice.
            mOtherMap.values().remove(holder);
            // For example, a holder that showed position 2 and is recycled for 12 loses key 2 and
            // is stored under 12, leaving one key per holder.
            mOtherMap.put(position, holder);
            if (mListener != null) {
                mListener.onItemRender(holder, mOtherMap, position);
            }
        }
        return convertView;
    }

    /**
     * Unlike the other holders, this one does not extend ViewHolder, and the name, size and
     * version fields are package-private.
     */
    public class UpdateAppViewHolder {
        public ImageView mAppIcon;
        public InstallButton mAppDownloadButton;
        public TextView mAppIgnoreUpdate;
        TextView mAppName;
        TextView mAppMBTotal;
        TextView mAppVersion;
        public TextView mAppSingleLineDesc;
        public TextView mAppMultiLineDesc;
        public View mAppExpanderBtn;
        public ImageView mAppExpanderImg;
    }
}
