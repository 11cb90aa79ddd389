/*
 * A FrameLayout with no behavior beyond its constructors. ViewSwitchListener declares the
 * page-switch callback, which receives the switched view and its position.
 */
package com.jalbelia.appstore.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Banner carousel host; FlowIndicator listens to its view switches.
 */
public class ViewFlow extends FrameLayout {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	public ViewFlow(Context context) {
		super(context);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
