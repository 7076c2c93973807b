/*
 * Starts the app with a MAC the server does not know and checks that the sign-in view is shown and
 * displays this MAC.
 */
package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.host.Device;
import ua.meltevel.androidtvtenettv.host.Host;

/** Start-up with a MAC that the server doesn't know: the sign-in screen instead of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartUpUnknownDeviceTest {
    /**
     * This MAC must be one the server has no account for; the last assertion looks for this same
     * value on screen.
     */
    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:77");

    @Test
    public void signInScreenShows() {
        Host host = new Host().start(null);
        // isShown needs the view and every ancestor to be visible, so a sign-in view that is
        // present but hidden fails here.
        assertTrue(host.top().findViewById(R.id.mLoadAndAuthView).isShown());
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Логин и пароль", "MAC: 00:11:22:33:44:77")));
    }
}
