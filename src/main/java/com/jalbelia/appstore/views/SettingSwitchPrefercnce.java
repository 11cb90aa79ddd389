/*
 * A switch preference drawn with a custom SwitchView and two text views for a name and a
 * description. Binding looks these views up, shows the texts kept by the setters, sets the switch
 * to the preference's checked state, and attaches a ToggleListener. Each toggle goes through
 * callChangeListener, so a change listener can refuse it, and the switch is then moved back.
 */
package com.jalbelia.appstore.views;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalbelia.appstore.R;

public class SettingSwitchPrefercnce extends SwitchPreference {
	private String mName;
	private String mDes;
	private TextView mNameView;
	private TextView mDesView;
	private View mView;
	private final SettingSwitchPrefercnce.Listener mListener = new SettingSwitchPrefercnce.Listener();

	public SettingSwitchPrefercnce(Context context) {
		super(context);
	}

	public SettingSwitchPrefercnce(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingSwitchPrefercnce(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SettingSwitchPrefercnce(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onBindView(View view) {
		// super.onBindView is not called, so only the views found here are filled.
		mView = view.findViewById(R.id.setting_switch);
		mNameView = (TextView)view.findViewById(R.id.setting_content_name);
		mDesView = (TextView)view.findViewById(R.id.setting_content_des);
		// Applies the text the setters stored, so each bind shows the latest.
		setContentName(mName);
		setContentDes(mDes);
		// The instanceof test also fails for null, so a layout without a SwitchView just shows the
		// texts.
		if(mView != null && mView instanceof SwitchView) {
			SwitchView sv = (SwitchView) mView;
			sv.setOpened(isChecked());
			// Each bind attaches a new ToggleListener, which replaces the one on the recycled
			// view.
			sv.setOnStateChangedListener(new ToggleListener());
		}
	}
	
	/**
	 * The text is kept in mName for the next bind and, once a view is bound, shown at once.
	 */
	public void setContentName(String name) {
		mName = name;
		if(mNameView != null) {
			mNameView.setText(name);
		}
	}
	
	public void setContentDes(String des) {
		mDes = des;
		if(mDesView != null) {
			mDesView.setText(des);
		}
	}
	
	private class Listener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!callChangeListener(isChecked)) {
				buttonView.setChecked(!isChecked);
			} else {
				setChecked(isChecked);
			}
		}

	}

	/**
	 * A refused change leaves the preference unchanged and moves the SwitchView back.
	 */
	private class ToggleListener implements SwitchView.OnStateChangedListener {

		@Override
		public void toggleToOn(View view) {
			// SwitchView has already moved to its new end state when it calls this, so a refusal
			// has to move it back with setOpened; setChecked records the accepted value.
			if(callChangeListener(true)) {
				setChecked(true);
			} else {
				((SwitchView) view).setOpened(false);
			}
			
		}

		@Override
		public void toggleToOff(View view) {
			if(callChangeListener(false)) {
				setChecked(false);
			} else {
				((SwitchView) view).setOpened(true);
			}
		}
	}
}
