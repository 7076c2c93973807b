package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ua.meltevel.androidtvtenettv.host.Device;
import ua.meltevel.androidtvtenettv.host.Host;

/**
 * A box whose account is in debt (MAC ...:d3): the blocked-portal dialog instead of the main screen;
 * "Sign in" signs this box out for another login.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockedPortalTest {
    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:d3");

    @Test
    public void blockedDialogThenOtherLogin() {
        Host host = new Host().start(null);
        assertTrue(host.texts().toString(), host.texts().containsAll(
                List.of("The service is blocked for your account", "Payment", "Sign in", "Exit")));
        long mark = Seen.mark();
        Ui.tap(host, "Sign in", 0);
        assertTrue(Seen.log(mark).contains("page=unregistermac"));
        host.idleFor(1000);         // the sign-in buttons slide in
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Логин и пароль", "MAC: 00:11:22:33:44:d3")));
    }
}
