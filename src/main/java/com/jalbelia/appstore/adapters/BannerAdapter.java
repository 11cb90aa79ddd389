/*
 * Shows banner rows. Each row's image view is tagged with the banner's preview URL, and the holder
 * then goes to the render listener.
 */
package com.jalbelia.appstore.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.beans.BannerEntry;

import java.util.List;

public class BannerAdapter extends AppBaseAdapter {
	private List<BannerEntry> mBannerList;

	public BannerAdapter(Context context, List<BannerEntry> bannerList,
			OnItemRenderListener listener) {
		super(context, listener);
		mBannerList = bannerList;
	}

	/**
	 * Caps the row count by banner count: 0 or 1 banner gives 0 rows, 2 or 3 give 2, and 4 or more
	 * give 4. With 3 banners the third never shows; with 7 only the first four do.
	 */
	@Override
	public int getCount() {
		if (mBannerList == null) {
			return 0;
		}
		int size = mBannerList.size();
		if (size < 4 && size > 1) {
			return 2;
		} else if (size > 3) {
			return 4;
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return mBannerList != null ? mBannerList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses the holder tag when a view is recycled. The list must hold an entry at position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BannerViewHolder holder;
		if (convertView == null) {
			holder = new BannerViewHolder();
			convertView = mInflater.inflate(R.layout.boutique_banner_list_item,
					null, false);
			holder.mBannerImageView = (ImageView) convertView
					.findViewById(R.id.banner_img);
			convertView.setTag(holder);
		} else {
			holder = (BannerViewHolder) convertView.getTag();
		}

		holder.mBannerImageView
				.setTag(mBannerList.get(position).getPreviewUrl());
		if (mListener != null) {
			mListener.onItemRender(holder, position);
		}
		return convertView;
	}

	public class BannerViewHolder extends ViewHolder {
		public ImageView mBannerImageView;
	}
}
