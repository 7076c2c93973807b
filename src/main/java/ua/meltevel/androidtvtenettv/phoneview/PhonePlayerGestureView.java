/*
 * Touch layer over the player that turns taps, double taps and flings into player actions through
 * a BaseController. A touch area stacked above a PhoneGestureSeekView feeds a GestureDetector. A
 * double tap opens seeking on the tapped half, and a single tap either keeps seeking or toggles
 * the controls overlay. Long horizontal flings move to the next or previous item. setController
 * must come first, because the handlers dereference the controller; it also attaches the cast
 * panel and a layout listener.
 */
package ua.meltevel.androidtvtenettv.phoneview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.leanback.media.PlaybackGlueHost;

import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.Utils;
import tenet.lib.base.utils.ViewUtils;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.controller.BaseController;
import ua.meltevel.androidtvtenettv.view.PhoneGestureSeekView;
import ua.meltevel.androidtvtenettv.view.SeekBarView;

public class PhonePlayerGestureView extends FrameLayout {

	private final FrameLayout mTouchArea;
	/**
	 * A fling counts only if it travels more than 250dp along its main axis; the velocity floor is
	 * in pixels per second, as GestureDetector reports it.
	 */
	private static final int SWIPE_THRESHOLD = Utils.dpToPx(250);
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;
	private final PhoneGestureSeekView mSeek;

	private PhonePlayerExtraPanel mPhonePanel;


	public PhonePlayerGestureView(Context context) {
		this(context, null);
	}


	public PhonePlayerGestureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Listeners.createViewListeners(this)
				.register(App.listeners().playerShowController, (Listeners.OnValueChanged<Boolean>) this::onShowController)
		;

		mSeek = new PhoneGestureSeekView(context);
		mSeek.setListener(this::onSeekSeconds);

		mTouchArea = new FrameLayout(context);
		addView(mSeek);
		// Added after the seek view, so it lies on top and gets touches first.
		addView(mTouchArea);

		mGestureDetector = new GestureDetector(context, createGestureListener());
		mOnTouchListener = (v, event) -> mGestureDetector.onTouchEvent(event);
		// Being clickable, the area consumes ACTION_DOWN even when the detector returns false, so
		// the rest of the gesture still reaches this listener for double-tap and fling detection.
		mTouchArea.setClickable(true);
		mTouchArea.setOnTouchListener(mOnTouchListener);
	}

	private void onOsdUiChanged() {
		if (mController != null)
			setTouchArea(mController.isControllerShown());
	}


	private void onSeekSeconds(Integer seekSeconds) {
		if (mController != null)
			mController.seekSeconds(seekSeconds, false);
	}


	GestureDetector mGestureDetector;
	private final OnTouchListener mOnTouchListener;

	GestureDetector.OnGestureListener createGestureListener() {
		return new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// getWidth is the outer view's width; in a 1080px-wide view, a tap at x=400 counts
				// as left.
				boolean is_left = (int) e.getX() < getWidth() / 2;
				return PhonePlayerGestureView.this.onDoubleTap(is_left);
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
				boolean is_left = (int) event.getX() < getWidth() / 2;
				return PhonePlayerGestureView.this.onSingleTap(is_left);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean result = false;
				try {
					float diffY = e2.getY() - e1.getY();
					float diffX = e2.getX() - e1.getX();
					// The larger displacement picks the axis. For example, dx=-800 and dy=100 is
					// horizontal; with 250dp at 750px and velocityX=-2000, it becomes a LEFT
					// swipe, meaning the previous item.
					if (Math.abs(diffX) > Math.abs(diffY)) {
						if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
							if (diffX > 0) {
								result = onSwipe(Direction.RIGHT);
							} else {
								result = onSwipe(Direction.LEFT);
							}
						}
					} else {
						if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
							if (diffY > 0) {
								result = onSwipe(Direction.BOTTOM);
							} else {
								result = onSwipe(Direction.TOP);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
		};
	}

	private boolean onSingleTap(boolean isLeft) {
		// While the seek view is in seek mode, single taps add seek steps on the tapped side
		// instead of toggling the overlay.
		boolean is_seek_wnd = mSeek.isSeekMode();
		if (is_seek_wnd)
			mSeek.show(isLeft, mController);
		else {
			PlaybackGlueHost host = mController.getHost();
			if (host.isControlsOverlayVisible()) {
				host.hideControlsOverlay(true);
			} else {
				host.showControlsOverlay(true);
			}
		}
		return true;
	}

	private boolean onDoubleTap(boolean isLeft) {
		mSeek.show(isLeft, mController);
		return true;
	}

	public boolean onSwipe(Direction direction) {
		switch (direction) {
			case LEFT:
				mController.goNextPrevious(false);
				return true;
			// Vertical swipes are recognised but do nothing and return false.
			case BOTTOM:
				break;
			case TOP:
				break;
			case RIGHT:
				mController.goNextPrevious(true);
				return true;
		}
		return false;
	}


	public enum Direction {LEFT, TOP, RIGHT, BOTTOM;}

	private void onShowController(Boolean show) {
		setTouchArea(show);
	}

	private void setTouchArea(boolean show) {
		// When the controls are shown, the top margin is 48dp and the bottom margin is the
		// parent's height minus the top of the visible SeekBarView, or of controls_dock if there
		// is none. For example, a 1000px parent with the bar at 800px gives 200px, so taps on the
		// controls reach them. When hidden, both margins are 0.
		FrameLayout.LayoutParams lp = (LayoutParams) mTouchArea.getLayoutParams();
		lp.topMargin = show ? Utils.dpToPx(48) : 0;
		ViewGroup viewsParent = mController.getViewsParent();
		int h = 0;
		if (show) {
			h = viewsParent.getHeight();
			View bld = ViewUtils.findViewByClass(viewsParent, SeekBarView.class, false);
			if (bld == null || bld.getVisibility() != VISIBLE)
				bld = viewsParent.findViewById(R.id.controls_dock);
			if (bld != null)
				h -= bld.getTop();
		}
		lp.bottomMargin = h;
		mTouchArea.setLayoutParams(lp);

		if (mPhonePanel != null)
			mPhonePanel.setVisibility(!show ? INVISIBLE : VISIBLE);

	}


	private BaseController mController;

	public PhonePlayerGestureView setController(BaseController controller) {
		mController = controller;
		mPhonePanel = new PhonePlayerExtraPanel(getContext());
		// Added last, the panel is drawn above the touch area, so its cast button stays tappable.
		mPhonePanel.setController(mController).attach(this);
		mController.getViewsParent().getViewTreeObserver().addOnGlobalLayoutListener(mOnViewsLayoutListener);
		// Starts with the controls treated as hidden: a full-size touch area and an invisible cast
		// panel.
		onShowController(false);
		return this;
	}

	ViewTreeObserver.OnGlobalLayoutListener mOnViewsLayoutListener = this::onControllerGlobalLayout;
	/**
	 * -1 never matches a real height, so the first global layout always recomputes the touch area;
	 * later layouts do so only when the height changes.
	 */
	private int mViewsHeight = -1;

	private void onControllerGlobalLayout() {
		if (mController != null)
			if (mController.getViewsParent().getHeight() != mViewsHeight) {
				mViewsHeight = mController.getViewsParent().getHeight();
				setTouchArea(mController.isControllerShown());
			}
	}
}
