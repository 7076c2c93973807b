/*
 * Holds a timeshift stream. setUrl reads the start and end times from the "shift" query parameter
 * and keeps the URL without it. getUrl rebuilds the URL with a fresh offset counted back from the
 * current time, and records the requested second, which getStartedSecond returns.
 */
package tenet.lib.tv.types;

import android.net.Uri;

import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;

public class TimeshiftFilmInfo {
    private static String PARAM_SHIFT = "shift";
    private String baseUrl;
    private long mStartTime;
    private long mEndTime;
    private int mStartedSecond = 0;

    public void setUrl(String url) {
        final Uri uri = Uri.parse(url);
        parseTime(uri);
        Uri.Builder builder = uri.buildUpon();
        // The query is cleared and rebuilt so that every parameter except shift survives,
        // including repeated values.
        builder.clearQuery();
        for (final String name : uri.getQueryParameterNames()) {
            if (PARAM_SHIFT.equals(name)) continue;
            for (String value : uri.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value);
            }
        }
        baseUrl = builder.build().toString();
    }

    public String getUrl(int startSecond) {
        return IPTV.checkSid(Uri.parse(baseUrl).buildUpon().appendQueryParameter(PARAM_SHIFT, String.valueOf(getShiftSeconds(startSecond))).build().toString());
    }

    public int getStartedSecond() {
        return mStartedSecond;
    }

    /**
     * The offset is the seconds since the recording start minus the seconds already watched.
     * Started 600 s ago and resuming at second 120 gives 600 - 120 = 480.
     */
    public long getShiftSeconds(long started) {
        mStartedSecond = (int) started;
        return (IPTVData.getCurTime() - mStartTime) / 1000 - started;
    }

    private void parseTime(Uri uri) {
        String value = uri.getQueryParameter(PARAM_SHIFT);
        // Accepts an optional leading "|" and expects two integer timestamps in seconds joined by
        // "-". They are stored in milliseconds.
        if (value.startsWith("|")) value = value.substring(1);
        final String[] timestamps = value.split("-");
        mStartTime = Integer.decode(timestamps[0]) * 1000L;
        mEndTime = Integer.decode(timestamps[1]) * 1000L;
    }

    public long getDurationMillis() {
        return mEndTime - mStartTime;
    }

    public int getDuration() {
        return (int) (getDurationMillis() / 1000);
    }
}
