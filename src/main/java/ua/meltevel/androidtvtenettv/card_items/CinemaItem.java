/*
 * Card for a cinema. The name comes from the cinema, the description is the name of its current
 * broadcast, and the info line is a relative time text for that broadcast. A click on a cinema
 * that is not free opens the subscription dialog. Otherwise the click looks up the cinema's
 * broadcast category; if that category is missing, it loads all cinema broadcasts and then repeats
 * the click. getDescription and getInfo share the cached broadcast field.
 */
package ua.meltevel.androidtvtenettv.card_items;

import android.app.Activity;

import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;
import tenet.lib.tv.types.Cinema;
import tenet.lib.tv.types.CinemaBroadcast;
import tenet.lib.tv.types.CinemaBroadcastsCategory;
import tenet.lib.tv.types.CinemaBroadcastsMap;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.dialogs.SubscriptionsDialog;

public class CinemaItem  extends SettingItems.BaseSettingsItem implements ICardItem.ICardItemWithInfo, ICardItem.LockedGetter {
    private Cinema mCinema;
    /**
     * getDescription refreshes this field on every call, while getInfo fills it only when it is
     * null, so getInfo may use the broadcast that the last getDescription call fetched.
     */
    private CinemaBroadcast mBroadcast;

    public CinemaItem(Cinema cinema) {
        mCinema = cinema;
    }

    @Override
    public CharSequence getName() {
        return mCinema.getName();
    }

    public static String getRelativeTime(CinemaBroadcast broadcast) {
        final long cur = IPTVData.getCurTime();
        // A broadcast that is on at the current time counts as started, and the elapsed time is
        // measured from its start. Any other broadcast is measured as the time until its start.
        boolean past = broadcast.isForTime(cur);

        long diffMillis = (past) ? cur - broadcast.getStartMillis() : broadcast.getStartMillis() - cur;
        // Integer division drops seconds, so any gap under 60 seconds gives 0 and falls into the
        // "less than a minute" strings.
        int min = (int)(diffMillis / 1000) / 60;
        if (min == 0) {
            return App.str(past ? R.string.cinema_started_less_minute : R.string.cinema_start_less_minute);
        }
        int hours = 0;
        // The test is strictly greater than 60, so 60 minutes stays "60 minutes". For 125 minutes:
        // hours = 2 and min = 5, which gives the started text, two spaces, "2", the hours word,
        // then "5" and the minutes word.
        if (min > 60) {
            hours = min / 60;
            min = min % 60;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(App.str(past ? R.string.cinema_started : R.string.cinema_start_after));
        sb.append(' ');
        if (hours > 0) {
            sb.append(' ').append(hours).append(' ').append(App.str(R.string.hours));
        }
        sb.append(' ').append(min).append(' ').append(App.str(R.string.minutes));
        return sb.toString();
    }

    @Override
    public CharSequence getDescription() {
        mBroadcast = IPTV.getData().getCinemaBroadcast(mCinema);
        return mBroadcast == null ? null : mBroadcast.name;
    }


    @Override
    public String getImageUrl() {
        return IPTV.getUrlCinemaImage(mCinema);
    }

    @Override
    public void onClick(Activity activity) {
        if (!IPTV.getData().isFreeCinema(mCinema)) {
            new SubscriptionsDialog(activity).forCinema(mCinema).show();
            return;
        }
        final CinemaBroadcastsMap cinemaBroadcastsMap = IPTV.getData().getCinemaBroadcasts();
        final CinemaBroadcastsCategory cat = (cinemaBroadcastsMap != null) ? cinemaBroadcastsMap.getBroadcastsCategory(mCinema) : null;
        // After a successful load the click is run again, and this time it should find the
        // category. A failed load ends with no feedback.
        if (cat == null) {
            IPTV.get().loadCinemaBroadcasts((o)->{
                if (o.isOk()) {
                    onClick(activity);
                }
            });
        } else {
            // An empty category leaves the click with no effect.
            if (!cat.items.isEmpty()) {
                IPTV.getData().setTempCategory(cat);
                VideoActivity.run(activity, IPTV.getData().getCinemaBroadcast(mCinema), cat);
            }
        }
    }

    public Cinema getCinema() {
        return mCinema;
    }

    @Override
    public CharSequence getInfo() {
        if (mBroadcast == null) {
            mBroadcast = IPTV.getData().getCinemaBroadcast(mCinema);
        }
        return mBroadcast == null ? null : getRelativeTime(mBroadcast);
    }

    @Override
    public boolean isLocked() {
        // When no data is loaded yet, the cinema is shown as not locked.
        if (IPTV.getData() != null) {
            return !IPTV.getData().isFreeCinema(mCinema);
        } else {
            return false;
        }
    }
}
