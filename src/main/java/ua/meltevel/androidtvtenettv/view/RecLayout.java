/*
 * Builds a top-of-screen overlay inflated from rec_layout. It holds a recording indicator, a
 * clock, a title with an optional subtitle, and a close button. Everything starts hidden, and the
 * chainable show and set methods toggle each part. showClose also moves the clock so that it sits
 * beside the close button or against the right edge. attachToView adds the overlay at full size on
 * top of a FrameLayout parent.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tenet.lib.base.Anim;
import tenet.lib.base.utils.Utils;

import ua.meltevel.androidtvtenettv.R;

public class RecLayout extends RelativeLayout {

    /**
     * mShow records the last requested text state. The hide animation reads it so that a late
     * callback does not hide texts that were shown again in the meantime.
     */
    View mRec, mClock;
    boolean mShow = false;
    private final TextView mTitle;
    private final TextView mSubtitle;
    private final ImageView mClose;

    public RecLayout(Context context) {
        this(context, null);
    }

    public RecLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.rec_layout, this, true);
        mRec = findViewById(R.id.rec);
        mClock = findViewById(R.id.clock);
        mTitle = findViewById(R.id.mTitle);
        mSubtitle = findViewById(R.id.mSubtitle);
        mClose = findViewById(R.id.mClose);
        // Starts with the indicator, texts, clock and close button all hidden.
        showRec(false);
        showTexts(false, false);
        showClose(false);
    }

    public void setOnCloseListener(OnClickListener l) {
        mClose.setOnClickListener(l);
    }

    /**
     * Re-anchors the clock. With the close button it sits left of that button with an 8dp gap.
     * Without it, it is aligned to the parent's right edge with a 30dp inset.
     */
    public void showClose(boolean show) {
        mClose.setVisibility(show ? VISIBLE : GONE);
        LayoutParams lp = (LayoutParams) mClock.getLayoutParams();
        if (show) {
            lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.LEFT_OF, mClose.getId());
            lp.rightMargin = Utils.dpToPx(8);
        } else {
            lp.removeRule(RelativeLayout.LEFT_OF);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.rightMargin = Utils.dpToPx(30);
        }
    }

    /**
     * Builds a 250 ms linear vertical slide. Showing moves in from -0.7 of the view's height.
     * Hiding moves to -0.6 and then hides the texts at the end, but only if no show was requested
     * during the slide.
     */
    private Anim.MultiAnim getAnim(boolean show) {
        if (show) {
            return new Anim.AnimList(Anim.CREATOR.transVertRel(-0.7f, 0)).linear().duration(250);
        } else {
            return new Anim.AnimList(Anim.CREATOR.transVertRel(0, -0.6f)) {
                @Override
                public void onAnimationEnd(Animation a) {
                    if (!mShow) showTexts(false, false);
                }
            }.linear().duration(250);
        }

    }

    public RecLayout showRec(boolean show) {
        mRec.setVisibility(show ? VISIBLE : INVISIBLE);
        return this;
    }

    public RecLayout showTexts(boolean show) {
        return showTexts(show, true);
    }

    public RecLayout showClock(boolean show) {
        mClock.setVisibility(show ? VISIBLE : INVISIBLE);
        return this;
    }

    public RecLayout showTexts(boolean show, boolean anim) {
        mShow = show;
        // The subtitle line appears only when there is something to show and its text is not
        // empty. An empty subtitle collapses to GONE instead of leaving a blank row.
        boolean subTitle = show && mSubtitle.length() > 0;
        // The clock follows the text visibility, so showTexts overrides any earlier showClock
        // call.
        showClock(show);
        mSubtitle.setVisibility(subTitle ? VISIBLE : GONE);
        mTitle.setVisibility(show ? VISIBLE : GONE);
        return this;
    }

    public RecLayout setTitle(CharSequence title) {
        mTitle.setText(title);
        return this;
    }

    public RecLayout setSubtitle(CharSequence subtitle) {
        mSubtitle.setText(subtitle);
        return this;
    }

    public RecLayout attachToView(View view) {
        // Only FrameLayout parents are accepted, because the overlay is added with FrameLayout
        // parameters.
        if (!(view instanceof FrameLayout)) throw new IllegalArgumentException("parent must be FrameLayout!");

        // -1 is MATCH_PARENT for both sides, so the overlay covers the parent and is anchored
        // top-left.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
        lp.gravity = Gravity.TOP|Gravity.LEFT;
        ((FrameLayout)view).addView(this, lp);
        return this;
    }
}
