/*
 * Wraps an AlertDialog built around a custom layout that holds a text body, an area for an
 * optional custom content view, two buttons and a divider. The constructor inflates the layout,
 * finds its parts and creates the dialog at once. The setters then write straight into the
 * inflated views, which already belong to that dialog, so they work before or after show.
 */
package com.jalbelia.appstore.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbelia.appstore.R;

public class DoovAlertDialogManager {

    private Button mLeftButton;
    private Button mRightButton;
    private View mDivider;

    private RelativeLayout mDialogContentView;
    private TextView mDialogText;

    private AlertDialog.Builder mBuilder;
    private AlertDialog mDialog;

    /**
     * A single MATCH_PARENT × WRAP_CONTENT params object is shared by every view passed to
     * setDialogContentView.
     */
    private LinearLayout.LayoutParams mLayoutParams;

    /**
     * Returning true for KEYCODE_BACK consumes both its down and up events, so the back key does
     * not dismiss the dialog. All other keys return false and are handled as usual.
     */
    private DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
            return keyCode == KeyEvent.KEYCODE_BACK;
        }
    };

    /**
     * Cancelable is nullable. Null leaves the builder's default cancelable setting in place.
     */
    public DoovAlertDialogManager(Activity act, Boolean Cancelable) {
        LinearLayout view = (LinearLayout) act.getLayoutInflater().inflate(R.layout.doov_alert_dialog, null);
        mDialogContentView = (RelativeLayout) view.findViewById(R.id.dialog_content);
        mDialogText = (TextView) view.findViewById(R.id.dialog_text);
        mLeftButton = (Button) view.findViewById(R.id.left_button);
        mRightButton = (Button) view.findViewById(R.id.right_button);
        mDivider = view.findViewById(R.id.divider);

        mBuilder = new AlertDialog.Builder(act);
        mBuilder.setView(view);
        if (Cancelable != null) {
            mBuilder.setCancelable(Cancelable);
        }
        // The dialog is created here. Changes made later through getBuilder affect only dialogs
        // created from it afterwards.
        mDialog = mBuilder.create();

        mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public AlertDialog.Builder getBuilder() {
        return mBuilder;
    }

    public AlertDialog getDialog() {
        return mDialog;
    }

    /**
     * The id is a string resource id. The listener replaces any earlier click listener on the
     * button.
     */
    public void setLeftButton(int id, View.OnClickListener listener) {
        mLeftButton.setText(id);
        mLeftButton.setOnClickListener(listener);
    }

    public void setLeftButton(String text, View.OnClickListener listener) {
        mLeftButton.setText(text);
        mLeftButton.setOnClickListener(listener);
    }

    public void setRightButtonTextColor(ColorStateList list) {
        mRightButton.setTextColor(list);
    }

    public void setRightButton(int id, View.OnClickListener listener) {
        mRightButton.setText(id);
        mRightButton.setOnClickListener(listener);
    }

    public void setRightButton(String text, View.OnClickListener listener) {
        mRightButton.setText(text);
        mRightButton.setOnClickListener(listener);
    }

    /**
     * INVISIBLE hides the divider but keeps its space in the layout. A null value throws
     * NullPointerException when it is unboxed.
     */
    public void setDivider(Boolean value) {
        if (value) {
            mDivider.setVisibility(View.VISIBLE);
        } else {
            mDivider.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds the view rather than replacing what is there, so repeated calls stack views in the
     * content area. It also hides the text body for good.
     */
    public void setDialogContentView(View view) {
        view.setLayoutParams(mLayoutParams);
        mDialogContentView.addView(view);
        mDialogText.setVisibility(View.GONE);
    }

    public void setDialogText(int id) {
        mDialogText.setText(id);
    }

    public void setDialogText(String text) {
        mDialogText.setText(text);
    }

    /**
     * The back-key listener is attached only after show. Once it is set, a later call with false
     * does not remove it. A null argument throws on unboxing.
     */
    public void show(Boolean ignoreBackKey) {
        mDialog.show();

        if (ignoreBackKey) {
            mDialog.setOnKeyListener(mOnKeyListener);
        }
    }
}
