/*
 * Builds the content of an AlertDialog: a vertical column holding an error line and any views the
 * caller adds, with a progress layer on top of it. The call order is createBuilder, then buttons
 * and addChilds, then show. Buttons are registered on the builder with empty listeners. After
 * showing, each visible button's click listener is replaced, so it runs its stored Runnable or,
 * when none was given, dismisses the dialog. Index-based getters skip the error line at position 0
 * of the column.
 */
package ua.meltevel.androidtvtenettv.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import tenet.lib.base.utils.Utils;
import tenet.lib.base.utils.ViewUtils;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;

public class DialogView extends FrameLayout
{
    LinearLayout            mLinearLayout;
    TextView                mError;
    View                    mProgress;
    AlertDialog.Builder     mBuilder;
    /**
     * Keyed by the platform ids button1, button2 and button3 (positive, negative, neutral); a null
     * value makes that button just dismiss.
     */
    HashMap<Integer, Runnable> mClickListeners = new HashMap<>();
    private AlertDialog     mDialog;

    public DialogView(Context context) {
        super(context);
        init();
    }

    public DialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        mLinearLayout = new LinearLayout(getContext());
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        int px32 = Utils.dpToPx(32);
        mLinearLayout.setPadding(px32, 0, px32, 0);
        addView(mLinearLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The error line is always child 0 of the column, so getText, getCustomView and
        // getEmptyTextIndex shift caller indexes by one.
        mError = (TextView) inflater.inflate(R.layout.error_view, this, false);

        mLinearLayout.addView(mError);

        View progress = inflater.inflate(R.layout.progress_layout, this, false);
        mProgress = progress.findViewById(R.id.loadProgress);
        mProgress.setBackgroundColor(Color.TRANSPARENT);
        // Added after the column so it draws over it; its transparent background lets the dialog
        // content show through.
        addView(progress, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setError(null);
    }

    public void setError(CharSequence err) {
        // With a null argument the line still gets the bad-auth text but turns INVISIBLE, keeping
        // its height so later errors do not resize the dialog.
        mError.setText(err == null ? App.str(R.string.err_bad_auth) : err);
        mError.setVisibility(err == null ? INVISIBLE : VISIBLE);
    }

    public void setLoad(boolean show) {
        // Starting a load also hides any error shown earlier.
        if(show) setError(null);
        mProgress.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    @Override
    protected android.view.ViewGroup.LayoutParams generateLayoutParams(
            android.view.ViewGroup.LayoutParams p)
    {
        return super.generateLayoutParams(p);
    }

    public AlertDialog.Builder createBuilder() {
        // Detached first so the view can be placed in a new dialog; a view that still has a parent
        // cannot be added to another one.
        ViewUtils.removeFromParent(this);
        mBuilder = new AlertDialog.Builder(getContext())
                .setView(this);
        return mBuilder;
    }

    public void show() {
        // Needs createBuilder to have run first, since mBuilder is created only there.
        mDialog = mBuilder.show();
        prepareShow();
    }

    public void dismiss() {
        if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();
    }

    void setDialogButtonClick(View button) {
        // Missing or hidden buttons are skipped. Setting a listener directly on the button
        // replaces the dialog's own click handling, which would otherwise dismiss after every
        // press.
        if(button != null && button.getVisibility() == VISIBLE) button.setOnClickListener(this::onDialogButtonClick);
    }

    void prepareShow() {
        if(mDialog == null) return;
        for(int i = 0; i < mLinearLayout.getChildCount(); i++) {
            View v = mLinearLayout.getChildAt(i);
            // Applies the preferred font size to each TextView in the column, including the error
            // line.
            if(v instanceof TextView) App.prefs().getFontSize().applyTextView(((TextView) v));
        }
        setDialogButtonClick(mDialog.getButton(DialogInterface.BUTTON_POSITIVE));
        setDialogButtonClick(mDialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        setDialogButtonClick(mDialog.getButton(DialogInterface.BUTTON_NEUTRAL));
    }

    public String getText(int index) {
        View v = mLinearLayout.getChildAt(index + 1);
        // Returns null for a non-text view or an index past the end, since getChildAt then yields
        // null.
        if(v instanceof TextView) return ((TextView) v).getText().toString();
        return null;
    }

    public View getCustomView(int index) {
        return mLinearLayout.getChildAt(index + 1);
    }

    public int getEmptyTextIndex() {
        // Starts at 1 to skip the error line and returns the caller's index. With children [error,
        // "abc", ""], the third child is empty, so the result is 1. It returns -1 when every
        // EditText has text.
        for(int i = 1; i < mLinearLayout.getChildCount(); i++) {
            View v = mLinearLayout.getChildAt(i);
            if(v instanceof EditText && ((EditText)v).length() < 1) return i - 1;
        }
        return -1;
    }

    public DialogView addChilds(View... childs) {
        for(View v : childs) mLinearLayout.addView(v);
        return this;
    }

    public DialogView setPositiveButton(int text, final Runnable listener) {
        // The empty lambda only makes the builder create the button; the real action lives in
        // mClickListeners and is hooked up in prepareShow.
        mBuilder.setPositiveButton(text, (dialogInterface, i) -> {});
        mClickListeners.put(android.R.id.button1, listener);
        return this;
    }

    public DialogView setNegativeButton(int text, final Runnable listener) {
        mBuilder.setNegativeButton(text, (dialogInterface, i) -> {});
        mClickListeners.put(android.R.id.button2, listener);
        return this;
    }

    public DialogView setNegativeButton(int text) {
        mBuilder.setNegativeButton(text, (dialogInterface, i) -> {});
        // A null entry means this button only dismisses the dialog.
        mClickListeners.put(android.R.id.button2, null);
        return this;
    }

    public DialogView setNeutralButton(int text, final Runnable listener) {
        mBuilder.setNeutralButton(text, (dialogInterface, i) -> {});
        mClickListeners.put(android.R.id.button3, listener);
        return this;
    }

    private void onDialogButtonClick(View v) {
        int buttonId = v.getId();
        Runnable clicked = mClickListeners.get(buttonId);
        if(clicked == null) dismiss();
        else clicked.run();
    }
}
