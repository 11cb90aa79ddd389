/*
 * Keeps a GridView from scrolling by swallowing every move event before the grid or its children
 * see it. The static helper sizes a GridView to show at most two rows of two columns: it reads the
 * item count from the adapter, measures the first item of each row it will show, and writes the
 * summed height, spacing and margins into the grid's layout params.
 */
package com.jalbelia.appstore.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

public class NoSlideGrideView extends GridView {

	public NoSlideGrideView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public NoSlideGrideView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public NoSlideGrideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoSlideGrideView(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true marks the move as handled without passing it on, so the grid never
		// scrolls; down and up events still reach the grid and its items, so taps keep working.
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Does nothing when the adapter is null. The layout params must be margin params, or the cast
	 * further down throws ClassCastException.
	 */
	public static void setListViewHeightBasedOnChildren(GridView listView, int marginLR, int marginTB, int space) { 
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter(); 
		if (listAdapter == null) { 
			return; 
		} 
		
		int cnt = listAdapter.getCount(); 
		int col = 2;
		int len = 0;
		// Maps the count to the number of cells laid out: 0 or 1 stay as they are, 2 or 3 become
		// 2, and 4 or more become 4.
		if (cnt < 4 && cnt > 1) {
			len = 2;
		} else if (cnt > 3) {
			len = 4;
		} else {
			len = cnt;
		}
		int totalHeight = 0; // 总高度 
		// Steps by the column count, so only positions 0 and 2 are measured, one item per row;
		// with 5 items, len is 4 and the height is the height of item 0 plus the height of item 2
		// plus space.
		for (int i = 0; i < len; i+=col) {
			View listItem = listAdapter.getView(i, null, listView); 
			if(listItem != null) {
				// Two zero specs are UNSPECIFIED, so each item takes its own preferred size.
				listItem.measure(0, 0); //计算子项View 的宽高 
				totalHeight += listItem.getMeasuredHeight(); //统计所有子项的总高度 
			}
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams(); 
		// params.height最后得到整个ListView完整显示需要的高度 
		listView.setHorizontalSpacing(space);
		listView.setVerticalSpacing(space);
		// Only the four-cell layout has two rows, so only it needs the one vertical gap between
		// them.
		if(len == 4) {
			totalHeight += space;
		}
		params.height = totalHeight;
		// Applies the same margin on left and right and the same margin on top and bottom.
		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
		marginParams.setMargins(marginLR, marginTB, marginLR, marginTB);
		listView.setLayoutParams(params); 
	}
}
