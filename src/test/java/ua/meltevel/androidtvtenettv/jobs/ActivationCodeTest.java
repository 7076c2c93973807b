package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.host.Device;
import ua.meltevel.androidtvtenettv.host.Host;

/** A TV box the server doesn't know is activated with a code from another device. */
@RunWith(RobolectricTestRunner.class)
public class ActivationCodeTest {
    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:a2");

    @Test
    public void activateWithCode() throws Exception {
        Host host = new Host().start(null);
        host.idleFor(1000);         // the sign-in buttons slide in
        host.key("DPAD_LEFT");      // from "phone" to "activation code"
        host.key("DPAD_CENTER");
        ViewGroup letters = host.topRoot().findViewById(R.id.mLettersLayout);   // a to f, each whole on the keypad
        assertTrue(letters.getChildAt(5).getRight() <= letters.getWidth());
        Ui.digits(host, "12345");
        Ui.tap(host, null, R.id.but_apply);
        assertTrue(host.texts().toString(), host.texts().contains("Wrong activation code"));
        for (int i = 0; i < 5; i++) Ui.tap(host, null, R.id.but_clear);
        for (String c : new String[]{"a", "1", "b", "2", "c", "3"})
            if (Character.isDigit(c.charAt(0))) Ui.digits(host, c); else Ui.tap(host, c, 0);
        Ui.tap(host, null, R.id.but_apply);
        host.idleFor(5500);         // the app restarts 5 s after the activation
        host.key("BACK");
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Телеканалы", "Settings")));
    }
}
