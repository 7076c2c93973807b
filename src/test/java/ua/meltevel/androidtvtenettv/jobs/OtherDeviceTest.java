package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ua.meltevel.androidtvtenettv.host.Device;
import ua.meltevel.androidtvtenettv.host.Host;

/**
 * Two boxes of one account (MACs ...:d1, ...:d2): while this one shows the main screen the other one
 * removes it; the message stream tells this box, the server answers it is signed in elsewhere, and
 * Exit restarts it at the sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherDeviceTest {
    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:d1");

    @Test
    public void removedOnAnotherDevice() throws Exception {
        Host host = new Host().start(null);
        host.key("BACK");
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Телеканалы", "Settings")));
        long mark = Seen.mark();
        // the other box's device manager deletes this one: its request, as that box sends it
        try (InputStream in = new URL("http://tv.provider.example/iptv/all11/ajax.php?macaddr=00:11:22:33:44:d2"
                + "&page=delstb&activemac=00:11:22:33:44:d1&password=twin123&globallogin=twins").openStream()) {
            assertEquals("1", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Ui.waitFor(host, "Второе устройство");
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Второе устройство", "Exit")));
        assertTrue(Seen.log(mark).contains("page=getmykey"));
        host.key("DPAD_CENTER");    // Exit: the app restarts
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Логин и пароль", "MAC: 00:11:22:33:44:d1")));
    }
}
