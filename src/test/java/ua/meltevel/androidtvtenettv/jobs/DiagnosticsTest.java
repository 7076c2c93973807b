package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.host.Host;

/**
 * Diagnostics: channel 8's stream is missing (the stream host answers 404). The player shows its
 * error, retries, and at the third error in a row sends it to the stats host's syslog; the
 * analytics events reach Firebase's local measurement store, which logs them (tag FA).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class DiagnosticsTest {
    @Test
    public void playbackErrorShowsAndIsSentToTheSyslogAndAnalytics() {
        // a device grants these at install; Firebase measurement records events only with them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        ShadowLog.setLoggable("FA-SVC", Log.VERBOSE);   // its local measurement service
        Host host = new Host().start(null);
        host.key("BACK");
        host.key("DPAD_CENTER");    // TV channels
        long mark = Seen.mark();
        host.key("8");              // channel number 8
        host.idleFor(3000);
        assertTrue(host.top() instanceof VideoActivity);
        for (int i = 0; i < 30 && !Seen.log(mark).contains("syslog.php"); i++) host.idleFor(2000);
        assertTrue(host.texts().toString(), host.texts().containsAll(java.util.List.of("8. Кухня ТВ", "Ошибка воспроизведения")));
        String log = Seen.log(mark);
        assertTrue(log, log.contains("GET http://stats.example/syslog.php?MAC=00:11:22:33:44:55&nowls=112233&")
                && log.contains("&where=Телеканалы&") && log.contains("&message=com.google.android.exoplayer2.ExoPlaybackException: Source error&")
                && log.contains("&chip=127.1.0.8&") && log.contains("&contname=Кухня ТВ&")
                && log.contains("&fileurl=http://stream.example/ch108/index.m3u8"));
        StringBuilder fa = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) fa.append(item.msg).append('\n');
        assertTrue(fa.toString(), fa.toString().contains("name=OPEN_MEDIA") && fa.toString().contains("name=Channel: Кухня ТВ"));
        assertTrue(fa.toString(), fa.toString().contains("name=ERROR") && fa.toString().contains("data=ERROR_MEDIA_PLAYER Channel Кухня ТВ"));
    }
}
