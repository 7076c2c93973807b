package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ua.meltevel.androidtvtenettv.host.Host;

/** The player's programme guide: days, programmes, a past one as timeshift, a locked channel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class TvGuideTest {
    private static void key(Host host, String... keys) {
        for (String k : keys) {
            host.key(k);
            host.idleFor(600);      // a programme list loads 500 ms after the choice settles
        }
    }

    @Test
    public void guideShowsDaysAndProgrammesAndAPastOnePlaysAsTimeshift() {
        java.time.LocalDate today = java.time.LocalDate.now();
        java.time.format.DateTimeFormatter day = java.time.format.DateTimeFormatter.ofPattern("d MMM", java.util.Locale.ENGLISH);
        Host host = TvPlayerTest.player();
        long mark = Seen.mark();
        key(host, "DPAD_UP", "DPAD_RIGHT");     // the guide, then its days
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.List.of("Демо Один", "Today", day.format(today.plusDays(1)), day.format(today.minusDays(1)))));
        key(host, "DPAD_UP");                   // the day before
        assertTrue(Seen.log(mark), Seen.log(mark).contains("page=iptvlist&pagenom=" + today.minusDays(1) + "&chenelid=101"));
        key(host, "DPAD_DOWN", "DPAD_LEFT", "DPAD_UP", "DPAD_UP", "DPAD_CENTER");  // today, two programmes back
        String log = Seen.log(mark);
        assertTrue(log, log.contains("page=shifttempplay2") && log.contains("GET http://stream.example/ch101/timeshift.m3u8"));
        assertTrue(log, log.matches("(?s).*page=addnewzapnap&gototime=" + today + " [0-9:]+&savezapis=1&canalid=101.*"));
        key(host, "DPAD_UP", "DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");  // the channels: Спорт HD is not bought
        assertTrue(host.texts().toString(), host.texts().contains("This channel needs a subscription"));
    }
}
