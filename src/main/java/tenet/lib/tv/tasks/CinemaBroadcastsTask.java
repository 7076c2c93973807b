/*
 * Loads a JSON document of cinema broadcasts on a background thread. It collects the user's
 * notification ids and builds a broadcast list for each known cinema. doInBackground parses the
 * document, fills mNotificationIds, then calls parse, which walks the cinemas in IPTV's data.
 * onPostExecute stores the notifications and the map in IPTV's data only when the map is non-null.
 * It then reports OK or ERR_DATA_LOAD to the listener.
 */
package tenet.lib.tv.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tenet.lib.base.Err;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.NetUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Cinema;
import tenet.lib.tv.types.CinemaBroadcast;
import tenet.lib.tv.types.CinemaBroadcastsMap;

/**
 * Загрузка трансляций кино.
 */

public class CinemaBroadcastsTask extends AsyncTask<Void, Void, CinemaBroadcastsMap> {
    /**
     * Filled on the background thread and read in onPostExecute. AsyncTask runs onPostExecute only
     * after doInBackground returns.
     */
    private List<String> mNotificationIds = new ArrayList<>();

    private String mUrl;
    private IPTV.OnCinemaBroadcastsLoaded mListener;

    public static CinemaBroadcastsTask start(String url, IPTV.OnCinemaBroadcastsLoaded listener) {
        CinemaBroadcastsTask task = new CinemaBroadcastsTask();
        task.mUrl = url;
        task.mListener = listener;

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * getString throws when the field is missing, which drops that cinema through the catch in
     * parse.
     */
    private static String[] splitField(String name, JSONObject obj) throws Exception {
        String s = obj.getString(name);
        return s.split(";");
    }

    private List<CinemaBroadcast> parseBroadcasts(String name, JSONObject obj) throws Exception {
        String[] names = splitField("transname_k" + name, obj);
        String[] hosts = splitField("transip_k" + name, obj);
        String[] starts = splitField("start_k" + name, obj);
        String[] secondsStarts = splitField("secstart_k" + name, obj);
        String[] ids = splitField("transid_k" + name, obj);
        String[] filmIds = splitField("tranfilmid_k" + name, obj);
        // The result is discarded, but the call still throws when the parents field is missing, so
        // such a cinema is skipped.
        splitField("parents_k" + name, obj);

        List<CinemaBroadcast> broadcasts = new ArrayList<>();
        CinemaBroadcast prev = null;

        // Bounded by the shortest of ids, hosts, starts and filmIds. names and secondsStarts are
        // not in the bound, so a shorter one throws and the whole cinema is dropped.
        for (int i = 0; i < ids.length && hosts.length > i && starts.length > i && filmIds.length > i; i++) {
            long start = CinemaBroadcast.getTimeMillis(starts[i], secondsStarts[i]);
            // Each broadcast ends where the next one starts; the last one gets no end here.
            if (prev != null)
                prev.setEnd(start);
            prev = new CinemaBroadcast()
                    .setIdAndName(ids[i], names[i])
                    .setFilmId(filmIds[i])
                    .setIp(hosts[i])
                    .setStart(start);
            broadcasts.add(prev);
        }

        return broadcasts;
    }

    void processNotifications(JSONObject obj) throws Exception {
        // opt returns null for a missing key, so the instanceof check skips both a missing field
        // and a non-array value.
        Object objNotifications = obj.opt("user_naps_k");
        if (!(objNotifications instanceof JSONArray))
            return;
        JSONArray notifications = (JSONArray) objNotifications;
        for (int i = 0; i < notifications.length(); i++)
            mNotificationIds.add(notifications.getString(i));
    }

    CinemaBroadcastsMap parse(JSONObject obj) throws Exception {
        List<Cinema> cinemas = IPTV.getData().getCinemas();
        CinemaBroadcastsMap map = new CinemaBroadcastsMap();

        for (Cinema cinema : cinemas) {
            // The try is per cinema, so one malformed cinema leaves the others in the map. Fields
            // are looked up with getId() but the map key is the id field.
            try {
                List<CinemaBroadcast> broadcasts = parseBroadcasts(cinema.getId(), obj);
                map.put(cinema.id, broadcasts);
            } catch (Throwable t) {
                MyLog.err(t);
            }
        }
        return map;
    }

    @Override
    protected CinemaBroadcastsMap doInBackground(Void... params) {
        try {
            String json = NetUtils.loadUrl(mUrl);
            JSONObject obj = new JSONObject(json);
            processNotifications(obj);
            return parse(obj);
        } catch (Throwable t) {
            MyLog.err(t);
            return null;
        }
    }

    @Override
    protected void onPostExecute(CinemaBroadcastsMap map) {
        super.onPostExecute(map);
        // A null map means doInBackground threw; in that case nothing is stored.
        Err err = map == null ? Err.ERR_DATA_LOAD : Err.OK;
        if (err.isOk()) {
            IPTV.getData().setCinemaNotifications(mNotificationIds);
            IPTV.getData().setCinemaBroadcasts(map);
        }
        if (mListener != null)
            mListener.onCinemaBroadcastsLoaded(err);
    }
}
