/*
 * Shutdown-countdown dialog that starts at 10 seconds. A handler ticks once a second, decrements
 * the count and refreshes the message. When the count reaches 0 it runs onStopVideo and stops
 * ticking. Dismissing removes the pending tick, so the callback does not fire after the dialog
 * closes.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import tenet.lib.tv.IPTV;

public class LongPlayIntervalDlg extends RightMenuDlg {
    private final Runnable onStopVideo;
    private int mSeconds = 10;
    /**
     * No-arg Handler bound to the looper of the thread that constructs the dialog.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1) {
                mSeconds --;
                // At zero, no further tick is queued and the dialog does not dismiss itself; 10
                // ticks run about 10 s after construction.
                if(mSeconds<=0) {
                    if(onStopVideo != null)
                        onStopVideo.run();
                }
                else {
                    updateTimer();
                    mHandler.sendEmptyMessageDelayed(1, 1000);
                }
            }
        }
    };

    public LongPlayIntervalDlg(Context context, Runnable onStopVideo) {
        super(context);
        this.onStopVideo = onStopVideo;

        setBackgroundImage(0);
        setTitle(IPTV.str("taimer_otkluchenia"));
        updateTimer();
        addCancelIcon();
        mHandler.sendEmptyMessageDelayed(1, 1000);
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
        // Removes the queued tick so a dismissed dialog neither counts down nor runs onStopVideo.
        mHandler.removeMessages(1);
    }

    private void updateTimer() {
        setMessage(IPTV.str("vikluchenie_cherez")+": "+mSeconds);
    }
}
