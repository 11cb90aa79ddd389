/*
 * Backs the search-results list with a mixed list of BaseEntry items, and only app-type entries
 * get row content filled in. For an app row, getView inflates or reuses a row, sets the name and
 * formatted size, and tags the icon with the entry's icon URL. For every row it then calls the
 * render listener with a holder and the position. Data arrives through the second constructor or
 * later through setData, which swaps the list and triggers a refresh.
 */
package com.jalbelia.appstore.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.utils.Utils;
import com.jalbelia.appstore.views.InstallButton;

import java.util.List;

public class SearchAppAdapter extends AppBaseAdapter {
    private List<BaseEntry> mListAppEntries;
    /**
     * This is kept here as well as passed to super, and getView calls this copy.
     */
    private SearchAppAdapter.OnItemRenderListener mListener;
    private Context mContext;

    /**
     * Leaves the list unset, so setData() must run before the list asks for a count or a row.
     */
    public SearchAppAdapter(Context context, OnItemRenderListener listener) {
        super(context, listener);
        mContext = context;
        mListener = listener;
    }

    public SearchAppAdapter(Context context, List<BaseEntry> data, OnItemRenderListener listener) {
        super(context, listener);
        mContext = context;
        mListAppEntries = data;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mListAppEntries.size();
    }

    public void setData(List<BaseEntry> data) {
        mListAppEntries = data;
        // Makes the list view ask for the count and the rows again against the new list.
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return mListAppEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is made on every call. For a reused app row it is replaced by the tagged
        // one; for a non-app row the listener receives this one with every field null.
        SearchAppHolder holder = new SearchAppHolder();
        // type 1 marks an app entry
        if (mListAppEntries.get(position).getType() == BaseEntry.TYPE_APP) {
            // The cast relies on TYPE_APP entries being AppEntry instances.
            AppEntry entry = (AppEntry) mListAppEntries.get(position);
            if (convertView == null) {
                // Uses the context kept by the constructor.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.search_result_app_item, null);
                holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.appName = (TextView) convertView.findViewById(R.id.app_name);
                holder.appSize = (TextView) convertView.findViewById(R.id.app_mb_total);
                holder.appDownloadButton = (InstallButton) convertView.findViewById(R.id.app_download_button);
                convertView.setTag(holder);
            } else {
                holder = (SearchAppHolder) convertView.getTag();
            }
            holder.appName.setText(entry.getName());
            holder.appSize.setText(Utils.formatAppSize(entry.getSize()));
            // The tag holds the icon URL rather than an image, and no drawable is set here, so
            // showing the icon falls to whatever reads this tag.
            holder.appIcon.setTag(entry.getIconUrl());
        }
        // The listener runs for every row, whether or not it is an app entry.
        if (mListener != null) {
            mListener.onItemRender(holder, position);
        }
        return convertView;
    }

    public class SearchAppHolder extends ViewHolder {
        public ImageView appIcon;
        public TextView appName;
        public TextView appSize;
        public InstallButton appDownloadButton;
    }
}
