/*
 * Shows a full-screen radio backdrop: an audio visualizer, a round station logo in the centre, a
 * clock and a hidden settings panel. setMedia stores the controller and its current station. When
 * the player reports that it is attached or playing, onVideoEvent links the visualizer to the
 * controller's player. On playback start it also calls setViews, which applies the clock and logo
 * preferences. The preference flags are read again whenever radio settings change or the player
 * controls are hidden. The listeners are registered while the view is attached to a window and
 * unregistered on detach.
 */
package ua.meltevel.androidtvtenettv.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pheelicks.visualizer.VisualizerView;
import com.pheelicks.visualizer.renderer.BarGraphRenderer;
import com.pheelicks.visualizer.renderer.CircleBarRenderer;
import com.pheelicks.visualizer.renderer.CircleRenderer;
import com.pheelicks.visualizer.renderer.LineRenderer;
import com.pheelicks.visualizer.renderer.Renderer;

import tenet.lib.base.Anim;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.MediaEventListener;
import tenet.lib.tv.types.Radio;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.GlobListeners;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.card_items.RadioItems;
import ua.meltevel.androidtvtenettv.controller.RadioController;

public class RadioView extends FrameLayout implements GlobListeners.OnRadioSettingsChange, MediaEventListener {

    /**
     * Circle-crop options shared by every logo load, so the bitmap reaches the logo target already
     * round.
     */
    public static RequestOptions LOGO_OPTIONS = new RequestOptions().circleCrop();

    VisualizerView mVisualizer;
    ImageView mImage;
    TimeView mTimeView;
    FrameLayout mSettingsLayout;
    Radio mCurRadio;
    /**
     * Set to 30dp in init. It is the inset of the clock from its corner, in both the static and
     * the animated placement.
     */
    int mLogoMargin;
    /**
     * Moves the clock around the screen when the clock preference is ANIMATED. setView(null)
     * detaches it.
     */
    Anim.FrameLayoutAnim mTimeAnim = new Anim.FrameLayoutAnim();
    private RadioController mController;
    /**
     * Logo animation cycle. getNextAnimation returns mAnim1 first (when a is null) and after
     * mAnim1. It returns mAnim2 only after mAnim1, so the two loaded animations alternate.
     */
    Anim.MultiAnim mImageAnim = new Anim.MultiAnim() {
        Animation mAnim1 = AnimationUtils.loadAnimation(App.get(), R.anim.do_transparent);
        Animation mAnim2 = AnimationUtils.loadAnimation(App.get(), R.anim.from_transparent);

        @Override
        protected Animation getNextAnimation(Animation a) {
            if (a != null && a != mAnim2) {
                return mAnim2;
            }
            return mAnim1;
        }
    };

    public RadioView(@NonNull Context context) {
        super(context);
        init();
    }

    /**
     * Builds the children in z-order: the visualizer at the bottom, then the 120dp centred logo,
     * the clock and the settings panel on top.
     */
    private void init() {
        mLogoMargin = Utils.dpToPx(30);

        addView(mVisualizer = new VisualizerView(getContext()));
        mImage = new ImageView(getContext());
        LayoutParams lp = new LayoutParams(Utils.dpToPx(120), Utils.dpToPx(120));
        lp.gravity = Gravity.CENTER;
        addView(mImage, lp);

        mTimeView = new TimeView(getContext());
        mTimeView.setTextSize(48);
        mTimeView.setTypeface(Typeface.DEFAULT_BOLD);
        // -2 is WRAP_CONTENT for both sides. Gravity and margins are filled in later by setViews.
        lp = new LayoutParams(-2, -2);

        addView(mTimeView, lp);
        mSettingsLayout = new FrameLayout(getContext());
        lp = new LayoutParams(Utils.dpToPx(700), Utils.dpToPx(400));
        lp.gravity = Gravity.CENTER;
        addView(mSettingsLayout, lp);

        // The settings panel starts hidden. showSettings and hideSettings only toggle its
        // visibility.
        mSettingsLayout.setVisibility(View.INVISIBLE);
    }

