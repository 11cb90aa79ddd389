/*
 * A preference whose bound view is one of four clickable rows, chosen by the view's own id. Each
 * row forwards its click to the preference's click listener. The version row also shows a name
 * that can be set before or after binding. The click-handling branch is picked from the root
 * view's id alone, so a view with any other id gets no listener.
 */
package com.jalbelia.appstore.views;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbelia.appstore.R;

public class SettingPreference extends Preference implements View.OnClickListener{

	private RelativeLayout mCleanCacheRl;
	private RelativeLayout mDoovShopRl;
	private RelativeLayout mFeedBackRl;
	private RelativeLayout mVerNameRl;
	private TextView mVerName;
	private String mName = "";

	public SettingPreference(Context context) {
		super(context);
	}

	public SettingPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SettingPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// findViewById also matches the view itself, so for the first three cases it returns the
		// root row that was just switched on.
		switch (view.getId()) {
		case R.id.setting_cleancache_rl:
			mCleanCacheRl = (RelativeLayout) view.findViewById(R.id.setting_cleancache_rl);
			mCleanCacheRl.setOnClickListener(this);
			break;
		case R.id.setting_doovshop_rl:
			mDoovShopRl = (RelativeLayout) view.findViewById(R.id.setting_doovshop_rl);
			mDoovShopRl.setOnClickListener(this);
			break;
		case R.id.setting_feedback_rl:
			mFeedBackRl = (RelativeLayout) view.findViewById(R.id.setting_feedback_rl);
			mFeedBackRl.setOnClickListener(this);
			break;
		case R.id.setting_version_rl:
			// Only the version row looks up a child view, the text view that holds the version
			// name.
			mVerName = (TextView)view.findViewById(R.id.setting_version_name);
			mVerNameRl = (RelativeLayout)view.findViewById(R.id.setting_version_rl);
			// Puts back the name stored by setVerName, in case it was set before this row was
			// bound.
			setVerName(mName);
			mVerNameRl.setOnClickListener(this);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Always stores the name so a later bind can show it. It reaches the screen at once only when
	 * the version text view is already bound.
	 */
	public void setVerName(String name) {
		if(mVerName != null) {
			mVerName.setText(name);
			mName = name;
		} else {
			mName = name;
		}
	}

	@Override
	public void onClick(View v) {
		Log.e("yhw", "onClick:  -----");
		// The listener's return value is ignored, and with no listener the click is only logged.
		OnPreferenceClickListener listener = getOnPreferenceClickListener();
		if(listener != null) {
			listener.onPreferenceClick(this);
		} else {
			Log.i("yhw", "OnPreferenceClickListener is null");
		}
	}
}
