/*
 * A tile that shows an app's icon, its name and an install button. All three are inflated and
 * found in the two-argument constructor. The one-argument constructor passes a null attribute set
 * to LinearLayout and inflates nothing, so those fields stay null.
 */
package com.jalbelia.appstore.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbelia.appstore.R;
import com.jalbelia.appstore.utils.BitmapUtils;

public class ExploreAppItemView extends LinearLayout {
    private final static String TAG = ExploreAppItemView.class.getCanonicalName();

    private View mView;
    private InstallButton mInstallButton;
    private ImageView mAppIcon;
    private TextView mAppName;
    private Context mContext;

    public ExploreAppItemView(Context context) {
        super(context, null);
    }

    public ExploreAppItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // With this as the root, inflate attaches the layout and returns this view, so mView
        // refers to the tile itself.
        mView = LayoutInflater.from(context).inflate(R.layout.explore_app_item, this);
        mAppIcon = (ImageView) mView.findViewById(R.id.app_icon);
        mAppName = (TextView) mView.findViewById(R.id.app_name);
        mInstallButton = (InstallButton) mView.findViewById(R.id.install_button);
    }

    public InstallButton getInstallButton() {
        return mInstallButton;
    }

    /**
     * Forwards the listener to the install button's inner button. It does nothing when the button
     * was not found.
     */
    public void setOnProgressClickListener(View.OnClickListener mListener){
        if(null != mInstallButton){
            mInstallButton.setDownloadOnClickListener(mListener);
        }
    }

    public ImageView getAppIcon() {
        return mAppIcon;
    }

    /**
     * A non-null bitmap is shown as given, with no rounding. A null bitmap gets a newly built
     * rounded default icon on every call.
     */
    public void setAppIcon(Bitmap iconBitmap) {
        if(null != iconBitmap) {
            mAppIcon.setImageBitmap(iconBitmap);
        } else {
            mAppIcon.setImageDrawable(new RoundedDrawable(
                    BitmapUtils.readBitmap(mContext, R.drawable.icon_default), 20, 0));
        }
    }

    public TextView getAppName() {
        return mAppName;
    }

    public void setAppName(String name) {
        mAppName.setText(name);
    }
}