    Renderer createCircleBarRenderer() {
        Paint p = new Paint();
        p.setStrokeWidth(8);
        p.setAntiAlias(true);
        // LIGHTEN keeps the lighter of the bar colour and what is already drawn. Where the bars
        // overlap a second renderer in the combined modes, the brighter pixel wins.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
        p.setColor(Color.argb(255, 222, 92, 143));
        return new CircleBarRenderer(p, 32, true)
                .setSize(150);
    }

    Renderer createLineRenderer() {
        Paint p = new Paint();
        p.setStrokeWidth(1);
        p.setAntiAlias(true);
        p.setColor(Color.argb(88, 0, 128, 255));

        Paint lineFlashPaint = new Paint();
        lineFlashPaint.setStrokeWidth(5);
        lineFlashPaint.setAntiAlias(true);
        lineFlashPaint.setColor(Color.argb(188, 255, 255, 255));
        return new LineRenderer(p, lineFlashPaint, true);
    }

    Renderer createBarGraphsRenderer() {
        Paint p = new Paint();
        p.setStrokeWidth(10);
        p.setAntiAlias(true);
        p.setColor(Color.argb(200, 56, 138, 252));
        return new BarGraphRenderer(5, p, false)
                .setSize(50);
    }

    Renderer createCircleRenderer() {
        Paint p = new Paint();
        p.setStrokeWidth(3);
        p.setAntiAlias(true);
        p.setColor(Color.argb(255, 222, 92, 143));
        return new CircleRenderer(p, true);
    }

