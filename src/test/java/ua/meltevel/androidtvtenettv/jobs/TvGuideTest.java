package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ua.meltevel.androidtvtenettv.host.Host;

/** The player's programme guide (days, programmes, a past one as timeshift, a future one's reminder, a locked channel) and a long pause. */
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

    @Test
    public void futureProgrammeOffersAReminder() {
        Host host = TvPlayerTest.player();
        long mark = Seen.mark();
        for (String done : new String[] {"arg_delete=0", "arg_delete=1"}) {   // added, then deleted again
            key(host, "DPAD_UP", "DPAD_RIGHT", "DPAD_DOWN", "DPAD_LEFT", "DPAD_CENTER");  // tomorrow's first programme
            assertTrue(host.texts().toString(), host.texts().contains(done.endsWith("0") ? "Remind me when this programme starts" : "Delete reminder"));
            host.key("DPAD_CENTER");    // once
            assertTrue(Seen.log(mark), Seen.log(mark).matches("(?s).*page=addelfutrec&addelfut=\\w+&" + done + "&flagg=0.*"));
        }
    }

    @Test
    public void pauseOverFortySecondsResumesAsTimeshift() {
        Host host = TvPlayerTest.planet();  // a stream the player here can play
        long mark = Seen.mark();
        host.key("MEDIA_PLAY_PAUSE");
        host.key("MEDIA_PLAY_PAUSE");   // a short pause: live again
        assertTrue(Seen.log(mark), !Seen.log(mark).contains("page=shifttempplay2"));
        TvPlayerTest.untilPlaying(host);
        host.key("MEDIA_PLAY_PAUSE");
        assertTrue(!TvPlayerTest.playing(host));
        long paused = System.currentTimeMillis();   // the controller measures the pause on the wall clock
        while (System.currentTimeMillis() - paused < 41000) host.idleFor(1000);
        host.key("MEDIA_PLAY_PAUSE");
        String log = Seen.log(mark);
        assertTrue(log, log.contains("page=shifttempplay2") && log.contains("GET http://stream.example/ch107/timeshift.m3u8"));
    }
}
