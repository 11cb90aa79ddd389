/*
 * A horizontally scrolling tab strip kept in step with a ViewPager. setSomeParam inflates the
 * strip, divides the screen width evenly among the tabs, creates one radio button per title and
 * wires listeners in both directions. Tapping a tab slides the underline, scrolls the strip and
 * changes the page. A page swipe goes through performLabelClick, which clicks the matching tab,
 * recolours every title and reports the selected title to OnNameCallBack. onScrollChanged toggles
 * the left and right hint images according to whether tabs lie past either edge. The other methods
 * rely on fields that only setSomeParam sets, so it must be called first.
 */
package com.jalbelia.appstore.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalbelia.appstore.R;

/**
 * 自定义tab
 * */
public class DVHorizontalScrollView extends HorizontalScrollView {
	/**
	 * Screen width in pixels, taken from the activity's display in setSomeParam. It is used both
	 * to size the tabs and in the edge tests in onScrollChanged.
	 */
	private int mWindowWitdh = 0;
	private Activity mContext;
	private LayoutInflater mInflater;
	private ImageView mLeftImage;
	private ImageView mRightImage;
	private View mView;
	/**
	 * viewpager
	 */
	private ViewPager mViewPager;
	// 导航切换标签线
	private ImageView ivNavIndicator;
	// tab父空间
	private RadioGroup rgNavContent;
	// tab栏目数
	private int mCount;
	// tab宽度
	private int mIndicatorWidth;
	// 当前线条的x坐标
	private int mCurrentIndicatorLeft = 0;

	/**
	 * Scroll target computed by moveAnimation and read by mRunnable when the post runs.
	 */
	private int mScrollX;
	/**
	 * Posted rather than called directly, so the scroll runs later on the UI thread's queue
	 * instead of inside the click or setup call. It reads mScrollX at run time, so it uses the
	 * latest target.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			smoothScrollTo(mScrollX, 0);
		}
	};

	/** 自定义监听回调接口 */
	private OnNameCallBack onNameCallBack;

	public DVHorizontalScrollView(Context context) {
		super(context);
	}

	public DVHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Builds and wires the whole strip. The strip layout is added as this scroll view's single
	 * child, so calling this a second time adds a second child.
	 */
	public void setSomeParam(ViewPager viewPager, ImageView leftImageView, ImageView rightImageView, String[] tabTitle,
			int tabCount, int currentItem, Activity context) {
		mContext = context;
		mViewPager = viewPager;
		mInflater = LayoutInflater.from(context);
		mView = mInflater.inflate(R.layout.nav_hsv_item, null);
		addView(mView);
		mLeftImage = leftImageView;
		mRightImage = rightImageView;
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mWindowWitdh = dm.widthPixels;
		mCount = tabCount;
		// Integer division. For example, a 1080 px screen with tabCount 4 gives 270 px per tab. A
		// tabCount of 0 throws ArithmeticException.
		mIndicatorWidth = mWindowWitdh / tabCount;
		init(tabTitle, currentItem);
	}

	private void init(String[] tabTitle, int currentItem) {
		// mCount is overwritten with the number of titles, while the tab width still comes from
		// tabCount. If the two differ, the loops follow the titles and the width follows tabCount.
		mCount = tabTitle.length;
		rgNavContent = (RadioGroup) mView.findViewById(R.id.rg_nav_content);
		ivNavIndicator = (ImageView) mView.findViewById(R.id.iv_nav_indicator);
		// The underline width is set before the buttons are built, so the underline and each tab
		// share mIndicatorWidth.
		initIndicatorWidth();
		initNavigationHSV(tabTitle, currentItem);
		setListener();
	}

	// 设置底部游标宽度
	private void initIndicatorWidth() {
		ViewGroup.LayoutParams cursor_Params = ivNavIndicator.getLayoutParams();
		cursor_Params.width = mIndicatorWidth;
		ivNavIndicator.setLayoutParams(cursor_Params);
	}

	/**
	 * 初始化view
	 */
	private void initNavigationHSV(String[] tabTitle, int currentItem) {
		ColorStateList selectColorStateList = getResources().getColorStateList(R.color.tab_text_select_color);
		ColorStateList normalColorStateList = getResources().getColorStateList(R.color.tab_text_normal_color);

		// Clears earlier children so a rebuild does not stack new tabs after old ones.
		rgNavContent.removeAllViews();
		for (int i = 0; i < tabTitle.length; i++) {
			RadioButton rb = (RadioButton) mInflater.inflate(R.layout.nav_radiogroup_item, null);
			// Each button's id is its index. onCheckedChanged depends on this, because it uses
			// checkedId both as a child index and as a page number.
			rb.setId(i);
			rb.setText(tabTitle[i]);
			rb.setLayoutParams(new FrameLayout.LayoutParams(mIndicatorWidth, FrameLayout.LayoutParams.MATCH_PARENT));
			rgNavContent.addView(rb);

			if (currentItem == i) {
				rb.setTextColor(selectColorStateList);
			} else {
				rb.setTextColor(normalColorStateList);
			}
		}
		// 初始化移动效果
		moveAnimation(currentItem);
		// An untitled extra button is appended after the tabs. Its index equals mCount, so the
		// recolouring loop in performLabelClick never reaches it.
		RadioButton rb = (RadioButton) mInflater.inflate(R.layout.nav_radiogroup_item, null);
		rgNavContent.addView(rb);
	}

