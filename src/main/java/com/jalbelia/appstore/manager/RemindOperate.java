/*
 * Shows a two-button confirmation dialog for a download, cancel-download, uninstall or
 * ignore-update action, and reports the user's choice to a RemindListener. The type picks the
 * message and button labels from string resources. Either button passes RESULT_OK or RESULT_CANCEL
 * back to the listener, together with the original data and activity, and then closes the dialog.
 */
package com.jalbelia.appstore.manager;

import android.app.Activity;
import android.view.View;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.views.DoovAlertDialogManager;

public class RemindOperate
{
	public final static int TYPE_DOWNLOAD = 1;
	public final static int TYPE_CANCEL_DOWNLOAD = 2;
	public final static int TYPE_UNINSTALL = 3;
	public final static int TYPE_IGNORE_UPDATE = 4;
	
	public final static int RESULT_OK = 1;
	public final static int RESULT_CANCEL = 2;
	
	int mType = TYPE_DOWNLOAD;
	/**
	 * Handed back untouched to the listener; only TYPE_UNINSTALL reads it, to name the app in the
	 * message.
	 */
	Object mData = null;
	RemindListener mListen;
	Activity mAct = null;
	
	public RemindOperate(int type, Object data, Activity act,  RemindListener listen)
	{
		mType = type;
		mData = data;
		mListen = listen;
		mAct = act;
	}
	
	/**
	 * An unrecognised type leaves all three strings empty, so the dialog still appears, with blank
	 * text and blank buttons.
	 */
	public void excute(){
		String titleStr = "";
		String positiveStr = "";
		String negativeStr = "";
		if(mType == TYPE_DOWNLOAD){
			titleStr = mAct.getResources().getString(R.string.network_remind_download_message);
			positiveStr = mAct.getResources().getString(R.string.network_remind_download_cancel);
			negativeStr = mAct.getResources().getString(R.string.network_remind_download_confirm);
		}
		else if(mType == TYPE_CANCEL_DOWNLOAD)
		{
			titleStr = mAct.getResources().getString(R.string.network_remind_cancel_message);
			positiveStr = mAct.getResources().getString(R.string.network_remind_confirm);
			negativeStr = mAct.getResources().getString(R.string.network_remind_cancel);
		}
		else if(mType == TYPE_UNINSTALL)
		{
			String message = mAct.getResources().getString(R.string.network_remind_uninstall_message);
			if(mData instanceof AppEntry){
				AppEntry app = (AppEntry)mData;
				// The app name and a question mark are appended only when the data is an AppEntry;
				// otherwise the bare message is shown.
				message += (app.getName() + "?");
			}
			titleStr = message;
			positiveStr = mAct.getResources().getString(R.string.network_remind_confirm);
			negativeStr = mAct.getResources().getString(R.string.network_remind_cancel);
		}
		else if(mType == TYPE_IGNORE_UPDATE){
			titleStr = mAct.getResources().getString(R.string.network_remind_ignoreupdate_message);
			positiveStr = mAct.getResources().getString(R.string.network_remind_confirm);
			negativeStr = mAct.getResources().getString(R.string.network_remind_cancel);
		}
		
		final DoovAlertDialogManager dialogMgr = new DoovAlertDialogManager(mAct,null);
		dialogMgr.setDialogText(titleStr);
		// The left button always reports RESULT_CANCEL and the right button RESULT_OK, whatever
		// labels the type assigned; the listener runs before the dialog is dismissed.
		dialogMgr.setLeftButton(negativeStr, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListen.onClick(RESULT_CANCEL, mData, mAct);
				dialogMgr.getDialog().dismiss();
			}
		});
		dialogMgr.setRightButton(positiveStr,  new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListen.onClick(RESULT_OK, mData, mAct);
				dialogMgr.getDialog().dismiss();
			}
		});		
		dialogMgr.show(false);
	}
	
	public interface RemindListener
	{
		public void onClick(int type, Object data, Activity act);
	}
}
