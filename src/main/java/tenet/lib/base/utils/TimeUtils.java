package tenet.lib.base.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Date and time texts in the device time zone. The server's forms are
 * day "yyyy-MM-dd", date-time "yyyy-MM-dd HH:mm:ss" (or with '-' throughout) and time of day
 * "HH:mm[:ss]". Methods taking a StringBuilder append to it, or to a new one when it is null, and
 * return it.
 */
public class TimeUtils {
    public static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static Locale sLocale = Locale.getDefault();

    /**
     * Locale of the texts shown to the user; the server texts are always numeric.
     */
    public static void setLocale(Locale locale) {
        sLocale = locale;
    }

    public static Calendar calendar(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        return cal;
    }

    public static Calendar getCalendarFromTextDate(String text, Calendar cal) {
        return getCalendarFromTextDate(text, "-", cal);
    }

    /**
     * Reads year, month, day, hour, minute and second, in that order, from text split on separator.
     * Missing trailing fields are 0, e.g. "2024-01-15" is that day's midnight. The fields are
     * set into cal, or into a new calendar when it is null. A non-numeric field throws
     * NumberFormatException.
     */
    public static Calendar getCalendarFromTextDate(String text, String separator, Calendar cal) {
        String[] parts = text.trim().split(Pattern.quote(separator));
        int[] f = new int[6];
        for (int i = 0; i < f.length && i < parts.length; i++) {
            f[i] = Integer.parseInt(parts[i].trim());
        }
        if (cal == null) cal = Calendar.getInstance();
        cal.clear();
        cal.set(f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
        return cal;
    }

    public static String getDateText(long ms) {
        return getDateText(calendar(ms));
    }

    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    public static String getDateText(Calendar cal) {
        return getDateText(cal, true, ':');
    }

    /**
     * The day text, then ' ' (spaceBeforeTime) or timeSeparator, then hours, minutes and seconds
     * joined by timeSeparator. (cal, false, '-') gives "yyyy-MM-dd-HH-mm-ss", which
     * getCalendarFromTextDate(text, "-", null) reads back.
     */
    public static String getDateText(Calendar cal, boolean spaceBeforeTime, char timeSeparator) {
        StringBuilder sb = getDayText(cal, null);
        sb.append(spaceBeforeTime ? ' ' : timeSeparator);
        appendTime(sb, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), timeSeparator);
        return sb.toString();
    }

    /**
     * "yyyy-MM-dd", the day key of the programme guide.
     */
    public static StringBuilder getDayText(Calendar cal, StringBuilder sb) {
        if (sb == null) sb = new StringBuilder();
        sb.append(cal.get(Calendar.YEAR)).append('-');
        pad2(sb, cal.get(Calendar.MONTH) + 1).append('-');
        return pad2(sb, cal.get(Calendar.DAY_OF_MONTH));
    }

    public static StringBuilder getDayText(long ms, StringBuilder sb) {
        return getDayText(calendar(ms), sb);
    }

    /**
     * The day for the user, e.g. "15 Jan" in the locale set by setLocale.
     */
    public static String getDayTextUser(long ms) {
        return new SimpleDateFormat("d MMM", sLocale).format(ms);
    }

    public static Calendar getDayStart(long ms) {
        Calendar cal = calendar(ms);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    public static Calendar getNextDayStart(long ms) {
        Calendar cal = getDayStart(ms);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal;
    }

    public static long getNextMinuteStart(long ms) {
        return (ms / 60000 + 1) * 60000;
    }

    /**
     * A duration in seconds as "H:mm", e.g. 5700 gives "1:35".
     */
    public static String getHourMinute(int seconds) {
        StringBuilder sb = new StringBuilder().append(seconds / 3600).append(':');
        return pad2(sb, seconds / 60 % 60).toString();
    }

    /**
     * A duration in seconds with unit suffixes, e.g. (5700, "h", "m") gives "1h 35m" and
     * (2100, "h", "m") gives "35m".
     */
    public static String getHourMinute(int seconds, String hourSuffix, String minuteSuffix) {
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        return h > 0 ? h + hourSuffix + " " + m + minuteSuffix : m + minuteSuffix;
    }

    public static StringBuilder getHourMinuteText(int hour, int minute, StringBuilder sb) {
        if (sb == null) sb = new StringBuilder();
        pad2(sb, hour).append(':');
        return pad2(sb, minute);
    }

    public static StringBuilder getHourMinuteText(long ms, StringBuilder sb) {
        return getTimeText(ms, false, sb);
    }

    public static StringBuilder getHourMinuteSecondText(long ms, StringBuilder sb) {
        return getTimeText(ms, true, sb);
    }

    /**
     * Time of day "HH:mm", or "HH:mm:ss" with seconds.
     */
    public static StringBuilder getTimeText(Calendar cal, boolean withSeconds, StringBuilder sb) {
        if (sb == null) sb = new StringBuilder();
        if (withSeconds) {
            return appendTime(sb, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), ':');
        }
        return getHourMinuteText(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), sb);
    }

    public static StringBuilder getTimeText(long ms, boolean withSeconds, StringBuilder sb) {
        return getTimeText(calendar(ms), withSeconds, sb);
    }

    public static StringBuilder getTimeRangeText(int seconds, StringBuilder sb) {
        return getTimeRangeText(seconds, false, sb);
    }

    /**
     * A number of seconds as "m:ss", or "H:mm:ss" from one hour on or when withHours is set.
     * Examples: 303 gives "5:03", 3903 gives "1:05:03", (303, true) gives "0:05:03".
     */
    public static StringBuilder getTimeRangeText(int seconds, boolean withHours, StringBuilder sb) {
        if (sb == null) sb = new StringBuilder();
        if (seconds < 0) {
            sb.append('-');
            seconds = -seconds;
        }
        int h = seconds / 3600;
        if (withHours || h > 0) {
            sb.append(h).append(':');
            pad2(sb, seconds / 60 % 60);
        } else {
            sb.append(seconds / 60);
        }
        sb.append(':');
        return pad2(sb, seconds % 60);
    }

    /**
     * Milliseconds from midnight of a time of day "HH:mm[:ss]", e.g. "23:30" gives 84 600 000.
     */
    public static long getTimeTextMillis(String text) {
        String[] parts = text.trim().split(":");
        long sec = 0;
        for (int i = 0; i < 3; i++) {
            sec = sec * 60 + (i < parts.length ? Integer.parseInt(parts[i].trim()) : 0);
        }
        return sec * 1000;
    }

    public static boolean isSameDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    private static StringBuilder appendTime(StringBuilder sb, int h, int m, int s, char separator) {
        pad2(sb, h).append(separator);
        pad2(sb, m).append(separator);
        return pad2(sb, s);
    }

    private static StringBuilder pad2(StringBuilder sb, int v) {
        if (v < 10) sb.append('0');
        return sb.append(v);
    }
}
