/*
 * One Robolectric test that subscribes the account to a packet and then cancels it, entering the
 * PIN with a wrong try first. After each change it waits for the app's restart and reads the
 * packet flags straight from the server through PACKETS. This makes the check independent of the
 * UI. In between, it tries a packet the remaining balance cannot cover and expects a refusal.
 */
package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;
import static ua.meltevel.androidtvtenettv.jobs.MenuSteps.get;
import static ua.meltevel.androidtvtenettv.jobs.MenuSteps.menu;
import static ua.meltevel.androidtvtenettv.jobs.MenuSteps.pin;
import static ua.meltevel.androidtvtenettv.jobs.MenuSteps.reach;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.meltevel.androidtvtenettv.host.Device;
import ua.meltevel.androidtvtenettv.host.Host;

/** Menu Subscriptions: subscribe and unsubscribe a packet with the account PIN, against the balance (subscriber account, 60 UAH). */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    /**
     * Its macaddr must match DEVICE below, or the flags read back would belong to another account.
     */
    static final String PACKETS = "http://tv.provider.example/iptv/all11/ajax.php?page=showuserpackets&devtype=json&agent=AndroidTV&macaddr=00:11:22:33:44:9a";

    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:9a");

    @Test
    public void subscribeAndUnsubscribeWithThePin() throws Exception {
        Host h = new Host().start(null);
        menu(h, "Subscriptions");
        assertTrue(h.texts().toString(), h.texts().containsAll(java.util.List.of("Спорт", "Not subscribed", "50 UAH per month")));
        h.key("DPAD_CENTER");
        assertTrue(h.texts().toString(), h.texts().contains("Activate this subscription?"));
        h.key("DPAD_CENTER");                         // Agree
        // 9999 is the wrong PIN; the four DELs after the error clear it before the right one.
        pin(h, "9999");
        assertTrue(h.texts().toString(), h.texts().contains("Wrong PIN code"));
        for (int i = 0; i < 4; i++) h.key("DEL");
        // The mark is taken just before the correct PIN, so the wait below sees only the requests
        // of the restart that follows.
        long mark = Seen.mark();
        pin(h, "4444");
        h.idleFor(11000);                             // the app restarts 10 s after a TV packet changes
        // Up to 20 × 500 ms = 10 s more, stopping as soon as managedevice appears; the extra
        // second after it lets that response settle.
        for (int i = 0; i < 20 && !Seen.log(mark).contains("page=managedevice"); i++) h.idleFor(500);   // its load's last request
        h.idleFor(1000);
        // Only the second flag changes to "1" after the subscription; "Not subscribed" was shown
        // for it before.
        assertTrue(get(PACKETS), get(PACKETS).contains("\"packflag\":[\"1\",\"1\",\"0\",\"0\",\"0\"]"));

        // 60 − 50 = 10 UAH left, which is below the archive's 30 UAH, so the activation must fail.
        menu(h, "Subscriptions");                     // 10 UAH left: the archive (30 UAH) can't be bought
        reach(h, "Машина времени", "DPAD_RIGHT");
        h.key("DPAD_CENTER");
        h.key("DPAD_CENTER");
        pin(h, "4444");
        assertTrue(h.texts().toString(), h.texts().contains("Could not activate the subscription"));
        h.key("BACK");
        reach(h, "Спорт", "DPAD_RIGHT", "DPAD_RIGHT");
        assertTrue(h.texts().toString(), h.texts().contains("Active"));
        h.key("DPAD_CENTER");
        assertTrue(h.texts().toString(), h.texts().contains("Cancel subscription"));
        h.key("DPAD_CENTER");                         // Agree
        pin(h, "4444");
        h.idleFor(11000);
        // The second flag is back to "0", so the account ends as it started.
        assertTrue(get(PACKETS), get(PACKETS).contains("\"packflag\":[\"1\",\"0\",\"0\",\"0\",\"0\"]"));
    }
}
