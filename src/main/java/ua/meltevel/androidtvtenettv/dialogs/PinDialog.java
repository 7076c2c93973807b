/*
 * Full-screen dialog around a PinCodeEnterView that either verifies a PIN with the IPTV server or
 * reads a bounded whole-number sum. The view's apply callback goes to onPinApply, which picks one
 * of three modes: sum validation once setInputSum was called, plain pass-through when checking is
 * off, or otherwise an asynchronous server check with a loading indicator. Success reports to the
 * OnPinEntered listener with apply true, while failures show an error and leave the dialog open.
 * The setters return the dialog for chaining and take effect for any submission made after they
 * are called.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.view.PinCodeEnterView;

public class PinDialog extends BaseFullView<PinDialog> {
    public interface OnPinEntered {
        void onPinEntered(boolean apply, String pin);
    }

    PinCodeEnterView mPinCodeView;
    private OnPinEntered mListener;
    /**
     * By default the PIN is checked with the server and sum mode is off.
     */
    private boolean mCheckPin = true, mInputSum = false;
    /**
     * These bounds apply only in sum mode.
     */
    private int mMin = 1, mMax = 100000000;

    public PinDialog(Context context) {
        super(context);
        setRightViewCentered(mPinCodeView = new PinCodeEnterView(context));
        // The view's apply flag is dropped, so every callback from the view is handled as a
        // submission.
        mPinCodeView.setOnApplyListener((apply, pin) -> onPinApply(pin));
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mPinCodeView.getLayoutParams();
        // The fixed width of 250 dp is converted to pixels for this device, and the height follows
        // the content.
        lp.width = Utils.dpToPx(250);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        mSubtitle.setText(App.str(R.string.info_pin_code));
    }

    public PinDialog setDescript(int resIdM){
        // A zero id clears the text instead of calling setText(int) with 0, which Android would
        // fail to resolve as a resource.
        if(resIdM == 0){
            mPinCodeView.getDescript().setText("");
        } else   mPinCodeView.getDescript().setText(resIdM);
        return getThis();
    }

    public PinDialog setListener(OnPinEntered listener) {
        mListener = listener;
        return this;
    }

    public PinDialog setCheckPinCode(boolean mCheckPincode) {
        mCheckPin = mCheckPincode;
        return this;
    }

    protected void onPinApply(String pin) {
        // Sum mode takes priority over the mCheckPin setting.
        if (mInputSum) {
            checkSum(pin);
            return;
        }
        if (!mCheckPin) {
            // The dialog is not dismissed in this mode; it stays open unless the listener closes
            // it.
            if (mListener != null)
                mListener.onPinEntered(true, pin);
            return;
        }
        mPinCodeView.setLoad(true);
        IPTV.get().checkPinCode(pin, (err, value) -> {
            // The loading state is cleared for both outcomes, and on success the dialog is
            // dismissed before the listener runs.
            mPinCodeView.setLoad(false);
            if (err.isOk()) {
                dismiss();
                if (mListener != null)
                    mListener.onPinEntered(true, pin);
            } else setError(R.string.err_bad_pincode);
        });
    }

    private void checkSum(String sum) {
        if (TextUtils.isEmpty(sum)) {
            setError(R.string.err_empty_sum);
            return;
        }
        // A leading zero is rejected, so "05" and "0" both show an error.
        if (sum.charAt(0) == '0') {
            setError(R.string.err_incorrect_sum);
            return;
        }
        // For example, "250" with the default bounds of 1 to 100000000 passes both range checks.
        int intSum = Integer.parseInt(sum);
        if (intSum < mMin) {
            // The error text reads the message, the limit, then the currency string, ending with a
            // period.
            setError(App.str(R.string.err_sum_less_minimum) + " " + mMin + " " +  App.str(R.string.hrn) + ".");
            return;
        }
        if (intSum > mMax) {
            setError(App.str(R.string.err_sum_more_maximum) + " " + mMax + " " + App.str(R.string.hrn) + ".");
            return;
        }
        // Unlike the server path, the listener runs here before dismiss.
        if (mListener != null) {
            mListener.onPinEntered(true, sum);
        }
        dismiss();
    }

    public PinDialog setMessage(int resIdM) {
        return setMessage(App.str(resIdM));
    }

    public PinCodeEnterView getPinCodeView() {
        return mPinCodeView;
    }

    public PinDialog setInputSum(int min, int max) {
        // Nothing turns sum mode off again for this instance.
        mInputSum = true;
        mMin = min;
        mMax = max;
        return getThis();
    }
}
