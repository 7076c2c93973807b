/*
 * Shows a PIN-style input for typing a TV channel number. Each change looks the number up in the
 * TV category with id "a" and shows the matching channel's name. Once a match is shown, the
 * channel opens automatically after two seconds unless more input comes first. Applying the code
 * opens it at once. Handler message 1 is the pending automatic open, and both paths cancel it
 * before opening.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.TvCategory;

import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.activity.BaseActivity;

public class ChannelNumInputDlg extends PinDialog {
  private final BaseActivity mActivity;
  Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (msg.what == 1) {
        startChannel();
      }
    }
  };

  public ChannelNumInputDlg(Context context) {
    super(context);
    // The context must be a BaseActivity, since it is cast here and later passed to
    // NumInput.openChannel.
    mActivity = (BaseActivity) context;
    setTitle(R.string.input_channel_num);
    setMessage(null);
    setBackgroundImage(0);
    getPinCodeView().getDescript().setText("");
    getPinCodeView().setOnTextChangedListener(this::onChannelNumChanged);
  }

  private void startChannel() {
    TvCategory tvCat = IPTV.getData().getTvCategoryById("a");
    // The number is read before dismiss, then the channel is looked up and opened with its
    // category.
    String num = getPinCodeView().getPinCode();
    dismiss();
    NumInput.openChannel(mActivity, tvCat.getChannelByNum(num), tvCat);
  }

  @Override
  protected void onPinApply(String pin) {
    // The pending automatic open is cancelled so the channel is not opened twice.
    mHandler.removeMessages(1);
    startChannel();
  }

  private void onChannelNumChanged(String text) {
    // Input is ignored until IPTV data is loaded.
    if (IPTV.getData() == null)
      return;
    TvCategory tvCat = IPTV.getData().getTvCategoryById("a");
    Channel c = tvCat.getChannelByNum(text);
    TextView tv = getPinCodeView().getDescript();
    tv.setTextSize(24);
    tv.setTextColor(Color.YELLOW);
    // Every keystroke cancels the pending open, so the timer restarts: typing "1" and then "12"
    // within two seconds opens only channel 12.
    mHandler.removeMessages(1);
    // With no match, the name is cleared and no automatic open is scheduled.
    if (c == null)
      tv.setText("");
    else {
      tv.setText(c.getName());
      // Open the matched channel automatically after a short pause
      mHandler.sendEmptyMessageDelayed(1, 2000);
    }
  }
}
