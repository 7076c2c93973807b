/*
 * Shows a seek bar with text beside it, refreshes that text on a timer, and passes the user's seek
 * to a controller once the user stops moving. Subclasses supply updateSeekText and the step array
 * used when not on a phone. A user progress change updates the text at once and restarts a 700 ms
 * timer in SeekHandler. Only when that timer fires does onDelayedProgressChange call the
 * controller's onBeforeSeekBarChanged and then onUserSeekBarChanged. SeekHandler also reruns
 * updateSeekText every 500 ms while its loop is running.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tenet.lib.base.utils.Utils;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.controller.BaseController;

public abstract class BaseSeekBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    /**
     * Only the controller constructor sets this; the AttributeSet constructor leaves it null.
     */
    BaseController mController;

    SeekBarView mSeekBar;
    TextView mSeekText;
    TextView mRightSeekText;
    StringBuilder stringBuilder = new StringBuilder();
    private TextView mSeekInfo;

    SeekHandler mHandler;

    private boolean mInTouch = false;

    private boolean mBlockForvardMove = false;

    private Runnable mOnBlockForvardListener;

    public int getHorzPadding() {
        // Converts SeekBarView's internal padding from dp to pixels. init uses this value to inset
        // the left and right texts by the same amount as the bar.
        return Utils.dpToPx(mSeekBar.getInternalPaddingDp());
    }

    public SeekBarView getSeekBarView() {
        return mSeekBar;
    }

    public int getUserSeconds() {
        return mSeekBar.getProgress();
    }

    public void setMax(int value) {
        mSeekBar.setMax(value);
    }

    public void setProgress(int value) {
        mSeekBar.setProgress(value);
    }

    public BaseSeekBar(Context context, BaseController controller) {
        super(context);
        mController = controller;
        init();
    }

    public BaseSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.seek_bar, this, true);
        setOrientation(VERTICAL);
        mSeekBar = findViewById(R.id.seek_bar);
        mSeekText = findViewById(R.id.seek_text);
        mSeekInfo = findViewById(R.id.seek_info);
        mRightSeekText = findViewById(R.id.right_seek_text);

        //correct paddings by center of thumb


        ((MarginLayoutParams) mSeekText.getLayoutParams()).leftMargin = getHorzPadding() - mSeekText.getPaddingLeft();
        mRightSeekText.setPadding(
                mRightSeekText.getPaddingLeft(),
                mRightSeekText.getPaddingTop(),
                getHorzPadding(),
                mRightSeekText.getPaddingBottom());

        mSeekInfo.setText(null);

        if (!App.isPhone()) {
            mSeekBar.setStepArray(getSeekStepsArray(), 10);
        }

        mSeekBar.setOnSeekBarChangeListener(this);

        mSeekBar.setOnFocusChangeListener(this::onSeekBarFocusChange);

        mSeekBar.setFocusable(!App.isPhone());
        mSeekBar.setFocusableInTouchMode(!App.isPhone());

        // Applies the unfocused height of 10dp once at start, because the focus listener fires
        // only when focus changes.
        onSeekBarFocusChange(mSeekBar, false);

        mHandler = new SeekHandler(this);
        // Starts the 500 ms text refresh during construction. onAttachedToWindow calls startUpdate
        // again, and startUpdate first removes the pending message, so only one refresh stays
        // queued.
        mHandler.startUpdate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping drops any pending delayed change, so it cannot reach the controller while the
        // view is detached.
        mHandler.stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mHandler.startUpdate();
    }

    public void onDelayedProgressChange(int progress) {
        mController.onBeforeSeekBarChanged();
        mController.onUserSeekBarChanged(progress);
    }

    public boolean useCurrentProgress() {
        // Returns true while the user is dragging or a debounced change is still waiting to be
        // sent. Callers can use it to tell that the bar holds a user choice not yet delivered to
        // the controller.
        return isInTouch() || mHandler.mDelayedProgressChange;
    }

    public void setCanUseNegativeProgress(boolean canUse) {
        mSeekBar.mUseNegativeProgress = canUse;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            updateSeekText(getUserSeconds());
            mHandler.sendDelayedProgressChange();
        }else {
            // Programmatic updates that reach or pass the max notify the controller. User moves to
            // the max do not, because they take the delayed path instead.
            if (progress >= seekBar.getMax()) {
                mController.onSeekMaxReached();
            }
        }
    }

    public abstract void updateSeekText(int sec);

    public abstract int[] getSeekStepsArray();

    public TextView getSeekInfo() {
        return mSeekInfo;
    }

    public TextView getSeekText() {
        return mSeekText;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mInTouch = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mInTouch = false;

        // Refreshes the text when the finger is lifted, so it shows the final position.
        updateSeekText(getUserSeconds());
    }

    public boolean isInTouch() {
        return mInTouch;
    }

    void onSeekBarFocusChange(View v, boolean hasFocus) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Both branches give 10dp, so focus leaves the height unchanged.
        lp.height = hasFocus ? Utils.dpToPx(10) : Utils.dpToPx(10);
        v.setLayoutParams(lp);
    }

    public void setBlockForvardMove(boolean b, Runnable listener) {
        mBlockForvardMove = b;
        mOnBlockForvardListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While forward movement is blocked, a right-key event is consumed before the seek bar
        // sees it, and the optional listener runs instead. Every other key passes through
        // normally.
        if (Utils.isKeyRight(event) && mBlockForvardMove) {
            if (mOnBlockForvardListener != null) {
                mOnBlockForvardListener.run();
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * created the view. It holds a strong reference to the view for as long as messages are
     * queued.
     */
    static class SeekHandler extends Handler {

        static final int MSG_UPDATE = 500;
        static final int MSG_DELAYED_PROGRESS_CHANGE = 700;

        BaseSeekBar seekBar;
        boolean mDelayedProgressChange = false;

        SeekHandler(BaseSeekBar view) {
            seekBar = view;
        }

        void startUpdate() {
            seekBar.updateSeekText(seekBar.getUserSeconds());

            removeMessages(MSG_UPDATE);
            sendEmptyMessageDelayed(MSG_UPDATE, 500);
        }

        /**
         * Debounces user changes: each call replaces the pending message. With changes 300 ms
         * apart, the controller hears nothing until 700 ms after the last change.
         */
        void sendDelayedProgressChange() {
            mDelayedProgressChange = true;

            removeMessages(MSG_DELAYED_PROGRESS_CHANGE);
            sendEmptyMessageDelayed(MSG_DELAYED_PROGRESS_CHANGE, 700);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_UPDATE) {
                startUpdate();
            } else if (msg.what == MSG_DELAYED_PROGRESS_CHANGE) {
                mDelayedProgressChange = false;

                SeekBarView seekbar = seekBar.mSeekBar;

                int progress = seekbar.getProgress();

                // When negative progress is enabled and SeekBarView holds a value below zero, that
                // value is sent. Otherwise getProgress() is sent.
                if (seekbar.mUseNegativeProgress && seekbar.mNegativeProgress < 0) {
                    progress = seekbar.mNegativeProgress;
                }

                seekBar.onDelayedProgressChange(progress);

                removeMessages(MSG_DELAYED_PROGRESS_CHANGE);
            }
        }

        void stop() {
            removeMessages(MSG_UPDATE);
            removeMessages(MSG_DELAYED_PROGRESS_CHANGE);
            // Both message types were removed above, so no handler callback runs until the update
            // loop is started again.
            mDelayedProgressChange = false;
        }
    }
}
