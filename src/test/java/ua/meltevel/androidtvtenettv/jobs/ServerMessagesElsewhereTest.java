package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ua.meltevel.androidtvtenettv.jobs.MenuSteps.get;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ua.meltevel.androidtvtenettv.host.Device;
import ua.meltevel.androidtvtenettv.host.Host;

/**
 * The server message stream's login check: the account's other box (MAC ...:c0) removes this one
 * (...:c1); the stream says so, the box asks the server whether its login is still set and, told
 * it isn't, shows the second-device notice.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerMessagesElsewhereTest {
    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:c1");

    @Test
    public void removedFromTheOtherBoxShowsTheSecondDeviceNotice() throws Exception {
        Host host = new Host().start(null);
        host.idleFor(2000);         // the stream is open
        long mark = Seen.mark();
        // the other box's device manager removes this one
        assertEquals("1", get("http://tv.provider.example/iptv/all11/ajax.php?page=delstb&activemac=00:11:22:33:44:c1&password=two123&globallogin=twobox&macaddr=00:11:22:33:44:c0&agent=AndroidTV"));
        for (int i = 0; i < 10 && !host.texts().contains("Второе устройство"); i++) host.idleFor(1000);
        assertTrue(Seen.log(mark), Seen.log(mark).contains("page=getmykey&macaddr=00:11:22:33:44:c1"));
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Sign in", "Второе устройство", "Exit")));
    }
}
