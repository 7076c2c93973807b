package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.meltevel.androidtvtenettv.host.Device;
import ua.meltevel.androidtvtenettv.host.Host;

/** An account without the films subscription sees the films, and Play offers the subscription. */
@RunWith(RobolectricTestRunner.class)
public class FilmsWithoutSubscriptionTest {
    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:f0");

    @Test
    public void playOffersTheSubscription() {
        Host host = new Host().start(null);
        for (String k : new String[]{"BACK", "DPAD_DOWN", "DPAD_CENTER", "DPAD_CENTER", "DPAD_CENTER"}) host.key(k);   // Films, the first film's details, Play
        assertTrue(host.texts().toString(), host.texts().contains("This film needs a subscription"));
    }
}
