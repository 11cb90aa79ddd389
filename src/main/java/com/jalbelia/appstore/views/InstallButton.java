/*
 * A download button layered over a progress bar, styled from XML attributes. init inflates
 * install_button_view and reads drawables, text colour, size and label into fields, falling back
 * to bundled drawables and defaults. onFinishInflate applies those fields once the children have
 * been found. setProgress advances the bar and rewrites the label as a percentage of the bar's
 * maximum, so setMaxProgress must use the same units as the progress values.
 */
package com.jalbelia.appstore.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jalbelia.appstore.R;

public class InstallButton extends RelativeLayout {
    private ProgressBar mProgressBar;
    private Button mDownloadButton;
    /**
     * Text colour, size and label are kept in fields between init and onFinishInflate, because the
     * button they style is looked up only in onFinishInflate.
     */
    private int mButtonColor;
    /**
     * Opaque, so a label with no textColor attribute is drawn visibly.
     */
    private static final int defValueColor = 0xff3cd0ac;
    /**
     * Default label size in dp. It is scaled by density in init before being turned back into sp.
     */
    private static final float defValueSize = 13;
    private float mButtonSize;
    private String mButtonText;

    private Drawable mButtonBackgroud;
    private Drawable mButtonProgressBackgroud;
    private Drawable mButtonProgressDrawable;

    public InstallButton(Context context) {
        super(context);
    }

    public InstallButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public InstallButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public InstallButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * The padding is reset after the new drawable is applied, so no padding remains around the
     * bar. The bar must already have been found in onFinishInflate.
     */
    public void setProgressBackground(Drawable background){
        mProgressBar.setBackground(background);
        mProgressBar.setPadding(0,0,0,0);
    }

    public void setProgressDrawable(Drawable drawable){
        mProgressBar.setProgressDrawable(drawable);
        mProgressBar.setPadding(0,0,0,0);
    }

    public void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.install_button_view, this, true);

        // The drawable attributes are optional. Each null result is replaced below by a bundled
        // drawable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InstallButton);
        mButtonProgressDrawable = a.getDrawable(R.styleable.InstallButton_progressDrawable);
        mButtonProgressBackgroud = a.getDrawable(R.styleable.InstallButton_progressBackground);
        mButtonBackgroud = a.getDrawable(R.styleable.InstallButton_buttonBackground);

        if(null == mButtonProgressBackgroud){
            mButtonProgressBackgroud = context.getResources().getDrawable(R.drawable.progress_button_normal);
        }

        if(null == mButtonBackgroud){
            mButtonBackgroud = context.getResources().getDrawable(R.drawable.install_button_selector);
        }

        if(null == mButtonProgressDrawable) {
            mButtonProgressDrawable = context.getResources().getDrawable(R.drawable.progress_selector);
        }

        mButtonColor = a.getColor(R.styleable.InstallButton_textColor, defValueColor);
        // The default is in pixels: 13 × density, for example 39 at density 3.
        mButtonSize = a.getDimension(R.styleable.InstallButton_textSize, defValueSize * a.getResources().getDisplayMetrics().density);
        mButtonText = a.getString(R.styleable.InstallButton_text);

        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        // getDimension returns pixels, and setTextSize later reads the result as sp: 39 px at
        // density 3 gives 13. The default 13 is taken as dp, so it gives 13 too.
        mButtonSize = mButtonSize / dm.density;
        // Recycled only after every attribute has been read into a field.
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
        mDownloadButton = (Button) findViewById(R.id.download_button);

        // Applied here because the inner button and bar exist only after inflation finishes.
        mDownloadButton.setTextColor(mButtonColor);
        mDownloadButton.setTextSize(mButtonSize);
        mDownloadButton.setText(mButtonText);

        mProgressBar.setProgressDrawable(mButtonProgressDrawable);
        mProgressBar.setBackground(mButtonProgressBackgroud);
        mDownloadButton.setBackground(mButtonBackgroud);
    }

    /**
     * Progress 0 updates the bar but leaves the label unchanged. Otherwise the percentage is
     * truncated: with a max of 1000, progress 199 gives 19.9, shown as "19%".
     */
    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
        if(0 != progress) {
            mDownloadButton.setText((int)(progress*100.0/mProgressBar.getMax()) + "%");
        }
    }

    /**
     * Moves the bar only and leaves the label text as it was.
     */
    public void setProgress(int progress, boolean downloading) {
        mProgressBar.setProgress(progress);
    }

    public void setDownloadOnClickListener(OnClickListener onClickListener) {
        mDownloadButton.setOnClickListener(onClickListener);
    }

    /**
     * The id is a string resource id. It overwrites any percentage label set by setProgress.
     */
    public void setText(int resid) {
        mDownloadButton.setText(resid);
    }

    /**
     * Sets the bar's maximum. setProgress divides by this value when it computes the percentage
     * label.
     */
    public void setMaxProgress(int maxSize) {
        mProgressBar.setMax(maxSize);
    }
}
