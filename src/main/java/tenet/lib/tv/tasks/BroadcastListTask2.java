/*
 * Downloads the schedule page for one channel and one date on a background thread, then passes the
 * result to a listener on the UI thread. start stores the inputs and runs the task on the shared
 * thread pool. doInBackground loads the URL and parses it with parsePrograms, which reads hidden
 * input fields. A non-empty result is stored in the channel's broadcasts under the date.
 * onPostExecute first reports the task as ended to IPTV, then calls the listener; the list is null
 * when loading or parsing threw.
 */
package tenet.lib.tv.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.NetUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.Channel;

public class BroadcastListTask2 extends AsyncTask<Void, Void, List<Broadcast>> {
    private Channel mChannel;
    private IPTV.OnBroadcastListLoaded mListener;
    private String mUrl;
    private String mDate;

    public static BroadcastListTask2 start(String url, String date, Channel channel, IPTV.OnBroadcastListLoaded listener) {
        BroadcastListTask2 task = new BroadcastListTask2();
        task.mUrl = url;
        task.mChannel = channel;
        task.mListener = listener;
        task.mDate = date;

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }
    /**
     * The quote char is appended to the name, so "progids" with '\'' matches only segments that
     * begin with progids' and not a longer id that shares the prefix. Returns the first matching
     * segment, or null.
     */
    private static String searchStrByName(String name, String[] lines, char charQuote) {
        name += charQuote;
        for (String line : lines) {
            if (line.startsWith(name))
                return line;
        }
        return null;
    }

    public static String strByName(String name, String[] lines, char charQuoteName, char charQuoteValue) {
        String line = searchStrByName(name, lines, charQuoteName);

        //assert line - значение по адресу id
        String l2 = "value=" + charQuoteValue;
        line = line.substring(line.indexOf(l2) + l2.length());
        return line.substring(0, line.lastIndexOf(charQuoteValue));
    }

    public static String[] arrayByName(String name, String[] lines, char charQuote) {
        String line = strByName(name, lines, charQuote, charQuote);
        // String.split drops trailing empty strings, so a value ending in ";" adds no empty last
        // item.
        return line.split(";");
    }

    public static String[] arrayByName(String name, String[] lines) {
        return arrayByName(name, lines, '\'');
    }

    // Программа приходит скрытыми полями input, значения которых - списки через ";"
    static List<Broadcast> parsePrograms(String html) throws Exception {
        // Splitting on the field prefix makes each segment start with its field id, which is what
        // searchStrByName matches against.
        String[] lines = html.split("<input type='hidden' id='");
        String[] ids = arrayByName("progids", lines);
        String[] names = arrayByName("prognames", lines);
        String[] starts = arrayByName("fprogstart", lines);
        String[] ends = arrayByName("progend", lines);
        String[] flags = arrayByName("progflags", lines);

        List<Broadcast> items = new ArrayList<>(ids.length);

        // The loop is bounded by ids only. A shorter names, starts, ends or flags array throws
        // ArrayIndexOutOfBoundsException, and doInBackground turns that into a null result.
        for (int i = 0; i < ids.length; i++) {
            Broadcast item = new Broadcast();
            item.flags = flags[i].trim();
            //хз, что это два типа флагов не нужны
            if ("2".equals(item.flags) || "7".equals(item.flags))
                continue;
            item.name = Broadcast.processBroadcastName(names[i]);
            item.id = ids[i].trim();
            item.setStartEnd(starts[i].trim(), ends[i].trim());
            // An id of "0" is replaced by an id derived from the broadcast's date, so these
            // entries still get an id.
            if ("0".equals(item.id)) {
                item.id = item.getDateId();
            }

            // Closes gaps: if the previous kept item ends before this one starts, its end moves to
            // this start. For example, 10:00 followed by 10:15 becomes 10:15. Items skipped by
            // flag never act as the previous item.
            if (!items.isEmpty()) {
                Broadcast prev = items.get(items.size() - 1);
                if (prev.getEndMillis() < item.getStartMillis()) {
                    prev.setEnd(item.getStartMillis());
                }
            }
            items.add(item);
        }
        return items;
    }

    @Override
    protected List<Broadcast> doInBackground(Void... params) {
        try {
            String s = NetUtils.loadUrl(mUrl);
            List<Broadcast> items = parsePrograms(s);
            // An empty list is not stored, so earlier data for that date stays, but the listener
            // still receives the empty list.
            if (!items.isEmpty()) {
                mChannel.getBroadcasts().setBroadcasts(mDate, items);
            }
            return items;
        } catch (Throwable t) {
            MyLog.err(t);
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<Broadcast> broadcasts) {
        super.onPostExecute(broadcasts);
        IPTV.get().onTaskEnd(this);
        if (mListener != null) {
            mListener.onChannelProgramLoaded(mChannel, broadcasts, mDate);
        }
    }
}
