package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;

import java.util.List;

import ua.meltevel.androidtvtenettv.host.Device;
import ua.meltevel.androidtvtenettv.host.Host;

/**
 * The reader account (MAC ...:88): its unread message comes down the stats host's stream, shows and
 * is sent back as read; the marquee, reloaded while the channel reel is open, brings the text line
 * and the account's HTML overlay over the preview.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerMessagesTest {
    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:88");

    @Test
    public void messageShowsAndIsReadThenMarqueeAndOverlayShow() {
        long mark = Seen.mark();
        Host host = new Host().start(null);
        host.idleFor(2000);
        assertTrue(host.texts().toString(), host.texts().contains("Добро пожаловать"));
        assertTrue(Seen.web(host.topRoot()).contains("<b>Спасибо, что вы с нами!</b>"));
        assertTrue(Seen.log(mark).contains("page=readmessages&messids=42&"));

        host.key("DPAD_CENTER");    // Close
        host.key("BACK");           // the menu
        host.key("DPAD_CENTER");    // TV channels
        host.idleFor(15 * 60 * 1000);   // the marquee's next reload
        View screen = host.top().getWindow().getDecorView();
        assertTrue(host.texts().toString(), host.texts().contains("Профилактика в воскресенье с 02:00 до 04:00."));
        assertTrue(Seen.web(screen).contains("Новый кинозал «Премьера» уже работает"));
    }
}
