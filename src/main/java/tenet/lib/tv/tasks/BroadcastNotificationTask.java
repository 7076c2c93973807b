/*
 * Parses a JSON object describing a user's broadcast notifications. getBroadcastsNotificationsIds
 * reads the array of notified ids. getChannelsBroadcasts gathers the per-channel name, id and
 * start arrays into one BroadcastMap keyed by the key suffix. doInBackground returns null without
 * doing any work.
 */
package tenet.lib.tv.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tenet.lib.base.Err;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.BroadcastMap;

public class BroadcastNotificationTask extends AsyncTask<Void, Void, Err> {
    private final static String USER_NOTIFICATIONS = "user_naps_pr";
    private final static String NAMEPR = "epgname_pr";
    private final static String STARTPR = "start_pr";
    private final static String IDPR = "epgid_pr";

    /**
     * Returns whichever of the three field prefixes the key starts with, or null;
     * getChannelsBroadcasts skips keys that yield null.
     */
    private static String getPrPrefix(String key) {
        if (key.startsWith(STARTPR))
            return STARTPR;
        else if (key.startsWith(NAMEPR))
            return NAMEPR;
        else if (key.startsWith(IDPR))
            return IDPR;
        return null;
    }

    static List<String> getBroadcastsNotificationsIds(JSONObject obj) throws Exception {
        // getJSONArray throws when the key is missing or not an array, so the method throws
        // instead of returning an empty list.
        JSONArray array = obj.getJSONArray("user_naps_pr");
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }

    static BroadcastMap getChannelsBroadcasts(JSONObject obj) throws Exception {
        BroadcastMap map = new BroadcastMap();
        Iterator<String> iterator = obj.keys();

        while (iterator.hasNext()) {
            String name = iterator.next();
            String pr = getPrPrefix(name);
            if (pr == null)
                continue;
            // The text after the prefix is the map key, so "epgname_pr12" and "start_pr12" fill
            // the same list, under "12".
            List<Broadcast> broadcasts = map.getOrCreate(name.substring(pr.length()));

            JSONArray array = obj.getJSONArray(name);

            for (int i = 0; i < array.length(); i++) {
                Broadcast item;
                // Arrays are joined by index: element i of the name, id and start arrays for one
                // suffix all fill the same Broadcast. That Broadcast is created by whichever key
                // is iterated first, so key order does not matter.
                if (i >= broadcasts.size()) {
                    item = new Broadcast();
                    broadcasts.add(item);
                } else
                    item = broadcasts.get(i);

                switch (pr) {
                    case NAMEPR: {
                        item.name = Broadcast.processBroadcastName(array.getString(i));
                        break;
                    }
                    case IDPR: {
                        item.id = array.getString(i);
                        break;
                    }
                    case STARTPR: {
                        // Colons become hyphens, so "20:30" is stored as "20-30".
                        item.start = array.getString(i).replace(':', '-');
                        break;
                    }
                }
            }
        }
        return map;
    }

    @Override
    protected Err doInBackground(Void... params) {
        return null;
    }
}
