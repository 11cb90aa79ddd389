/*
 * Shows the installed version name and a bundled HTML page in a WebView. Tapping the QQ text view
 * copies its text to the clipboard and shows a confirmation dialog.
 */
package com.jalbelia.appstore.activities;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalbelia.appstore.R;

public class DisBlameActivity extends BaseActivity implements View.OnClickListener {

	private TextView mVerName;
	private TextView QQ;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView looks up its views.
		setContentView(R.layout.activity_disblame);
		setActionBarTitle(R.string.dis_blame);
		initView();
	}

	private void initView() {
		mVerName = (TextView) findViewById(R.id.verName);
		try {
			PackageInfo pkgInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			String versionName = pkgInfo.versionName;
			mVerName.setText(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version view keeps whatever text the layout gave
			// it.
			e.printStackTrace();
		}

		QQ = (TextView) findViewById(R.id.qq);
		QQ.setOnClickListener(this);

		webView = (WebView) findViewById(R.id.webview);
		// The default encoding applies when the asset page does not declare its own charset.
		webView.getSettings().setDefaultTextEncodingName("GBK"); // 设置编码
		webView.getSettings().setDefaultFontSize(11); // 设置字体大小
		webView.loadUrl("file:///android_asset/mianzeshengming.html");

	}

	@Override
	public void onClick(View v) {
		// Only the QQ view is registered with this listener, because this screen never creates the
		// hint panel. The dialog can be closed only with its button, and the copy happens
		// immediately, whatever the user does with it.
		new AlertDialog.Builder(this)
				.setMessage(
						getResources().getString(R.string.dis_blame_qqcopy))
				.setPositiveButton(
						getResources().getString(R.string.dis_blame_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

							}
						}).setCancelable(false).show();
		// Gets a handle to the clipboard service.
		ClipboardManager cm = (ClipboardManager) this
				.getSystemService(CLIPBOARD_SERVICE);
		// Copies the QQ text shown on screen to the clipboard
		cm.setText(QQ.getText().toString());
	}

}
