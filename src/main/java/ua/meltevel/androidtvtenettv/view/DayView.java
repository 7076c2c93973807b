/*
 * Shows a horizontal strip of broadcast days in a MenuView, with a left and a right arrow marking
 * whether a neighbouring day exists on that side. At construction the day list is copied from the
 * IPTV data, and the day containing the current IPTV time is selected. The view acts as the menu's
 * item binder and draws each day cell itself. selectNextPrevious and removeDays refresh the
 * arrows, while setCurDate only moves the selection.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.TimeUtils;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;
import tenet.lib.tv.types.Broadcast;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;

public class DayView extends LinearLayout implements MenuItemBinder<Broadcast>
{
    /**
     * Set only at construction and reused by removeDays as the selection when the menu is rebuilt;
     * later selection changes do not update it.
     */
    Broadcast                   mCurDay;
    private final ImageView     mLeftArrow, mRightArrow;
    private MenuView            mMenuDays;
    /**
     * A separate list from the one IPTV returns, so removeDays can drop entries without altering
     * the IPTV data's list.
     */
    List<Broadcast>             mDates;

    public DayView(Context context) {
        this(context, null);
    }

    public DayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.day_view, this, true);
        setBackgroundColor(App.res().getColor(R.color.days_background));
        mMenuDays = findViewById(R.id.mMenuDays);
        mLeftArrow = findViewById(R.id.mLeftArrow);
        mRightArrow = findViewById(R.id.mRightArrow);
        mMenuDays.setItemBinder(this);
        mDates = new ArrayList<>();
        mDates.addAll(IPTV.getData().getDates());
        // Picks the day whose broadcast covers the current IPTV time and passes it to the menu as
        // the initial selection.
        mCurDay = Broadcast.getCurrentBroadcast(mDates, IPTVData.getCurTime());
        mMenuDays.setItems(mDates, mCurDay);
    }

    public Broadcast selectNextPrevious(boolean next) {
        Broadcast day = (Broadcast) mMenuDays.selectNextPrevious(next, false, MenuView.Focus.NO_CHANGE);
        // Null comes back when there is no day in that direction; the menu is then not redrawn and
        // the arrows stay as they are.
        if (day == null) return day;
        // Rebinding lets onBindMenuItem give the newly selected day the larger, highlighted
        // subtitle and return the previous day to normal.
        mMenuDays.notifyChange();
        setArrows(day);
        return day;
    }

    void setArrows(Broadcast curDay) {
        boolean hasPrev = mMenuDays.getNextPrevious(curDay, false, false) != null
                , hasNext = mMenuDays.getNextPrevious(curDay, true, false) != null;
        // INVISIBLE rather than GONE keeps the arrow's space, so the strip does not shift when an
        // arrow disappears.
        mLeftArrow.setVisibility(hasPrev ? VISIBLE : INVISIBLE);
        mRightArrow.setVisibility(hasNext ? VISIBLE : INVISIBLE);
    }

    @Override
    public void onBindMenuItem(Broadcast item, MenuViewHolder viewHolder, MenuView menuView) {
        String subtitle;
        // The day containing the current time is titled with the "today" string; any other day
        // uses its short label with one trailing "." cut off.
        if(item.isCurrent(IPTVData.getCurTime())) subtitle = App.str(R.string.today);
        else {
            subtitle = item.getShortDay();
            if(subtitle.endsWith(".")) subtitle = subtitle.substring(0, subtitle.length() - 1);
        }
        viewHolder.title.setText(subtitle);
        subtitle = item.getDayOfWeek().toUpperCase();
        viewHolder.subtitle.setText(subtitle);
        // A selected day gets the selected colour and a 20sp subtitle; every other day gets 14sp.
        boolean selected = mMenuDays.isSelected(item);
        int color = App.res().getColor(selected ? R.color.day_text_selected : R.color.day_text);
        viewHolder.subtitle.setTextSize(selected ? 20 : 14);
        viewHolder.title.setTextColor(color);
        viewHolder.subtitle.setTextColor(color);
    }

    @Override
    public MenuViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new MenuViewHolder(parent, R.layout.vert_menu_day);
    }

    public Broadcast getCurDay() {
        return (Broadcast) mMenuDays.getSelectedItem();
    }

    public boolean isCurDate(String date) {
        Broadcast curDay = getCurDay();
        // False when nothing is selected; otherwise compares the selected day's id with the given
        // string.
        return curDay != null && curDay.getId().equals(date);
    }

    public void setCurDate(String date) {
        // An id already selected, or one absent from mDates, leaves the selection untouched.
        if(isCurDate(date)) return;
        Interfaces.IdNamed day = Utils.itemById(date, mDates);
        if(day != null) mMenuDays.selectItem(day, MenuView.Focus.NO_CHANGE);
    }

    public void removeDays(long ms, long maxMs) {
        // The cutoff is 10 ms before the start of the day containing ms. For an ms at 15:00, a day
        // starting at that day's midnight is kept and every earlier day is dropped.
        long    start = TimeUtils.getDayStart(ms).getTimeInMillis() - 10;
        boolean removed = false;
        // Walking from the end lets remove(i) run without shifting elements that are still to be
        // checked.
        for(int i = mDates.size() - 1; i >= 0; i--) {
            Broadcast d = mDates.get(i);
            // A maxMs of zero or less turns off the upper limit, so only days before the cutoff
            // are removed.
            if(d.getStartMillis() < start || maxMs > 0 && d.getStartMillis() > maxMs) {
                removed = true;
                mDates.remove(i);
            }
        }
        if(removed) {
            // The menu is rebuilt only when something was removed, with the originally chosen day
            // passed as the selection.
            mMenuDays.setItems(mDates, mCurDay);
            setArrows(mCurDay);
        }
    }
}
