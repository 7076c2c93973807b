package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;


import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import ua.meltevel.androidtvtenettv.host.Device;
import ua.meltevel.androidtvtenettv.host.Host;
import ua.meltevel.androidtvtenettv.view.VideoFullView;

/** The start banner, and for an account that has them the New Year video and the server's cinema menu items. */
@RunWith(RobolectricTestRunner.class)
public class StartBannerTest {
    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:bb");

    @Test
    public void bannerNewYearVideoAndCinemaMenuItem() throws Exception {
        long logStart = Seen.mark();
        Host host = new Host().start(null);
        assertTrue(Host.find(host.top().getWindow().getDecorView(), VideoFullView.class) != null);   // the banner
        host.key("BACK");
        List<String> menu = host.texts();
        assertTrue(menu.toString(), menu.containsAll(List.of("Happy New Year", "Телеканалы", "Кино онлайн")));
        host.key("DPAD_UP");
        host.key("DPAD_CENTER");
        assertTrue(Host.find(host.top().getWindow().getDecorView(), VideoFullView.class) != null);
        String req = Seen.log(logStart);
        assertTrue(req.contains("page=getreclama"));   // the image itself may come from Glide's cache
        assertTrue(req.contains("page=gettemptvlink&newchip=127.1.0.1"));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land")   // a TV's screen: the menu shows all its items
    public void cinemaMenuItemLoadsItsPlaylistOverHttps() throws Exception {
        Host host = new Host().start(null);
        long mark = Seen.mark();
        MenuSteps.menu(host, "Кино онлайн");
        String want = "GET cinema.example/cinema.m3u8?page=getnewcinema&kinozalid=6";   // a tunnelled request: origin form, Host header
        for (int i = 0; i < 10 && !Seen.log(mark).contains(want); i++) host.idleFor(500);
        assertTrue(Seen.log(mark), Seen.log(mark).contains("CONNECT cinema.example:443\n") && Seen.log(mark).contains(want));
    }
}
