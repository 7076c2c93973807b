/*
 * Base dialog that hosts one content view in a transparent window without a dim layer. Phones get
 * the app dialog theme; other devices get a full-screen, no-title theme. show and dismiss both
 * notify App.listeners().fullScreenDialogChange. An optional auto-close timer runs on a lazily
 * created handler and restarts on every key event. An optional close animation plays before the
 * real dismissal. A back-press hook can consume the back key.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;

import androidx.annotation.NonNull;

import tenet.lib.base.Anim;
import tenet.lib.base.MyLog;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;

public class DialogFullScreen extends Dialog {
    /**
     * Package-private so subclasses such as MenuDlg read it directly.
     */
    View mContentView;
    private DlgHandler mHandler;
    private Anim.IntViewAnim mCloseAnim;
    private OnActionClick.OnBackPress onBackPress;
    /**
     * 0 means key events do not restart any timer.
     */
    private long mAutocloseMillis = 0;
    private static final int MSG_AUTOCLOSE = 1;

    public DialogFullScreen(Context context) {
        super(context, App.isPhone() ? R.style.DialogTheme : android.R.style.Theme_NoTitleBar_Fullscreen);

        // Transparent background plus the cleared dim flag keep the content behind the dialog
        // visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x0));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public DialogFullScreen(Context context, View contentView, boolean fullscreen) {
        this(context, contentView);
        // Reads the layout params assigned while setContentView ran.
        if (fullscreen)
            contentView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public DialogFullScreen(Context context, View contentView) {
        this(context);
        setContentView(contentView);
    }

    public DialogFullScreen(View contentView) {
        this(contentView.getContext(), contentView);
    }

    @Override
    public void setContentView(@NonNull View view, ViewGroup.LayoutParams params) {
        mContentView = view;
        // The caller's params are ignored: width is always MATCH_PARENT and height is always
        // WRAP_CONTENT.
        super.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setContentView(@NonNull View view) {
        mContentView = view;
        super.setContentView(view);
    }

    @Override
    public void show() {
        super.show();
        App.listeners().fullScreenDialogChange.notifyChange(this);
    }

    public View getContentView() {
        return mContentView;
    }

    public <T extends View> T getContent() {
        // Unchecked cast; a wrong type parameter fails with ClassCastException at the caller's
        // assignment.
        return (T) mContentView;
    }

    public DialogFullScreen setOnDismiss(OnDismissListener onDismiss) {
        setOnDismissListener(onDismiss);
        return this;
    }

    public DialogFullScreen animateResize(Anim.Dir hv, int value, long duration) {
        Anim.CREATOR.duration(duration).layoutSize(hv, value).start(mContentView);
        return this;
    }

    public DialogFullScreen animateMove(Anim.Dir from, long duration) {
        // Translation is relative to the view's own size; UP and LEFT start one size off-edge (-1)
        // and end in place (0).
        TranslateAnimation anim = from.isVert() ? Anim.CREATOR.duration(duration).transVertRel(from == Anim.Dir.UP ? -1f : 0f, from == Anim.Dir.UP ? 0f : -1f) :
                Anim.CREATOR.duration(duration).transHorzRel(from == Anim.Dir.LEFT ? -1f : 0f, from == Anim.Dir.LEFT ? 0f : -1f);
        mContentView.startAnimation(anim);
        return this;
    }

    public DialogFullScreen setAutoclose(long milliseconds) {
        mAutocloseMillis = milliseconds;
        // Removing the pending message first means a repeated call restarts the timer instead of
        // stacking several closes.
        getHandler().removeMessages(MSG_AUTOCLOSE);
        getHandler().sendEmptyMessageDelayed(MSG_AUTOCLOSE, milliseconds);
        return this;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key restarts the countdown, so the dialog closes after mAutocloseMillis of
        // inactivity (5000 → 5 s after the last key).
        if (mAutocloseMillis > 0)
            setAutoclose(mAutocloseMillis);
        // The content view handles keys first; only unhandled keys reach the Dialog default
        // handling.
        return mContentView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    public static DialogFullScreen show(View view) {
        DialogFullScreen dlg = new DialogFullScreen(view);
        dlg.show();
        return dlg;
    }

    public static DialogFullScreen show(View view, int width, int height) {
        DialogFullScreen dlg = new DialogFullScreen(view);
        view.getLayoutParams().width = width;
        view.getLayoutParams().height = height;
        dlg.show();
        return dlg;
    }

    public void setOnBackPress(OnActionClick.OnBackPress onBackPress) {
        this.onBackPress = onBackPress;
    }

    @Override
    public void onBackPressed() {
        // The hook returns true to consume the back press; null or false falls back to normal
        // dismissal.
        if (onBackPress == null || !onBackPress.onBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    public void dismiss() {
        // The first call starts the animation and nulls the field, so the end callback's second
        // dismiss() takes the else branch; without nulling, it would loop.
        if (mCloseAnim != null) {
            mCloseAnim.setOnEnd(this::dismiss).start(mContentView);
            mCloseAnim = null;
        } else {
            // Errors from the platform dismiss are logged and swallowed, so listeners are still
            // notified.
            try {
                super.dismiss();
            } catch (Throwable err) {
                MyLog.err(err);
            }
            App.listeners().fullScreenDialogChange.notifyChange(this);
            // Detaches the handler, so an auto-close message still queued after dismissal calls
            // nothing.
            if (mHandler != null)
                mHandler.mDlg = null;
        }
    }

    protected DlgHandler getHandler() {
        // Created on first use; the no-arg Handler binds to the looper of the calling thread.
        if (mHandler == null)
            mHandler = new DlgHandler(this);
        return mHandler;
    }

    /**
     * Only MSG_AUTOCLOSE is handled; other codes are ignored.
     */
    protected void onHandlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_AUTOCLOSE:
                dismiss();
                break;
        }
    }

    public DialogFullScreen setCloseAnim(Anim.IntViewAnim anim) {
        mCloseAnim = anim;
        return this;
    }

    private static class DlgHandler extends Handler {
        private DialogFullScreen mDlg;

        DlgHandler(DialogFullScreen dlg) {
            mDlg = dlg;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mDlg != null)
                mDlg.onHandlerMessage(msg);
        }
    }


}
