package tenet.lib.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.Arrays;
import java.util.List;

/**
 * View animation helpers. CREATOR builds android.view.animation objects; its setters return a new
 * creator, so CREATOR itself always keeps the defaults.
 */
public abstract class Anim {
    public static final AnimCreator CREATOR = new AnimCreator();

    static final long DEF_DURATION = 300;

    public abstract void start(View v);

    public enum Dir {
        UP, DOWN, LEFT, RIGHT;

        public boolean isVert() {
            return this == UP || this == DOWN;
        }
    }

    /**
     * Corners of a FrameLayout, in the clockwise order FrameLayoutAnim moves through them.
     */
    public enum Corner {
        LEFT_TOP, RIGHT_TOP, RIGHT_BOTTOM, LEFT_BOTTOM;

        Corner next() {
            return values()[(ordinal() + 1) % values().length];
        }

        boolean isLeft() {
            return this == LEFT_TOP || this == LEFT_BOTTOM;
        }

        boolean isTop() {
            return this == LEFT_TOP || this == RIGHT_TOP;
        }
    }

    public static class AnimCreator {
        // -1: not set, DEF_DURATION is used and animSet leaves its parts alone.
        private long mDuration = -1;
        private Interpolator mInterpolator;
        private boolean mTopOrder;

        private AnimCreator copy() {
            AnimCreator c = new AnimCreator();
            c.mDuration = mDuration;
            c.mInterpolator = mInterpolator;
            c.mTopOrder = mTopOrder;
            return c;
        }

        public AnimCreator reset() {
            return new AnimCreator();
        }

        public AnimCreator duration(long ms) {
            AnimCreator c = copy();
            c.mDuration = ms;
            return c;
        }

        public AnimCreator setInterpolator(Interpolator interpolator) {
            AnimCreator c = copy();
            c.mInterpolator = interpolator;
            return c;
        }

        public AnimCreator linear() {
            return setInterpolator(new LinearInterpolator());
        }

        public AnimCreator linear(long ms) {
            return duration(ms).linear();
        }

        /**
         * The animated view is drawn above its siblings while the animation runs.
         */
        public AnimCreator topOrder() {
            AnimCreator c = copy();
            c.mTopOrder = true;
            return c;
        }

        private long getDuration() {
            return mDuration < 0 ? DEF_DURATION : mDuration;
        }

        private <A extends Animation> A apply(A a) {
            a.setDuration(getDuration());
            if (mInterpolator != null) a.setInterpolator(mInterpolator);
            if (mTopOrder) a.setZAdjustment(Animation.ZORDER_TOP);
            return a;
        }

        /**
         * Horizontal move in parts of the view's own width, e.g. 0 to -1 slides it out to the left.
         */
        public TranslateAnimation transHorzRel(float from, float to) {
            return apply(new TranslateAnimation(Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0));
        }

        public TranslateAnimation transVertRel(float from, float to) {
            return apply(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to));
        }

        public TranslateAnimation transHorzPixel(float from, float to) {
            return apply(new TranslateAnimation(from, to, 0, 0));
        }

        public TranslateAnimation transVertPixel(float from, float to) {
            return apply(new TranslateAnimation(0, 0, from, to));
        }

