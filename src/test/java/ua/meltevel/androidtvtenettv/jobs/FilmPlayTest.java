/*
 * Plays films through the player on a TV-sized screen for a device with its own MAC. The first
 * test seeds a saved position of 600 seconds, the way a stopped player reports it. It checks the
 * resume prompt, the stream URL's start and lang parameters across an audio-track switch, and that
 * turning on parental control with PIN 1234 is refused. The position is reset to 0 afterwards. The
 * second test picks a serial's second episode and checks its requests.
 */
package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.List;

import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.host.Device;
import ua.meltevel.androidtvtenettv.host.Host;

/** A film played from its details' Play, resumed at the position the account saved; a serial's episode from its list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class FilmPlayTest {
    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:cc");   // playing adds the film to the account's "My films"

    /**
     * The response body is closed unread: only the request's effect on the account's saved
     * position matters.
     */
    private static void savePosition(int sec) throws Exception {   // as a stopped player reports it
        new URL("http://stats.example/stat.php?page=stopfilm&macaddr=00:11:22:33:44:cc&lastfilmid=1003&lasttime=" + sec).openStream().close();
    }

    @Test
    public void playResumesAtTheSavedPositionSwitchesTheAudioLanguageAndALockNeedsThePin() throws Exception {
        savePosition(600);
        // The finally block puts the position back to 0 even when an assertion fails, so other
        // tests of this MAC start without a saved position.
        try {
            Host host = new Host().start(null);
            for (String k : new String[]{"BACK", "DPAD_DOWN", "DPAD_CENTER", "DPAD_CENTER"}) host.play(k);   // Films, the first film's details
            long mark = Seen.mark();
            host.play("DPAD_CENTER");   // Play
            host.idleFor(1000);
            // 600 seconds is 10 minutes, shown as 10:00.
            assertTrue(host.texts().toString(), host.texts().contains("You stopped at 10:00. Continue from there?"));
            host.play("DPAD_CENTER");   // Continue
            host.idleFor(1000);
            // start=600 is the seeded position carried into the stream request; lang=ru is the
            // track it starts with.
            assertTrue(Seen.log(mark).contains("/film/1003/index.m3u8?lang=ru&start=600"));
            for (String k : new String[]{"DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER"}) host.play(k);   // the controls' audio track
            assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Audio track", "Русский", "Українська", "English")));
            host.play("DPAD_DOWN");
            host.play("DPAD_CENTER");
            host.idleFor(1000);
            // Choosing the second language reloads the stream with lang=ua, and the request still
            // carries start=600.
            assertTrue(Seen.log(mark).contains("/film/1003/index.m3u8?lang=ua&start=600"));
            for (String k : new String[]{"DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "DPAD_CENTER"})
                host.play(k);   // the last control, More: Parental control, with the PIN
            assertTrue(host.texts().toString(), host.texts().contains("Turn on parental control"));
            Ui.digits(host, "1234");
            Ui.tap(host, null, R.id.but_apply);
            // 1234 is refused as the PIN, so the lock is not turned on.
            assertTrue(host.texts().toString(), host.texts().contains("Wrong PIN code"));
        } finally {
            savePosition(0);
        }
    }

    @Test
    public void anEpisodeChosenInTheListPlays() throws Exception {
        Host host = new Host().start(null);
        for (String k : new String[]{"BACK", "DPAD_DOWN", "DPAD_CENTER", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "DPAD_RIGHT", "DPAD_CENTER"})
            host.play(k);   // Films, the serial Тихая гавань's details, Episodes
        long mark = Seen.mark();
        host.play("DPAD_DOWN");
        host.play("DPAD_CENTER");   // Серия 2
        host.idleFor(1000);
        assertTrue(host.texts().toString(), host.top() instanceof VideoActivity && host.texts().contains("Тихая гавань - Серия 2"));
        // nosave=0 and filmid=2002 identify the episode's URL request; its stream comes from the
        // stream host.
        assertTrue(Seen.log(mark).contains("page=geturl&filmid=2002&nosave=0") && Seen.log(mark).contains("GET http://stream.example/film/2002/index.m3u8"));
    }
}
