/*
 * Provides a seek control for archive playback, while subclasses decide which offsets are allowed
 * (canSeekSeconds) and carry out the seek (seekSeconds). Left/right presses or clicks add the
 * current interval, signed, to a pending total; a handler waits until 400 ms pass with no press
 * and then passes the total to seekSeconds once. Up/down step the interval through a fixed
 * ascending table and save it to the shared IPTV data. An optional info text view shows the signed
 * pending total and clears it 2 s after the last change.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Arrays;

import tenet.lib.base.Anim;
import tenet.lib.base.utils.TimeUtils;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;

/**
 * View for seeking in the archive: left/right buttons seek by the current interval,
 * up/down buttons change the seek interval
 */
public abstract class MoveView extends RelativeLayout {

    /**
     * Computed once, when the class loads.
     */
    public static final int VIEW_HEIGHT = Utils.dpToPx(250);

    /** One minute in seconds */
    public static int MIN = 60;
    private static final int MSG_SEEK = 100;
    private static final int MSG_HIDE_SEEK_TEXT = 101;
    /**
     * Must stay sorted ascending: changeInterval and updateViews find the current interval with
     * binarySearch and step to the neighbouring entry.
     */
    private static int[] INTERVALS = {30, MIN, MIN*3, MIN*5, MIN*10, MIN*15, MIN*30};
    private static final Animation CLICK_ANIM = Anim.CREATOR.duration(100).scaleCenterRel(1, 1.2f);
    private static final ColorFilter CLR_ENABLED = new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
    private static final ColorFilter CLR_DISABLED = new PorterDuffColorFilter(0xff333333, PorterDuff.Mode.SRC_ATOP);
    private final ImageView mLeft, mRight, mUp, mDown;
    private final TextView mNumber, mText, mUpInterval, mDownInterval;
    /**
     * Read from the saved time-shift setting when the view is created, so a later change elsewhere
     * is not picked up.
     */
    int mCurSec = IPTV.getData().getTimeShiftSeconds();
    /**
     * Seconds summed from presses not yet sent; they are reset after each seek.
     */
    private int mSeekSeconds = 0;

    private TextView mInfo;
    /**
     * Runs on the looper of the thread that creates the view. It either performs the pending seek
     * or clears the info text.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_SEEK) {
                doRealSeek();
            } else if (msg.what == MSG_HIDE_SEEK_TEXT && mInfo != null) {
                mInfo.setText(null);
            }
        }
    };

    public MoveView(Context context) {
        this(context, null);
    }

    /** Accumulates the seek seconds and performs the seek after a short delay */
    private void doSeek(int seconds) {
        if (!IPTV.getData().isUseIntervalSeeking()) IPTV.getData().setUseIntervalSeeking(true);
        if (mStartSeekListener != null) mStartSeekListener.run();
        this.mSeekSeconds += seconds;
        setSecondsText();
        mHandler.removeMessages(MSG_SEEK);
        mHandler.sendEmptyMessageDelayed(MSG_SEEK, 400);
    }