        /**
         * Horizontal scale about the view's centre; a negative scale mirrors it.
         */
        public ScaleAnimation scaleHorzRel(float from, float to) {
            return apply(new ScaleAnimation(from, to, 1, 1,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        }

        /**
         * Vertical scale about pivotY, in parts of the view's height (0 top, 1 bottom).
         */
        public ScaleAnimation scaleVertRel(float from, float to, float pivotY) {
            return apply(new ScaleAnimation(1, 1, from, to,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, pivotY));
        }

        public ScaleAnimation scaleCenterRel(float from, float to) {
            return apply(new ScaleAnimation(from, to, from, to,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        }

        public AlphaAnimation alpha(float from, float to) {
            return apply(new AlphaAnimation(from, to));
        }

        /**
         * The animations played together. A duration or interpolator set on this creator applies
         * to all of them; otherwise each keeps its own.
         */
        public AnimationSet animSet(Animation... list) {
            AnimationSet set = new AnimationSet(mInterpolator != null);
            for (Animation a : list) set.addAnimation(a);
            if (mDuration >= 0) set.setDuration(mDuration);
            if (mInterpolator != null) set.setInterpolator(mInterpolator);
            if (mTopOrder) set.setZAdjustment(Animation.ZORDER_TOP);
            return set;
        }

        /**
         * Animates an int property of the view given to start(): "alpha" (0..255 of full
         * opacity), "bg_alpha" (alpha of the background drawable) or "layout_width".
         */
        public IntViewAnim intAnim(String property, int from, int to) {
            return new IntViewAnim(property, from, to, getDuration(), mInterpolator);
        }

        /**
         * Resizes the view's layout width (LEFT, RIGHT) or height (UP, DOWN): LEFT and UP grow it
         * from 0 to value, RIGHT and DOWN shrink it from value to 0.
         */
        public IntViewAnim layoutSize(Dir dir, int value) {
            boolean grow = dir == Dir.LEFT || dir == Dir.UP;
            return new IntViewAnim(dir.isVert() ? IntViewAnim.LAYOUT_HEIGHT : IntViewAnim.LAYOUT_WIDTH,
                    grow ? 0 : value, grow ? value : 0, getDuration(), mInterpolator);
        }

        public SingleAnim single(Animation a) {
            return new SingleAnim(a);
        }
    }

    /**
     * Animates an int property of a view from one value to another.
     */
    public static class IntViewAnim extends Anim {
        static final String LAYOUT_WIDTH = "layout_width";
        static final String LAYOUT_HEIGHT = "layout_height";

        private final String mProperty;
        private final ValueAnimator mAnimator;
        private Runnable mOnEnd;

        IntViewAnim(String property, int from, int to, long duration, Interpolator interpolator) {
            mProperty = property;
            mAnimator = ValueAnimator.ofInt(from, to);
            mAnimator.setDuration(duration);
            if (interpolator != null) mAnimator.setInterpolator(interpolator);
        }

        public IntViewAnim setOnEnd(Runnable r) {
            mOnEnd = r;
            return this;
        }

        @Override
        public void start(final View v) {
            mAnimator.removeAllUpdateListeners();
            mAnimator.removeAllListeners();
            mAnimator.addUpdateListener(a -> setValue(v, (Integer) a.getAnimatedValue()));
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mOnEnd != null) mOnEnd.run();
                }
            });
            mAnimator.start();
        }

