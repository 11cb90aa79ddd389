package com.jalbelia.appstore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.adapters.FragmentPagesAdapter;
import com.jalbelia.appstore.base.BaseApplication;
import com.jalbelia.appstore.beans.AppEntry;
import com.jalbelia.appstore.factory.BindAccountService;
import com.jalbelia.appstore.fragments.ManagerDownloadFragment;
import com.jalbelia.appstore.fragments.ManagerInstalledFragment;
import com.jalbelia.appstore.fragments.ManagerUpdateFragment;
import com.jalbelia.appstore.manager.IDownloadRequest;
import com.jalbelia.appstore.views.RedTipView;
import com.jalbelia.register.aidl.UserData;

/**
 * The app manager: updates, downloads and installed apps on three pages, with the update and
 * download counts on their tabs and the account of the sign-in app on top. The int extra
 * "view_page" (0 updates, 1 downloads) picks the page, also when the screen is brought back.
 */
public class AppManagerActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
		IDownloadRequest.IListChangeListner, BindAccountService.AccountStateComfirmInterface {
	public static final String VIEW_PAGE = "view_page";
	public static final int PAGE_UPDATE = 0;
	public static final int PAGE_DOWNLOAD = 1;
	public static final int PAGE_INSTALLED = 2;
	private static final int PAGE_COUNT = 3;

	private ViewPager mViewPager;
	private TextView[] mTabs;
	private View mCursor;
	private RedTipView mUpdateTip;
	private RedTipView mDownloadTip;
	private TextView mUserEmail;
	private BindAccountService mAccountService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_manager);
		setActionBarTitle(R.string.app_manager);

		mUserEmail = (TextView) findViewById(R.id.user_email);
		mTabs = new TextView[] { (TextView) findViewById(R.id.tab_manager_update),
				(TextView) findViewById(R.id.tab_manager_download),
				(TextView) findViewById(R.id.tab_manager_installed) };
		findViewById(R.id.tab_manager_update_layout).setOnClickListener(this);
		findViewById(R.id.tab_manager_download_layout).setOnClickListener(this);
		findViewById(R.id.tab_manager_installed).setOnClickListener(this);
		mUpdateTip = (RedTipView) findViewById(R.id.red_tip_update);
		mDownloadTip = (RedTipView) findViewById(R.id.red_tip_download);
		mCursor = findViewById(R.id.cursor);

		mViewPager = (ViewPager) findViewById(R.id.manger_view_pager);
		// All three pages stay alive, so each keeps its manager listeners while another is shown.
		mViewPager.setOffscreenPageLimit(PAGE_COUNT - 1);
		mViewPager.setAdapter(new FragmentPagesAdapter(getFragmentManager(), new ManagerUpdateFragment(),
				new ManagerDownloadFragment(), new ManagerInstalledFragment()));
		mViewPager.addOnPageChangeListener(this);
		showPage(getIntent().getIntExtra(VIEW_PAGE, PAGE_UPDATE));

		mDownloadRequest.registerDownloadListChangeListener(this);
		mDownloadRequest.registerUpdateListChangeListener(this);
		updateRedTips();

		mAccountService = ((BaseApplication) getApplication()).getAccountService();
		if (mAccountService != null) {
			mAccountService.registerStateComplete(this);
		}
		showAccount();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.hasExtra(VIEW_PAGE)) {
			showPage(intent.getIntExtra(VIEW_PAGE, PAGE_UPDATE));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDownloadRequest.unregisterDownloadListChangeListener(this);
		mDownloadRequest.unregisterUpdateListChangeListener(this);
		mDownloadRequest.unRegisterChangeListener(this);
		if (mAccountService != null) {
			mAccountService.unregisterStateComplete(this);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		if (id == R.id.tab_manager_update_layout) {
			mViewPager.setCurrentItem(PAGE_UPDATE);
		} else if (id == R.id.tab_manager_download_layout) {
			mViewPager.setCurrentItem(PAGE_DOWNLOAD);
		} else if (id == R.id.tab_manager_installed) {
			mViewPager.setCurrentItem(PAGE_INSTALLED);
		}
	}

	private void showPage(int page) {
		if (page < 0 || page >= PAGE_COUNT) {
			page = PAGE_UPDATE;
		}
		mViewPager.setCurrentItem(page, false);
		AppStoreActivity.selectTab(mTabs, page);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCursor.setTranslationX((position + positionOffset) * mCursor.getWidth());
	}

	@Override
	public void onPageSelected(int position) {
		AppStoreActivity.selectTab(mTabs, position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void OnInitComplete() {
		super.OnInitComplete();
		updateRedTips();
	}

	@Override
	public void onAppended(AppEntry app) {
		updateRedTips();
	}

	@Override
	public void onDeleted(AppEntry app) {
		updateRedTips();
	}

	/**
	 * The tips count the manager's lists as the pages show them; an empty list hides its tip.
	 */
	private void updateRedTips() {
		setRedTip(mUpdateTip, mDownloadRequest.getUpdateAppList().size());
		setRedTip(mDownloadTip, mDownloadRequest.getDownloadList().size());
	}

	private void setRedTip(RedTipView tip, int count) {
		tip.setNumber(String.valueOf(count));
		tip.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void informAccount() {
		showAccount();
	}

	/**
	 * The account id of the sign-in app; no_account when it has none, account_unknown while the
	 * sign-in app is missing or not yet bound.
	 */
	private void showAccount() {
		if (mAccountService == null || !mAccountService.isWorkOn()) {
			mUserEmail.setText(R.string.account_unknown);
			return;
		}
		UserData data = mAccountService.getData();
		if (data == null || TextUtils.isEmpty(data.getId())) {
			mUserEmail.setText(R.string.no_account);
		} else {
			mUserEmail.setText(data.getId());
		}
	}
}