    public void setSecondsTextView(TextView info) {
        mInfo = info;
        info.setText(null);
    }
    /** Set seconds text (on player - top middle) */
    private void setSecondsText() {
        // Shows an absolute value with a sign: -90 gives "-" plus the range text for 90 in red,
        // and zero gives "+" in green.
        if (mInfo == null) return;
        int minus = Math.abs(mSeekSeconds);
        boolean neg = mSeekSeconds < 0;
        CharSequence seconds = TimeUtils.getTimeRangeText(minus, true, null);
        String s = (neg ? '-' : '+') + seconds.toString();
        mInfo.setText(s);
        mInfo.setTextColor(neg ? 0xffff0000 : 0xff00ff00);
        mHandler.removeMessages(MSG_HIDE_SEEK_TEXT);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_SEEK_TEXT, 2000);
    }
    public MoveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.move_view, this, true);
        // 16 dp of padding above and below, none at the sides.
        int pad = Utils.dpToPx(16), padSi = Utils.dpToPx(0);
        setPadding(padSi, pad, padSi, pad);
        mLeft = findViewById(R.id.left);
        mRight = findViewById(R.id.right);
        mUp = findViewById(R.id.up);
        mDown = findViewById(R.id.down);
        mNumber = findViewById(R.id.mTitle);
        mText = findViewById(R.id.mSubtitle);
        mUpInterval = findViewById(R.id.mUpInterval);
        mDownInterval = findViewById(R.id.mDownInterval);
        ((LayoutParams)mLeft.getLayoutParams()).leftMargin = Utils.dpToPx(48);
        ((LayoutParams)mRight.getLayoutParams()).rightMargin = Utils.dpToPx(48);
        // Click handlers are wired only on phones; elsewhere input comes through dispatchKeyEvent.
        if (App.isPhone()) {
            mDown.setOnClickListener((v) -> {
                if (changeInterval(false)) updateViews();
            });
            mUp.setOnClickListener((v) -> {
                if (changeInterval(true)) updateViews();
            });
            mLeft.setOnClickListener((v)->move(true));
            mRight.setOnClickListener((v)->move(false));
        }
        updateViews();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Up/down are always consumed, even at the ends of the table, so they never move focus.
        // Left/right start a move but still pass to super.
        if (Utils.isKeyUp(event) || Utils.isKeyDown(event)) {
            if (changeInterval(Utils.isKeyUp(event))) {
                updateViews();
            }
            return true;
        }
        if (Utils.isKeyLeft(event) || Utils.isKeyRight(event)) {
            move(Utils.isKeyLeft(event));
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Left negates the interval. Only the right arrow's state is refreshed from canSeekSeconds.
     */
    public void move(boolean isLeft) {
        int change = mCurSec;
        if (isLeft) {
            change = -change;
            clickAnim(mLeft);
        } else {
            clickAnim(mRight);
        }
        if (canSeekSeconds(change)) doSeek(change);
        updateViews();
    }

    /**
     * Saves the interval so later MoveView instances start from it.
     */
    private void onChangeSeconds(int sec) {
        this.mCurSec = sec;
        IPTV.getData().setTimeShiftSeconds(sec);
    }

    private void clickAnim(View v) {
        v.startAnimation(CLICK_ANIM);
    }

    /**
     * Returns false at the ends of the table, for example pressing up at 1800 s, so the caller
     * skips the redraw.
     */
    private boolean changeInterval(boolean isUp) {
        int curSec = mCurSec, index = Arrays.binarySearch(INTERVALS, curSec);
        if (isUp && index < INTERVALS.length - 1) {
            clickAnim(mUp);
            onChangeSeconds(INTERVALS[index + 1]);
            return true;
        }
        if (!isUp && index > 0) {
            clickAnim(mDown);
            onChangeSeconds(INTERVALS[index - 1]);
            return true;
        }
        return false;
    }

    /**
     * Values of 60 s or more are shown in whole minutes, e.g. 300 shows "5" with the minutes
     * label, and 30 shows "30" with the seconds label.
     */
    void updateViews() {
        int curSec = mCurSec;
        setImageEnabled(mRight, canSeekSeconds(curSec));
        if (curSec >= 60) {
            mNumber.setText(""+(curSec/60));
            mText.setText(App.str(R.string.minutes));
        } else {
            mNumber.setText(""+curSec);
            mText.setText(App.str(R.string.sec));
        }
        int index = Arrays.binarySearch(INTERVALS, curSec);

        // A null neighbour at either end of the table dims that arrow and hides its label.
        Integer up = index < INTERVALS.length - 1 ? INTERVALS[index + 1] : null, down = index > 0? INTERVALS[index - 1] : null;
        setImageEnabled(mUp, up != null);
        setImageEnabled(mDown, down != null);
        setIntervalText(up, mUpInterval);
        setIntervalText(down, mDownInterval);
    }

    private void setIntervalText(Integer value, TextView tv) {
        tv.setVisibility(value == null ? View.INVISIBLE : View.VISIBLE);
        if (value == null) return;
        if (value >= 60) {
            tv.setText(value/60+" "+App.str(R.string.minutes));
        } else {
            tv.setText(value+" "+App.str(R.string.sec));
        }
    }

    private void setImageEnabled(ImageView img, boolean enabled) {
        img.setColorFilter(enabled ? CLR_ENABLED : CLR_DISABLED);
    }

    /**
     * Sends the whole pending total, then resets it to zero so the next presses start from
     * nothing.
     */
    private void doRealSeek() {
        seekSeconds(mSeekSeconds);
        mSeekSeconds = 0;
    }

    public abstract boolean canSeekSeconds(int seconds);
    public abstract void seekSeconds(int seconds);

    private Runnable mStartSeekListener;
    public void setOnSeekStartListener(Runnable listener) {
        this.mStartSeekListener = listener;
    }


}
