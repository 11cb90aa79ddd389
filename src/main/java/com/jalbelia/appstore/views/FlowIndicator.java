/*
 * Contract for indicators that follow a ViewFlow's switches and scrolling.
 */
package com.jalbelia.appstore.views;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

	public void setViewFlow(ViewFlow viewFlow);

	public void onScrolled(int h, int v, int oldh, int oldv);
}
