/*
 * A list row that reads a layoutType attribute, inflates one of four row layouts into itself, and
 * then finds its child views by id so callers can fill in the icon, rating, size, name, category,
 * description and remaining time. The welfare layout is the only one whose duration text is bound,
 * and that happens in init. Any setter whose child is missing from the chosen layout does nothing,
 * and the matching getter returns null. The one-argument constructor skips init, so it inflates no
 * layout and builds no default icon.
 */
package com.jalbelia.appstore.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.utils.BitmapUtils;

public class AppListItemView extends RelativeLayout {

	/**
	 * Values of the layoutType attribute switched on in init. A missing attribute counts as
	 * LAYOUT_TYPE_COMMON, and any other number leaves the row with no children.
	 */
	public static final int LAYOUT_TYPE_COMMON = 0;
	public static final int LAYOUT_TYPE_CLASSIFY = 1;
	public static final int LAYOUT_TYPE_BOUTIQUE = 2;
	public static final int LAYOUT_TYPE_WELFARE = 3;

	private ImageView mAppNotifyIcon;
	private ImageView mAppIcon;
	private RatingBar mAppRatingBar;
	private InstallButton mAppDownloadButton;
	private TextView mAppMBTotal;
	private TextView mAppName;
	private TextView mAppClassify;
	private TextView mAppDuration;
	private TextView mAppDesc;
	/**
	 * Fallback icon that setAppIcon shows for a null bitmap. It is built once per row in init, so
	 * rows recycled in a list do not re-read the resource each time.
	 */
	private RoundedDrawable mDefaultDrawable;
	private Context mContext;

	public AppListItemView(Context context) {
		super(context);
	}

	public AppListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public AppListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public AppListItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	public void init(Context context, AttributeSet attrs) {
		mContext = context;
		// Built before the attrs check, so the default icon exists even when no layout is
		// inflated.
		mDefaultDrawable = new RoundedDrawable(BitmapUtils.readBitmap(mContext, R.drawable.icon_default), 20, 0);

		if (attrs != null) {
			TypedArray attrArray = getContext().obtainStyledAttributes(attrs, R.styleable.AppListItemView);
			int layoutType = attrArray.getInt(R.styleable.AppListItemView_layoutType, LAYOUT_TYPE_COMMON);
			// The chosen value is copied into layoutType first, so the array can be recycled
			// before the switch runs.
			attrArray.recycle();
			switch (layoutType) {
			case LAYOUT_TYPE_BOUTIQUE:
				// With attachToRoot true, the layout's views become direct children of this
				// RelativeLayout, so findViewById on this row finds them.
				LayoutInflater.from(context).inflate(R.layout.app_boutique_view, this, true);
				break;
			case LAYOUT_TYPE_CLASSIFY:
				LayoutInflater.from(context).inflate(R.layout.app_classify_view, this, true);
				break;
			case LAYOUT_TYPE_COMMON:
				LayoutInflater.from(context).inflate(R.layout.app_common_view, this, true);
				break;
			case LAYOUT_TYPE_WELFARE:
				LayoutInflater.from(context).inflate(R.layout.app_welfare_view, this, true);
				// Looked up here rather than in onFinishInflate because only the welfare layout
				// has this view. For every other type the field stays null and setAppDuration does
				// nothing.
				mAppDuration = (TextView) findViewById(R.id.app_duration);
				break;
			// An unknown layoutType inflates nothing, so every lookup in onFinishInflate returns
			// null and every setter becomes a no-op.
			default:
				break;
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs after the row itself has been inflated from XML, by which point init has already
		// attached the chosen layout's children. Any id absent from that layout leaves its field
		// null.
		mAppNotifyIcon = (ImageView) findViewById(R.id.app_notify_icon);
		mAppIcon = (ImageView) findViewById(R.id.app_icon);
		mAppRatingBar = (RatingBar) findViewById(R.id.app_rb_stars);
		mAppDownloadButton = (InstallButton) findViewById(R.id.app_download_button);
		mAppMBTotal = (TextView) findViewById(R.id.app_mb_total);
		mAppName = (TextView) findViewById(R.id.app_name);
		mAppClassify = (TextView) findViewById(R.id.app_classify);
		mAppDesc = (TextView) findViewById(R.id.app_desc);
	}

	public void setAppNotifyIcon(Bitmap bitmap) {
		if (mAppNotifyIcon != null) {
			mAppNotifyIcon.setImageBitmap(bitmap);
		}
	}

	/**
	 * A non-null bitmap is wrapped in a new RoundedDrawable, so it gets the same rounding as the
	 * default. A null bitmap falls back to the shared mDefaultDrawable.
	 */
	public void setAppIcon(Bitmap bitmap) {
		if (mAppIcon != null && bitmap != null) {
			mAppIcon.setImageDrawable(new RoundedDrawable(bitmap, 20, 0));
		} else if (mAppIcon != null) {
			mAppIcon.setImageDrawable(mDefaultDrawable);
		}
	}

	public void setAppRating(float rating) {
		if (mAppRatingBar != null) {
			mAppRatingBar.setRating(rating);
		}
	}

	public void setDownloadOnClickListener(OnClickListener onClickListener) {
		if (mAppDownloadButton != null) {
			mAppDownloadButton.setDownloadOnClickListener(onClickListener);
		}
	}

	public void setAppClassifyOnClickListener(OnClickListener onClickListener) {
		if (mAppClassify != null) {
			mAppClassify.setOnClickListener(onClickListener);
		}
	}

	public void setAppMBTotal(String total) {
		if (mAppMBTotal != null) {
			mAppMBTotal.setText(total);
		}
	}

	public void setAppName(String name) {
		if (mAppName != null) {
			mAppName.setText(name);
		}
	}

	public void setAppClassify(String classify) {
		if (mAppClassify != null) {
			mAppClassify.setText(classify);
		}
	}

	public void setAppDesc(String desc) {
		if (mAppDesc != null) {
			mAppDesc.setText(desc);
		}
	}

	/**
	 * A duration of zero or less shows the activity_over text. For example, 0 or -2 both give that
	 * text, while 3 is formatted into welfare_remain_hint_text. The result is passed through
	 * Html.fromHtml, so markup in either string is shown as styled text.
	 */
	public void setAppDuration(int duration) {
		if (mAppDuration != null) {
			String str;
			if (duration <= 0) {
				str = mContext.getResources().getString(R.string.activity_over);
			} else {
				str = mContext.getResources().getString(R.string.welfare_remain_hint_text, duration);
			}
			mAppDuration.setText(Html.fromHtml(str));
		}
	}

	/**
	 * These getters hand out the child views found in onFinishInflate. Each may be null when the
	 * chosen layout lacks that id.
	 */
	public ImageView getAppIconView() {
		return mAppIcon;
	}

	public ImageView getAppNotifyIconView() {
		return mAppNotifyIcon;
	}

	public RatingBar getAppRatingBarView() {
		return mAppRatingBar;
	}

	public InstallButton getAppDownloadButtonView() {
		return mAppDownloadButton;
	}

	public TextView getAppClassifyView() {
		return mAppClassify;
	}
}
