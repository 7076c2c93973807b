/*
 * Delivers scheduled broadcast notifications. getIntentShowNotifs serializes a NotifList to JSON
 * inside a PendingIntent aimed at this receiver. onReceive parses that list back and passes it on
 * for display, but only when a user is authorized, data is loaded and the portal is not blocked.
 */
package tenet.lib.tv;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import tenet.lib.base.MyLog;
import tenet.lib.base.TenetApp;
import tenet.lib.tv.types.NotifList;

import ua.meltevel.androidtvtenettv.App;

public class IPTVBroadcastReceiver extends BroadcastReceiver {

    private static final String ACT_SHOW_NOTIF = "IPTV_SHOW_NOTIF";
    public static final String EXTRA_NOTIF = "notif";
    public static final String EXTRA_CHANNEL="channel";

    @Override
    public void onReceive(Context context, Intent intent) {
        MyLog.log("Receive broadcast. Action="+intent.getAction());

        if(ACT_SHOW_NOTIF.equals(intent.getAction())
                && IPTV.get().getPrefs().hasUserAuth()
                && IPTV.getData()!=null) {

            if(IPTV.getData()!=null && IPTV.getData().isPortalBlocked())
                return;

            // A missing extra makes fromJson return null, which is passed on unchanged.
            NotifList notifs = new Gson().fromJson(intent.getStringExtra(EXTRA_NOTIF), NotifList.class);
            IPTV.getNotifManager().showNotification(notifs);
        }
    }

    public static PendingIntent getIntentShowNotifs(NotifList notifs){
        Intent it = new Intent(TenetApp.getApp(), IPTVBroadcastReceiver.class)
                .setAction(ACT_SHOW_NOTIF)
                .putExtra(EXTRA_NOTIF, new Gson().toJson(notifs));
        // The fixed request code and FLAG_UPDATE_CURRENT make every call return the same
        // PendingIntent with its extra replaced. Only one show-notifications alarm can therefore
        // be pending, and AlarmManager.cancel with a newly built intent matches the earlier one.
        return PendingIntent.getBroadcast(App.get(), -457117852, it, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
