/*
 * Shows the detail page for one app that another screen passes in as an AppEntry extra, then
 * fetches fuller detail over the network and fills the page from it. onCreate reads the entry,
 * builds the views and hides the content sections behind a hint view. When the base activity
 * reports that init succeeded, informInitComplete sends the detail request, and
 * receiveDetailAppInfo merges, displays and reveals the result. It also binds the install button
 * to the download manager's state for the entry; that listener is registered per activity and
 * removed in onDestroy. Back and Up on a page opened from a push notification go to the store's
 * main activity.
 */
package com.jalbelia.appstore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.factory.INetRequest;
import com.jalbelia.appstore.factory.ResultCode;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.appstore.notification.NotificationSetup;
import com.jalbelia.appstore.utils.LogUtil;
import com.jalbelia.appstore.utils.Utils;
import com.jalbelia.appstore.views.InstallButton;
import com.jalbelia.common.imageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Listens for the detail-request result, and for clicks on the retry button, the description row
 * and the report row.
 */
public class ApplicationDetailActivity extends BaseActivity implements
		INetRequest.IDetailAppListener, View.OnClickListener {

	private static final String TAG = "ApplicationDetailActivity";

	/**
	 * 当前APP的packageName
	 */
	private String mPackageName;

	/**
	 * Starts as the entry from the launching intent and is replaced by the fetched entry in
	 * receiveDetailAppInfo, after selected fields have been copied across.
	 */
	private AppEntry mAppEntry;

	private TextView mAppName;

	private RatingBar mAppStars;

	private TextView mAppSize;

	private TextView mAppCategoryId;

	private TextView mAppCategoryName;

	private TextView mAppOffical;

	/**
	 * Read from the launch entry, not from the fetched one, and decides whether the classify
	 * section is shown.
	 */
	private String mCateName;

	/**
	 * The source the request comes from.
	 */
	private int mSourceId;

	private TextView mAppSafe;

	private TextView mAppPrice;

	private TextView mAppDesContent;

	private ImageView mAppIcon;

	private TextView mVerCode;

	private TextView mVerAuthor;

	private TextView mVerDate;

	private ImageView mAppDescArrow;

	private InstallButton mButton;

	private RelativeLayout mReport;

	private LinearLayout mPreview;

	private LinearLayout mJieshao;

	/**
	 * Holds each inflated preview row in the order refreshView adds it to mPreview.
	 */
	private ArrayList<LinearLayout> mImageViewList = new ArrayList<LinearLayout>();

	/**
	 * True while the description is expanded; expend flips it on each tap of the description row.
	 */
	private boolean isOpen = false;

	/**
	 * These section views are hidden by addHintView and made visible again once a detail result
	 * arrives with data.
	 */
	private View mBottom;
	private View mTitle;
	private View mPic;
	private View mClassify;
	private View mVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		if (intent != null) {
			// instanceof is false for a missing extra as well as a wrong type, so the cast runs
			// only when an AppEntry was actually sent.
			if (intent.getSerializableExtra(BaseApplication.APP_APPENTRY) instanceof AppEntry) {
				mAppEntry = (AppEntry) intent
						.getSerializableExtra(BaseApplication.APP_APPENTRY);
			}
		}

		// Package name and source key the detail request, including retries from the hint view's
		// refresh button.
		mPackageName = mAppEntry.getPackageName();
		mCateName = mAppEntry.getCategoryName();
		mSourceId = mAppEntry.getSource();

		setContentView(R.layout.application_detail_activity);
		setActionBarTitle(R.string.app_detail_activity);

		// initView must run before addHintView, because the override of addHintView hides mBottom
		// and the other section views that initView assigns.
		initView();
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.app_detail_root);
		addHintView(relativeLayout, initHintView());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.app_search_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;
		int itemId = item.getItemId();
		if (itemId == R.id.action_search) {
			BaseApplication.startSearchActivity(this);
		} else if (itemId == android.R.id.home) {
			// An Up press on a page launched by a push notification (NOTIFICATION_TYPE equal to
			// TYPE_PUSH; -1 when absent) finishes this page and opens the store activity. Any
			// other launch uses the default Up handling.
			Intent intent = getIntent();
			if (null != intent) {
				int notificationType = intent.getIntExtra(
						NotificationSetup.NOTIFICATION_TYPE, -1);
				if (notificationType == NotificationSetup.TYPE_PUSH) {
					finish();
					BaseApplication.startAppStoreActivity(this);
					return ret;
				}
			}
			ret = super.onOptionsItemSelected(item);
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Same push-notification check as the Up button, applied when the Back key is released.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = getIntent();
			if (null != intent) {
				int notificationType = intent.getIntExtra(
						NotificationSetup.NOTIFICATION_TYPE, -1);
				if (notificationType == NotificationSetup.TYPE_PUSH) {
					finish();
					BaseApplication.startAppStoreActivity(this);
					return true;
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 初始化界面
	 */
	private void initView() {

		mAppName = (TextView) findViewById(R.id.app_detail_title_appName);
		mAppIcon = (ImageView) findViewById(R.id.app_detail_title_icon);
		mAppSize = (TextView) findViewById(R.id.app_detail_title_appSize);
		mAppStars = (RatingBar) findViewById(R.id.app_detail_title_stars);
		mAppPrice = (TextView) findViewById(R.id.app_detail_title_appPrice);
		mAppSafe = (TextView) findViewById(R.id.app_detail_title_appSafe);
		mAppOffical = (TextView) findViewById(R.id.app_detail_title_appOfficial);
		mPreview = (LinearLayout) findViewById(R.id.ll_preview);
		mAppDesContent = (TextView) findViewById(R.id.app_detail_jieshao_content);
		mJieshao = (LinearLayout) findViewById(R.id.app_jieshao);
		mJieshao.setOnClickListener(this);
		mAppDescArrow = (ImageView) findViewById(R.id.jieshao_arrow_down);
		mAppCategoryId = (TextView) findViewById(R.id.app_detail_classify_txt01);
		mAppCategoryName = (TextView) findViewById(R.id.app_detail_classify_txt02);
		mVerDate = (TextView) findViewById(R.id.app_detail_versionTime_text01);
		mVerAuthor = (TextView) findViewById(R.id.app_detail_version_author_text);
		mVerCode = (TextView) findViewById(R.id.app_detail_versionId_text01);
		ImageView version_arrow_down = (ImageView) findViewById(R.id.version_arrow_down);
		// The version arrow and the category-id text (hidden at the end of initView) are never
		// shown on this page.
		version_arrow_down.setVisibility(View.GONE);
		mReport = (RelativeLayout) findViewById(R.id.app_report);
		mReport.setOnClickListener(this);
		mButton = (InstallButton) findViewById(R.id.appdetail_download_button);

		mBottom = findViewById(R.id.app_bottom);
		mTitle = findViewById(R.id.app_title);
		mPic = findViewById(R.id.app_pic);
		mClassify = findViewById(R.id.app_classify);
		mVersion = findViewById(R.id.app_version);
		mAppCategoryId.setVisibility(View.GONE);

	}

	@Override
	public void informInitComplete(ResultCode resultCode) {
		super.informInitComplete(resultCode);
		// The detail request is sent only after the base init returns SUCC_REQUEST_RETURN, and
		// only if mRequest exists.
		if (resultCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {

			if (mRequest != null) {
				mRequest.getAppDetailInfo(mSourceId, mPackageName, this);
			}
		} else if (resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET) {

		}
		showErrorMessage(resultCode, true);
	}

	@Override
	public void receiveDetailAppInfo(int result, String packageName,
			AppEntry appInfo, ResultCode resultCode) {

		if (resultCode.mProtocolResult == ResultCode.SUCC_REQUEST_RETURN) {

			// Copies the UI position fields, score and category data from the launch entry onto
			// the fetched entry before replacing mAppEntry. The rating bar and the report page
			// therefore use the launch entry's score and category.
			if (appInfo != null) {
				appInfo.setUiFstId(mAppEntry.getUiFstId());
				appInfo.setUiFstNetId(mAppEntry.getUiFstNetId());
				appInfo.setUiSndType(mAppEntry.getUiSndType());
				appInfo.setUiSndId(mAppEntry.getUiSndId());
				appInfo.setUiSndName(mAppEntry.getUiSndName());
				appInfo.setUiBannerPos(mAppEntry.getUiBannerPos());
				appInfo.setScore(mAppEntry.getScore());
				appInfo.setCategoryName(mAppEntry.getCategoryName());
				appInfo.setCategoryId(mAppEntry.getCategoryId());
				appInfo.setCategoryPageName(mAppEntry.getCategoryPageName());
				mAppEntry = appInfo;
				refreshView();
				
				mBottom.setVisibility(View.VISIBLE);
    			mTitle.setVisibility(View.VISIBLE);
    			mPic.setVisibility(View.VISIBLE);
    			mJieshao.setVisibility(View.VISIBLE);
    			mVersion.setVisibility(View.VISIBLE);
    			mReport.setVisibility(View.VISIBLE);
				
				// The classify row appears only when the launch entry carried a non-empty category
				// name, for example "Games"; otherwise it is removed from layout.
				if (!TextUtils.isEmpty(mCateName)) {
					mClassify.setVisibility(View.VISIBLE);
					mAppCategoryName.setVisibility(View.VISIBLE);
					mAppCategoryName.setText(mCateName);
				} else {
					mClassify.setVisibility(View.GONE);
				}

				// 注册监听
				mDownloadRequest.addAccessBaseEntry(mAppEntry);
				int state = mDownloadRequest.getPackageState(mAppEntry);
				updateProgressButton(mAppEntry, mButton, state);
				mDownloadRequest.registerChangeListener(this, mButton, mAppEntry, new IDownloadRequest.IStatusListener() {

					@Override
					public void packageStateChange(Object obj, AppEntry appEntry) {
						// The manager hands back the button given at registration as obj, and the
						// state is re-read for the entry that changed.
						InstallButton installButton = (InstallButton) obj;
						int state = mDownloadRequest
								.getPackageState(appEntry);
						updateProgressButton(appEntry, installButton,
								state);
						mDownloadRequest.showPauseToast(ApplicationDetailActivity.this, appEntry);
					}
				});

				mButton.setDownloadOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// The state is read at click time, so one button cycles through download,
						// pause, install and open as the state moves. Wait-install, installing and
						// unknown states do nothing.
						int status = mDownloadRequest
								.getPackageState(mAppEntry);
						switch (status) {

						case AppEntry.STATUS_DISPLAY:
						case AppEntry.STATUS_NEWVERSION:
						case AppEntry.STATUS_PAUSE:
						case AppEntry.STATUS_DOWNLOAD_FAIL:

							// 暂停或没有开始下载
							mDownloadRequest.startDownloadQueue();
							mDownloadRequest.startDownload(mAppEntry,
									ApplicationDetailActivity.this, true);

							break;
						case AppEntry.STATUS_WAITDOWNLOAD:
						case AppEntry.STATUS_DOWNLOADING:

							// 正在下载
							mDownloadRequest.pauseDownload(mAppEntry);
							break;
						case AppEntry.STATUS_DOWNLOADED:

							// 安装
							mDownloadRequest.installApp(mAppEntry,
									ApplicationDetailActivity.this);
							break;
						case AppEntry.STATUS_INSTALLED:

							// 已安装
							mDownloadRequest.openApp(mAppEntry,
									ApplicationDetailActivity.this);
							break;

						default:
							break;
						}

					}
				});
			} else {
				// No record: the error stays up with its retry button.
				showErrorMessage(resultCode, R.string.network_server_norecord);

				// Returning here skips the trailing showErrorMessage call, so the no-record
				// message from above stays on screen.
				LogUtil.i(TAG,
						"appDetailApplication receive  appInfo is null");
				return;
			}
		} else if (resultCode.mCommResult == CommDataConstant.RETURN_ERR_SERVE_NET) {

		}
		showErrorMessage(resultCode, false);
	}

	private void refreshView() {

		mAppName.setText(mAppEntry.getName());
		// The score is cast to float for the RatingBar; it comes from the launch entry through the
		// merge above.
		mAppStars.setRating((float) mAppEntry.getScore());
		mAppSize.setText(Utils.formatAppSize(mAppEntry.getSize()));
		// Safety and price texts are prefixed with two spaces to separate them from their labels
		// in the layout.
		mAppSafe.setText("  " + mAppEntry.getSafeInfo());
		mAppPrice.setText("  " + mAppEntry.getPriceInfo());
		if (mAppEntry.isOfficalInfo()) {
			mAppOffical.setText(getResources().getText(
					R.string.appDetail_title_offical));
		} else {
			mAppOffical.setText(getResources().getText(
					R.string.appDetail_title_not_offical));
		}
		mAppDesContent.setText(mAppEntry.getIntroduction());
		// The description starts collapsed: the three-line measured height is fixed on the view
		// here.
		int shortHeight = getShortHeight(mAppDesContent);
		mAppDesContent.setHeight(shortHeight);
		mVerAuthor.setText(mAppEntry.getAuthor());
		mVerDate.setText(mAppEntry.getUpdateTime());
		mVerCode.setText(mAppEntry.getVersionName());
		ImageLoader.getInstance().displayImage(mAppEntry.getIconUrl(),
				mAppIcon, mAppIconOptions);
		// 预览图
		ArrayList<String> previewList = mAppEntry.getPreviewList();
		// Each preview URL inflates one preview_item row, appends it to mPreview and loads its
		// image through ImageLoader with mOtherOptions. An empty list only logs.
		int size = previewList.size();
		if (size == 0) {

			LogUtil.i(TAG, "previewList.size() is 0");
		} else {
			for (int i = 0; i < previewList.size(); i++) {
				LinearLayout newLayout = (LinearLayout) LayoutInflater.from(
						getApplicationContext()).inflate(
						R.layout.preview_item, null, false);
				ImageView previewImg = (ImageView) newLayout
						.findViewById(R.id.vp_preview_img);
				mPreview.addView(newLayout);
				mImageViewList.add(newLayout);
				ImageLoader.getInstance().displayImage(previewList.get(i),
						previewImg, mOtherOptions);
			}

		}

	}

	/**
	 * Raises the line limit to 600 so the full introduction can show, then remeasures at the
	 * view's current width (exact) and at most its current height. expend relies on the
	 * setMaxLines change; it does not use the returned height.
	 */
	private int getLongHeight(TextView view) {
		view.setMaxLines(600);
		view.setText(mAppEntry.getIntroduction());
		int width = mAppDesContent.getMeasuredWidth();
		int height = mAppDesContent.getMeasuredHeight();
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
				View.MeasureSpec.EXACTLY);
		int heighMeasureSpec = View.MeasureSpec.makeMeasureSpec(height,
				View.MeasureSpec.AT_MOST);
		view.measure(widthMeasureSpec, heighMeasureSpec);
		return view.getMeasuredHeight();
	}

	/**
	 * Limits the introduction to three lines with an ellipsis at the end, then measures at the
	 * current width. refreshView applies the returned height with setHeight.
	 */
	private int getShortHeight(TextView view) {
		view.setMaxLines(3);
		view.setEllipsize(TextUtils.TruncateAt.END);
		view.setText(mAppEntry.getIntroduction());
		int width = mAppDesContent.getMeasuredWidth();
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
				View.MeasureSpec.EXACTLY);
		int heighMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
				View.MeasureSpec.AT_MOST);
		view.measure(widthMeasureSpec, heighMeasureSpec);
		return view.getMeasuredHeight();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The retry button belongs to the hint view: it shows loading and resends the same detail
		// request.
		case R.id.hint_refresh_button:
			showloading();
			mRequest.getAppDetailInfo(mSourceId, mPackageName, this);
			break;
		case R.id.app_jieshao:
			expend();
			break;
		case R.id.app_report:
			// The report page receives the current mAppEntry, which is the fetched entry once a
			// result has arrived.
			Intent intent = new Intent(this, UserReportActivity.class);
			intent.putExtra(BaseApplication.APP_APPENTRY, mAppEntry);
			startActivity(intent);
		}

	}

	/**
	 * Toggles the description between the full and three-line forms and swaps the arrow between
	 * the open and close drawables.
	 */
	private void expend() {
		if (!isOpen) {
			isOpen = !isOpen;
			getLongHeight(mAppDesContent);
			mAppDescArrow
					.setImageResource(R.drawable.expander_open_holo_dark);

		} else {
			isOpen = !isOpen;
			getShortHeight(mAppDesContent);
			mAppDescArrow
					.setImageResource(R.drawable.expander_close_holo_dark);

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves touches that the views did not consume unhandled by the activity.
		return false;
	}

	/**
	 * 根据下载状态更新按钮
	 */
	private void updateProgressButton(AppEntry app, InstallButton downloadButton, int status) {

		// Max progress is the app size and progress is getProcess, both passed through
		// convertLongToIntWithScale with the same scaling so their ratio is kept. DOWNLOADED fills
		// the bar, DOWNLOADING leaves the text unchanged, and PAUSE and WAITDOWNLOAD set progress
		// with a false second argument.
		switch (status) {

		case AppEntry.STATUS_DISPLAY:

			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(app
					.getSize()));
			downloadButton.setProgress(0);
			downloadButton.setText(R.string.download_text);
			setButtonInitBackground(downloadButton);
			break;
		case AppEntry.STATUS_DOWNLOADED:

			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(app
					.getSize()));
			downloadButton.setProgress(Utils.convertLongToIntWithScale(app
					.getSize()));
			downloadButton.setText(R.string.installed_text);
			break;
		case AppEntry.STATUS_NEWVERSION:

			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(app
					.getSize()));
			downloadButton.setProgress(0);
			downloadButton.setText(R.string.update_text);
			setButtonInitBackground(downloadButton);
			break;

		case AppEntry.STATUS_DOWNLOADING:

			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(app
					.getSize()));
			downloadButton.setProgress(Utils.convertLongToIntWithScale(app
					.getProcess()));
			setButtonProgressBackground(downloadButton);
			break;

		case AppEntry.STATUS_PAUSE:

			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(app
					.getSize()));
			downloadButton.setProgress(Utils.convertLongToIntWithScale(app
					.getProcess()), false);
			downloadButton.setText(R.string.continue_text);
			setButtonProgressBackground(downloadButton);
			break;

		case AppEntry.STATUS_WAITDOWNLOAD:

			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(app
					.getSize()));
			downloadButton.setProgress(Utils.convertLongToIntWithScale(app
					.getProcess()), false);
			downloadButton.setText(R.string.wait_downlaod_text);
			break;

		case AppEntry.STATUS_DOWNLOAD_FAIL:

			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(app
					.getSize()));
			downloadButton.setProgress(0);
			downloadButton.setText(R.string.download_text);
			setButtonInitBackground(downloadButton);
			break;

		case AppEntry.STATUS_INSTALLED:

			// 已安装
			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(app
					.getSize()));
			downloadButton.setProgress(0);
			downloadButton.setText(R.string.open_text);
			setButtonInitBackground(downloadButton);
			break;

		case AppEntry.STATUS_WAITINSTALL:
		case AppEntry.STATUS_INSTALLING:

			downloadButton.setMaxProgress(Utils.convertLongToIntWithScale(app
					.getSize()));
			downloadButton.setProgress(0);
			downloadButton.setText(R.string.installing_text);
			setButtonInitBackground(downloadButton);
			break;

		default:

			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Matches the registerChangeListener call made with this activity in receiveDetailAppInfo.
		mDownloadRequest.unRegisterChangeListener(this);
	}

	@Override
	public void addHintView(View view, View hintView) {
		// Hides every content section, the classify row included, until receiveDetailAppInfo
		// reveals them.
		super.addHintView(view, hintView);
		mBottom.setVisibility(View.INVISIBLE);
		mTitle.setVisibility(View.INVISIBLE);
		mPic.setVisibility(View.INVISIBLE);
		mJieshao.setVisibility(View.INVISIBLE);
		mClassify.setVisibility(View.INVISIBLE);
		mReport.setVisibility(View.INVISIBLE);
		mVersion.setVisibility(View.INVISIBLE);
	}

	/**
	 * The plain button background, used by states that show no download progress.
	 */
	private void setButtonInitBackground(InstallButton downloadButton) {
		downloadButton.setProgressBackground(getResources().getDrawable(
				R.drawable.fastinstall_button));
	}

	/**
	 * Sets both the background and the progress drawable, used while a download is running or
	 * paused.
	 */
	private void setButtonProgressBackground(InstallButton downloadButton) {
		downloadButton.setProgressBackground(getResources().getDrawable(
				R.drawable.bottom_button_backgroud));
		downloadButton.setProgressDrawable(getResources().getDrawable(
				R.drawable.bottom_progress_selector));
	}

}
