/*
 * Shows a countdown while trying again is blocked and runs the given action once the wait ends. A
 * handler message re-checks every 500 ms, updating the remaining time each time, until the current
 * time passes IPTV's can-try time. Then the dialog dismisses itself and runs the action.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.content.Context;
import android.os.Message;

import tenet.lib.base.utils.TimeUtils;
import tenet.lib.tv.IPTV;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;

public class TryAfterDlg extends RightMenuDlg {
    private final Runnable      mRunOnEndWait;

    public TryAfterDlg(Context context, Runnable runnable) {
        super(context);
        setTitle(R.string.try_unavaliable);
        mRunOnEndWait   = runnable;
        // The first check runs as soon as the looper handles it; each later check is queued by the
        // previous one.
        mHandler.sendEmptyMessage(MSG_REFRESH_MSG);

        addCancelIcon();
    }

    private final static int MSG_REFRESH_MSG = 2;


    @Override
    void onHandlerMessage(Message msg) {
        // The parent still receives every message, so its own message types keep working.
        super.onHandlerMessage(msg);
        if(msg.what == MSG_REFRESH_MSG) {
            if(checkCanTry()) {
                dismiss();
                if(mRunOnEndWait != null)
                    mRunOnEndWait.run();
            } else {
                setMsg();
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_MSG, 500);
            }
        }
    }

    @Override
    public void dismiss() {
        // Removing the pending check on dismiss ends the loop, so no refresh or action runs after
        // the dialog closes.
        mHandler.removeMessages(MSG_REFRESH_MSG);
        super.dismiss();
    }

    private boolean checkCanTry() {
        return System.currentTimeMillis() > IPTV.get().getCanTryAt();
    }

    private void setMsg() {
        // The remaining milliseconds are turned into whole seconds; for example, 12 500 ms left
        // becomes 12.
        String str = TimeUtils.getTimeRangeText((int) ((IPTV.get().getCanTryAt() - System.currentTimeMillis())/ 1000), true, null).toString();

        setMessage(App.str(R.string.try_after) + " " + str);
    }
}
