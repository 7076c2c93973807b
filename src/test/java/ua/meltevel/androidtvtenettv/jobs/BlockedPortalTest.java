package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ua.meltevel.androidtvtenettv.host.Device;
import ua.meltevel.androidtvtenettv.host.Host;

/** A box whose account is in debt: the blocked-portal dialog instead of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BlockedPortalTest {
    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:66");

    @Test
    public void blockedDialog() {
        Host host = new Host().start(null);
        assertTrue(host.texts().toString(), host.texts().containsAll(
                List.of("The service is blocked for your account", "Payment", "Sign in", "Exit")));
    }
}
