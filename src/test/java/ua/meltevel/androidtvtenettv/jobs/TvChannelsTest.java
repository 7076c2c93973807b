package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import ua.meltevel.androidtvtenettv.host.Host;

/** TV channels: the reel with its live preview and channel number entry. */
@RunWith(RobolectricTestRunner.class)
public class TvChannelsTest {
    private static String serverLog() throws Exception {
        return new String(Files.readAllBytes(Paths.get("target/server.log")), StandardCharsets.UTF_8);
    }

    private static Host channelReel() {
        Host host = new Host().start(null);
        host.key("BACK");
        host.key("DPAD_CENTER");
        return host;
    }

    @Test
    public void reelPreviewsTheFocusedChannelAndALockedNumberOffersASubscription() throws Exception {
        int before = serverLog().length();
        Host host = channelReel();
        host.idleFor(1000);     // the preview starts 500 ms after the focus settles
        List<String> reel = host.texts();
        assertTrue(reel.toString(), reel.containsAll(List.of("Все каналы", "Демо Один", "Новости 24")));
        String log = serverLog().substring(before);
        assertTrue(log, log.contains("page=gettemptvlink") && log.contains("/ch101/index.m3u8"));
        host.key("3");          // Спорт HD: its packet is not bought
        host.idleFor(2600);
        assertTrue(host.texts().toString(), host.texts().contains("This channel needs a subscription"));
    }
}
