/*
 * Seek bar for a TV broadcast whose progress and maximum are counted in seconds from the broadcast
 * start. setBroadcast loads a broadcast, sets the maximum to its duration and the progress to a
 * given shift, and shows the end time on the right. The position the user sees comes from the
 * stored shift while loading, from the dragged progress, or from the player position plus the
 * shift. getTimeMillis turns that position into an absolute time.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.view.View;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.TimeUtils;
import tenet.lib.tv.IPTVData;
import tenet.lib.tv.types.Broadcast;

import ua.meltevel.androidtvtenettv.Const;
import ua.meltevel.androidtvtenettv.controller.BaseController;

public class TvSeekBar extends BaseSeekBar implements Const
{
    Broadcast mBroadcast;

    /**
     * While true, getUserSeconds reports mBroadcastShiftedSec instead of the bar or the player.
     * setBroadcast resets it to false.
     */
    boolean mBroadcastLoading = false;

    // Shift in seconds from the broadcast start
    int mBroadcastShiftedSec = 0;

    @Override
    public int[] getSeekStepsArray()
    {
        return SEEK_BAR_TV_STEPS_ARRAY;
    }

    public void setBroadcastLoading(boolean loading)
    {
        mBroadcastLoading = loading;
    }


    public TvSeekBar(Context context, BaseController c)
    {
        super(context, c);

        setCanUseNegativeProgress(true);

        mRightSeekText.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void init()
    {
        super.init();

        setMax(100);
        setProgress(0);
    }

    // If Broadcast is loaded or changed
    public void setBroadcast(Broadcast b, int seconds)
    {
        mBroadcastShiftedSec = seconds;
        setBroadcastLoading(false);

        mBroadcast = b;
        // The duration is divided by 1000 to match the seconds used for progress, so 5,400,000
        // gives a maximum of 5400.
        setMax(b.getDuration() / 1000);
        setProgress(mBroadcastShiftedSec);

        updateSeekText(mBroadcastShiftedSec);

        mRightSeekText.setText(TimeUtils.getTimeText(b.getEndCalendar().getTimeInMillis(), true, null));
    }

    // Updates the text in @mSeekText
    // @seconds - from broadcast start time
    @Override
    public void updateSeekText(int seconds)
    {
        // Does nothing, not even moving the bar, when no broadcast is set or the bar is not
        // visible.
        if(mBroadcast == null || getVisibility() != View.VISIBLE)
        {
            return;
        }

        setProgress(seconds);

        stringBuilder.setLength(0);
        if(seconds == 0)
        {
            MyLog.log("Zero sec");
        }

        // The label shows an absolute clock time: a start of 10:00:00 plus 630 seconds gives the
        // moment 10:10:30.
        long time_msec = mBroadcast.getStartMillis() + 1000L * seconds;
        Broadcast.getTimeText(time_msec, false, true, stringBuilder);

        mSeekText.setText(stringBuilder);
    }


    public int getMax()
    {
        return mSeekBar.getMax();
    }

    public Broadcast getBroadcast()
    {
        return mBroadcast;
    }

    public long getTimeMillis()
    {
        if(mBroadcast == null )
        { // Without broadcast just current time
            return IPTVData.getCurTime();
        }

        return mBroadcast.getStartMillis() + 1000L * getUserSeconds();
    }

    int getMediaPlayerSeconds()
    {
        // The player position is divided by 1000 and truncated, so 12,999 gives 12. An unprepared
        // player counts as 0.
        if(mController.isPrepared())
        {
            return (int)(mController.getPlayerAdapter().getCurrentPosition() / 1000);
        }
        return 0;
    }

    // Returns the user already seeked time from broadcast beginning
    // If there is no broadcast - returns 0
    @Override
    public int getUserSeconds()
    {
        if(mBroadcast == null)
        {
            return 0;
        }

        // Three sources are checked in order. While loading, the stored shift is used. When
        // useCurrentProgress() is true, the bar's negative progress is used if it is below zero,
        // otherwise its normal progress. Otherwise the player position is added to the shift, so a
        // shift of 600 with the player at 30 seconds gives 630.
        int seconds = mBroadcastLoading ? mBroadcastShiftedSec : useCurrentProgress()
                ? mSeekBar.mNegativeProgress < 0 ? mSeekBar.mNegativeProgress : mSeekBar.getProgress()
                : getMediaPlayerSeconds() + mBroadcastShiftedSec;

        return seconds;
    }

    @Override
    public void onDelayedProgressChange(int seconds)
    {
        // Stored before the base handling, so later getUserSeconds calls add the player position
        // to the newly chosen shift.
        mBroadcastShiftedSec = seconds;
        super.onDelayedProgressChange(seconds);
    }

}
