/*
 * Extends SeekBar for D-pad use. It installs itself as its own change listener and forwards every
 * callback to an optional outside listener. Holding a D-pad key speeds up the key step through a
 * step array, and releasing the key resets it. With negative progress enabled, pressing left at
 * zero reports growing negative values to the listener. The thumb and progress colours follow
 * focus, and the measured height is fixed at 32dp.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Utils;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;

public class SeekBarView extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    /**
     * The outside listener. It stays null until a listener other than this view is set.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarListener;
    private int[] mStepArray;
    private int mCurStep;
    /**
     * mUserStepCount counts user steps at the current speed. mStepArrayPos indexes mStepArray, and
     * mNextStepCount is how many steps must pass before the next entry is used.
     */
    private int mUserStepCount = 0;
    private int mStepArrayPos = 0;
    private int mNextStepCount;
    /**
     * The negative-progress feature is off by default.
     */
    boolean mUseNegativeProgress = false;
    int mNegativeProgress = 0;

    public SeekBarView(@NonNull Context context) {
        this(context, null);
    }

    public SeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);

        if (!App.isPhone()) setKeyProgressIncrement(mCurStep);

        setColors(false);
        int pad = Utils.dpToPx(getInternalPaddingDp());
        // Only the horizontal padding is replaced (12dp by default). The vertical padding is kept.
        setPadding(pad, getPaddingTop(), pad, getPaddingBottom());
    }

    public int getInternalPaddingDp() {
        return 12;
    }

    /**
     * a must have at least one entry, because a[0] is read at once. count is the number of user
     * steps allowed at each speed before moving on.
     */
    public void setStepArray(int[] a, int count) {
        mStepArray = a;
        mCurStep = a[0];
        mNextStepCount = count;
        setKeyProgressIncrement(mCurStep);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // The base class always keeps this view as its listener, so step counting runs before
        // forwarding. The constructor passes this, which leaves mSeekBarListener null.
        if (l != this) mSeekBarListener = l;
        super.setOnSeekBarChangeListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // DPAD left/right start a tracking session on the first press
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            MyLog.log("Touch down rep="+event.getRepeatCount());
            // Repeat count 0 is the first event of a press. A held key therefore starts tracking
            // once, not on every repeat.
            if (event.getRepeatCount() == 0) {
                onStartTrackingTouch(this);
            }

            // At progress 0 the bar cannot move further left, so the extra left press is turned
            // into negative progress instead.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && getProgress() == 0) {
                checkNegativeStep(event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void checkNegativeStep(KeyEvent event) {

        if (!mUseNegativeProgress) return;

        // Counts the press first, so acceleration also applies below zero. Example: with an
        // increment of 5, three presses at 0 report -5, -10 and -15. A new press restarts from 0,
        // because onStartTrackingTouch resets the value.
        processUserStep();

        mNegativeProgress -= getKeyProgressIncrement();

        if (mSeekBarListener != null) {
            mSeekBarListener.onProgressChanged(this, mNegativeProgress, true);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            MyLog.log("Touch up rep="+event.getRepeatCount());
            // Every release of left or right ends the tracking session and resets the
            // acceleration.
            onStopTrackingTouch(this);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Advances through the step array once the count passes mNextStepCount, and stops at the last
     * entry. Example: with {1,5,10} and a count of 3, the 4th user step switches the increment to
     * 5. Four more switch it to 10.
     */
    void processUserStep() {
        if (mStepArray != null) {
            if (mStepArrayPos < mStepArray.length - 1) {
                mUserStepCount++;
                if (mUserStepCount > mNextStepCount) {
                    mUserStepCount = 0;
                    mStepArrayPos++;
                    mCurStep = mStepArray[mStepArrayPos];
                    setKeyProgressIncrement(mCurStep);
                }
            }
        }
    }

    @Override
    public void setKeyProgressIncrement(int increment) {
        // Always applies mCurStep and ignores the argument. The increment can only change through
        // mCurStep, which setStepArray, processUserStep and onStopTrackingTouch set.
        super.setKeyProgressIncrement(mCurStep);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Key presses arrive here with fromUser true, so each D-pad step counts towards
        // acceleration.
        if (fromUser && mStepArray != null) {
            processUserStep();
        }

        if (mSeekBarListener != null) {
            mSeekBarListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mSeekBarListener != null) {
            mSeekBarListener.onStartTrackingTouch(seekBar);
        }
        mNegativeProgress = 0;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mUserStepCount = 0;
        mStepArrayPos = 0;
        // Returns to the first and slowest step for the next press.
        if (mStepArray != null) mCurStep = mStepArray[0];
        setKeyProgressIncrement(mCurStep);

        if (mSeekBarListener != null) {
            mSeekBarListener.onStopTrackingTouch(seekBar);
        }
    }

    void setColors(boolean b) {
        // Focused bars use focused_color and the focus thumb. Unfocused bars use white and the
        // normal thumb.
        int col = b ? App.res().getColor(R.color.focused_color) : Color.WHITE;
        setProgressTintList(ColorStateList.valueOf(col));
        int r = b ? R.drawable.seek_thumb_focus : R.drawable.seek_thumb_norm;
        setThumb(App.res().getDrawable(r));
        setThumbTintList(ColorStateList.valueOf(col));
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        setColors(gainFocus);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the measured width and forces the height to 32dp whatever the height spec asks
        // for.
        setMeasuredDimension(getMeasuredWidth(), Utils.dpToPx(32));
    }
}
