/*
 * Draws a filled red circle with a short string centred inside it in white. Its radius, text size
 * and vertical offset come from dimension resources read in init, and setNumber replaces the
 * string and asks for a redraw.
 */
package com.jalbelia.appstore.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.jalbelia.appstore.R;

public class RedTipView extends View {

	private Paint mPaint = new Paint();
	private float mFontSize;
	private float mCircle;
	private float mYOffset;
	private String mNumber = "";
	private Rect mBound = new Rect();

	public RedTipView(Context context) {
		super(context);
	}

	public RedTipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RedTipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Called only by the two constructors that take attributes.
	 */
	public void init(Context context) {
		mFontSize = context.getResources().getDimension(R.dimen.red_tip_view_text_size);
		mCircle = context.getResources().getDimension(R.dimen.red_tip_view_circle);
		mYOffset = context.getResources().getDimension(R.dimen.red_tip_view_y_offset);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setColor(Color.parseColor("#FF6778"));
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Centre and radius are both mCircle, so the circle touches the view's top and left edges
		// and spans 2 × mCircle.
		canvas.drawCircle(mCircle, mCircle, mCircle, mPaint);
		mPaint.setColor(Color.WHITE);
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setTextSize(mFontSize);
		// Fills mBound with the text's box relative to its drawing origin; the top is negative
		// because it lies above the baseline.
		mPaint.getTextBounds(mNumber, 0, mNumber.length(), mBound);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setTextAlign(Paint.Align.LEFT);
		// Shifts the origin by the box's midpoint so the text is centred on the circle; with
		// mCircle 10, left 1 and right 11, x is 10 − 6 = 4. The midpoints use integer division.
		canvas.drawText(mNumber, mCircle - (mBound.right + mBound.left) / 2, mYOffset - (mBound.bottom + mBound.top) / 2, mPaint);
	}

	/**
	 * invalidate() makes onDraw run again with the new string.
	 */
	public void setNumber(String number) {
		this.mNumber = number;
		invalidate();
	}
}
