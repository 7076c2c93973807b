/*
 * Represents a planned broadcast or cinema reminder as a card, and offers static helpers that add
 * or remove such reminders through RightMenuDlg choice dialogs. addOrDeleteNotif is the entry
 * point other cards use. It looks up the notification manager by broadcast id and opens the delete
 * dialog when a reminder already exists, or the add dialog when none does. Both dialogs end in
 * onAddNotification or delNotif. These pick the cinema or the broadcast call on IPTV and pass true
 * to add or false to remove, plus whether the change is global.
 */
package ua.meltevel.androidtvtenettv.card_items;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.Cinema;
import tenet.lib.tv.types.Notif;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.dialogs.RightMenuDlg;

public class NotifFutureCardItem extends SettingItems.BaseSettingsItem implements ICardItem.ICardItemWithInfo, ICardItem.ChannelGetter {
    private Notif mNotif;

    public NotifFutureCardItem(Broadcast broadcast) {
        this.mNotif = new Notif(broadcast);
    }

    public NotifFutureCardItem(Notif notif) {
        this.mNotif = notif;
    }

    /**
     * Cinema reminders are keyed only by broadcast id, while channel reminders also pass the
     * broadcast object and its channel.
     */
    private static void onAddNotification(Notif notif, boolean global)
    {
        if (notif.isCinema())
            IPTV.get().addOrDelCinemaNotification(notif.broadcast.id, true, global);
        else
            IPTV.get().addOrDelBroadcastNotification(notif.broadcast, notif.getChannel(), true, global);
    }

    private static void delNotif(Notif notif, boolean global) {
        if (notif.isCinema())
            IPTV.get().addOrDelCinemaNotification(notif.broadcast.id, false, global);
        else
            IPTV.get().addOrDelBroadcastNotification(notif.broadcast, notif.getChannel(), false, global);
    }

    /**
     * Choices 0 and 1 match the first two actions added, removing once or globally; the cancel
     * entry falls through with no call.
     */
    private static void deleteNotifWithDialog(Notif notif, Activity activity) {
        (new RightMenuDlg(activity)).setTitle(R.string.del_notif_title).setMessage(R.string.del_broadcast_notif)
                .addAction(R.string.del_from_once)
                .addAction(R.string.del_from_global)
                .addAction(R.string.cancel)
                .setOnActionClick((dlg, choice) -> {
                    if (choice == 0)
                        delNotif(notif, false);
                    else if (choice == 1)
                        delNotif(notif, true);
                }).show();
    }

    /**
     * The activity is cast to FragmentActivity, so callers must pass one or get a
     * ClassCastException; choices mirror the delete dialog, 0 for once and 1 for always.
     */
    private static void addBroadcastNotification(Notif notif, Activity activity) {
        (new RightMenuDlg((FragmentActivity) activity)).setTitle(R.string.add_broadcast_notif)
                .addAction(R.string.once)
                .addAction(R.string.always)
                .addAction(R.string.cancel)
                .setOnActionClick((dlg, choice) -> {
                    if (choice == 0)
                        onAddNotification(notif, false);
                    else if (choice == 1)
                        onAddNotification(notif, true);
                }).show();
    }

    public static void addOrDeleteNotif(Notif notif, Activity activity) {
        // The stored notification, not the passed one, is handed to the delete dialog, so its own
        // cinema flag and channel decide which removal call runs.
        Notif delete = IPTV.getNotifManager().getNotifs().searchByBroadcast(notif.broadcast.id);
        if (delete != null)
            NotifFutureCardItem.deleteNotifWithDialog(delete, activity);
        else
            NotifFutureCardItem.addBroadcastNotification(notif, activity);
    }

    @Override
    public CharSequence getName() {
        // A virtual broadcast is shown as the no-notifications card, ahead of any cinema or
        // channel lookup.
        if (mNotif.broadcast.isVirtual())
            return App.str(R.string.no_notifications);
        if (mNotif.isCinema()) {
            Cinema cinema = mNotif.getCinema();
            if (cinema != null)
                return cinema.getName();
        } else {
            Channel channel = mNotif.getChannel();
            if (channel != null)
                return channel.getName();
        }
        // Reached when the cinema or channel lookup returns null.
        return "Напоминание о программе";
    }

    @Override
    public CharSequence getDescription() {
        if (mNotif.broadcast.isVirtual())
            return App.str(R.string.no_notifications_desc);
        if (mNotif.isCinema())
            return mNotif.broadcast.name;
        return mNotif.broadcast.getName(true);
    }

    @Override
    public String getImageUrl() {
        // For cinema reminders channelId serves as the cinema image key.
        if (mNotif.isCinema())
            return IPTV.getUrlCinemaImage(mNotif.channelId);
        if (mNotif.getChannel() == null)
            return null;
        return mNotif.getChannel().getImageUrl();
    }

    @Override
    public void onClick(Activity activity) {
        // On the virtual card a click just goes back; real cards only open the delete dialog.
        if (mNotif.broadcast.isVirtual())
            activity.onBackPressed();
        else
            deleteNotifWithDialog(mNotif, activity);
    }

    @Override
    public CharSequence getInfo() {
        // Only cinema reminders show their start time; channel reminders return no info.
        if (mNotif.isCinema())
            return mNotif.broadcast.getStart(true);
        return null;
    }

    @Override
    public Channel getChannel() {
        return mNotif.getChannel();
    }
}
