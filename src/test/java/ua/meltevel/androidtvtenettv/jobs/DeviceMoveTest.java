package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ua.meltevel.androidtvtenettv.host.Device;
import ua.meltevel.androidtvtenettv.host.Host;

/**
 * The device manager of a box (MAC ...:d4) moving the account's other box (...:d5) to another account:
 * its own login is refused, then the other account's login and password move it there.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceMoveTest {
    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:d4");

    static void move(Host host, String login, String password) {
        Ui.tap(host, "00:11:22:33:44:d5 Гараж", 0);
        Ui.tap(host, "Move here", 0);
        host.idleFor(300);
        Ui.fields(host, login, password);
        host.key("DPAD_CENTER");
    }

    @Test
    public void moveAnotherBoxToAnotherAccount() throws Exception {
        Host host = new Host().start(null);
        MenuSteps.menu(host, "Settings");
        host.key("DPAD_RIGHT");
        host.key("DPAD_RIGHT");
        host.key("DPAD_CENTER");    // the device manager: this box and the other one
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("00:11:22:33:44:d4 Мансарда", "This device", "00:11:22:33:44:d5 Гараж")));
        move(host, "sharer", "share123");
        assertTrue(host.texts().toString(), host.texts().contains("You are already signed in with this login"));
        host.key("BACK");
        move(host, "taker", "take123");
        assertEquals("Устройство перенесено", ShadowToast.getTextOfLatestToast());
        assertFalse(host.texts().toString(), host.texts().contains("00:11:22:33:44:d5 Гараж"));
        assertTrue(host.texts().toString(), host.texts().contains("00:11:22:33:44:d4 Мансарда"));
        // the moved box now belongs to the other account
        assertTrue(MenuSteps.get("http://tv.provider.example/iptv/all11/ajax.php?page=uskportaldostup&macaddr=00:11:22:33:44:d5").startsWith("114401-|-"));
    }
}
