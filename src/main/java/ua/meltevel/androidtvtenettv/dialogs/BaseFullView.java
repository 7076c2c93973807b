/*
 * Provides a base full-screen view that inflates a shared layout with title, subtitle, info text,
 * an error line, images, and a right-side container. show wraps the view in a DialogFullScreen,
 * and dismiss closes it and forgets it. Setters return the concrete subclass through getThis, so
 * calls can be chained. A handler message closes the dialog after a delay set by setAutoclose, and
 * back presses can be taken by subclasses before the input method sees them.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tenet.lib.base.Anim;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;

/**
 * IMPL is the concrete subclass type, so chained setters return that type instead of BaseFullView.
 */
public abstract class BaseFullView<IMPL extends BaseFullView> extends FrameLayout {
  private static final int MSG_AUTOCLOSE = 1;
  final TextView mTitle;
  final TextView mSubtitle;
  protected final TextView mInfo;
  final LinearLayout mTextsContainer;
  private final LinearLayout mRightViewContainer;
  private final ImageView mBackgroundImage;
  private final ImageView mImage;
  private final View mGradientBackground;
  private final TextView mErrorText;
  /**
   * Messages are passed to onHandlerMessage, so handling lives in an overridable method rather
   * than in the anonymous class.
   */
  Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      onHandlerMessage(msg);
    }
  };
  private DialogFullScreen mDialog;

  public BaseFullView(Context context) {
    this(context, null);
  }

  public BaseFullView(Context context, AttributeSet attrs) {
    // The attrs argument is not passed to FrameLayout, so XML attributes do not apply to this
    // view.
    super(context);
    LayoutInflater.from(context).inflate(R.layout.full_dlg_layout, this, true);

    mTitle = findViewById(R.id.mTitle);
    mSubtitle = findViewById(R.id.mSubtitle);
    mInfo = findViewById(R.id.mInfo);
    mRightViewContainer = findViewById(R.id.mRightViewContainer);
    mBackgroundImage = findViewById(R.id.mBackgroundImage);
    mTextsContainer = findViewById(R.id.mTextsContainer);
    mImage = findViewById(R.id.mImage);
    mGradientBackground = findViewById(R.id.mGradientBackground);
    mErrorText = findViewById(R.id.mErrorText);

    // Starts with the image hidden and the error line invisible until a subclass sets them.
    setDrawable(0);
    setError(null);
  }

  void onHandlerMessage(Message msg) {
    if (msg.what == MSG_AUTOCLOSE) {
      // The delayed close runs only if the dialog is still showing, so a dialog closed by hand is
      // left alone.
      if (BaseFullView.this.isDialogShown()) {
        BaseFullView.this.dismiss();
      }
    }
  }

  public TextView getTitleView() {
    return mTitle;
  }

  public IMPL setTitle(CharSequence title) {
    mTitle.setText(title);
    return getThis();
  }

  public IMPL setMessage(CharSequence text) {
    mSubtitle.setText(text);
    return getThis();
  }

  public LinearLayout getRightViewContainer() {
    return mRightViewContainer;
  }

  public IMPL setRightViewCentered(View v) {
    mRightViewContainer.removeAllViews();
    mRightViewContainer.setGravity(Gravity.CENTER);
    mRightViewContainer.addView(v);
    return getThis();
  }

  public IMPL show() {
    // Each call wraps this view in a new DialogFullScreen and keeps it as the current dialog.
    DialogFullScreen d = new DialogFullScreen(getContext(), this);
    d.show();
    mDialog = d;
    return getThis();
  }

  public void dismiss() {
    if (mDialog != null) {
      mDialog.dismiss();
      // Cleared so isDialogShown returns false and a second dismiss does nothing.
      mDialog = null;
    }
  }

  public IMPL setDrawable(int res) {
    mImage.setVisibility(res == 0 ? GONE : VISIBLE);
    if (res != 0)
      mImage.setImageResource(res);
    return getThis();
  }

  public IMPL setDrawable(Drawable drawable) {
    mImage.setVisibility(drawable == null ? GONE : VISIBLE);
    if (drawable != null)
      mImage.setImageDrawable(drawable);
    return getThis();
  }

  /**
   * Splits the row between the two containers: value 0.3 gives the right side weight 0.3 and the
   * texts 0.7.
   */
  public IMPL setRightViewPercent(float value) {
    LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) mRightViewContainer.getLayoutParams();
    lp1.weight = value;

    LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) mTextsContainer.getLayoutParams();
    lp2.weight = 1 - value;

    return getThis();
  }

  public DialogFullScreen getDialog() {
    return mDialog;
  }

  public boolean isDialogShown() {
    return getDialog() != null && getDialog().isShowing();
  }

  public IMPL setAutoclose(long duration) {
    // Any pending close is cancelled first; a duration of 0 or less only cancels it.
    mHandler.removeMessages(MSG_AUTOCLOSE);
    if (duration > 0)
      mHandler.sendEmptyMessageDelayed(MSG_AUTOCLOSE, duration);
    return getThis();
  }

  public IMPL setBackgroundImage(int resId) {
    if (resId == 0)
      mBackgroundImage.setImageDrawable(null);
    else
      mBackgroundImage.setImageResource(resId);
    return getThis();
  }

  public IMPL setError(int resId) {
    // Resource id 0 maps to null, which hides the error line.
    return setError(resId == 0 ? null : App.str(resId));
  }

  public IMPL setError(CharSequence str) {
    // INVISIBLE rather than GONE keeps the error line's space, so showing an error does not shift
    // the layout.
    mErrorText.setVisibility(TextUtils.isEmpty(str) ? INVISIBLE : VISIBLE);
    mErrorText.setText(str);
    return getThis();
  }

  public IMPL setTitle(int resId) {
    mTitle.setText(App.str(resId));
    return getThis();
  }

  public IMPL setTextsGravity(int gravity) {
    mTextsContainer.setGravity(gravity);
    return getThis();
  }

  @Override
  public boolean dispatchKeyEventPreIme(KeyEvent event) {
    // Checked before the input method handles keys, so a subclass whose interceptKeyBack returns
    // true takes the back press even while a keyboard is open.
    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK && interceptKeyBack())
      return true;
    return super.dispatchKeyEventPreIme(event);
  }

  public Activity getActivity() {
    // Assumes the view was made with an Activity context; any other context fails this cast.
    return (Activity) getContext();
  }

  @SuppressWarnings("unchecked")
  IMPL getThis() {
    return (IMPL) this;
  }

  boolean interceptKeyBack() {
    return false;
  }

  public void launchStartAnim() {
    // Over 200 ms, the texts slide in from one width to the left and the right container from one
    // width to the right.
    mTextsContainer.startAnimation(Anim.CREATOR.duration(200).linear().transHorzRel(-1f, 0f));
    mRightViewContainer.startAnimation(Anim.CREATOR.duration(200).linear().transHorzRel(1f, 0f));
  }
}
