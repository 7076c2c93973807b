package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.host.Host;

/**
 * Diagnostics: channel 8's stream is missing (the stream host answers 404). The player shows its
 * error, retries, and at the third error in a row sends it to the stats host's syslog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class DiagnosticsTest {
    @Test
    public void playbackErrorShowsAndIsSentToTheSyslog() {
        Host host = new Host().start(null);
        host.key("BACK");
        host.key("DPAD_CENTER");    // TV channels
        long mark = Seen.mark();
        host.key("8");              // channel number 8
        host.idleFor(3000);
        assertTrue(host.top() instanceof VideoActivity);
        for (int i = 0; i < 30 && !Seen.log(mark).contains("&contname=Кухня ТВ&"); i++) host.idleFor(2000);
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.List.of("8. Кухня ТВ", "Ошибка воспроизведения")));
        String log = Seen.log(mark);
        assertTrue(log, log.matches("(?s).*GET http://stats.example/syslog.php\\?MAC=00:11:22:33:44:55&nowls=112233&[^\\n]*&where=Телеканалы&"
                + "[^\\n]*&message=com.google.android.exoplayer2.ExoPlaybackException: Source error&[^\\n]*&chip=127.1.0.8&"
                + "[^\\n]*&contname=Кухня ТВ&[^\\n]*&fileurl=http://stream.example/ch108/index.m3u8.*"));
    }
}
