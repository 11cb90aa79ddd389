/*
 * Draws an animated on/off switch: a pill-shaped track and a round thumb that slides and stretches
 * between four ordered states, OFF, OFF2, ON2 and ON. onSizeChanged works out all the geometry
 * from the view size. onDraw picks the thumb's path from the state, lastState and two animation
 * fractions that fall from 1 to 0, and keeps invalidating until both reach 0. A tap in a resting
 * state moves through the in-between state to the opposite end and then notifies the
 * OnStateChangedListener. setOpened and toggleSwitch change the state from code, and the opened
 * flag is saved and restored with the instance state.
 */
package com.jalbelia.appstore.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.jalbelia.appstore.R;

public class SwitchView extends View {
    private final Paint paint = new Paint();
    private final Path sPath = new Path();
    private final Path bPath = new Path();
    private final RectF bRectF = new RectF();
    /**
     * A factor of 2 makes getInterpolation return t⁴, so the animation moves fast at first as its
     * fraction falls from 1 and slows near the end.
     */
    private final AccelerateInterpolator aInterpolator = new AccelerateInterpolator(2);
    private RadialGradient shadowGradient;

    /**
     * The height is capped at 0.55 × width.
     */
    public static final float WID_HEI_RATION = 0.55f;
    public static final int THUMB_SROKEWIDTH = 3;
    /**
     * With no usable thumb_height attribute, the thumb is 15 px shorter than the track.
     */
    public static final int THUMB_HEI_DY = -15;
    public static final int COLOR_THUMB_BACK = 0xffffffff;
    public static final int COLOR_ON_BACK = 0xff89ebd2;
    public static final int COLOR_OFF_BACK = 0xffe1e1e1;
    /**
     * The values are ordered so that state − lastState in calcBTranslate says which move to
     * animate.
     */
    public static final int STATE_SWITCH_OFF = 1;
    public static final int STATE_SWITCH_OFF2 = 2;
    public static final int STATE_SWITCH_ON2 = 3;
    public static final int STATE_SWITCH_ON = 4;
    private int state = STATE_SWITCH_OFF;
    private int lastState = state;
    private boolean isOpened = false;

    private float bTop;
    private float bLeft;
    private float bRight;
    private float bBottom;
    private float bWidth;
    private float bRadius;
    private float bOffset;
    private float bStrokeWidth;
    private float bOnLeftX;
    private float bOffLeftX;
    private float bOn2LeftX;
    private float bOff2LeftX;
    private float bAnim;

    private float shadowHeight;
    private float sTop;
    private float sLeft;
    private float sRight;
    private float sBottom;
    private float sWidth;
    private float sHeight;
    private float sCenterX;
    private float sCenterY;
    private float sScale;
    private float sAnim;

    private int mWidth;
    private int mHeight;

    /**
     * −1 means the thumb_height attribute is not set.
     */
    private int thumb_hei = -1;
    private int back_on;
    private int back_off;
    private int back_thumb;

