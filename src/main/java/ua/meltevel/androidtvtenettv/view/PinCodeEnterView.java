/*
 * PIN entry pad in which digit buttons, an optional letter row and hardware keys all append to one
 * text view. A clear button drops the last character, and an apply button hands the text to the
 * PinDialog callback. Every change made through setPinText also goes to an optional text listener,
 * and setLoad toggles a progress bar drawn over the pad.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tenet.lib.base.utils.Listeners;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.dialogs.PinDialog;

public class PinCodeEnterView extends RelativeLayout {
    TextView mPinCode;
    private final ProgressBar mProgress;
    private final TextView descript;
    private PinDialog.OnPinEntered mOnApply;
    private Listeners.OnValueChanged<String> onTextChangedListener;
    private ViewGroup mLettersLayout;

    public PinCodeEnterView(Context context) {
        this(context, null);
    }

    public PinCodeEnterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.pin_code_layout, this);
        descript = findViewById(R.id.title);
        mProgress = findViewById(R.id.loadProgress);
        // Brought to the front so the spinner draws above the buttons in the relative layout.
        mProgress.bringToFront();
        setLoad(false);

        // Appends the clicked view's own label, so a button's text is exactly what it enters.
        OnClickListener onClick = v -> {
            onEnterText(((TextView) v).getText().toString());
        };

        // Only direct children are scanned. The layout must hold pinCode and mLettersLayout at
        // this level, since the lines after the loop use both without a null check.
        for(int i = getChildCount()-1; i >= 0; i--) {
            View v = getChildAt(i);
            if(v.getId() == R.id.pinCode) {
                mPinCode = (TextView)v;
            } else if(v.getId() == R.id.mLettersLayout) {
                mLettersLayout = (ViewGroup)v;
                // Letter keys share the digit handler and append their label text.
                for(int j = mLettersLayout.getChildCount()-1; j >= 0; j--) {
                    View letterV = mLettersLayout.getChildAt(j);
                    letterV.setOnClickListener(onClick);
                }
            } else if(v.getId() == R.id.but_clear) {
                v.setOnClickListener(view -> {
                    CharSequence t = mPinCode.getText();
                    if(!TextUtils.isEmpty(t)) {
                        // Removes the last character, so 1234 becomes 123; an empty PIN stays as
                        // it is.
                        String newT = t.toString().substring(0, t.length() - 1);
                        setPinText(newT);
                    }
                });
            } else if(v.getId() == R.id.but_apply) {
                v.setOnClickListener(view -> onApply());
            } else if(v instanceof Button) {
                v.setOnClickListener(onClick);
            }
            // On phones the pad is touch only, so direct children cannot take focus; views inside
            // the letter row keep their focus settings.
            if(App.isPhone()) {
                v.setFocusable(false);
                v.setFocusableInTouchMode(false);
            }
        }
        // Set directly rather than through setPinText, so the text listener is not called.
        mPinCode.setText("");
        setUseLetters(false);
    }

    protected void onEnterText(String value) {
        CharSequence text = mPinCode.getText();
        if(text == null) text = "";
        text = text.toString() + value;
        setPinText(text.toString());
    }

    public String getPinCode() {
        return mPinCode.getText().toString();
    }

    public void setPinText(String text) {
        mPinCode.setText(text);
        if(onTextChangedListener != null) {
            onTextChangedListener.onValueChanged(text);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        if(action == KeyEvent.ACTION_DOWN) {
            int vId = 0;
            switch (keyCode) {
                // The raw codes 7 to 16 are Android's KEYCODE_0 to KEYCODE_9. Each hardware digit
                // clicks the matching on-screen button and goes through the same append path.
                case 7: vId = R.id.but_0; break;
                case 8: vId = R.id.but_1; break;
                case 9: vId = R.id.but_2; break;
                case 10: vId = R.id.but_3; break;
                case 11: vId = R.id.but_4; break;
                case 12: vId = R.id.but_5; break;
                case 13: vId = R.id.but_6; break;
                case 14: vId = R.id.but_7; break;
                case 15: vId = R.id.but_8; break;
                case 16: vId = R.id.but_9; break;
                case KeyEvent.KEYCODE_DEL: vId = R.id.but_clear; break;
            }
            // The key is consumed only when a matching button exists; key-up events and other keys
            // pass on to the normal dispatch.
            if(vId != 0) {
                View v = findViewById(vId);
                if(v != null) {
                    v.performClick();
                    return true;
                }
            }

        }
        return super.dispatchKeyEvent(event);
    }

    public void setOnApplyListener(PinDialog.OnPinEntered onApply) {
        mOnApply = onApply;
    }

    void onApply() {
        if(mOnApply != null) {
            // The first argument is always true here, and the text is passed as typed, even if it
            // is empty.
            mOnApply.onPinEntered(true, mPinCode.getText().toString());
        }
    }

    public void setLoad(boolean load) {
        mProgress.setVisibility(load ? VISIBLE : INVISIBLE);
    }

    public TextView getDescript() {
        return descript;
    }

    public void setOnTextChangedListener(Listeners.OnValueChanged<String> onTextChangedListener) {
        this.onTextChangedListener = onTextChangedListener;
    }

    public void setUseLetters(boolean useLetters) {
        mLettersLayout.setVisibility(useLetters ? VISIBLE : GONE);
    }
}
