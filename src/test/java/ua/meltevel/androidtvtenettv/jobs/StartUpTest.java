package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ua.meltevel.androidtvtenettv.host.Host;

/** Start-up: App and ReelMainActivity load the portal data from the server and show it. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Test
    public void mainMenuAndChannelReelShowTheServersData() {
        Host host = new Host().start(null);
        host.key("BACK");           // from the start banner to the menu
        List<String> menu = host.texts();
        assertTrue(menu.toString(), menu.containsAll(List.of("Телеканалы", "Фильмы", "Settings")));
        host.key("DPAD_CENTER");    // the focused item: TV channels
        List<String> reel = host.texts();
        assertTrue(reel.toString(), reel.containsAll(List.of("Все каналы", "Демо Один", "Новости 24", "Избранное")));
    }
}
