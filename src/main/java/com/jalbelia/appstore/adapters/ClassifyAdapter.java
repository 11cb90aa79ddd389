/*
 * Binds category rows. Each row shows a first-level name, icon tag and text color, plus up to six
 * second-level names laid out in two rows of three text views. getView caches the nine views in a
 * holder on first inflate, binds the entry at the position, and then passes the holder to the
 * render listener.
 */
package com.jalbelia.appstore.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.beans.ClassifyEntry;

import java.util.List;

/**
 * 分类
 */
public class ClassifyAdapter extends AppBaseAdapter {
	/**
	 * Kept by reference. Every entry must have a non-null second-level list, because getView reads
	 * its size.
	 */
	private List<ClassifyEntry> mClassifyEntryList;

	public ClassifyAdapter(Context context,
			List<ClassifyEntry> classifyEntryList, OnItemRenderListener listener) {
		super(context, listener);
		mClassifyEntryList = classifyEntryList;
	}

	@Override
	public int getCount() {
		return mClassifyEntryList != null ? mClassifyEntryList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mClassifyEntryList != null ? mClassifyEntryList.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ClassifyViewHolder holder;
		if (convertView == null) {
			holder = new ClassifyViewHolder();
			convertView = mInflater.inflate(R.layout.classify_list_item, null,
					false);
			holder.mFirstClassifyLinearLayout = (LinearLayout) convertView
					.findViewById(R.id.app_first_classify_layout);
			holder.mFirstClassifyImg = (ImageView) convertView
					.findViewById(R.id.app_first_classify_img);
			holder.mFirstClassify = (TextView) convertView
					.findViewById(R.id.app_first_classify);
			holder.mSecondClassifyOneText1 = (TextView) convertView
					.findViewById(R.id.app_second_classify_layout1_text1);
			holder.mSecondClassifyOneText2 = (TextView) convertView
					.findViewById(R.id.app_second_classify_layout1_text2);
			holder.mSecondClassifyOneText3 = (TextView) convertView
					.findViewById(R.id.app_second_classify_layout1_text3);
			holder.mSecondClassifyTwoText1 = (TextView) convertView
					.findViewById(R.id.app_second_classify_layout2_text1);
			holder.mSecondClassifyTwoText2 = (TextView) convertView
					.findViewById(R.id.app_second_classify_layout2_text2);
			holder.mSecondClassifyTwoText3 = (TextView) convertView
					.findViewById(R.id.app_second_classify_layout2_text3);
			convertView.setTag(holder);
		} else {
			holder = (ClassifyViewHolder) convertView.getTag();
		}
		// 一级分类名称和对应名称颜色
		holder.mFirstClassifyImg.setTag(mClassifyEntryList.get(position)
				.getIconUrl());
		// The icon URL goes into the image view's tag above; it is not loaded in this method.
		holder.mFirstClassify.setText(mClassifyEntryList.get(position)
				.getName());
		// The stored color has no leading hash, so ff3366 becomes #ff3366. A value that
		// Color.parseColor cannot read makes it throw IllegalArgumentException.
		holder.mFirstClassify.setTextColor(Color.parseColor("#"
				+ mClassifyEntryList.get(position).getWordColor()));
		int secondClassifyEntrySize = mClassifyEntryList.get(position)
				.getSecondClassifyEntryList().size();
		// With no second-level entries the loop below does nothing, so all six slots are hidden
		// here instead.
		if (secondClassifyEntrySize <= 0) {
			holder.mSecondClassifyOneText1.setVisibility(View.INVISIBLE);
			holder.mSecondClassifyOneText2.setVisibility(View.INVISIBLE);
			holder.mSecondClassifyOneText3.setVisibility(View.INVISIBLE);
			holder.mSecondClassifyTwoText1.setVisibility(View.INVISIBLE);
			holder.mSecondClassifyTwoText2.setVisibility(View.INVISIBLE);
			holder.mSecondClassifyTwoText3.setVisibility(View.INVISIBLE);
		}
		// 二级分类名称
		for (int i = 0; i < secondClassifyEntrySize; i++) {
			// Each pass writes slot i, makes slots 0 to i visible and sets the rest INVISIBLE, so
			// after the last pass only the first n slots show, up to six. With 4 entries, the
			// final pass leaves the whole first row and the second row's first slot visible. Every
			// pass sets all six visibilities, so a reused row shows no stale names. Entries past
			// the sixth match no case and are ignored.
			switch (i) {
			case 0:
				holder.mSecondClassifyOneText1.setText(mClassifyEntryList
						.get(position).getSecondClassifyEntryList().get(i)
						.getName());
				holder.mSecondClassifyOneText1.setVisibility(View.VISIBLE);
				holder.mSecondClassifyOneText2.setVisibility(View.INVISIBLE);
				holder.mSecondClassifyOneText3.setVisibility(View.INVISIBLE);
				holder.mSecondClassifyTwoText1.setVisibility(View.INVISIBLE);
				holder.mSecondClassifyTwoText2.setVisibility(View.INVISIBLE);
				holder.mSecondClassifyTwoText3.setVisibility(View.INVISIBLE);
				break;
			case 1:
				holder.mSecondClassifyOneText2.setText(mClassifyEntryList
						.get(position).getSecondClassifyEntryList().get(i)
						.getName());
				holder.mSecondClassifyOneText1.setVisibility(View.VISIBLE);
				holder.mSecondClassifyOneText2.setVisibility(View.VISIBLE);
				holder.mSecondClassifyOneText3.setVisibility(View.INVISIBLE);
				holder.mSecondClassifyTwoText1.setVisibility(View.INVISIBLE);
				holder.mSecondClassifyTwoText2.setVisibility(View.INVISIBLE);
				holder.mSecondClassifyTwoText3.setVisibility(View.INVISIBLE);
				break;
			case 2:
				holder.mSecondClassifyOneText3.setText(mClassifyEntryList
						.get(position).getSecondClassifyEntryList().get(i)
						.getName());
				holder.mSecondClassifyOneText1.setVisibility(View.VISIBLE);
				holder.mSecondClassifyOneText2.setVisibility(View.VISIBLE);
				holder.mSecondClassifyOneText3.setVisibility(View.VISIBLE);
				holder.mSecondClassifyTwoText1.setVisibility(View.INVISIBLE);
				holder.mSecondClassifyTwoText2.setVisibility(View.INVISIBLE);
				holder.mSecondClassifyTwoText3.setVisibility(View.INVISIBLE);
				break;
			case 3:
				holder.mSecondClassifyTwoText1.setText(mClassifyEntryList
						.get(position).getSecondClassifyEntryList().get(i)
						.getName());
				holder.mSecondClassifyOneText1.setVisibility(View.VISIBLE);
				holder.mSecondClassifyOneText2.setVisibility(View.VISIBLE);
				holder.mSecondClassifyOneText3.setVisibility(View.VISIBLE);
				holder.mSecondClassifyTwoText1.setVisibility(View.VISIBLE);
				holder.mSecondClassifyTwoText2.setVisibility(View.INVISIBLE);
				holder.mSecondClassifyTwoText3.setVisibility(View.INVISIBLE);
				break;
			case 4:
				holder.mSecondClassifyTwoText2.setText(mClassifyEntryList
						.get(position).getSecondClassifyEntryList().get(i)
						.getName());
				holder.mSecondClassifyOneText1.setVisibility(View.VISIBLE);
				holder.mSecondClassifyOneText2.setVisibility(View.VISIBLE);
				holder.mSecondClassifyOneText3.setVisibility(View.VISIBLE);
				holder.mSecondClassifyTwoText1.setVisibility(View.VISIBLE);
				holder.mSecondClassifyTwoText2.setVisibility(View.VISIBLE);
				holder.mSecondClassifyTwoText3.setVisibility(View.INVISIBLE);
				break;
			case 5:
				holder.mSecondClassifyTwoText3.setText(mClassifyEntryList
						.get(position).getSecondClassifyEntryList().get(i)
						.getName());
				holder.mSecondClassifyOneText1.setVisibility(View.VISIBLE);
				holder.mSecondClassifyOneText2.setVisibility(View.VISIBLE);
				holder.mSecondClassifyOneText3.setVisibility(View.VISIBLE);
				holder.mSecondClassifyTwoText1.setVisibility(View.VISIBLE);
				holder.mSecondClassifyTwoText2.setVisibility(View.VISIBLE);
				holder.mSecondClassifyTwoText3.setVisibility(View.VISIBLE);
				break;
			}
		}
		// The layout's tag holds the whole category list rather than this row's entry, so code
		// reading it needs the position to pick the entry.
		holder.mFirstClassifyLinearLayout.setTag(mClassifyEntryList);
		if (mListener != null) {
			mListener.onItemRender(holder, position);
		}
		return convertView;
	}

	/**
	 * The slots map to ids layout1_text1 to text3 for the first row and layout2_text1 to text3 for
	 * the second.
	 */
	public class ClassifyViewHolder extends ViewHolder {
		public ImageView mFirstClassifyImg;
		public LinearLayout mFirstClassifyLinearLayout;
		public TextView mFirstClassify;
		public TextView mSecondClassifyOneText1;
		public TextView mSecondClassifyOneText2;
		public TextView mSecondClassifyOneText3;
		public TextView mSecondClassifyTwoText1;
		public TextView mSecondClassifyTwoText2;
		public TextView mSecondClassifyTwoText3;
	}
}
