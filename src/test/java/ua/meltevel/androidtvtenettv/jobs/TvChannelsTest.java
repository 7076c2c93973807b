package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import tenet.lib.tv.IPTV;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.host.Host;

/** TV channels: the reel with its live preview, channel number entry, custom categories and their order. */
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
        View surface = host.topRoot().findViewById(R.id.mSurface);     // the preview's surface: the reel's width, no spec mode as its state
        assertEquals(((View) surface.getParent()).getWidth(), surface.getMeasuredWidthAndState());
        host.key("3");          // Спорт HD: its packet is not bought
        host.idleFor(2600);
        assertTrue(host.texts().toString(), host.texts().contains("This channel needs a subscription"));
    }

    @Test
    public void longBackOpensTheNumberEntryAndTheChannelPlays() {
        Host host = channelReel();
        host.key("LONG_BACK");
        host.key("2");
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Channel number", "Новости 24")));
        host.idleFor(2100);         // the named channel opens by itself
        assertTrue(host.texts().toString(), host.top() instanceof VideoActivity && host.texts().contains("2. Новости 24"));
    }

    /** Back, then the channel menu's context icon "categories" (left of it, the fourth). */
    private static void categories(Host host) {
        host.key("BACK");
        host.key("DPAD_LEFT");
        for (int i = 0; i < 3; i++) host.key("DPAD_DOWN");
        host.key("DPAD_CENTER");
    }

    @Test
    public void customCategoryIsAddedRenamedAndDeleted() {
        Host host = new Host().start(null);
        long mark = Seen.mark();
        categories(host);
        host.key("DPAD_CENTER");    // New category
        host.type("Своя");
        Ui.next(host);
        assertTrue(Seen.log(mark), Seen.log(mark).contains("page=editmycategory&categoryid=0&newmycatname=Своя"));
        categories(host);
        MenuSteps.reach(host, "Своя", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN");
        host.key("DPAD_CENTER");
        host.key("DPAD_CENTER");    // Rename: no name yet
        host.idleFor(300);
        Ui.next(host);
        assertTrue(host.texts().toString(), host.texts().contains("Enter a name"));
        host.type("Наша");
        Ui.next(host);
        assertTrue(Seen.log(mark), Seen.log(mark).matches("(?s).*page=editmycategory&categoryid=[^&]+&newmycatname=Наша.*"));
        categories(host);
        MenuSteps.reach(host, "Наша", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN");
        host.key("DPAD_CENTER");
        host.key("DPAD_DOWN");
        host.key("DPAD_CENTER");    // Delete category, then confirmed
        host.key("DPAD_CENTER");
        assertTrue(Seen.log(mark), Seen.log(mark).contains("page=delmycategory"));
    }

    /** The category names in the order the texts show them. */
    private static List<String> order(Host host) {
        List<String> names = new java.util.ArrayList<>(host.texts());
        names.retainAll(List.of("Все каналы", "Избранное", "Новости"));
        return names;
    }

    /** Back, then the channel menu's context icon "category up" (the last; the reminders icon before it while there are reminders): the panel on the reel's category. */
    private static void categoryOrder(Host host) {
        host.key("BACK");
        host.key("DPAD_LEFT");
        int icons = IPTV.getNotifManager().getNotifs().getNotifsCount(false) > 0 ? 5 : 4;
        for (int i = 0; i < icons; i++) host.key("DPAD_DOWN");
        host.key("DPAD_CENTER");
    }

    @Test
    public void categoryMovedUpKeepsItsPlaceAfterARestartUntilReset() {
        Host host = channelReel();
        long mark = Seen.mark();
        categoryOrder(host);
        host.key("DPAD_DOWN");
        host.key("DPAD_CENTER");    // Избранное picked, then moved up
        host.key("DPAD_UP");
        assertEquals(List.of("Избранное", "Все каналы", "Новости"), order(host));
        assertTrue(Seen.log(mark), Seen.log(mark).contains("page=saveuserdata&mydata={") && Seen.log(mark).contains("\"sortTv\":[\"f\",\"a\",\"3\","));
        host.key("DPAD_CENTER");
        host.key("DPAD_LEFT");      // the panel closes: the reel in the new order
        assertEquals(List.of("Избранное", "Все каналы"), order(host));
        host = channelReel();       // restarted: the order comes back from the server
        assertEquals(List.of("Избранное", "Все каналы"), order(host));
        categoryOrder(host);
        MenuSteps.reach(host, "Reset", "DPAD_UP", "DPAD_UP");
        assertTrue(host.texts().toString(), host.texts().contains("Press OK to reset the order"));
        host.key("DPAD_CENTER");
        assertTrue(host.texts().toString(), host.texts().contains("Restore the original order of the categories?"));
        mark = Seen.mark();
        host.key("DPAD_CENTER");    // Yes
        host.idleFor(1100);         // the user data is saved a second later
        assertEquals(List.of("Все каналы", "Избранное", "Новости"), order(host));
        assertTrue(Seen.log(mark), Seen.log(mark).contains("page=saveuserdata&mydata={") && !Seen.log(mark).contains("sortTv"));
        host.key("DPAD_LEFT");
        assertEquals(List.of("Все каналы", "Избранное"), order(host));
    }
}
