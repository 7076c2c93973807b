/*
 * Loads IPTV data in one of two modes and reports the outcome to IPTV on the UI thread.
 * startLoadData fetches the main data string, retrying up to three times, and parses it into
 * IPTVData. It then fetches the server time if the data lacks it and loads the language list.
 * startLoadBroadcasts takes the current IPTV data, fills today's date into the URL, and writes
 * every channel's broadcasts, the date list and any block intervals into that data. mData is the
 * object both modes fill. onPostExecute routes the result according to mOnlyBroadcasts.
 */
package tenet.lib.tv.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tenet.lib.base.Err;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.NetUtils;
import tenet.lib.base.utils.TimeUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.Channel;

/**
 * Загрузка данных (каналов и программ на сегодня).
 */
public class DataLoadTask extends AsyncTask<Void, String, Err> {
    /**
     * Chooses the mode; only startLoadBroadcasts sets it to true.
     */
    private boolean mOnlyBroadcasts = false;

    /**
     * Set only when doInBackground throws, and passed on to setIPTVData.
     */
    private Throwable mError;

    private String mDataUrl;
    private String mUrlServerTime;
    private String mBroadcastsUrl;
    private IPTVData mData;
    private boolean mLoadBlockIntervals;

    public static DataLoadTask startLoadData(String url, String urlServerTime, String broadcastsUrl) {
        DataLoadTask task = new DataLoadTask();
        task.mDataUrl = url;
        task.mUrlServerTime = urlServerTime;
        task.mBroadcastsUrl = broadcastsUrl;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return task;
    }

    public static DataLoadTask startLoadBroadcasts(String broadcastsUrl, boolean loadBlockIntervals) {
        DataLoadTask task = new DataLoadTask();
        task.mData = IPTV.getData();
        task.mBroadcastsUrl = broadcastsUrl;
        task.mOnlyBroadcasts = true;
        task.mLoadBlockIntervals = loadBlockIntervals;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return task;
    }

    private static Calendar loadServerTime(String server) throws Throwable {
        String response = NetUtils.loadUrl(server);
        // The date is the fifth "|"-separated field. A response with fewer than five fields
        // throws.
        String[] parts = response.split("\\|");
        if (parts.length < 5)
            throw new IllegalStateException("Bad server time");
        String date = parts[4];
        MyLog.log("Server time: " + date);
        return TimeUtils.getCalendarFromTextDate(date, null);
    }

    /**
     * The JSON holds parallel arrays: names n, ids i, starts s, ends e and flags t. The loop is
     * bounded by the ids array.
     */
    static List<Broadcast> processBroadcastsJson(long dayStart, JSONObject obj) throws Exception {
        JSONArray names = obj.getJSONArray("n");
        JSONArray tags = obj.getJSONArray("i");
        JSONArray starts = obj.getJSONArray("s");
        JSONArray ends = obj.getJSONArray("e");
        JSONArray flags = obj.getJSONArray("t");
        List<Broadcast> broadcasts = new ArrayList<>();

        for (int i = 0; i < tags.length(); i++) {
            String name = names.getString(i);
            name = Broadcast.processBroadcastName(name);
            String tag = tags.getString(i);
            // An unnamed entry gets its start appended to its id to keep ids apart. For example,
            // id "5" with start "10:00" becomes "510:00".
            if (TextUtils.isEmpty(name))
                tag += starts.getString(i);

            Broadcast b = new Broadcast()
                    .setIdAndName(tag, name)
                    .setStartEnd(dayStart, starts.getString(i), ends.getString(i), i == 0)
                    .setFlags(flags.getString(i));

            broadcasts.add(b);
            // Closes gaps: if the previous entry ends before this one starts, its end is moved to
            // this start.
            if (i > 0) {
                Broadcast prev = broadcasts.get(i - 1);
                if (prev.getEndMillis() < b.getStartMillis())
                    prev.setEnd(b.getStartMillis());
            }
        }
        //грузятся программы не сортированные
        if (broadcasts.size() > 1 && broadcasts.get(0).getStartMillis() > broadcasts.get(1).getStartMillis()) {
            broadcasts.get(0).decrementStartByOneDay();
        }
        return broadcasts;
    }

    static List<Broadcast> getDaysList(JSONObject obj, boolean prev) throws JSONException {
        // The prev flag picks the key pair. Each date becomes a Broadcast spanning exactly 24
        // hours from its parsed start, named from the parallel names array.
        String name = prev ? "prevdays" : "nextdays";
        String namesName = prev ? "prevdaynames" : "nextdaynames";
        JSONArray days = obj.getJSONArray(name);
        JSONArray daynames = obj.getJSONArray(namesName);
        List<Broadcast> list = new ArrayList<>(days.length());

        for (int i = 0; i < days.length(); i++) {
            String day = days.getString(i);
            long start = TimeUtils.getCalendarFromTextDate(day, null).getTimeInMillis();
            Broadcast b = new Broadcast()
                    .setIdAndName(day, daynames.getString(i))
                    .setStartEnd(start, start + TimeUnit.DAYS.toMillis(1));
            list.add(b);
        }

        return list;
    }

