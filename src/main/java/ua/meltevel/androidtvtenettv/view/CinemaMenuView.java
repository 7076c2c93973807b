/*
 * Lists one cinema's broadcasts for a single day, with a DayView header for choosing the day.
 * setCinema loads the broadcasts, trims the header's days to the span from the current time to the
 * last broadcast, and fills the list for the header's current day, selecting the broadcast at the
 * current time. Paging past either end of a day switches the header to the next or previous day.
 * Each row shows the start time and the name, and a green play icon marks the broadcast airing
 * now.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.TimeUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.Cinema;
import tenet.lib.tv.types.CinemaBroadcast;
import tenet.lib.tv.types.CinemaBroadcastsMap;

import ua.meltevel.androidtvtenettv.R;

public class CinemaMenuView extends BaseVertMenu<CinemaBroadcast, DayView> {

    List<CinemaBroadcast> mBroadcasts;

    public CinemaMenuView(Context context) {
        this(context, null);
    }

    public CinemaMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CinemaMenuView setCinema(Cinema cinema) {
        mBroadcasts = IPTV.getData().getCinemaBroadcasts().getBroadcasts(cinema);
        // The last entry's start time bounds the days kept in the header; -1 is passed when the
        // cinema has no broadcasts.
        long endDTime = mBroadcasts.size() > 0 ? mBroadcasts.get(mBroadcasts.size() - 1).getStartMillis() : -1;
        mHeader.removeDays(IPTVData.getCurTime(), endDTime);
        Broadcast curDay = mHeader.getCurDay();
        // When trimming leaves no day at all, the menu is cleared.
        if(curDay != null)
            setItemsByDate(curDay, IPTVData.getCurTime());
        else
            setItems(new ArrayList<CinemaBroadcast>(), null);
        return this;
    }

    @Override
    protected void onMenuItemClick(Interfaces.IdNamed item) {

    }

    private void setItemsByDate(Broadcast day, long time) {
        // A null list leaves the menu unchanged. On a non-empty list, time 0 selects the first
        // broadcast, -1 the last, and any other value the broadcast that covers that time.
        List<CinemaBroadcast> list = CinemaBroadcastsMap.getBroadcastsForDate(day.getStartMillis(), mBroadcasts);
        if(list == null)
            return;
        CinemaBroadcast sel = null;
        if(!list.isEmpty()) {
            if(time == 0)
                sel = list.get(0);
            else if(time == -1)
                sel = list.get(list.size() - 1);
            else
                sel =  CinemaBroadcastsMap.getBroadcastByTime(list, time);
        }
        setItems(list, sel);
    }

    @Override
    protected DayView createHeader() {
        return new DayView(getContext());
    }

    @Override
    protected boolean onNextPreviousPage(boolean next, boolean allItems) {
        // Moving forward selects the first broadcast of the new day, and moving back selects its
        // last, so the selection continues smoothly across midnight. With no further day, the base
        // class handles the paging.
        Broadcast day = mHeader.selectNextPrevious(next);
        if(day != null) {
            setItemsByDate(day, next ? 0 : -1);
            return true;
        } else
            return super.onNextPreviousPage(next, allItems);
    }

    @Override
    public MenuViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new MenuViewHolder(parent, R.layout.vert_menu_broadcast);
    }

    @Override
    public void onBindMenuItem(CinemaBroadcast item, MenuViewHolder viewHolder, MenuView menuView) {
        viewHolder.title.setText(TimeUtils.getTimeText( item.getStartCalendar(), false, null));
        viewHolder.subtitle.setText(item.name);
        // The icon is set or cleared on every bind, so a reused row never keeps the marker from an
        // earlier broadcast.
        if(item.isForTime(IPTVData.getCurTime())) {
            viewHolder.image.setImageResource(R.drawable.ic_play_circle_outline);
            viewHolder.image.setColorFilter(Color.GREEN);
        } else
            viewHolder.image.setImageDrawable(null);
    }
}
