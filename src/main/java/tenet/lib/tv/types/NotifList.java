/*
 * A list of notifications that turns into JSON and back through Gson. It finds and removes entries
 * by the id of their broadcast, counts cinema against non-cinema entries, and drops entries whose
 * broadcast is already in the past.
 */
package tenet.lib.tv.types;

import com.google.gson.Gson;

import java.util.ArrayList;

import tenet.lib.base.MyLog;
import tenet.lib.tv.IPTVData;

public class NotifList extends ArrayList<Notif> {
    public String getString() {
        final String s = new Gson().toJson(this);
        MyLog.log("Save " + s);
        return s;
    }

    public static NotifList fromString(String s) {
        return new Gson().fromJson(s, NotifList.class);
    }

    /**
     * Returns the first notification in list order whose broadcast id matches, or null when none
     * does.
     */
    public Notif searchByBroadcast(String id) {
        for (Notif notif : this) {
            if (id.equals(notif.broadcast.id)) return notif;
        }
        return null;
    }

    public boolean removeByBroadcast(String id) {
        boolean remove = false;
        // Walks from the end so that removing index i does not shift the indexes still to visit.
        // Every matching duplicate is removed, and the result tells whether any was.
        for (int i = size() - 1; i >= 0; i--) {
            if (id.equals(get(i).broadcast.id)) {
                remove(i);
                remove = true;
            }
        }
        return remove;
    }

    public int getNotifsCount(boolean cinema) {
        int counter = 0;
        for (Notif notif : this) {
            if (cinema == notif.isCinema()) counter++;
        }
        return counter;
    }

    public void deleteBroadcastsInPast() {
        // Iterates backwards for the same reason as removeByBroadcast, and reads the current time
        // again for each entry.
        for (int i = size() - 1; i >= 0; i--) {
            if (get(i).broadcast.isInPast(IPTVData.getCurTime())) remove(i);
        }
    }
}
