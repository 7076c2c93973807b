/*
 * Downloads an HTML page on a pool thread, reads parallel hidden-input value arrays out of it and
 * builds a list of upcoming notifications sorted by start time. start sets the URL and listener
 * before executing, doInBackground loads and parses, and onPostExecute hands the list to the
 * listener on the main thread. The listener receives null when loading or parsing threw anything.
 */
package tenet.lib.tv.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.NetUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.Notif;
import tenet.lib.tv.types.NotifList;

public class NotifTask extends AsyncTask<Void, Void, NotifList> {

    private String   mUrl;
    private IPTV.OnNotifLoaded mListener;

    public static NotifTask start(String url, IPTV.OnNotifLoaded listener) {
        NotifTask task = new NotifTask();
        task.mUrl      = url;
        task.mListener = listener;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Orders notifications by broadcast start time, earliest first; applied only after past
     * broadcasts have been removed.
     */
    static Comparator<Notif> COMPARATOR = new Comparator<Notif>() {
        @Override
        public int compare(Notif lhs, Notif rhs) { return Long.compare(lhs.broadcast.getStartMillis(), rhs.broadcast.getStartMillis()); }
    };

    private static NotifList parseNotifications(final String html) throws Exception {

        final String s = "<input type=\"hidden\" id=\"";
        // Splitting on the opening of a hidden input tag leaves each piece starting with that
        // input's id value, which is what the arrayByName lookups below receive.
        final String[] array = html.split(s);

        String chen_id[] = BroadcastListTask2.arrayByName("nap_chenid", array, '\"');
        String epg_id[]  = BroadcastListTask2.arrayByName("nap_epg_id", array, '\"');
        String epg_name[] = BroadcastListTask2.arrayByName("nap_epgtitle", array, '\"');
        String ch_name[] = BroadcastListTask2.arrayByName("nap_chname", array, '\"');
        String nap_start[] = BroadcastListTask2.arrayByName("nap_start", array, '\"');
        String nap_type[] = BroadcastListTask2.arrayByName("nap_type", array, '\"');

        NotifList notifications = new NotifList();
        // The six arrays are read at the same index, so they must be parallel: epg_id drives the
        // loop, and a shorter array throws, which doInBackground logs and turns into null. An
        // empty first id yields an empty list.
        if (epg_id.length >= 1 && !TextUtils.isEmpty(epg_id[0])) {
            for (int i = 0; i < epg_id.length; i++) {
                Broadcast broadcast = new Broadcast().setIdAndName(epg_id[i], Broadcast.processBroadcastName(epg_name[i]));
                // The start value is stored with every ':' replaced by '-', the form given to
                // setStart.
                broadcast.setStart(nap_start[i].replace(':','-'));
                notifications.add(new Notif(broadcast).setChannel(chen_id[i], Broadcast.processBroadcastName(ch_name[i])).setType(nap_type[i]));
            }
            // Past broadcasts are dropped before sorting, so only remaining entries are ordered.
            notifications.deleteBroadcastsInPast();
            Collections.sort(notifications, COMPARATOR);
        }
        return notifications;
    }

    @Override
    protected NotifList doInBackground(Void... params) {
        try {
            // Any Throwable from loading or parsing is logged, and the listener then gets null
            // instead of a list.
            return parseNotifications(NetUtils.loadUrl(mUrl));
        } catch (Throwable throwable) {
            MyLog.err(throwable);
            return null;
        }
    }

    @Override
    protected void onPostExecute(NotifList notifications) {
        super.onPostExecute(notifications);
        // The listener is optional and must accept a null list.
        if (mListener != null)
            mListener.onNotifsLoaded(notifications);
    }
}
