/*
 * Binds a mixed list of entries to three row layouts: plain app rows, welfare rows that wrap one
 * app, and explore rows that show up to four apps. getItemViewType maps each entry's type to a
 * view type. getView inflates a layout for a new row, caches its child views in a holder, fills
 * the holder from the entry, and then hands it to the render listener. The entry list is kept by
 * reference, not copied, so the caller's list is what the adapter reads.
 */
package com.jalbelia.appstore.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.beans.BaseEntry;
import com.jalbelia.appstore.beans.ExploreEntry;
import com.jalbelia.appstore.beans.WelfareEntry;
import com.jalbelia.appstore.utils.Utils;
import com.jalbelia.appstore.views.AppListItemView;
import com.jalbelia.appstore.views.ExploreAppItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Mixes three row kinds in one list: entry type 1 is an app row, 2 a welfare row and 3 an explore
 * row. Entries of any other type map to view type 0 and get an empty row.
 */
public class AppListAdapter extends AppBaseAdapter {
	public static final String TAG = AppListAdapter.class.getSimpleName();
	private List<BaseEntry> mAppList;
	/**
	 * Layout ids for welfare and explore rows. A value of 0, which the short constructor leaves,
	 * makes getView fall back to welfare_list_item or explore_list_item.
	 */
	private int mWelfareResId;
	private int mExploreResId;
	/**
	 * Layout for app rows. It has no fallback and must contain an AppListItemView with id
	 * app_item.
	 */
	private int mAppResId;

	/**
	 * Short form for lists that hold only app rows; the welfare and explore layout ids stay 0.
	 */
	public AppListAdapter(Context context, int appResId,
			List<BaseEntry> appList, OnItemRenderListener listener) {
		super(context, listener);
		mAppList = appList;
		mAppResId = appResId;
	}