    public void setMedia(RadioController controller) {
        // Renderers are added only when RECORD_AUDIO has been granted, because Android's audio
        // Visualizer needs that permission. Without it the visualizer stays empty, but the
        // controller and station are still stored.
        if (ContextCompat.checkSelfPermission(controller.getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            setRenderers();
        }
        mController = controller;
        mCurRadio = controller.getCurItem();
        // Clears any logo from the previous station. A new one is loaded only when setViews runs,
        // for example on playback start.
        clearImage();
    }

    /**
     * Reapplies the clock and logo preferences. It is safe to call repeatedly: the logo is cleared
     * and reloaded, and the clock layout is rewritten each time.
     */
    void setViews() {
        RadioItems.Show clock = App.prefs().showRadioClock();
        RadioItems.Show logo = App.prefs().showRadioLogo();
        mTimeView.setVisibility(clock == RadioItems.Show.DISABLED ? INVISIBLE : VISIBLE);

        clearImage();
        // The logo is fetched only for a known station with a visible logo setting. The bitmap
        // arrives asynchronously in mLogoTarget.
        if (mCurRadio != null && logo.isVisible()) {
            Glide.with(getContext())
                    .asBitmap()
                    .apply(LOGO_OPTIONS)
                    .load(mCurRadio.getImageUrl())
                    .into(mLogoTarget);
        }

        // A hidden clock is detached from the corner animation so that the animation no longer
        // moves it.
        if (mTimeView.getVisibility() != VISIBLE) {
            mTimeAnim.setView(null);
        } else {
            LayoutParams lp = (LayoutParams) mTimeView.getLayoutParams();
            // Animated mode resets the clock to the top-left with zero margins, which is the
            // origin that mTimeAnim moves from.
            if (clock == RadioItems.Show.ANIMATED) {
                lp.leftMargin = 0;
                lp.topMargin = 0;
                lp.gravity = Gravity.TOP|Gravity.LEFT;

                // Only attaches and starts the animation when the clock is not already attached. A
                // repeated setViews call therefore does not restart it.
                if (mTimeAnim.getView() != mTimeView) {
                    mTimeAnim.setView(mTimeView);
                    // The corner animation starts 1000 ms after attachment, with the 30dp logo
                    // margin as its inset.
                    mTimeView.postDelayed(()-> {
                        mTimeAnim.setCorner(Anim.Corner.LEFT_TOP).setMargins(mLogoMargin, mLogoMargin).start();
                    }, 1000);
                }
            } else {
                // Static mode detaches the animation and pins the clock to the bottom-right
                // corner, 30dp from each edge.
                mTimeAnim.setView(null);
                lp.rightMargin = mLogoMargin;
                lp.bottomMargin = mLogoMargin;
                lp.gravity = Gravity.RIGHT|Gravity.BOTTOM;
            }
            mTimeView.setLayoutParams(lp);
        }
    }

    private void clearImage() {
        mImage.clearAnimation();
        mImage.setVisibility(INVISIBLE);
        mImage.setImageBitmap(null);
    }

    /**
     * Receives the round logo bitmap. The logo preference is read here, not when the load starts,
     * so the animation choice matches the setting at arrival time.
     */
    SimpleTarget<Bitmap> mLogoTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            mImage.setImageBitmap(resource);
            RadioItems.Show logo = App.prefs().showRadioLogo();
            mImage.setVisibility(VISIBLE);
            if (logo == RadioItems.Show.ANIMATED) {
                mImageAnim.start(mImage);
            } else {
                // Passing null to start stops the fade cycle for a logo that should stay still.
                mImageAnim.start(null);
            }
        }
    };

    public void release() {
        mVisualizer.release();
    }

    public void hideSettings() {
        if (isSettingsShown()) mSettingsLayout.setVisibility(INVISIBLE);
    }

    public void showSettings(FragmentActivity a) {
        mSettingsLayout.setVisibility(VISIBLE);
    }

    public boolean isSettingsShown() {
        return mSettingsLayout.getVisibility() == VISIBLE;
    }

    /**
     * Clears first, so a repeated call replaces the renderers instead of stacking them. The two
     * combined modes add two renderers, which are drawn over each other.
     */
    void setRenderers() {
        mVisualizer.clearRenderers();
        switch (App.prefs().getRadioVisType()) {
            case LINES:
                mVisualizer.addRenderer(createLineRenderer());
                break;
            case CIRCLE:
                mVisualizer.addRenderer(createCircleRenderer());
                break;
            case BAR_GRAPH:
                mVisualizer.addRenderer(createBarGraphsRenderer());
                break;
            case CIRCLE_BAR:
                mVisualizer.addRenderer(createCircleBarRenderer());
                break;
            case CIRCLE_AND_CIRCLE_BAR:
                mVisualizer.addRenderer(createCircleRenderer());
                mVisualizer.addRenderer(createCircleBarRenderer());
                break;
            case BAR_GRAPH_AND_CIRCLE_BAR:
                mVisualizer.addRenderer(createBarGraphsRenderer());
                mVisualizer.addRenderer(createCircleBarRenderer());
                break;
        }
    }

    /**
     * Rebuilds the renderers and stops the clock animation before setViews, so the new clock mode
     * starts from a stopped state.
     */
    @Override
    public void onRadioVisualSettingsChange() {
        setRenderers();
        mTimeAnim.start(null);
        mTimeView.clearAnimation();
        setViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Mirrors the registrations in onAttachedToWindow, so a detached view receives neither
        // player events nor settings changes.
        LISTENERS.unregisterListener(this);
        App.listeners().radioSettingsChange.unregisterListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        LISTENERS.registerListener(this);
        App.listeners().radioSettingsChange.registerListener(this);
        super.onAttachedToWindow();
    }

    public boolean onDpadEvent(int key) {
        return false;
    }

    /**
     * While the player controls are shown the clock is hidden. Hiding the controls restores the
     * clock and logo through setViews.
     */
    public void onShowController(boolean show) {
        if (show) {
            mTimeView.setVisibility(INVISIBLE);
        } else {
            setViews();
        }
    }

    @Override
    public void onVideoEvent(int event, Object what, Object extra, Object data) {
        // 1: playback started, 16384: player attached
        if (event == 1 || event == 16384) {
            if (mController != null) {
                // Connects the visualizer to the controller's player. This is skipped until
                // setMedia has supplied a controller.
                mVisualizer.link(mController.extPlayer());
            }
            if (event == 1) setViews();
        }
    }
}