        private void setValue(View v, int value) {
            switch (mProperty) {
                case "alpha":
                    v.setAlpha(value / 255f);
                    break;
                case "bg_alpha":
                    v.getBackground().setAlpha(value);
                    break;
                case LAYOUT_WIDTH:
                case LAYOUT_HEIGHT:
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (LAYOUT_WIDTH.equals(mProperty)) lp.width = value;
                    else lp.height = value;
                    v.setLayoutParams(lp);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown property " + mProperty);
            }
        }
    }

    /**
     * Plays one animation; subclasses may override the listener methods.
     */
    public static class SingleAnim extends Anim implements Animation.AnimationListener {
        private final Animation mAnim;
        private Runnable mEndRunnable;

        public SingleAnim(Animation a) {
            mAnim = a;
            mAnim.setAnimationListener(this);
        }

        public SingleAnim endRunnable(Runnable r) {
            mEndRunnable = r;
            return this;
        }

        @Override
        public void start(View v) {
            v.startAnimation(mAnim);
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mEndRunnable != null) mEndRunnable.run();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Plays a sequence on one view: getNextAnimation gives the first animation (for null) and each
     * following one (for the one just ended), until it returns null or stop() is called.
     */
    public static abstract class MultiAnim extends Anim implements Animation.AnimationListener {
        private View mView;
        private Animation mCur;
        private boolean mPlay;
        // Counts the runs, so a step posted by an earlier run is dropped.
        private int mRun;

        protected abstract Animation getNextAnimation(Animation previous);

        void setAnimView(View v) {
            mView = v;
        }

        /**
         * Stops the current run and plays on v; null only stops.
         */
        @Override
        public void start(View v) {
            stop();
            mView = v;
            start();
        }

        public void start() {
            stop();
            if (mView == null) return;
            mPlay = true;
            mRun++;
            mCur = null;
            playNext();
        }

        public void stop() {
            mPlay = false;
            if (mCur != null) {
                mCur.setAnimationListener(null);
                if (mView != null && mView.getAnimation() == mCur) mView.clearAnimation();
                mCur = null;
            }
        }

        public boolean isPlay() {
            return mPlay;
        }

        private void playNext() {
            if (!mPlay || mView == null) return;
            Animation a = getNextAnimation(mCur);
            if (a == null) {
                mPlay = false;
                return;
            }
            mCur = a;
            a.setAnimationListener(this);
            mView.startAnimation(a);
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Posted: the view clears its animation after this callback returns.
            final int run = mRun;
            if (mPlay && mView != null) mView.post(() -> {
                if (run == mRun) playNext();
            });
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Plays the given animations in order. A list of several repeats until stop() unless
     * setRepeat(false); a single animation plays once.
     */
    public static class AnimList extends MultiAnim {
        private final List<Animation> mList;
        private boolean mRepeat;

        public AnimList(Animation... list) {
            mList = Arrays.asList(list);
            mRepeat = list.length > 1;
        }

        public AnimList setRepeat(boolean repeat) {
            mRepeat = repeat;
            return this;
        }

        public AnimList setView(View v) {
            setAnimView(v);
            return this;
        }

        public AnimList duration(long ms) {
            for (Animation a : mList) a.setDuration(ms);
            return this;
        }

        public AnimList setInterpolator(Interpolator interpolator) {
            for (Animation a : mList) a.setInterpolator(interpolator);
            return this;
        }

        public AnimList linear() {
            return setInterpolator(new LinearInterpolator());
        }

        protected int getAnimIndex(Animation a) {
            return mList.indexOf(a);
        }

        @Override
        protected Animation getNextAnimation(Animation previous) {
            int i = previous == null ? 0 : getAnimIndex(previous) + 1;
            if (i >= mList.size()) {
                if (!mRepeat) return null;
                i = 0;
            }
            return mList.isEmpty() ? null : mList.get(i);
        }
    }

    /**
     * Moves a child of a FrameLayout (gravity top-left, no margins) from corner to corner,
     * clockwise, keeping the margins from the edges.
     */
    public static class FrameLayoutAnim extends Anim {
        private static final long SIDE_DURATION = 10000;

        private View mView;
        private Corner mCorner = Corner.LEFT_TOP;
        private int mMarginX, mMarginY;

        /**
         * Stops the current run; null detaches the view.
         */
        public FrameLayoutAnim setView(View v) {
            if (mView != null) {
                mView.animate().cancel();
                mView.setTranslationX(0);
                mView.setTranslationY(0);
            }
            mView = v;
            return this;
        }

        public View getView() {
            return mView;
        }

        public FrameLayoutAnim setCorner(Corner corner) {
            mCorner = corner;
            return this;
        }

        public FrameLayoutAnim setMargins(int x, int y) {
            mMarginX = x;
            mMarginY = y;
            return this;
        }

        public void start() {
            if (mView == null) return;
            mView.setTranslationX(getX(mCorner));
            mView.setTranslationY(getY(mCorner));
            moveTo(mCorner.next());
        }

        /**
         * Moves v; null stops and detaches the current view.
         */
        @Override
        public void start(View v) {
            setView(v);
            start();
        }

        private void moveTo(Corner corner) {
            final View v = mView;
            v.animate().translationX(getX(corner)).translationY(getY(corner))
                    .setDuration(SIDE_DURATION).setInterpolator(new LinearInterpolator())
                    .withEndAction(() -> {
                        if (mView == v) {
                            mCorner = corner;
                            moveTo(corner.next());
                        }
                    });
        }

        private float getX(Corner c) {
            View parent = (View) mView.getParent();
            return c.isLeft() ? mMarginX : parent.getWidth() - mView.getWidth() - mMarginX;
        }

        private float getY(Corner c) {
            View parent = (View) mView.getParent();
            return c.isTop() ? mMarginY : parent.getHeight() - mView.getHeight() - mMarginY;
        }
    }
}