    static boolean processAllChannelsBroadcasts(String url, String dateStr, IPTVData data) {
        try {
            String response = NetUtils.loadUrl(url);
            long dayStart = TimeUtils.getCalendarFromTextDate(dateStr, "-", null).getTimeInMillis();
            JSONObject obj = new JSONObject(response);
            Iterator<String> iterator = obj.keys();

            // Key "0" holds the date lists rather than a channel, which is why the channel loop
            // skips it.
            JSONObject daysObj = obj.getJSONObject("0");

            List<Broadcast> list = getDaysList(daysObj, true);
            list.addAll(getDaysList(daysObj, false));
            // The list holds the previous days first, then the next days.
            data.setDates(list);

            while (iterator.hasNext()) {
                String channelNum = iterator.next();
                if ("0".equals(channelNum))
                    continue;

                if ("1430".equals(channelNum))
                    MyLog.log("Channel");
                Channel channel = data.getChannelById(channelNum);

                // Channels that are absent from the loaded data are ignored.
                if (channel == null)
                    continue;

                JSONObject json = obj.getJSONObject(channelNum);
                List<Broadcast> broadcasts = processBroadcastsJson(dayStart, json);
                channel.setBroadcasts(dateStr, broadcasts);
            }

            // opt returns null when the key is absent, so block intervals are processed only when
            // the key maps to an object.
            Object objBlockIntervals = obj.opt("blockintervals");
            if (objBlockIntervals instanceof JSONObject) {
                JSONObject jsonBI = (JSONObject)objBlockIntervals;
                processBlockIntervals(jsonBI, data);
            }

            return true;
        } catch (Throwable t) {
            MyLog.err(t);
            return false;
        }
    }

    private static void processBlockIntervals(JSONObject json, IPTVData data) throws JSONException {
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String channelId = iterator.next();
            JSONArray array = json.optJSONArray(channelId);
            Channel channel = data.getChannelById(channelId);

            // A missing or empty array, a non-array value, or an unknown channel is skipped. Only
            // channels with at least one entry lose their old intervals.
            if (array == null || array.length() < 1 || channel == null)
                continue;

            channel.clearBlockIntervals();
            for (int i = 0; i < array.length(); i++) {
                JSONArray itemArray = array.optJSONArray(i);
                // Only three-element entries are used; anything else is ignored.
                if (itemArray == null || itemArray.length() != 3)
                    continue;
                channel.addBlockInterval(itemArray.optString(0), itemArray.optString(1), itemArray.optString(2));
            }
        }
    }

    private boolean loadBroadcasts(Calendar today) {
        String date = TimeUtils.getDayText(today, null).toString();
        // The field itself is overwritten, so the URL keeps the filled-in date.
        mBroadcastsUrl = mBroadcastsUrl.replace("[DATE]", date);
        return processAllChannelsBroadcasts(mBroadcastsUrl, date, mData);
    }

    @Override
    protected Err doInBackground(Void... params) {
        Err err = Err.ERR_DATA_LOAD;
        String s = null;
        try {
            if (mOnlyBroadcasts) {
                Calendar today = IPTVData.getCurCalendar();
                return loadBroadcasts(today) ? Err.OK : Err.ERR_DATA_LOAD;
            }

            // Up to three attempts, with no pause between them. A response starting "0:500" or
            // "0:503" and ending "10" is retried. Ending otherwise, it records whether the network
            // is ours (ending "5") and gives ERR_NO_AUTH. Any other response is parsed. If all
            // three attempts end in "10", err stays ERR_DATA_LOAD and mData stays null.
            for (int i = 0; i < 3; i++) {
                s = NetUtils.loadUrl(mDataUrl);
                if (s.startsWith("0:500") || s.startsWith("0:503")) {
                    MyLog.log("Data string:" + s);
                    if (s.endsWith("10"))
                        MyLog.log("Repeat data load");
                    else {
                        IPTV.setOurNetwork(s.endsWith("5"));
                        err = Err.ERR_NO_AUTH;
                        break;
                    }
                } else {
                    mData = IPTVData.parse(s);
                    err = Err.OK;
                    break;
                }
            }
            // Server time is fetched only when data was parsed and lacks a server time.
            // Broadcasts-only mode has already returned by this point.
            if (mData != null && !mData.isSetServerTime()) {
                Calendar today = loadServerTime(mUrlServerTime);
                if (today != null)
                    mData.setServerTime(today);
                else
                    return Err.ERR_DATA_LOAD;
            }

            // The language list is loaded even when err is ERR_NO_AUTH or ERR_DATA_LOAD.
            IPTV.get().loadLangListSync(IPTV.getLang(), false);

            return err;
        } catch (Throwable t) {
            mError = t;
            MyLog.log("Error load IPTV list, data=" + ((s == null) ? "null" : s));
            MyLog.err(t);
            // The error text is published as progress; the method then falls through to
            // ERR_DATA_LOAD.
            publishProgress(t.toString());
        }
        return Err.ERR_DATA_LOAD;
    }

    @Override
    protected void onPostExecute(Err result) {
        super.onPostExecute(result);
        // Broadcasts-only mode reports through onBroadcastsReloaded and never calls setIPTVData.
        if (mOnlyBroadcasts) {
            IPTV.get().onBroadcastsReloaded(result);
            return;
        }
        // mData may be null here, for example after ERR_NO_AUTH; the error is whatever
        // doInBackground caught.
        IPTV.get().setIPTVData(result, mData, mError, true);
    }
}
