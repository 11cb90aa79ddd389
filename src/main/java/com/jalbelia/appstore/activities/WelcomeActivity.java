/*
 * Splash screen shown at launch. It reads a stored ad image URL, name and show time from the
 * appstore_net preferences, then either shows the ad with a skip button or, with no ad, may first
 * ask for network consent. Both paths end in sendMessage(), which posts START_ACTIVITY_MSG to the
 * handler after the show time. That message opens FastInstallActivity or the main store screen and
 * finishes this one. The screen also sends first-launch push broadcasts and tells the download
 * request when it starts, when it stops, and whether the ad was shown and skipped.
 */
package com.jalbelia.appstore.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.factory.NetConnectionTypeUtil;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.appstore.manager.WeakReferenceHandler;
import com.jalbelia.appstore.notification.PushUtils;
import com.jalbelia.appstore.utils.BitmapUtils;
import com.jalbelia.appstore.utils.LogUtil;
import com.jalbelia.appstore.utils.Network;
import com.jalbelia.appstore.utils.Utils;
import com.jalbelia.appstore.views.DoovAlertDialogManager;
import com.jalbelia.common.imageloader.core.DisplayImageOptions;
import com.jalbelia.common.imageloader.core.ImageLoader;

public class WelcomeActivity extends Activity implements View.OnClickListener {

    private static final String TAG = WelcomeActivity.class.getSimpleName();

    private final static int START_ACTIVITY_MSG = 0;
    /**
     * Set only when the skip button is pressed; reported in onDestroy.
     */
    private boolean isJump;
    private boolean hasAd;
    
