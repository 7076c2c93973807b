/*
 * Shows the current time, and optionally the date, as styled text that refreshes itself. A nested
 * Handler formats the current moment into a reused buffer. It makes the part before the last space
 * smaller and the part after it bold, sets the result on the view, and posts a delayed message to
 * itself so the cycle repeats. Construction, setShowDate and attachment start the cycle, and
 * detachment removes the pending message.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.GregorianCalendar;

import tenet.lib.tv.types.Broadcast;

/**
 * This class shows Time as:
 * <br><b>Nov 2, Nedila</b>
 * <big><b>05:54</b></big>
 */
public class TimeView extends TextView
{
    /**
     * Read by the handler on every tick. setShowDate changes it and redraws at once instead of
     * waiting for the next tick.
     */
    private boolean mShowDate = true;

    /**
     * Owns the refresh loop: start() redraws once and queues message 1, and handleMessage calls
     * start() again, so the loop runs until stop() removes the queued message.
     */
    static class TimeHandler extends Handler
    {
        GregorianCalendar mCal = new GregorianCalendar();
        TimeView mClock;
        StringBuilder sb = new StringBuilder();
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
        /**
         * These spans are created once and reattached on every tick, so no span objects are
         * allocated per refresh.
         */
        Object dateSpan = new RelativeSizeSpan(0.8f), timeSpan = new StyleSpan(Typeface.BOLD);

        TimeHandler(TimeView v)
        {
            mClock = v;
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            start();
        }

        void start()
        {
            mCal.setTimeInMillis(System.currentTimeMillis());

            sb.setLength(0);
            Broadcast.getTimeText(System.currentTimeMillis(), mClock.mShowDate, false, sb);

            // Spans are removed before the text so the reused span objects are attached only to
            // the fresh text.
            spanBuilder.clearSpans();
            spanBuilder.clear();
            spanBuilder.append(sb);
            // The last space splits date from time. For "Nov 2, Nedila 05:54" the first span
            // covers "Nov 2, Nedila" and the second covers "05:54". With no space, no span is
            // applied and the text stays plain.
            int index = sb.lastIndexOf(" ");
            if(index >= 0)
            {
                spanBuilder.setSpan(dateSpan, 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanBuilder.setSpan(timeSpan, index + 1, spanBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            mClock.setText(spanBuilder);

            // Ticks every 700 ms, more often than once a second, so a change of minute shows up in
            // under a second.
            sendEmptyMessageDelayed(1, 700);
        }


        void stop()
        {
            // Only drops the pending tick. The loop begins in init() at construction and again on attach.
            removeMessages(1);
        }
    }

    TimeHandler mTimeHandler = new TimeHandler(this);

    public TimeView(Context context)
    {
        super(context);
        init();
    }

    public TimeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        mTimeHandler.start();
    }

    public void setShowDate(boolean show)
    {
        mShowDate = show;
        mTimeHandler.start();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Resume ticking; drop any pending tick first so only one loop runs.
        mTimeHandler.stop();
        mTimeHandler.start();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        mTimeHandler.stop();
        super.onDetachedFromWindow();
    }

}
