/*
 * Lets the user type a time for the current channel's broadcast, shows the name of the broadcast
 * at that time as they type, and on apply tells the controller to seek there. When no broadcast
 * covers the entered time, it loads that day's broadcasts and updates the title once they arrive.
 * setController must be called before the user types.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import java.util.List;

import tenet.lib.base.utils.TimeUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.Channel;

import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.controller.TvController;
import ua.meltevel.androidtvtenettv.view.TimeEnterView;

public class TimeEnterDialog extends DialogFullScreen {

    private final TimeEnterView mTimeEnter;
    private final TextView      mTitle;
    private TvController        mTvController;

    public TimeEnterDialog(Context context) {
        super(context, LayoutInflater.from(context).inflate(R.layout.time_enter_dialog, null));
        mTimeEnter = findViewById(R.id.mTimeEnter);
        mTitle = findViewById(R.id.mTitle);

        mTimeEnter.setOnTextChangedListener(this::onTimeChanged);
        mTimeEnter.setOnApplyListener(this::onTimeEntered);
    }

    private void onTimeEntered(boolean apply, String pinCode) {
        long time = mTimeEnter.getTime();

        // The dialog closes and seeks only for a positive time with a controller set; otherwise it
        // stays open.
        if(time > 0 && mTvController != null) {
            dismiss();
            mTvController.goToTime(time);
        }
    }

    private void onTimeChanged(String pinCode) {
        // Nothing is looked up until exactly five characters are entered.
        if(pinCode.length() != 5)
            return;
        long val = mTimeEnter.getTime();
        String title = Broadcast.getTimeText(val, false, false, null).toString();
        Broadcast bro = mTvController.getCurItem().getBroadcastByTime(val);

        // The title stays as the formatted time while that day's broadcasts are loading; the load
        // is keyed by the day text of the entered time.
        if(bro == null) {
            mTimeEnter.setLoad(true);
            IPTV.get().loadBroadcasts(mTvController.getCurItem(), this::onBroadcastsLoaded, TimeUtils.getDayText(val, null).toString());
        } else {
            title = bro.getName(true).toString();
        }

        mTitle.setText(title);
    }

    /**
     * Looks the current entry up again, without another load, so the title can pick up the loaded
     * broadcast's name.
     */
    private void onBroadcastsLoaded(Channel channel, List<Broadcast> broadcasts, String s) {
        mTimeEnter.setLoad(false);
        // If the entry changed to an incomplete one while loading, the title is left alone.
        if(mTimeEnter.getPinCode().length() != 5)
            return;
        Broadcast bro = mTvController.getCurItem().getBroadcastByTime(mTimeEnter.getTime());
        if(bro != null)
            mTitle.setText(bro.getName(true).toString());
    }


    public TimeEnterDialog setController(TvController controller) {
        mTvController = controller;
        return this;
    }

}