    private Button mJumpButton;
    private String adName;
    /**
     * True on the ad path; reported with the ad name in onDestroy.
     */
    private boolean isExposure;
    private ImageView mImageViewBackground;
    private ImageView mImageView;
    private DisplayImageOptions mDefaultOptions;
    private CounterWeakReferenceHandler mCounterWeakReferenceHandler;
    /**
     * Milliseconds the splash stays up before moving on; defaults to AUTO_SCHEDULE_TIME when none
     * is stored.
     */
    private long mShowTime = 0;
    private IDownloadRequest mDownloadRequest;
    private final long AUTO_SCHEDULE_TIME = 2*1000;
    
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_welcome);
        mImageViewBackground = (ImageView) findViewById(R.id.ad_imgeview_background);
        mImageView = (ImageView) findViewById(R.id.ad_imgeview);
        mJumpButton = (Button)findViewById(R.id.btn_jump);
        SharedPreferences perPreferences = this.getSharedPreferences("appstore_net", Context.MODE_PRIVATE);
        String imgUrl = perPreferences.getString("ad_imgurl", "");
        adName = perPreferences.getString("ad_name", "");
        mShowTime = perPreferences.getLong("ad_showtime", AUTO_SCHEDULE_TIME);
        isJump = false;
        mDownloadRequest = BaseApplication.getDownloadUpdateRequest(
				getApplication());
        
	        mCounterWeakReferenceHandler = new CounterWeakReferenceHandler(this, Integer.parseInt(String.valueOf(mShowTime/1000)));
	        // The ad path needs a URL starting with "http"; an empty or other stored value falls
	        // to the no-ad path.
	        if (imgUrl != null && imgUrl.startsWith("http") && imgUrl.length() > 0) {
	        	hasAd = true;
	        	isExposure = true;
	        	// Message 1 runs straight away through the handler: it shows the skip button and
	        	// schedules leaving after the show time.
	        	Message message = mCounterWeakReferenceHandler.obtainMessage(1);
	        	mCounterWeakReferenceHandler.sendMessage(message);
	            NetConnectionTypeUtil.NetType currNetType = NetConnectionTypeUtil.getNetConnectionType(this.getApplicationContext());
	            boolean bSave = SettingActivity.getSaveNetState(getApplicationContext());
	            // Mobile-data mode is on only when the connection is not Wi-Fi and the
	            // save-network setting is enabled; it is passed into the image loader options.
	            boolean isMobileData = currNetType != NetConnectionTypeUtil.NetType.WIFI && bSave;
	            mDefaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
	                    .considerExifParams(true).isMoblieData(isMobileData).bitmapConfig(Bitmap.Config.RGB_565).build();
	            ImageLoader.getInstance().displayImage(imgUrl, mImageView, mDefaultOptions);
	            mJumpButton.setOnClickListener(this);
	        } else {
	        	isExposure = false;
	        	hasAd = false;
	        	// With no ad there is nothing to skip, so the button is hidden before the consent
	        	// check.
	        	mJumpButton.setVisibility(View.GONE);
	        	showNetAllow();
	        }
        // Runs on both paths, whether or not there is an ad or a dialog.
        setPushSerivce();
        Settings.Global.getInt(getContentResolver(),
                "install_non_market_apps", 0);
        
	}

	@Override
	public void onClick(View v) {
		// Skipping opens the store screen at once; onDestroy removes any still-pending
		// START_ACTIVITY_MSG.
		if (v.getId() == R.id.btn_jump) {
			isJump = true;
			BaseApplication.startAppStoreActivity(this);
			finish();
		}
		
	}
	
	/**
	 * Drives the two steps of the splash: message 1 shows the skip button and schedules the exit,
	 * and START_ACTIVITY_MSG picks the next screen and finishes this one.
	 */
	private class CounterWeakReferenceHandler extends WeakReferenceHandler<Context> {
		
		private int recLen;
		
		public CounterWeakReferenceHandler(Context context, int reclen) {
			super(context);
			recLen = recLen;
		}

		@Override
		protected void handleMessage(Context reference, Message msg) {
			switch (msg.what) {
			case START_ACTIVITY_MSG:
				LogUtil.i(TAG, "handleMessage start FastInstallActivity");
				// Goes to the store screen when FastInstallActivity reports this is not the first
				// entry, or when there is no network. Otherwise FastInstallActivity is opened, and
				// an existing instance is brought to the front.
				if (!FastInstallActivity.getIsFirstIn(reference) || !Network.checkNetWork(reference)) {
					BaseApplication.startAppStoreActivity(reference);
				} else {
					Intent intent = new Intent();
					intent.setClass(reference, FastInstallActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
				WelcomeActivity.this.finish();
				
				break;
			case 1:
				mJumpButton.setVisibility(View.VISIBLE);
				WelcomeActivity.this.sendMessage();
				break;
			default:
				break;
			}
			
		}
		
	}
	
	/**
	 * Sends at most one broadcast per launch. The first launch after install sends the install
	 * action and clears its flag. Later launches send the boot action only while the
	 * isFirstInAfterBoot flag is still true, then clear it. Both flags default to true when
	 * absent.
	 */
	private void setPushSerivce() {
		
		SharedPreferences preferences = this.getSharedPreferences(
				PushUtils.PREF_NAME, 0);
		boolean isFirstInAfterInstall = preferences.getBoolean(
				"isFirstInAfterInstall", true);
		if (isFirstInAfterInstall) {
			LogUtil.i(TAG, "isFirstInAfterInstall");
			Intent intent = new Intent();
			intent.setAction("com.jalbelia.appstore.action.firstInAfterInstall");
			sendBroadcast(intent);
			SharedPreferences.Editor editor = preferences.edit();
			// commit() writes synchronously, so the flag is saved before startup goes on.
			editor.putBoolean("isFirstInAfterInstall", false);
			editor.commit();
		} else {
			boolean isFirstInAfterBoot = preferences.getBoolean(
					"isFirstInAfterBoot", true);
			if (isFirstInAfterBoot) {
				LogUtil.i(TAG, "isFirstInAfterBoot");
				Intent intent = new Intent();
				intent.setAction("com.jalbelia.appstore.action.firstInAfterBoot");
				sendBroadcast(intent);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("isFirstInAfterBoot", false);
				editor.commit();
			} else {
				LogUtil.i(TAG, "Not need to send broadcast");
			}
		}
	}
    /**
     * Falls back to the bundled welcome drawable when given no bitmap.
     */
    private Bitmap getWelcomeImage(Bitmap bitmap) {
        if(bitmap==null){
            return BitmapUtils.readBitmap(getApplicationContext(), R.drawable.welcome);
        }
        return bitmap;
    }



    @Override
    protected void onStart() {
        super.onStart();
        // Paired with stopOneActivity in onDestroy; a null request skips both calls.
        if(mDownloadRequest != null) {
        	mDownloadRequest.startOneActivity(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending message 1 or START_ACTIVITY_MSG so nothing fires for a finished
        // screen.
        mCounterWeakReferenceHandler.removeCallbacksAndMessages(null);
        if(mDownloadRequest != null) {
        	mDownloadRequest.stopOneActivity(this);
   		    // Reports the ad name, whether an ad was shown and whether it was skipped.
   		    mDownloadRequest.addAccessAd(adName, isExposure, isJump);
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// swallow the back key while the welcome screen is shown
		return keyCode == KeyEvent.KEYCODE_BACK;
	}
    /**
     * Asks for network consent unless "exit_enter" is stored as true. Cancel stores false and
     * finishes this screen without moving on. Confirm stores the box's state and schedules the
     * exit. When the value is already stored as true, the exit is scheduled at once.
     */
    private void showNetAllow() {
    	if (!Utils.isChecked(this, "exit_enter", false)) {
        	LinearLayout ll = (LinearLayout) this.getLayoutInflater().inflate(R.layout.network_prompt_dialog, null);
        	final CheckBox cb = (CheckBox) ll.findViewById(R.id.prompt_check);
        	// Stores the box's state as inflated, before the user can touch it; later ticks are
        	// only logged by the listener below.
        	Utils.setChecked(this, "net_ischecked", cb.isChecked());
        	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					LogUtil.i(TAG, "onCheckedChanged net isChecked:" + isChecked);
				}
			});
        	final DoovAlertDialogManager dialogMgr = new DoovAlertDialogManager(this, false);
    		dialogMgr.setDialogContentView(ll);
    		dialogMgr.setLeftButton(R.string.cancel_network, new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				dialogMgr.getDialog().dismiss();
    				Utils.setChecked(WelcomeActivity.this, "exit_enter", false);
    				WelcomeActivity.this.finish();
    			}
    		});
    		
    		dialogMgr.setRightButton(R.string.confirm_network, new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				dialogMgr.getDialog().dismiss();
    				// "Do not ask again" is stored, so a ticked box skips the dialog at later launches
    				// and an unticked one asks again.
    				Utils.setChecked(WelcomeActivity.this, "exit_enter", cb.isChecked());
			    	sendMessage();
    			}
    		});
    		dialogMgr.show(true);


    	} else {
    		sendMessage();
    	}
    }
    
    /**
     * Schedules leaving the welcome screen after the ad show time.
     */
    private void sendMessage() {
    	// A stored show time of 0 falls back to AUTO_SCHEDULE_TIME, so 0 waits 2000 ms while 5000
    	// waits 5000 ms.
    	mCounterWeakReferenceHandler.sendEmptyMessageDelayed(START_ACTIVITY_MSG, mShowTime != 0? mShowTime : AUTO_SCHEDULE_TIME);
    }
}
