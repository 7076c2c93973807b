package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.host.Host;

/** Parental control on in Settings: a channel locked from the player asks for the PIN before it plays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class TvParentalTest {
    private static void pin(Host host) throws Exception {
        Ui.digits(host, "1111");
        Ui.tap(host, null, R.id.but_apply);
    }

    /** Settings → Parental control, with the PIN (from the main menu's first item). */
    private static void parentalSwitch(Host host) throws Exception {
        for (int i = 0; i < 5; i++) host.key("DPAD_DOWN");
        host.key("DPAD_CENTER");
        host.key("DPAD_DOWN");
        host.key("DPAD_CENTER");
        pin(host);
    }

    @Test
    public void lockedChannelAsksForThePinBeforeItPlays() throws Exception {
        long mark = Seen.mark();
        Host host = new Host().start(null);
        parentalSwitch(host);
        assertTrue(Seen.log(mark), Seen.log(mark).contains("page=chengeparent&pincode=1111&parentcontrol=1"));
        host.key("BACK");
        for (int i = 0; i < 5; i++) host.key("DPAD_UP");
        host.key("DPAD_CENTER");    // the channel reel
        host.key("DPAD_CENTER");    // Демо Один in the player: More → Parental control, with the PIN
        host.key("DPAD_CENTER");
        for (int i = 0; i < 3; i++) host.key("DPAD_RIGHT");
        host.key("DPAD_CENTER");
        host.key("DPAD_CENTER");
        pin(host);                  // locked: back to the reel
        assertTrue(Seen.log(mark), Seen.log(mark).contains("page=chengeclosed&pincode=1111&newclosed=2&uslugatype=2&usluid=1_101"));
        host.key("DPAD_CENTER");
        assertTrue(host.texts().toString(), host.texts().contains("This channel is under parental control"));
        Ui.tap(host, "Unlock this channel", 0);
        Ui.digits(host, "1234");
        Ui.tap(host, null, R.id.but_apply);
        assertTrue(host.texts().toString(), host.texts().contains("Wrong PIN code"));
        for (int i = 0; i < 4; i++) Ui.tap(host, null, R.id.but_clear);
        pin(host);                  // unlocked, and it plays
        assertTrue(Seen.log(mark), Seen.log(mark).contains("page=chengeclosed&pincode=1111&newclosed=1&uslugatype=2&usluid=1_101"));
        assertTrue(host.texts().toString(), host.texts().contains("1. Демо Один"));
        host.key("BACK");
        host.key("BACK");
        host.key("BACK");           // the main menu: parental control off again
        parentalSwitch(host);
        assertTrue(Seen.log(mark), Seen.log(mark).contains("page=chengeparent&pincode=1111&parentcontrol=0"));
    }
}
