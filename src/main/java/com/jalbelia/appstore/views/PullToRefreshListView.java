/*
 * Extends ListView with a header that grows while the user drags down from the top, and a footer
 * that drives paging. init inflates both, adds them as non-selectable views and makes the list its
 * own scroll listener. onTouchEvent resizes the header and calls onRefresh when it is released
 * past a threshold. onScroll and the footer's tap call onLoadMore through startLoadMore.
 * mFooterState ties these together: the listener must end each load with stopLoadMore or
 * loadComplete, because no new load starts while the state is STATE_LOADING.
 */
package com.jalbelia.appstore.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalbelia.appstore.R;

/**
 * ListView with a pull-down header (refresh) and a footer that loads the next page when the list
 * is scrolled to its end or the footer is tapped. Footer states: 0 normal, 1 ready, 2 loading,
 * 3 completed (no more data), 4 failed (tap to retry).
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface IPullToRefreshListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	public static final int STATE_NORMAL = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_LOADING = 2;
	public static final int STATE_COMPLETED = 3;
	public static final int STATE_FAILED = 4;

	/**
	 * Drag damping: each finger move grows the header by deltaY / 1.8, so a 90 px drag adds 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;

	private IPullToRefreshListViewListener mListener;

	private View mHeaderView;
	private View mHeaderContent;
	private TextView mHeaderHintView;
	private View mHeaderArrow;

	private View mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterHintView;

	private boolean mEnablePullRefresh = true;
	/**
	 * Paging stays off until setPullLoadEnable(true); onScroll checks this flag before it starts a
	 * load.
	 */
	private boolean mEnablePullLoad = false;
	private int mFooterState = STATE_NORMAL;
	/**
	 * Raw Y of the previous touch event; it is reset to -1 when a gesture ends.
	 */
	private float mLastY = -1;
	/**
	 * Header height in pixels that must be exceeded on release to trigger a refresh.
	 */
	private int mHeaderReadyHeight;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = inflater.inflate(R.layout.pull_listview_header, this, false);
		mHeaderContent = mHeaderView.findViewById(R.id.pull_listview_header_content);
		mHeaderHintView = (TextView) mHeaderView.findViewById(R.id.pull_listview_header_hint_textview);
		mHeaderArrow = mHeaderView.findViewById(R.id.pull_listview_header_arrow);
		// 60 dp converted to pixels; at density 2.0 this is 120 px.
		mHeaderReadyHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		// The header starts collapsed. Its content view's layout height is the one value the touch
		// code reads and writes.
		setHeaderHeight(0);
		// Header and footer are not list items: they never reach onItemClick.
		addHeaderView(mHeaderView, null, false);

		mFooterView = inflater.inflate(R.layout.pull_listview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.pull_listview_footer_content);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.pull_listview_footer_progressbar);
		mFooterHintView = (TextView) mFooterView.findViewById(R.id.pull_listview_footer_hint_textview);
		// A tap starts a load only from the normal or failed state, so tapping during a load or
		// after completion does nothing.
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFooterState == STATE_NORMAL || mFooterState == STATE_FAILED) {
					startLoadMore();
				}
			}
		});
		// Hidden until paging is enabled; GONE means the footer takes no space in the meantime.
		mFooterContent.setVisibility(View.GONE);
		addFooterView(mFooterView, null, false);

		// super is called so the list receives its own scroll events. Because this class does not
		// override setOnScrollListener, a later call to it replaces this listener and stops loads
		// triggered by scrolling.
		super.setOnScrollListener(this);
	}

	public void setPullToRefreshListViewListener(IPullToRefreshListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		// Disabling also collapses any header that is currently pulled open.
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		// Re-enabling resets the footer to normal, which clears an earlier completed or failed
		// state so that reaching the end loads again.
		if (enable) {
			setFooterState(STATE_NORMAL);
		}
	}

	/**
	 * Ends a page load: 0 when more pages may follow, 4 when the load failed.
	 */
	public void stopLoadMore(int state) {
		// Both this method and loadComplete only set the footer state. Passing 0 lets scrolling
		// load again; passing 4 waits for a tap on the footer.
		setFooterState(state);
	}

	/**
	 * Ends paging: 3 when the server has no more data; no further load is started.
	 */
	public void loadComplete(int state) {
		// With 3 no further load starts, because onScroll starts only from 0 and a footer tap
		// starts only from 0 or 4.
		setFooterState(state);
	}

	private void startLoadMore() {
		// The state is set to loading before the callback, so a listener that finishes
		// synchronously and calls stopLoadMore is not overwritten afterwards.
		setFooterState(STATE_LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private void setFooterState(int state) {
		mFooterState = state;
		// Only the loading state shows the spinner; every other state hides it.
		mFooterProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		switch (state) {
		case STATE_READY:
			mFooterHintView.setText(R.string.pull_listview_footer_hint_ready);
			break;
		case STATE_LOADING:
			mFooterHintView.setText(R.string.pull_listview_footer_hint_loading);
			break;
		case STATE_COMPLETED:
			mFooterHintView.setText(R.string.pull_listview_footer_hint_completed);
			break;
		case STATE_FAILED:
			mFooterHintView.setText(R.string.pull_listview_footer_hint_failre);
			break;
		// STATE_NORMAL and any value without its own case show the normal hint.
		default:
			mFooterHintView.setText(R.string.pull_listview_footer_hint_normal);
			break;
		}
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		// Clamped at 0, so an upward drag collapses the header instead of setting a negative
		// height, which layout params would read as MATCH_PARENT or WRAP_CONTENT.
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Reaching the last row loads the next page; a failed load waits for a tap on the footer.
		int items = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
		// Header and footer are subtracted, so an empty list (total 2, items 0) never loads. With
		// 20 rows, first visible 15 and 7 visible, 15 + 7 = 22 >= 22, so the end has been reached.
		if (mEnablePullLoad && mFooterState == STATE_NORMAL && items > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			startLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Records the start point, so the first move is measured from here.
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			// Updated on every move, so deltaY is the step since the last event rather than the
			// whole drag.
			mLastY = ev.getRawY();
			int height = mHeaderContent.getLayoutParams().height;
			// Acts only at the top of the list: a downward pull opens the header, and once it is
			// open, upward moves shrink it again.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0 && (height > 0 || deltaY > 0)) {
				// Example: a 100 px header and a 36 px move give 100 + 20 = 120 px. At density 2.0
				// that equals the ready height and is still not ready, because the test is
				// strictly greater.
				height += (int) (deltaY / OFFSET_RADIO);
				setHeaderHeight(height);
				boolean ready = height > mHeaderReadyHeight;
				mHeaderArrow.setVisibility(View.VISIBLE);
				mHeaderHintView.setText(ready ? R.string.pull_listview_header_hint_ready
						: R.string.pull_listview_header_hint_normal);
				// Consuming the move stops ListView from scrolling while the header is being
				// resized.
				return true;
			}
			break;
		default:
			// Up, cancel and every other action end the drag. The header always collapses to 0,
			// and it refreshes only if it was taller than the ready height.
			mLastY = -1;
			if (mEnablePullRefresh && mHeaderContent.getLayoutParams().height > 0) {
				// Read before collapsing, because setHeaderHeight(0) overwrites the height.
				boolean refresh = mHeaderContent.getLayoutParams().height > mHeaderReadyHeight;
				setHeaderHeight(0);
				if (refresh && mListener != null) {
					mListener.onRefresh();
				}
			}
			break;
		}
		// Down events, moves that are not a pull, and releases still reach ListView for normal
		// scrolling and clicks.
		return super.onTouchEvent(ev);
	}
}