	public AppListAdapter(Context context, int welfareResId, int exploreResId,
			int appResId, List<BaseEntry> appList, OnItemRenderListener listener) {
		super(context, listener);
		mAppList = appList;
		mWelfareResId = welfareResId;
		mExploreResId = exploreResId;
		mAppResId = appResId;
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

	/**
	 * Maps entry types to view types 1 to 3 and any other type to 0, so every value stays below
	 * the 4 that getViewTypeCount reports. Unlike getCount, this needs a non-null list.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = mAppList.get(position).getType();
		switch (type) {
		case BaseEntry.TYPE_APP:
			type = 1;
			break;

		case BaseEntry.TYPE_WELFARE:
			type = 2;
			break;

		case BaseEntry.TYPE_EXPLORE:
			type = 3;
			break;

		default:
			type = 0;
			break;
		}
		return type;

	}

	// 一共有4种项目类型
	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * Creates or reuses the row view and binds the entry at position. The list only hands back a
	 * convertView of the same view type, which is what lets the getTag casts in the reuse branch
	 * hold.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppListViewHolder appHolder = null;
		WelfareHolder welfareHolder = null;
		ExploreHolder exploreHolder = null;
		int type = getItemViewType(position);
		// For a new row: inflate the layout for its type, look up the child views once, and keep
		// them in a holder stored as the view's tag.
		if (convertView == null) {
			switch (type) {
			case 1:
				appHolder = new AppListViewHolder();
				// With a null root, the layout's root layout_ attributes are not applied at
				// inflate time.
				convertView = mInflater.inflate(mAppResId, null, false);
				appHolder.mAppListItemView = (AppListItemView) convertView
						.findViewById(R.id.app_item);
				convertView.setTag(appHolder);
				break;

			case 2:
				welfareHolder = new WelfareHolder();
				convertView = mInflater.inflate(
						mWelfareResId != 0 ? mWelfareResId
								: R.layout.welfare_list_item, null, false);
				welfareHolder.welfarePoster = (ImageView) convertView
						.findViewById(R.id.welfare_poster);
				welfareHolder.welfareSlogan = (TextView) convertView
						.findViewById(R.id.welfare_slogan);
				welfareHolder.mAppListItemView = (AppListItemView) convertView
						.findViewById(R.id.app_item);
				convertView.setTag(welfareHolder);
				break;

			case 3:
				exploreHolder = new ExploreHolder();
				convertView = mInflater.inflate(
						mExploreResId != 0 ? mExploreResId
								: R.layout.explore_list_item, null, false);
				exploreHolder.exploreTitle = (TextView) convertView
						.findViewById(R.id.explore_title);
				exploreHolder.explorePoster = (ImageView) convertView
						.findViewById(R.id.explore_poster);
				exploreHolder.exploreIndicator = (ImageView) convertView
						.findViewById(R.id.more_info);
				exploreHolder.exploreIntro = (TextView) convertView
						.findViewById(R.id.explore_intro);
				// The four slots are added in order app_item1 to app_item4, so index i in the
				// binding loop matches the i-th app.
				exploreHolder.appItemList = new ArrayList<ExploreAppItemView>();
				ExploreAppItemView appItemView1 = (ExploreAppItemView) convertView
						.findViewById(R.id.app_item1);
				exploreHolder.appItemList.add(appItemView1);
				ExploreAppItemView appItemView2 = (ExploreAppItemView) convertView
						.findViewById(R.id.app_item2);
				exploreHolder.appItemList.add(appItemView2);

				ExploreAppItemView appItemView3 = (ExploreAppItemView) convertView
						.findViewById(R.id.app_item3);
				exploreHolder.appItemList.add(appItemView3);

				ExploreAppItemView appItemView4 = (ExploreAppItemView) convertView
						.findViewById(R.id.app_item4);
				exploreHolder.appItemList.add(appItemView4);

				convertView.setTag(exploreHolder);
				break;

			default:
				// Unknown types get a bare View with no tag. The reuse branch reads no tag for
				// them, and the binding switch skips them.
				convertView = new View(mContext);
				break;
			}

		} else {
			switch (type) {
			case 1:
				appHolder = (AppListViewHolder) convertView.getTag();
				break;

			case 2:
				welfareHolder = (WelfareHolder) convertView.getTag();
				break;

			case 3:
				exploreHolder = (ExploreHolder) convertView.getTag();
				break;
			}
		}

		switch (type) {
		case 1:
			// The cast assumes that entries of TYPE_APP are AppEntry instances.
			AppEntry appEntry = (AppEntry) mAppList.get(position);
			appHolder.mAppListItemView.setAppName(appEntry.getName());
			appHolder.mAppListItemView.setAppRating((float) appEntry.getScore());
			appHolder.mAppListItemView.setAppMBTotal(Utils
					.formatAppSize(appEntry.getSize()));
			String appClassify = appEntry.getCategoryName();
			String appNotify = appEntry.getExtraIconUrl();
			// INVISIBLE keeps the category label's space in the layout, unlike GONE.
			if (appClassify != null && appClassify.length() > 0) {
				appHolder.mAppListItemView.getAppClassifyView().setVisibility(
						View.VISIBLE);
				appHolder.mAppListItemView.setAppClassify(appClassify);
			} else {
				appHolder.mAppListItemView.getAppClassifyView().setVisibility(
						View.INVISIBLE);
			}
			// 在此处设置应用提示图标
			if (appNotify != null && appNotify.length() > 0) {
				// Only visibility is set here; this method does not load the icon URL.
				appHolder.mAppListItemView.getAppNotifyIconView()
						.setVisibility(View.VISIBLE);
			} else {
				appHolder.mAppListItemView.getAppNotifyIconView()
						.setVisibility(View.INVISIBLE);
			}

			appHolder.mAppListItemView.setAppDesc(appEntry.getBrief());
			// The icon view carries the entry as its tag, so the render listener can tell which
			// app the row shows.
			appHolder.mAppListItemView.getAppIconView().setTag(appEntry);
			if (mListener != null) {
				mListener.onItemRender(appHolder, position);
			}
			break;

		case 2:
			WelfareEntry welfareEntry = (WelfareEntry) mAppList.get(position);
			welfareHolder.welfareSlogan.setText(welfareEntry.getName());
			// The poster shows only when a preview URL is present. Unlike the explore poster, it
			// gets no tag here.
			if (welfareEntry.getPreviewUrl() != null) {
				welfareHolder.welfarePoster.setVisibility(View.VISIBLE);
			} else {
				welfareHolder.welfarePoster.setVisibility(View.GONE);
			}
			// The wrapped app must be non-null. Its fields fill the item view, and the remaining
			// days go to the duration field.
			AppEntry welfareAppEntry = welfareEntry.getApp();
			welfareHolder.mAppListItemView.setAppDuration(welfareEntry
					.getRemainDays());
			welfareHolder.mAppListItemView.setAppName(welfareAppEntry.getName());
			welfareHolder.mAppListItemView.setAppDesc(welfareAppEntry
					.getBrief());
			welfareHolder.mAppListItemView.setAppRating((float) welfareAppEntry
					.getScore());
			welfareHolder.mAppListItemView.setAppMBTotal(Utils
					.formatAppSize(welfareAppEntry.getSize()));
			// Tagged with the welfare entry rather than the wrapped app, so a reader of the tag
			// gets the outer entry.
			welfareHolder.mAppListItemView.getAppIconView().setTag(welfareEntry);
			if (mListener != null) {
				mListener.onItemRender(welfareHolder, position);
			}
			break;

		case 3:
			ExploreEntry exploreEntry = (ExploreEntry) mAppList.get(position);
			exploreHolder.exploreIntro.setText(exploreEntry.getIntroduce());
			// A null or empty name hides both the title and the more-info indicator.
			if (exploreEntry.getName() != null
					&& exploreEntry.getName().length() >= 1) {
				exploreHolder.exploreTitle.setVisibility(View.VISIBLE);
				exploreHolder.exploreIndicator.setVisibility(View.VISIBLE);
				exploreHolder.exploreTitle.setText(exploreEntry.getName());
			} else {
				exploreHolder.exploreTitle.setVisibility(View.GONE);
				exploreHolder.exploreIndicator.setVisibility(View.GONE);
			}
			if (exploreEntry.getPreviewUrl() != null) {
				exploreHolder.explorePoster.setVisibility(View.VISIBLE);
				exploreHolder.explorePoster.setTag(exploreEntry.getPreviewUrl());
			} else {
				exploreHolder.explorePoster.setVisibility(View.GONE);
			}
			List<AppEntry> exploreAppList = exploreEntry.getAppLst();
			// All four slots are hidden first, because a reused row may still show apps from an
			// earlier entry.
			for (int i = 0; i < 4; i++) {
				exploreHolder.appItemList.get(i).setVisibility(View.GONE);
			}
			if (exploreAppList != null && exploreAppList.size() > 0) {
				// Shows at most four apps. With 6 apps, size is 4. With 2 apps, slots 0 and 1 show
				// and slots 2 and 3 stay hidden.
				int size = exploreAppList.size() > 4 ? 4 : exploreAppList.size();
				for (int i = 0; i < size; i++) {
					exploreHolder.appItemList.get(i).setVisibility(View.VISIBLE);
					exploreHolder.appItemList.get(i).setAppName(
							exploreAppList.get(i).getName());
					exploreHolder.appItemList.get(i).setTag(
							exploreAppList.get(i));
				}
			}
			if (mListener != null) {
				mListener.onItemRender(exploreHolder, position);
			}
			break;
		}
		return convertView;
	}

	/**
	 * The holders are inner classes, so each instance keeps a reference to its adapter.
	 */
	public class AppListViewHolder extends ViewHolder {
		public AppListItemView mAppListItemView;
	}

	public class WelfareHolder extends ViewHolder {
		public TextView welfareSlogan;
		public ImageView welfarePoster;
		public AppListItemView mAppListItemView;
	}

	public class ExploreHolder extends ViewHolder {
		public TextView exploreTitle;
		public TextView exploreIntro;
		public ImageView exploreIndicator;
		public ImageView explorePoster;
		public List<ExploreAppItemView> appItemList;
	}

}
