/*
 * Schedules the controller's delayed work on an Android Handler, with one message code per kind of
 * work. Each scheduling method removes pending messages of its own code before sending, so a
 * repeat call postpones the earlier one rather than adding a second. handleMessage sends arriving
 * messages to BaseController methods and ignores them while mStop is set. stop(true) removes
 * pending error reloads, inactivity checks, delayed item switches and timeshift notices;
 * hide-load, channel-check and long-play messages stay queued but are dropped on arrival.
 */
package ua.meltevel.androidtvtenettv.controller;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.tv.IPTV;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.Const;

public class ControllerHandler extends Handler implements Const {

    /**
     * While true, handleMessage ignores every message.
     */
    boolean mStop = false;
    private static final int MSG_CHECK_INACTIVITY = 4000;
    private static final int MSG_ERROR_RELOAD = 5000;
    public static final int MSG_START_TIMESHIFT = 1024;
    public static final int MSG_GO_ITEM = 1027;
    private static final int MSG_HIDE_LOAD = 1028;
    private static final int MSG_CHECK_LONG_PLAY_INTERVAL = 5555;
    private static final int MSG_CHECK_CHANNEL = 5001;
    /**
     * Four hours. Each waitLongPlayTimer call restarts this wait.
     */
    public static final long LONG_PLAY_INTERVAL = TimeUnit.HOURS.toMillis(4);
    private final BaseController mController;

    ControllerHandler(BaseController controller) {
        mController = controller;
    }

    void notifyStartTimeshift(long delay) {
        resetStartTimeshift();
        sendEmptyMessageDelayed(MSG_START_TIMESHIFT, delay);
    }


    void resetStartTimeshift() {
        removeMessages(MSG_START_TIMESHIFT);
    }

    /**
     * Backoff by retry counter: 1 s up to 2, 5 s from 3 to 5, 15 s above 5. For example, counter 4
     * waits 5000 ms. Only the latest request stays queued.
     */
    void reloadOnError(int counter) {
        long delay = 1L;
        if (counter > 5) {
            delay = 15;
        } else if (counter > 2) {
            delay = 5;
        }
        final long finalDelay = TimeUnit.SECONDS.toMillis(delay);
        removeMessages(MSG_ERROR_RELOAD);
        sendEmptyMessageDelayed(MSG_ERROR_RELOAD, finalDelay);
    }

    void stop(boolean stop) {
        mStop = stop;
        if (mStop) {
            removeMessages(MSG_ERROR_RELOAD);
            removeMessages(MSG_CHECK_INACTIVITY);
            removeMessages(MSG_GO_ITEM);
            removeMessages(MSG_START_TIMESHIFT);
        }
    }

    void waitInactivity() {
        removeMessages(MSG_CHECK_INACTIVITY);
        sendEmptyMessageDelayed(MSG_CHECK_INACTIVITY, App.prefs().getOsdDelayMillis());
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Also drops messages that stop(true) does not remove.
        if (mStop || mController == null) return;

        switch (msg.what) {
            case MSG_CHECK_INACTIVITY:
                mController.onCheckInactivity();
                break;
            case MSG_ERROR_RELOAD:
                mController.reloadOnError();
                break;
            case MSG_START_TIMESHIFT:
                // Timeshift only logs, plus a toast in debug builds.
                MyLog.log("Can start timeshift");
                if (App.isDebug()) App.toast("Can start timeshift");
                break;
            case MSG_GO_ITEM:
                // msg.obj holds the item queued by setDelayed.
                mController.setCurItem((Interfaces.IdNamed) msg.obj);
                break;
            case MSG_HIDE_LOAD:
                mController.mLoadView.setLoad(false);
                break;
            case MSG_CHECK_CHANNEL:
                // Channel checks apply only to a TvController.
                if(mController instanceof TvController) {
                    ((TvController) mController).onCheckChannel();
                }
                break;
            case MSG_CHECK_LONG_PLAY_INTERVAL:
                // Runs only when data is loaded and the auto-close timer is enabled.
                if (IPTV.getData() != null && IPTV.getData().isAutocloseTimer()) {
                    mController.handleLongPlayInterval();
                }
                break;
        }
    }

    /**
     * Debounces item switching: each call replaces the pending one, so only the last item is
     * applied, 700 ms after its call.
     */
    public void setDelayed(Interfaces.IdNamed it) {
        removeMessages(MSG_GO_ITEM);
        sendMessageDelayed(obtainMessage(MSG_GO_ITEM, it), 700);
    }

    public void hideLoad() {
        removeMessages(MSG_HIDE_LOAD);
        // The animation stops at once, but the loading view hides 2 s later; another call restarts
        // that delay.
        mController.mLoadView.stopImageAnim();
        sendEmptyMessageDelayed(MSG_HIDE_LOAD, 2000);
    }

    public void waitLongPlayTimer() {
        removeMessages(MSG_CHECK_LONG_PLAY_INTERVAL);
        sendEmptyMessageDelayed(MSG_CHECK_LONG_PLAY_INTERVAL, LONG_PLAY_INTERVAL);
    }

    public void checkChannel() {
        removeMessages(MSG_CHECK_CHANNEL);
        // Another call within 3 s pushes the check back.
        sendEmptyMessageDelayed(MSG_CHECK_CHANNEL, TimeUnit.SECONDS.toMillis(3));
    }
}
