/*
 * Shows a stored reminder as a card titled by its cinema or channel and described by the broadcast
 * name; a click opens the reminder through App.openNotif.
 */
package ua.meltevel.androidtvtenettv.card_items;

import android.app.Activity;

import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.Notif;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.activity.NotifActivity;

public class NotifReminderCardItem extends SettingItems.BaseSettingsItem implements ICardItem, ICardItem.ChannelGetter {
    Notif mNotif;

    public NotifReminderCardItem(Notif notif) {
        this.mNotif = notif;
    }

    @Override
    public CharSequence getName() {
        // A missing cinema or channel yields an empty name rather than null.
        if (mNotif.isCinema())
            return mNotif.getCinema() != null ? mNotif.getCinema().getName() : "";
        Channel channel = mNotif.getChannel();
        return channel != null ? channel.name : "";
    }

    @Override
    public CharSequence getDescription() {
        return mNotif.broadcast.getName(false);
    }

    @Override
    public String getImageUrl() {
        if (mNotif.isCinema())
            return IPTV.getUrlCinemaImage(mNotif.channelId);
        Channel c = getChannel();
        return c == null ? null : c.getImageUrl();
    }


    @Override
    public void onClick(Activity activity) {
        App.openNotif(mNotif);
        // Only a NotifActivity host is finished after opening; other hosts stay open.
        if (activity instanceof NotifActivity)
            activity.finish();
    }

    @Override
    public Channel getChannel() {
        // Cinema reminders report no channel, so callers using ChannelGetter get null for them.
        if (mNotif.isCinema())
            return null;
        return mNotif.getChannel();
    }
}
