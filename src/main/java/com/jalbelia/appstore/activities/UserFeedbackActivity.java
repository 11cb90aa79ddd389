package com.jalbelia.appstore.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.factory.FileDownloadInfo;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.utils.LogUtil;
import com.jalbelia.appstore.utils.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Feedback form: content, contact and pictures, sent with INetRequest.sendFeedback.
 */
public class UserFeedbackActivity extends BaseActivity implements
		FileDownloadInfo.IFileDownloadInfoReturn {

	private static final String TAG = "UserFeedbackActivity";
	private static final int REQUEST_PICK_IMAGE = 1;
	private static final int FEEDBACK_TYPE = 0;
	private static final int MAX_IMAGES = 3;

	private EditText mContent;
	private EditText mContact;
	private TextView mContentNumber;
	private LinearLayout mUploadImages;
	private Button mSubmit;
	private ProgressDialog mProgressDialog;
	private ArrayList<String> mImageLst = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_feedback);
		setActionBarTitle(R.string.action_feedback);
		initView();
	}

	private void initView() {
		mContent = (EditText) findViewById(R.id.feedback_content);
		mContent.addTextChangedListener(mWatcher);
		mContentNumber = (TextView) findViewById(R.id.feedback_content_number);
		mContentNumber.setText(getString(R.string.content_number_text, 0));
		mContact = (EditText) findViewById(R.id.feedback_contact_edit);
		mUploadImages = (LinearLayout) findViewById(R.id.layout_upload_images);
		mSubmit = (Button) findViewById(R.id.report_submit);
		mSubmit.setOnClickListener(this);
		refreshImages();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.report_submit) {
			return;
		}
		if (mContent.getText().toString().trim().isEmpty()) {
			Toast.makeText(this, R.string.feedback_content_null, Toast.LENGTH_SHORT).show();
			return;
		}
		// Same contact rule as UserReportActivity: e-mail, phone or QQ, else the user is asked.
		String contact = mContact.getText().toString();
		if (!contact.isEmpty() && (Utils.isEmail(contact) || Utils.isTelephoneNum(contact)
				|| Utils.isQQ(contact))) {
			commit();
		} else {
			errorDetail();
		}
	}

	private void commit() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(R.string.send_message_title);
		mProgressDialog.setMessage(getResources().getString(R.string.repoort_send_message));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		mRequest.sendFeedback(mContent.getText().toString().trim(), mContact.getText().toString(),
				mImageLst, FEEDBACK_TYPE, this);
	}

	@Override
	public void receiveFileDownloadInfo(FileDownloadInfo fileInfo, ResultCode resultCode) {
		if (resultCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN && fileInfo != null
				&& fileInfo.mAction != FileDownloadInfo.ACTION_COMPLETE
				&& fileInfo.mAction != FileDownloadInfo.ACTION_FAIL
				&& fileInfo.mAction != FileDownloadInfo.ACTION_CANCEL) {
			// still uploading
			return;
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (resultCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN && fileInfo != null
				&& fileInfo.mAction == FileDownloadInfo.ACTION_COMPLETE) {
			showResult(R.string.send_succeed_title, R.string.send_succeed_message, true);
		} else {
			LogUtil.i(TAG, "feedback fail: " + resultCode.mProtocolResult + "/" + resultCode.mCommResult);
			showResult(R.string.send_failure_title, R.string.send_failure_message, false);
		}
	}

	private void showResult(int title, int message, final boolean finish) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (finish) {
							UserFeedbackActivity.this.finish();
						}
					}
				}).show();
	}

	protected void errorDetail() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.email_error)
				.setPositiveButton(R.string.email_error_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mContact.requestFocus();
					}
				})
				.setNegativeButton(R.string.email_error_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						commit();
					}
				}).show();
	}

	/**
	 * One thumbnail per picture (a tap offers to remove it), then the add button while fewer than
	 * MAX_IMAGES are attached.
	 */
	private void refreshImages() {
		mUploadImages.removeAllViews();
		int size = mUploadImages.getLayoutParams().height;
		for (final String path : mImageLst) {
			ImageView image = newImageView(size);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 4;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			}
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeImage(path);
				}
			});
			mUploadImages.addView(image);
		}
		if (mImageLst.size() >= MAX_IMAGES) {
			return;
		}
		ImageView add = newImageView(size);
		add.setImageResource(R.drawable.add_image_button);
		add.setContentDescription(getString(R.string.feedback_info_pic));
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, REQUEST_PICK_IMAGE);
			}
		});
		mUploadImages.addView(add);
	}

	private ImageView newImageView(int size) {
		ImageView image = new ImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.rightMargin = size / 8;
		image.setLayoutParams(params);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return image;
	}

	private void removeImage(final String path) {
		new AlertDialog.Builder(this)
				.setMessage(R.string.pic_remove)
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mImageLst.remove(path);
						refreshImages();
					}
				})
				.setNegativeButton(R.string.cancel, null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null
				|| data.getData() == null) {
			return;
		}
		String path = getImagePath(data.getData());
		if (path == null || !new File(path).isFile()) {
			Toast.makeText(this, R.string.file_error, Toast.LENGTH_SHORT).show();
		} else if (mImageLst.contains(path)) {
			Toast.makeText(this, R.string.same_pic_message, Toast.LENGTH_SHORT).show();
		} else {
			mImageLst.add(path);
			refreshImages();
		}
	}

	private String getImagePath(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	private TextWatcher mWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			mContentNumber.setText(getString(R.string.content_number_text, s.length()));
		}
	};
}
