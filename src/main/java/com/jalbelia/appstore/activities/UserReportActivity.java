/*
 * Lets the user report an app: the AppEntry from the launching intent is the subject, a grid of
 * check boxes picks reasons, and a text field adds free text. The tick listener and the text
 * watcher share mCheckboxNum and mArrayList, and keep the submit button enabled only while a
 * reason is ticked or the text is non-blank. On submit the contact is checked first. commit() then
 * joins the ticked reasons and the text and sends them through mRequest, and the callback shows a
 * no-network, success or failure dialog. After success, mHandler closes the screen two seconds
 * later.
 */
package com.jalbelia.appstore.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.utils.LogUtil;
import com.jalbelia.appstore.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class UserReportActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = "UserReportActivity";
	private EditText mContent;
	private EditText mContact;
	private Button mSubmit;
	private GridView mGv;
	private AppEntry mAppEntry;
	private ProgressDialog mProgressDialog;
    /**
     * Number of ticked reasons, raised and lowered by the grid's tick listener; read together with
     * the text to decide whether submit is enabled.
     */
    private int mCheckboxNum = 0;
    /**
     * Texts of the ticked reasons in the order they were ticked, joined into the report by
     * commit(); each text is distinct, so remove() drops exactly the unticked one.
     */
    private List<String> mArrayList = new ArrayList<String>();
    private AlertDialog successDialog;
    
    private final int COMMIT_SUCCESS = 1;
    
    /**
     * Delays finishing after a success so the success dialog stays up for two seconds; it finishes
     * only if that dialog was created.
     */
    private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case COMMIT_SUCCESS:
				if (successDialog != null) {
					successDialog.dismiss();
					UserReportActivity.this.finish();
				}
				break;

			default:
				break;
			}
		}
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_report);
		setActionBarTitle(R.string.action_report);
		initView();
	}

	private void initView() {
		// Precondition: the launching intent carries extras with a Serializable AppEntry under
		// BaseApplication.APP_APPENTRY; with no extras, getExtras() returns null and this line
		// throws.
		mAppEntry = (AppEntry) getIntent().getExtras().getSerializable(
				BaseApplication.APP_APPENTRY);
		
		mGv = (GridView) findViewById(R.id.gv_checkbox);
		mGv.setAdapter(new ReasonAdapter());
		
		TextView question = ((TextView) findViewById(R.id.feedback_question));
		question.setText(R.string.report_other);
		TextView number = ((TextView) findViewById(R.id.feedback_content_number));
		number.setVisibility(View.GONE);
		
		mContent = (EditText) findViewById(R.id.feedback_content);
		mContent.setHint(R.string.report_content_hint);
		mContent.addTextChangedListener(mWatcher);
		
		mContact = ((EditText) findViewById(R.id.feedback_contact_edit));
		mContact.setHint(R.string.report_contact_hint);
		mContact.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mSubmit = ((Button) findViewById(R.id.report_submit));
		// Starts disabled because nothing is ticked or typed yet; the tick listener and the text
		// watcher enable it later.
		mSubmit.setEnabled(false);
		mSubmit.setText(getResources().getText(R.string.report_submit));
		mSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		// A blank contact, or one that passes none of the isEmail, isTelephoneNum or isQQ checks,
		// goes to errorDetail(), which can still submit; a contact that passes one of them submits
		// at once.
		if (!mContact.getText().toString().isEmpty()) {
			if (Utils.isEmail(mContact.getText().toString())
					|| Utils.isTelephoneNum(mContact.getText().toString())
					|| Utils.isQQ(mContact.getText().toString())) {
				commit();
			} else {
				errorDetail();
			}
		} else {
			errorDetail();
		}
	}

	/**
	 * Builds the report body and sends it. With no reason ticked, the body is just the trimmed
	 * text. Otherwise each ticked reason is followed by a newline and then the text, so ticking
	 * the fourth item, then the fifth, and typing " x " gives fourth + "\n" + fifth + "\n" + "x".
	 */
	private void commit() {
		String question = "";
		String reportText = "";
		if (mArrayList.size() == 0) {
			reportText = mContent.getText().toString().trim();
		} else {
			for (int i = 0; i < mArrayList.size(); i++) {
				question += mArrayList.get(i) + "\n";
			}
			reportText = question + mContent.getText().toString().trim();
		}

		// A non-cancelable progress dialog blocks further taps until the callback dismisses it.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(R.string.send_message_title);
		mProgressDialog
				.setMessage(getResources().getString(
						R.string.repoort_send_message));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		// mRequest comes from BaseActivity. The listener receives a numeric report result and a
		// ResultCode, and only the ResultCode fields choose the outcome.
		mRequest.reportQuestionApp(mAppEntry, reportText,
				new INetRequest.IReportListener() {

					@Override
					public void receiveReportResult(int reportResult,
							ResultCode code) {
						
						// Dismissed before any outcome dialog is shown, whatever the result.
						if (mProgressDialog != null
								&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						// protocol result 11 or comm results 24/26/27 mean no usable network
						if (code.mProtocolResult == ResultCode.ERR_REQUEST_REFUSE_NET
								|| code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET
								|| code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_CONNECTSERVE_FAIL
								|| code.mCommResult == CommDataConstant.RETURN_ERR_SERVE_COMMUNICATION_FAIL) {
							noNetCommit();
						} else if (code.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {
							commitSuccess();
						} else {
							commitFail();
							LogUtil.i(TAG, "app report fail:reportResult is"
									+ reportResult);
						}
					}
				});


	}

	/**
	 * Shows a failure message with a single dismiss button; the screen stays open so the user can
	 * submit again. Any exception raised while building or showing the dialog is caught and
	 * dropped.
	 */
	protected void commitFail() {
		try {
			AlertDialog.Builder failBuilder = new AlertDialog.Builder(this);
			failBuilder.setMessage(R.string.repoort_failed_message);
			failBuilder.setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});
			failBuilder.create().show();
		} catch (Exception e) {
		}

	}

	/**
	 * Shows a non-cancelable success message and posts COMMIT_SUCCESS after 2 * 1000 = 2000 ms;
	 * mHandler then dismisses the dialog and finishes the activity.
	 */
	protected void commitSuccess() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.repoort_succeed_message);
		builder.setCancelable(false);
		successDialog = builder.create();
		successDialog.show();
		
		mHandler.sendEmptyMessageDelayed(COMMIT_SUCCESS, 2 * 1000);
	}

	/**
	 * Tells the user there is no network; closing the dialog leaves the form unchanged, so the
	 * same report can be sent again.
	 */
	protected void noNetCommit() {

		AlertDialog.Builder noNetWorkBuilder = new AlertDialog.Builder(this);
		noNetWorkBuilder.setMessage(R.string.report_no_network);
		noNetWorkBuilder.setPositiveButton(R.string.sure,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
		noNetWorkBuilder.create().show();
	}

	/**
	 * Warns that the contact detail is invalid or missing. The positive button only moves focus to
	 * the contact field. The negative one calls commit() anyway, so a report can go out without a
	 * contact that passed the checks.
	 */
	protected void errorDetail() {
		AlertDialog.Builder exitBuilder = new AlertDialog.Builder(this);
		exitBuilder.setMessage(R.string.repoort_error_detail);
		exitBuilder.setPositiveButton(R.string.email_error_no,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						mContact.requestFocus();
					}
				});
		exitBuilder.setNegativeButton(R.string.email_error_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						commit();
					}

				});
		exitBuilder.create().show();
	}

	/**
	 * Feeds the reason grid from a fixed list of eight labels and owns their ticked states. The
	 * states survive view recycling because getView rebinds each box from mCheckedLst.
	 */
	private class ReasonAdapter extends BaseAdapter {
		
		String[] mItems = { "色情内容", "暴力内容", "反动内容", "侵犯版权", "携带病毒",
				"恶意扣费", "含不良插件", "无法安装或重启" };

		/**
		 * Indexed like mItems; this array, not the views, holds the true state of each tick.
		 */
		private boolean[] mCheckedLst = new boolean[mItems.length];

		CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				// The tag set in getView gives the item position this box currently shows.
				Integer position = (Integer) buttonView.getTag();
				mCheckedLst[position.intValue()] = isChecked;
				
				if (isChecked) {
					UserReportActivity.this.mCheckboxNum++;
					mArrayList.add(mItems[position.intValue()]);
				} else {
					UserReportActivity.this.mCheckboxNum--;
					mArrayList.remove(mItems[position.intValue()]);
				}
				// Same rule as the text watcher: submit stays on while at least one reason is
				// ticked or the text is non-blank.
				if (UserReportActivity.this.mCheckboxNum <= 0
						&& mContent.getText().toString().trim().isEmpty()) {
					mSubmit.setEnabled(false);
				} else {
					mSubmit.setEnabled(true);
				}
			}
		};

		@Override
		public int getCount() {

			return mItems.length;
		}

		@Override
		public Object getItem(int position) {

			return mItems[position];
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A row is inflated only when no recycled view is given; recycled rows are fully
			// rebound below.
			if (convertView == null) {
				convertView = LayoutInflater.from(UserReportActivity.this)
						.inflate(R.layout.report_gv_list_item, null);
			}
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.checked_item);
			TextView cbText = (TextView) convertView
					.findViewById(R.id.checked_item_text);
			cbText.setText(mItems[position]);
			// The recycled box takes this position's tick with no listener, so its old position
			// loses nothing.
			cb.setOnCheckedChangeListener(null);
			cb.setChecked(mCheckedLst[position]);
			cb.setOnCheckedChangeListener(mOnCheckedChangeListener);
			// The tag is refreshed on every bind so the listener writes to this row's position,
			// not the one the view showed before.
			cb.setTag(Integer.valueOf(position));
			return convertView;
		}

	}

	/**
	 * Rechecks the enable rule after each edit; the text is trimmed, so spaces alone do not enable
	 * submit.
	 */
	private TextWatcher mWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}
		@Override
		public void afterTextChanged(Editable s) {
			if (!mContent.getText().toString().trim().isEmpty()
					|| UserReportActivity.this.mCheckboxNum > 0) {
				mSubmit.setEnabled(true);
			} else {
				mSubmit.setEnabled(false);
			}
		}
	};
}
