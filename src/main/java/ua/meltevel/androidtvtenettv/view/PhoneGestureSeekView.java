/*
 * Seek overlay for phone touch gestures, where each show() call is one tap on the left or right
 * half and adds seconds back or forward to a running total shown as text. Every accepted tap
 * restarts a 700 ms timer on the handler. When the timer fires, doStop reports the signed total to
 * the listener, resets it and hides the overlay with a closing slide. The first tap plays an
 * opening animation, and later taps play a short bounce.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import tenet.lib.base.Anim;
import tenet.lib.base.utils.Listeners;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.controller.BaseController;
import ua.meltevel.androidtvtenettv.controller.TvController;

public class PhoneGestureSeekView extends FrameLayout {
    private static final int MSG_STOP_INTERVAL = 1;
    private static final int INTERVAL = 10;

    private final View mBackgroundImage;
    private final ImageView mImage;
    private final Handler mHandler;
    private final TextView mTitle;
    /**
     * Signed seek total in seconds: negative for back, positive for forward.
     */
    private int mInterval = 0;
    /**
     * True from the first accepted tap until doStop; show uses it to choose between the opening
     * animation and the tap animation.
     */
    private boolean mSeekMode = false;
    private boolean mLeft = false;
    Listeners.OnValueChanged<Integer> mListener;

    public PhoneGestureSeekView(Context context) {
        this(context, null);
    }

    public PhoneGestureSeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.phone_gesture_seek_view, this);

        mHandler = createHandler();


        mTitle = findViewById(R.id.mTitle);
        mBackgroundImage = findViewById(R.id.mBackgroundImage);
        mImage = findViewById(R.id.mImage);

        setVisibility(INVISIBLE);
    }

    private Handler createHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case MSG_STOP_INTERVAL:
                        doStop();
                        break;
                }
            }
        };
    }

    private void doStop() {
        // Reports before resetting, so the listener receives the signed total of the whole tap
        // series.
        if(mListener != null) {
            mListener.onValueChanged(mInterval);
        }
        mInterval = 0;
        setVisibility(INVISIBLE);
        mSeekMode = false;
        showCloseAnim(mLeft);
    }

    private void sendHandlerStop() {
        mHandler.removeMessages(MSG_STOP_INTERVAL);
        mHandler.sendEmptyMessageDelayed(MSG_STOP_INTERVAL, 700);
    }

    public boolean isSeekMode() {
        return mSeekMode;
    }

    public void show(boolean left, BaseController controller) {
        if(controller == null) {
            return;
        }
        // Switching sides discards the total, so left, left, right gives +10 rather than -10.
        if(mLeft != left) {
            mInterval = 0;
        }
        mLeft = left;
        boolean start = !isSeekMode();
        mSeekMode = true;
        FrameLayout parent = (FrameLayout)getParent();

        // A refused tap hides the overlay and restores the seek flag from before this call; the
        // stop timer is not restarted, so a stop that is already pending still fires.
        if(!setInterval(left, controller)) {
            setVisibility(INVISIBLE);
            mSeekMode = !start;
            return;
        }
        sendHandlerStop();

        // Covers the tapped half of the parent: with a 1920 px parent the width is 960 and the
        // right side starts at margin 960. The parent must be a FrameLayout for the casts to hold.
        int w = parent.getWidth() / 2;
        LayoutParams lp = (LayoutParams) getLayoutParams();
        lp.width = w;
        lp.leftMargin = left ? 0 : w;
        setLayoutParams(lp);

        mImage.setImageResource(left ? R.drawable.ic_move_left : R.drawable.ic_move_right);
        mBackgroundImage.setBackgroundResource(left ? R.drawable.phone_gesture_seek_left : R.drawable.phone_gesture_seek_right);

        if(start) {
            showStartAnim(left);
        } else {
            showClickAnim(left);
        }

        setVisibility(VISIBLE);
    }

    private boolean setInterval(boolean left, BaseController controller) {
        // The default step is 10 seconds. For a TvController that cannot use its seek bar, forward
        // taps are refused and the first back tap jumps 60, so back, back gives -60 and then -70.
        int mul = 10;
        if(controller instanceof TvController) {
            if(!((TvController)controller).canUseSeekBar()) {
                if(left) {
                    if(mInterval == 0) mul = 60;
                } else {
                    return false;
                }
            }
        }

        if(left) mInterval -= mul; else mInterval += mul;

        // The sign is dropped for display, so -70 shows as 70 followed by the seconds label.
        String text = Math.abs(mInterval) +" " + App.str(R.string.sec);
        mTitle.setText(text);

        return true;
    }

    private void showCloseAnim(boolean left) {
        startAnimation(Anim.CREATOR.animSet(
                Anim.CREATOR.duration(200).transHorzRel(0, left ? -1 : 1),
                Anim.CREATOR.duration(200).alpha(1, 0)
        ));
    }

    private void showStartAnim(boolean left) {

        TranslateAnimation s1 = Anim.CREATOR.duration(300).transHorzRel(left ? -1 : 1, 0);
        ScaleAnimation s2 = Anim.CREATOR.duration(300).scaleHorzRel(0.5f, 1);
        Animation s = Anim.CREATOR.duration(300).alpha(0, 1);

        mBackgroundImage.startAnimation(Anim.CREATOR.animSet(s1, s2, s));

        showIconAnim(left);

    }

    /**
     * The arrow icon slides outward and fades over 150 ms, then fades back in over 50 ms, once.
     */
    private void showIconAnim(boolean left) {
        new Anim.AnimList(Anim.CREATOR.duration(150).animSet(
                Anim.CREATOR.linear().transHorzRel(0, left ? -0.8f : 0.8f),
                Anim.CREATOR.linear().alpha(1, 0)
        ), Anim.CREATOR.duration(50).alpha(0, 1)).setRepeat(false).start(mImage);
    }

    private void showClickAnim(boolean left) {
        new Anim.AnimList(
                Anim.CREATOR.duration(50).transHorzRel(0, left ? -0.2f : 0.2f),
                Anim.CREATOR.duration(50).transHorzRel(!left ? 0.2f : -0.2f, 0)
        ).setRepeat(false).start(mBackgroundImage);
        showIconAnim(left);
    }

    public void setListener(Listeners.OnValueChanged<Integer> listener) {
        mListener = listener;
    }
}
