/*
 * Collects digits typed on the remote into an overlay label and, 2500 ms after the last digit,
 * opens the channel with that number from the category with id "a". processKey accepts only the
 * first key-down of keys 0 to 9, builds the label on the given layout on first use, and restarts
 * the delay on each digit. The Handler then reads the label, removes it and calls openChannel,
 * which asks for a subscription, switches the running player, or starts VideoActivity.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import tenet.lib.base.utils.Utils;
import tenet.lib.base.utils.ViewUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.TvCategory;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.controller.TvController;

public class NumInput {
    private static final int MSG_INPUT_CHANNEL = 1;

    /**
     * The no-argument Handler posts MSG_INPUT_CHANNEL back to the Looper of the thread that built
     * this object.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MSG_INPUT_CHANNEL){
                onInputChannel();
            }
        }
    };
    private TextView mNumberText;
    private Activity mActivity;

    /**
     * Nulling mNumberText makes the next digit build a fresh label.
     */
    void dismiss() {
        if(mNumberText != null)
            ViewUtils.removeFromParent(mNumberText);
        mNumberText = null;
    }

    /**
     * A null channel, such as an unknown number, does nothing; a locked one opens the subscription
     * dialog instead of playing.
     */
    public static void openChannel(Activity activity, Channel channel, TvCategory category) {
        if (channel == null)
            return;
        if (channel.isLocked) {
            new SubscriptionsDialog(activity).forChannel(channel).show();
            return;
        }
        if (activity instanceof VideoActivity) {
            VideoActivity videoActivity = (VideoActivity) activity;
            // Inside the player the existing controller is pointed at the channel instead of
            // starting a new activity.
            TvController controller = (TvController) videoActivity.getPlaybackFragment().getController();
            controller.setCategory(category);
            controller.setCurItem(channel);
        } else {
            VideoActivity.run(activity, channel, category);
        }
    }

    private void onInputChannel() {
        // The text is read before dismiss, which nulls the label. Example: digits 1 then 2 give
        // "12", which getChannelByNum looks up.
        String num = mNumberText.getText().toString();
        dismiss();
        TvCategory category = IPTV.getData().getTvCategoryById("a");
        // A missing category returns before mActivity is cleared.
        if(category == null)
            return;
        Channel channel = category.getChannelByNum(num);
        openChannel(mActivity, channel, category);
        mActivity = null;
    }

    /**
     * Requires mNumberText to exist. Each digit moves the deadline 2500 ms later, so typing 1, 2,
     * 3 within that time opens channel 123 once.
     */
    public void addNum(int i) {
        String text = mNumberText.getText().toString() + i;
        mNumberText.setText(text);

        mHandler.removeMessages(MSG_INPUT_CHANNEL);
        mHandler.sendEmptyMessageDelayed(MSG_INPUT_CHANNEL, 2500);
    }

    private void createInputView() {
        mNumberText = new TextView(App.get());
        mNumberText.setTextSize(32);
        mNumberText.setGravity(Gravity.CENTER);
        mNumberText.setTextColor(Color.WHITE);
        int dim = Utils.dpToPx(20);
        mNumberText.setPadding(dim, dim, dim, dim);
        mNumberText.setBackgroundResource(R.drawable.num_input_back);
    }

    public boolean processKey(KeyEvent event, Activity activity, FrameLayout layout) {
        int keyCode = event.getKeyCode();
        // Held-key repeats are ignored so one press gives one digit; a matching key is consumed by
        // returning true.
        if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() <= 0){
            // A null activity keeps the one stored by an earlier key.
            if(activity != null)
                mActivity = activity;
            // Turns the key code into its digit: KEYCODE_7 minus KEYCODE_0 gives 7.
            makeNumber(keyCode - KeyEvent.KEYCODE_0, layout);
            return true;
        }
        return false;
    }

    private void makeNumber(int keyCode, FrameLayout layout) {
        if(mNumberText == null){
            createInputView();
            layout.addView(mNumberText);
            // Layout params exist only after addView, so they are adjusted afterwards to put a 120
            // dp wide label at the right edge.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mNumberText.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            params.rightMargin = Utils.dpToPx(20);
            params.width = Utils.dpToPx(120);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        addNum(keyCode);
    }
}
