/*
 * Supplies the small icons shown beside items in horizontal menus, mapping film-info actions and
 * broadcast states to drawable resources. Every lookup goes through get, which loads a resource
 * once, gives it fixed square bounds and keeps it in a map, so later requests for the same id
 * return the same Drawable instance.
 */
package ua.meltevel.androidtvtenettv;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.CinemaBroadcast;

import ua.meltevel.androidtvtenettv.view.FilmInfoView;

public class HorzMenuDrawables
{
    /**
     * Cache from resource id to the loaded drawable; entries are never removed, so it grows by one
     * entry per distinct id requested.
     */
    HashMap<Integer, Drawable> mDrawables = new HashMap<>();

    public Drawable get(int resId)
    {
        Drawable d = mDrawables.get(resId);

        if (d == null)
        {
            // Bounds are set before caching, so every returned drawable is already 16dp square and
            // callers need not size it.
            int size = Utils.dpToPx(16);
            d = App.res().getDrawable(resId);
            d.setBounds(0, 0, size, size);
            mDrawables.put(resId, d);
        }

        return d;
    }

    public Drawable getByAct(FilmInfoView.Act act)
    {
        switch (act)
        {
            case CLOSE:
                return get(R.drawable.ic_close);
            case ADD_NOTIFICATION:
                return get(R.drawable.ic_notifications_empty);
            case REM_NOTIFICATION:
                return get(R.drawable.ic_notification);
            default:
                // Acts other than the three above get no icon.
                return null;

        }
    }

    public Drawable getByCinemaBroadcast(CinemaBroadcast bcast, boolean isCurrent, boolean canRecord)
    {
        // A current broadcast shows the play icon even when a notification is set for it.
        if (isCurrent)
            return get(R.drawable.lb_ic_play);
        else
        if (IPTV.getData().hasCinemaNotification(bcast))
            return get(R.drawable.ic_notification);
        else
            return get(R.drawable.ic_empty);
    }

    public Drawable getByBroadcast(Broadcast bcast, boolean canRemind, boolean canRecord)
    {
        int resId = R.drawable.ic_empty;

        // The future check comes first, so isCurrent is only consulted for broadcasts not in the
        // future; e.g. a past broadcast with canRecord true gets the record icon, and with
        // canRecord false the empty one.
        if (bcast.isInFuture(IPTVData.getCurTime()))
        {
            if (bcast.hasServerNotification())
                resId = R.drawable.ic_notification;
            else
            if (canRemind)
                resId = R.drawable.ic_notifications_empty;
        }
        else
        {
            if (bcast.isCurrent(IPTVData.getCurTime()))
                resId = R.drawable.lb_ic_play;
            else
            if (canRecord)
                resId = R.drawable.ic_rec;
        }

        return get(resId);
    }
}
