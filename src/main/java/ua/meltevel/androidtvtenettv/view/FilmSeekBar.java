/*
 * Seek bar for film playback, with its progress in seconds. When useCurrentProgress holds, the
 * bar's own position is taken as the chosen second; otherwise the controller's current second is
 * used, and updateSeekText moves the bar along with playback.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;

import tenet.lib.base.utils.TimeUtils;

import ua.meltevel.androidtvtenettv.Const;
import ua.meltevel.androidtvtenettv.controller.BaseController;

public class FilmSeekBar extends BaseSeekBar implements Const
{
    public FilmSeekBar(Context context, BaseController controller) {
        super(context, controller);
    }

    @Override
    public int[] getSeekStepsArray() {
        return SEEK_BAR_FILM_STEPS_ARRAY;
    }

    @Override
    public void setMax(int max) {
        super.setMax(max);
        // The right label shows the full length, formatted from max.
        mRightSeekText.setText(TimeUtils.getTimeRangeText(max, null));
    }

    @Override
    public int getUserSeconds() {
        return useCurrentProgress() ? mSeekBar.getProgress() : mController.getCurSecond();
    }

    @Override
    public void updateSeekText(int time) {
        if(!useCurrentProgress()) mSeekBar.setProgress(time);
        // The shared builder is emptied and refilled on each call instead of making a new string.
        stringBuilder.setLength(0);
        TimeUtils.getTimeRangeText(time, stringBuilder);
        mSeekText.setText(stringBuilder);
    }
}
