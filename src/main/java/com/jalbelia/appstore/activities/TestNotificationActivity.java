/*
 * Debug screen for triggering push notifications by hand. One button sends an implicit broadcast
 * with the test-push action, and another starts PollingService explicitly. Two check boxes pass
 * their ticked state straight to PushUtils setters for debug mode and repeat removal. Nothing is
 * kept between taps; each listener acts only on the event it receives.
 */
package com.jalbelia.appstore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.notification.PollingService;
import com.jalbelia.appstore.notification.PushUtils;

public class TestNotificationActivity extends BaseActivity {
	private Button mSendBroadcastButton;
	private Button mStartPollingServiceButton;
	private CheckBox debugCheckBox;
	private CheckBox repeatCheckBox;
	int notification_id = 19172439;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_test_activity);
		mSendBroadcastButton = (Button) findViewById(R.id.button_broadcast);
		mStartPollingServiceButton = (Button) findViewById(R.id.button_polling);
		debugCheckBox = (CheckBox) findViewById(R.id.check_debug_mode);
		repeatCheckBox = (CheckBox) findViewById(R.id.check_repeat);
		// The intent names no component, so it goes to whichever registered receivers match the
		// test-push action.
		mSendBroadcastButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setAction("com.jalbelia.appstore.action.testPush");
				sendBroadcast(i);
			}
		});
		mStartPollingServiceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The class makes this an explicit service start; the action string is carried
				// along for the service to read.
				Intent i = new Intent(TestNotificationActivity.this,
						PollingService.class);
				i.setAction("com.jalbelia.appstore.action.PollingService");
				startService(i);
			}
		});
		// Fires on every toggle, so the debug flag follows the box from then on; the box's
		// starting state is never passed to PushUtils at creation.
		debugCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				PushUtils.setPushDebugMode(isChecked);
			}
		});
		repeatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				PushUtils.setremoveRepeatPush(isChecked);
				
			}
		});
	}

}
