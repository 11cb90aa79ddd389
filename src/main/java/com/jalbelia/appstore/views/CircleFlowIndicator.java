/*
 * Implements the FlowIndicator callbacks as a plain View that only redraws itself. Attaching a
 * ViewFlow, a scroll and a page switch each call invalidate, and none of the passed values is
 * stored.
 */
package com.jalbelia.appstore.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indicator of a ViewFlow's current page (the FlowIndicator type; no layout of the app shows one).
 */
public class CircleFlowIndicator extends View implements FlowIndicator {

	public CircleFlowIndicator(Context context) {
		super(context);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setViewFlow(ViewFlow viewFlow) {
		invalidate();
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		invalidate();
	}

	@Override
	public void onSwitched(View view, int position) {
		invalidate();
	}
}
