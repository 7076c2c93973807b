/*
 * Watches playback events and fires a one-shot timer when a buffering start is not followed,
 * within the timeout, by a buffering end or one of the reset events. onVideoEvent starts the timer
 * on buffering start and cancels it on the other handled events. The timer runs on its own Timer
 * thread and calls the listener there, then clears itself. reset and startTimeoutTimer synchronize
 * on the checker so the timer and task fields change together. release also drops the listener, so
 * a task that still runs afterwards skips the call.
 */
package ua.meltevel.androidtvtenettv.controller;

import java.util.Timer;
import java.util.TimerTask;

import tenet.lib.base.MyLog;
import tenet.lib.tv.MediaEventListener;

/**
 * Starts timeout on bufferisation start and calls listener if timeout reached
 */
public class BufferizationTimeoutChecker implements MediaEventListener {

    private long mTimeout;
    private BufferisationTimeoutReachedListener mListener;
    private TimerTask mTimeoutTask;
    private Timer mTimer;

    public BufferizationTimeoutChecker(long timeoutInMillis, BufferisationTimeoutReachedListener listener) {
        this.mTimeout = timeoutInMillis;
        this.mListener = listener;
    }

    @Override
    public void onVideoEvent(int id, Object o, Object o1, Object o2) {
        /*
         * When bufferization started we will start timeout. If it ends before
         * timeout reached we reset timeout timer.
         * On reset events we will also reset timer
         */
        switch (id) {
            // buffering started
            case 64:
                // A new buffering start replaces any running timer, so the timeout is counted from
                // the latest start.
                startTimeoutTimer();
                break;
            // buffering ended
            case 128:
                log("buffering end");
                reset();
                break;
            case 2:
            case 1:
            case 16:
                log("reset event received");
                reset();
                break;
            default:
                log("unhandled event received " + id + " " + o1 + " " + o2);
        }
    }


    /**
     * Both fields are set together in startTimeoutTimer and cleared together in reset.
     */
    public boolean isActive() {
        return mTimer != null && mTimeoutTask != null;
    }

    /**
     * Cancels the Timer, which ends its thread, and the task, then drops both so isActive turns
     * false. Does nothing when no timer is scheduled.
     */
    public synchronized void reset() {
        if (!isActive()) return;
        mTimer.cancel();
        mTimeoutTask.cancel();

        mTimer = null;
        mTimeoutTask = null;
    }

    public void release() {
        if (isActive()) reset();

        mListener = null;
    }

    private synchronized void startTimeoutTimer() {
        if (mTimer != null || mTimeoutTask != null) {
            log("try to start already active timer");
            reset();
        }
        mTimer = new Timer();
        mTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                // After release has cleared the listener, the task does nothing.
                if (mListener != null) {
                    log("bufferization timeout reached, calling listener...");
                    mListener.onBufferizationTimeoutReached();
                    // Clears the fields after firing, so the next buffering start builds a fresh
                    // Timer. A cancelled Timer cannot schedule again.
                    reset();
                }
            }
        };
        log("start timeout timer");
        // Fires once, after mTimeout milliseconds, on the Timer's background thread.
        mTimer.schedule(mTimeoutTask, mTimeout);
    }

    private void log(String message) {
        MyLog.d("BufferisationTimeoutChecker", message);
    }

    public interface BufferisationTimeoutReachedListener {
        void onBufferizationTimeoutReached();
    }
}