    private OnStateChangedListener listener = null;

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SwitchViewStyle);
        thumb_hei = (int) typedArray.getDimension(R.styleable.SwitchViewStyle_thumb_height, -1);
        back_on = typedArray.getColor(R.styleable.SwitchViewStyle_back_on_color, COLOR_ON_BACK);
        back_off = typedArray.getColor(R.styleable.SwitchViewStyle_back_off_color, COLOR_OFF_BACK);
        back_thumb = typedArray.getColor(R.styleable.SwitchViewStyle_back_thumb_color, COLOR_THUMB_BACK);
        // The fallback is the raw value 3, used as pixels; the result is cut to a whole number.
        bStrokeWidth = (int) typedArray.getDimension(R.styleable.SwitchViewStyle_thumb_stroke_width, THUMB_SROKEWIDTH);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wid = MeasureSpec.getSize(widthMeasureSpec);
        int hei = MeasureSpec.getSize(heightMeasureSpec);
        // Uses the spec sizes and ignores their modes; width 100 with height 80 gives 55, and
        // height 40 stays 40.
        hei = hei > wid * WID_HEI_RATION ? (int) (wid * WID_HEI_RATION) : hei;
        setMeasuredDimension(wid, hei);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mWidth = w;
        mHeight = h;

        sTop = 0;
        sLeft = 0;
        sRight = mWidth;
        sBottom = mHeight;
        sWidth = sRight - sLeft;
        sHeight = sBottom - sTop;
        sCenterX = (sRight + sLeft) / 2;
        sCenterY = (sBottom + sTop) / 2;
        // sBottom equals mHeight, so this is always 0 and the shadow translations in onDraw move
        // nothing vertically.
        shadowHeight = mHeight - sBottom;

        float nt = 0, nl = 0, nr = 0, nb = 0;
        float nHei = 0;
        // A thumb taller than the track is ignored. With a height of 55 and no attribute, the
        // thumb is 40 tall and inset 7.5 from the top and left.
        if (thumb_hei == -1 || thumb_hei > sHeight) {
            nHei = sHeight + THUMB_HEI_DY;
            nt = nl = (sHeight - nHei) / 2;
            nb = nr = nt + nHei;
        } else {
            nHei = thumb_hei;
            nt = nl = (sHeight - nHei) / 2;
            nb = nr = nt + nHei;
        }

        bTop = nt;
        bLeft = nl;
        bBottom = nb;
        bRight = nr;
        bWidth = bRight - bLeft;
        bRadius = nHei / 2;
        bOffset = bRadius * 0.2f;

        // Leaves the same 7.5 inset on the right: width 100 gives 100 − 40 − 15 = 45, so the thumb
        // ends at 45 + 7.5 + 40 = 92.5.
        bOnLeftX = sWidth - bWidth - bLeft * 2;
        bOn2LeftX = bOnLeftX - bOffset;
        bOffLeftX = 0;
        bOff2LeftX = 0;
        // Matches the track colour to the thumb's position.
        sScale = 1 - bStrokeWidth / sHeight;

        // A square as tall as the track; arcs from 90° and from 270°, each sweeping 180°, give the
        // left and right semicircles of a pill.
        RectF sRectF = new RectF(sLeft, sTop, sBottom, sBottom);//Width and height of the left circle is equal
        sPath.reset();
        sPath.arcTo(sRectF, 90, 180);
        sRectF.left = sRight - sBottom;
        sRectF.right = sRight;
        sPath.arcTo(sRectF, 270, 180);
        sPath.close();

        // The top and bottom are inset by half the stroke so the ring's stroke stays inside the
        // thumb's box.
        bRectF.left = bLeft;
        bRectF.right = bRight;
        bRectF.top = bTop + bStrokeWidth / 2;
        bRectF.bottom = bBottom - bStrokeWidth / 2;

        // Centred on the thumb in its own translated coordinates, fading from opaque black at the
        // centre to clear at the rim.
        shadowGradient = new RadialGradient(bWidth / 2, bWidth / 2, bWidth / 2, 0xff000000, 0x00000000, Shader.TileMode.CLAMP);
    }

    /**
     * Keeps the left half circle fixed and shifts the right half by bOffset × percent, so the
     * thumb stretches into a pill up to bOffset longer; with a radius of 20, that is 4 px at
     * percent 1.
     */
    private void calcBPath(float percent) {
        bPath.reset();
        bRectF.left = bLeft + bStrokeWidth / 2;
        bRectF.right = bRight - bStrokeWidth / 2;
        bPath.arcTo(bRectF, 90, 180);
        bRectF.left = bLeft + bOffset * percent + bStrokeWidth / 2;
        bRectF.right = bRight + bOffset * percent - bStrokeWidth / 2;
        bPath.arcTo(bRectF, 270, 180);
        bPath.close();
    }

    private float calcBTranslate(float percent) {
        float trans = 0;
        // Each case maps percent 1 to the start position and percent 0 to the end, because the
        // fraction falls. A tap while ON gives ON2 then OFF: lastState 3 and state 1 give −2, and
        // the thumb slides from bOn2LeftX to 0.
        int wich = state - lastState;

        //calc translate left, anim percent
        switch (wich) {
            case -1:
                if (state == STATE_SWITCH_ON2) { //on->on2
                    trans = bOn2LeftX + (bOnLeftX - bOn2LeftX) * percent;
                } else if (state == STATE_SWITCH_OFF) { //off2->off
                    trans = bOffLeftX + (bOff2LeftX - bOffLeftX) * percent;
                }
                break;
            case 1:
                if (state == STATE_SWITCH_OFF2) {//off->off2
                    trans = bOff2LeftX - (bOff2LeftX - bOffLeftX) * percent;
                } else if (state == STATE_SWITCH_ON) { //on2->on
                    trans = bOnLeftX - (bOnLeftX - bOn2LeftX) * percent;
                }
                break;
            case 2:
                if(state == STATE_SWITCH_ON) { //off2->on
                    trans = bOnLeftX - (bOnLeftX - bOff2LeftX) * percent;
                } else if (state == STATE_SWITCH_ON) {
                    trans = bOn2LeftX - (bOn2LeftX - bOffLeftX) * percent;
                }
                break;
            case 3://off->on
                trans = bOnLeftX - (bOnLeftX - bOffLeftX) * percent;
                break;
            case -2:
                if (state == STATE_SWITCH_OFF) { //on2->off
                    trans = bOffLeftX + (bOn2LeftX - bOffLeftX) * percent;
                } else if (state == STATE_SWITCH_OFF2) {//on->off2
                    trans = bOff2LeftX + (bOnLeftX - bOff2LeftX) * percent;
                }
                break;
            case -3: //on->off
                trans = bOffLeftX + (bOnLeftX - bOffLeftX) * percent;
                break;
            case 0: //on->on or off->off, the thumb stays at its end
                trans = state == STATE_SWITCH_ON ? bOnLeftX : bOffLeftX;
                break;
            default:
                break;
        }

        return trans - bOffLeftX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAntiAlias(true);

        //draw background
        boolean isOn = state == STATE_SWITCH_ON || state == STATE_SWITCH_ON2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isOn ? back_on : back_off);
        canvas.drawPath(sPath, paint);

        //calc anim percent and set anim scope to [0,1]
        sAnim -= 0.1f;
        sAnim = sAnim > 0 ? sAnim : 0;
        bAnim -= 0.1f;
        bAnim = bAnim > 0 ? bAnim : 0;
        float dsAnim = aInterpolator.getInterpolation(sAnim);
        float dbAnim = aInterpolator.getInterpolation(bAnim);

        //paint clean circle
        float scale = sScale * (isOn ? dsAnim : (1 - dsAnim));
        float scaleOffset = bOnLeftX + bRadius - sCenterX;
        scaleOffset = scaleOffset * (isOn ? (1 - dsAnim) : dsAnim);
        canvas.save();
        canvas.scale(scale, scale, sCenterX + scaleOffset, sCenterY);
        paint.setColor(Color.WHITE);
        canvas.restore();

        //move the thumb
        canvas.save();
        // The thumb's path is built at the left inset, and this shift places it along the track.
        canvas.translate(calcBTranslate(dbAnim), shadowHeight);

        //paint bottom shadow
        boolean isState2 = state == STATE_SWITCH_OFF2 || state == STATE_SWITCH_ON2;
        if (isState2) {
            dbAnim = 1 - dbAnim;
        }
        calcBPath(dbAnim);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff333333);
        paint.setShader(shadowGradient);
        canvas.drawPath(bPath, paint);
        paint.setShader(null);

        //paint move ring
        canvas.translate(0, -shadowHeight);
        // Shrinks the thumb a little around its centre so the gradient drawn just before shows as
        // a soft rim.
        canvas.scale(0.98f, 0.98f, bWidth / 2, bWidth / 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(back_thumb);
        canvas.drawPath(bPath, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(bStrokeWidth * 0.5f);
        paint.setColor(isOn ? back_on : back_off);
        canvas.drawPath(bPath, paint);
        canvas.restore();

        // Clears the shader, stroke and colour settings, which is why anti-aliasing is set again
        // at the start of each frame.
        paint.reset();

        // Redraws again until both fractions reach 0, so the animation runs without a timer.
        if (sAnim > 0 || bAnim > 0) {
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handler = true;
        // Taps count only in a resting state and when at least one fraction is already 0.
        if ((STATE_SWITCH_ON == state || STATE_SWITCH_OFF == state) && sAnim * bAnim == 0) {
            switch (event.getAction()) {
                // Returning true on down makes the view receive the rest of the gesture, including
                // the up.
                case MotionEvent.ACTION_DOWN:
                    return handler;
                case MotionEvent.ACTION_UP:
                    lastState = state;
                    if (state == STATE_SWITCH_OFF) {
                        refreshState(STATE_SWITCH_OFF2);
                    } else if (state == STATE_SWITCH_ON) {
                        refreshState(STATE_SWITCH_ON2);
                    }
                    bAnim = 1;
                    invalidate();
                    // The in-between state is stored and then replaced at once, so the move is
                    // drawn as one slide from the in-between position to the far end; the listener
                    // hears of it only after the state has changed.
                    if(state == STATE_SWITCH_OFF2) {
                        toggleSwitch(STATE_SWITCH_ON);
                        if(listener != null) {
                            listener.toggleToOn(this);
                        }
                    } else if(state == STATE_SWITCH_ON2) {
                        toggleSwitch(STATE_SWITCH_OFF);
                        if(listener != null) {
                            listener.toggleToOff(this);
                        }
                    }

                    break;
                default:
                    break;
            }
        }
        handler = super.onTouchEvent(event);
        return handler;
    }

    /**
     * isOpened changes only on the ON and OFF end states. postInvalidate allows a call from any
     * thread.
     */
    private void refreshState(int focusState) {
        if (!isOpened && focusState == STATE_SWITCH_ON) {
            isOpened = true;
        } else if(isOpened && focusState == STATE_SWITCH_OFF) {
            isOpened = false;
        }
        lastState = state;
        state = focusState;

        postInvalidate();
    }

    public boolean isOpened() {
        return this.isOpened;
    }
    
    /**
     * Leaves both fractions unchanged, so when they are 0 the thumb jumps straight to its end
     * without animating.
     */
    public void setOpened(boolean isOpened) {
        refreshState(isOpened ? STATE_SWITCH_ON : STATE_SWITCH_OFF);
    }

    /**
     * The flag changes at once, but the animated move starts 300 ms later on the view's message
     * queue.
     */
    public void toggleSwitch(final boolean isOpened) {
        this.isOpened = isOpened;
        postDelayed(new Runnable() {
            @Override
            public void run() {
              toggleSwitch(isOpened ? STATE_SWITCH_ON : STATE_SWITCH_OFF);
            }
        }, 300);
    }

    /**
     * Ignores the in-between states. The track animation starts only when the thumb crosses sides,
     * and the thumb always animates.
     */
    private synchronized void toggleSwitch(int focusState) {
        if (focusState == STATE_SWITCH_ON || focusState == STATE_SWITCH_OFF) {
            if (focusState == STATE_SWITCH_ON && (lastState == STATE_SWITCH_OFF || lastState == STATE_SWITCH_OFF2)
                    || focusState == STATE_SWITCH_OFF && (lastState == STATE_SWITCH_ON || lastState == STATE_SWITCH_ON2)) {
                sAnim = 1;
            }
            bAnim = 1;
            refreshState(focusState);
        }
    }

    /**
     * A null listener throws, so a listener once set can be replaced but not removed.
     */
    public void setOnStateChangedListener(OnStateChangedListener listener) {
        if(listener == null) {
            throw new IllegalArgumentException("empty listener");
        }
        this.listener = listener;
    }

    static final class SavedState extends BaseSavedState {
        private boolean isOpened;
        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            isOpened = 1 == in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Stores the flag as 1 or 0, and the Parcel constructor reads it back the same way.
            out.writeInt(isOpened?1:0);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Force our ancestor class to save its state
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.isOpened = this.isOpened;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());

        this.isOpened = ss.isOpened;
        // Puts the view straight into the matching end state without any animation; a state of any
        // other type than SavedState makes the cast throw.
        this.state = this.isOpened?STATE_SWITCH_ON:STATE_SWITCH_OFF;
    }

    /**
     * Each call passes the switch itself and comes after its state has already moved to the new
     * end.
     */
    public interface OnStateChangedListener {
        void toggleToOn(View view);
        void toggleToOff(View view);
    }
}
