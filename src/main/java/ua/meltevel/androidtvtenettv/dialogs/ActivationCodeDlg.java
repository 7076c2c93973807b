/*
 * Shows a PIN-style dialog where the user types a six-character activation code with letters
 * allowed. The code is checked locally against the pattern, then sent to the server. While the
 * request runs, the title shows loading and the input is locked. On success the dialog closes and
 * the optional success callback runs; on failure the server's message is shown.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.content.Context;
import android.text.TextUtils;

import java.util.regex.Pattern;

import tenet.lib.tv.IPTV;

import ua.meltevel.androidtvtenettv.R;

public class ActivationCodeDlg extends PinDialog {
  /**
   * Exactly six lowercase hex characters: "a1b2c3" matches, while "A1B2C3" or a five-character
   * code gets the not-correct error.
   */
  private static Pattern CODE_PATTERN = Pattern.compile("[0-9a-f]{6}");
  private Runnable mOnSuccessAuth;

  public ActivationCodeDlg(Context context) {
    super(context);
    setTitle(R.string.code_activation);
    setMessage(R.string.code_activation_info);
    setDescript(0);

    // Letters are enabled because the code may contain hex letters a–f.
    getPinCodeView().setUseLetters(true);
    getPinCodeView().setOnApplyListener(this::onPinApply);
  }

  private void onPinApply(boolean manual, String pinCode) {
    setError(null);
    if (!TextUtils.isEmpty(pinCode) && CODE_PATTERN.matcher(pinCode).matches()) {
      setTitle(R.string.loading);
      getPinCodeView().setLoad(true);
      IPTV.get().loadAuthByCode(pinCode, (err1, message1) -> {
        // Title and input state are restored before the result is checked, so both outcomes leave
        // the dialog usable.
        setTitle(R.string.code_activation);
        getPinCodeView().setLoad(false);
        if (err1.isOk()) {
          // The dialog is dismissed before the success callback runs.
          dismiss();
          if(mOnSuccessAuth != null){
            mOnSuccessAuth.run();
          }
        } else {
          setError(message1);
        }
      });
    } else {
      setError(R.string.err_reg_code_not_correct);
    }
  }

  public ActivationCodeDlg setOnSuccessAuth(Runnable onSuccessAuth) {
    this.mOnSuccessAuth = onSuccessAuth;
    return this;
  }
}
