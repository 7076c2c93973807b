package tenet.lib.base.utils;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/**
 * The programme guide's date texts: day keys, date-times and times of day as the server sends them
 * and the client writes them back.
 */
public class TimeUtilsTest {
    private static long millis(int y, int mo, int d, int h, int mi, int s) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(y, mo - 1, d, h, mi, s);
        return cal.getTimeInMillis();
    }

    @Test
    public void dayKeyIsWrittenAndReadAsYearMonthDay() {
        long ms = millis(2024, 1, 5, 6, 7, 8);
        assertEquals("2024-01-05", TimeUtils.getDayText(ms, null).toString());
        assertEquals("2024-01-05", TimeUtils.getDayText(TimeUtils.calendar(ms), null).toString());
        // Appends to a given builder.
        assertEquals("day 2024-01-05", TimeUtils.getDayText(ms, new StringBuilder("day ")).toString());
        // A day key (the [DATE] parameter, prevdays/nextdays) reads back as that day's midnight.
        assertEquals(millis(2024, 1, 5, 0, 0, 0), TimeUtils.getCalendarFromTextDate("2024-01-05", null).getTimeInMillis());
        assertEquals(millis(2024, 1, 5, 0, 0, 0), TimeUtils.getCalendarFromTextDate("2024-01-05", "-", null).getTimeInMillis());
        assertEquals(millis(2024, 1, 5, 0, 0, 0), TimeUtils.getDayStart(ms).getTimeInMillis());
        assertEquals(millis(2024, 1, 6, 0, 0, 0), TimeUtils.getNextDayStart(ms).getTimeInMillis());
    }

    @Test
    public void dateTimesRoundTripInTheServerForms() {
        long ms = millis(2024, 1, 5, 6, 7, 8);
        // Reminder FINALDATE and block intervals: "yyyy-MM-dd HH:mm:ss", read after turning ' ' and ':' into '-'.
        String text = TimeUtils.getDateText(ms);
        assertEquals("2024-01-05 06:07:08", text);
        assertEquals("2024-01-05", text.substring(0, 10));
        assertEquals(ms, TimeUtils.getCalendarFromTextDate(text.replace(' ', '-').replace(':', '-'), null).getTimeInMillis());
        // Server time and broadcast starts: dashes only.
        assertEquals(ms, TimeUtils.getCalendarFromTextDate("2024-01-05-06-07-08", null).getTimeInMillis());
        // Broadcast.decrementStartByOneDay writes the dash form and reads it back.
        Calendar cal = TimeUtils.calendar(ms - TimeUtils.DAY_MILLIS);
        String start = TimeUtils.getDateText(cal, false, '-');
        assertEquals("2024-01-04-06-07-08", start);
        assertEquals(ms - TimeUtils.DAY_MILLIS, TimeUtils.getCalendarFromTextDate(start, "-", null).getTimeInMillis());
        // Cinema start: date and time joined by ':'.
        assertEquals(millis(2024, 1, 5, 20, 30, 0),
                TimeUtils.getCalendarFromTextDate("2024:01:05" + ":" + "20:30:00", ":", null).getTimeInMillis());
    }

    @Test
    public void timesOfDayAndDurations() {
        // Guide starts and ends are times of day added to the day's midnight.
        assertEquals(84600000L, TimeUtils.getTimeTextMillis("23:30"));
        assertEquals((6 * 3600 + 7 * 60 + 8) * 1000L, TimeUtils.getTimeTextMillis("06:07:08"));
        long ms = millis(2024, 1, 5, 6, 7, 8);
        assertEquals("06:07", TimeUtils.getHourMinuteText(6, 7, null).toString());
        assertEquals("06:07", TimeUtils.getHourMinuteText(ms, null).toString());
        assertEquals("06:07:08", TimeUtils.getHourMinuteSecondText(ms, null).toString());
        assertEquals("2024-01-05 06:07:08",
                TimeUtils.getDayText(ms, null) + " " + TimeUtils.getTimeText(ms, true, null));
        // Lengths and positions in seconds.
        assertEquals("5:03", TimeUtils.getTimeRangeText(303, null).toString());
        assertEquals("1:05:03", TimeUtils.getTimeRangeText(3903, null).toString());
        assertEquals("0:05:03", TimeUtils.getTimeRangeText(303, true, null).toString());
        assertEquals("1:35", TimeUtils.getHourMinute(5700));
        assertEquals("1ч 35м", TimeUtils.getHourMinute(5700, "ч", "м"));
    }
}