	private void setListener() {
		// This replaces any page-change listener set earlier on the pager.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			/** 滑动 切换颜色 */
			@Override
			public void onPageSelected(int index) {
				// A swipe on the pager takes the same path as a tab click, through
				// performLabelClick.
				performLabelClick(index);
			}
		});

		// 点击监听
		rgNavContent.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The guard acts only when a child exists at index checkedId. This avoids a loop:
				// setCurrentItem raises onPageSelected, which clicks the already checked button,
				// and that changes no check, so no second event fires.
				if (rgNavContent.getChildAt(checkedId) != null) {
					moveAnimation(checkedId);
					mViewPager.setCurrentItem(checkedId);
				}
			}
		});
	}

	/**
	 * 初始化底部线条动画
	 * 
	 * @param checkedId
	 */
	private void moveAnimation(int checkedId) {
		// Slides the underline from its last x to the new tab's x. For example, with 270 px tabs,
		// going from tab 1 to tab 3 animates from 270 to 810.
		TranslateAnimation animation = new TranslateAnimation(mCurrentIndicatorLeft, mIndicatorWidth * checkedId, 0f,
				0f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(100);
		// fillAfter keeps the underline drawn at the end point. The view's layout position never
		// changes, so mCurrentIndicatorLeft records where it now appears.
		animation.setFillAfter(true);
		ivNavIndicator.startAnimation(animation);
		mCurrentIndicatorLeft = mIndicatorWidth * checkedId;

		// Aims to keep two tabs visible to the left of the selection. For example, with 270 px
		// tabs, tab 3 gives 810 - 540 = 270. Tabs 0 and 1 give -540, which the scroll view's
		// smooth scroll clamps to 0.
		mScrollX = (checkedId > 1) ? mCurrentIndicatorLeft : 0;
		mScrollX = mScrollX - (mIndicatorWidth * 2);
		post(mRunnable);
	}

	/**
	 * Clicking the button fires onCheckedChanged, which animates the underline and sets the page.
	 * The loop then colours only the selected title and passes its text to the callback.
	 */
	public void performLabelClick(int position) {
		ColorStateList selectColorStateList = getResources().getColorStateList(R.color.tab_text_select_color);
		ColorStateList normalColorStateList = getResources().getColorStateList(R.color.tab_text_normal_color);
		// Out-of-range positions skip the click, but the loop below still walks all mCount
		// children.
		if (rgNavContent != null && rgNavContent.getChildCount() > position) {
			((RadioButton) rgNavContent.getChildAt(position)).performClick();
		}
		for (int i = 0; i < mCount; i++) {
			if (position == i) {
				RadioButton radioButton = (RadioButton) rgNavContent.getChildAt(position);
				radioButton.setTextColor(selectColorStateList);
				if (onNameCallBack != null) {
					// 回调传递结果
					onNameCallBack.onNameCallBack(radioButton.getText().toString());
				}
			} else {
				RadioButton radioButton = (RadioButton) rgNavContent.getChildAt(i);
				radioButton.setTextColor(normalColorStateList);
			}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (!mContext.isFinishing() && mView != null && mRightImage != null && mLeftImage != null) {
			if (mView.getWidth() <= mWindowWitdh) {
				mLeftImage.setVisibility(View.GONE);
				mRightImage.setVisibility(View.GONE);
			} else {
				if (l == 0) {
					mLeftImage.setVisibility(View.GONE);
					mRightImage.setVisibility(View.VISIBLE);
				} else {
					// The exact-equality test matches only the fully scrolled position.
					if (mView.getWidth() - l == mWindowWitdh) {
						mLeftImage.setVisibility(View.VISIBLE);
						mRightImage.setVisibility(View.GONE);
					} else {
						mLeftImage.setVisibility(View.VISIBLE);
						mRightImage.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Width of one tab and of the underline in pixels, as computed in setSomeParam.
	 */
	public int getIndicatorWidth() {
		return mIndicatorWidth;
	}

	// 回调接口
	public interface OnNameCallBack {
		/**
		 * Receives the text of the tab selected through performLabelClick.
		 */
		public void onNameCallBack(String name);
	}

	/**
	 * 设置回调对象
	 * 
	 * @param onNameCallBack
	 */
	public void setOnNameCallback(OnNameCallBack onNameCallBack) {
		// Replaces any earlier callback. Passing null stops the notifications.
		this.onNameCallBack = onNameCallBack;
	}
}
