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
 * A TV box the server doesn't know: login and password (a wrong password first), then in Settings
 * "My account" the balance, a code for another device and the device manager removing this box again.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:a1");

    static void login(Host host, String login, String password) {
        host.key("DPAD_RIGHT");     // from "phone" to "login and password"
        host.key("DPAD_CENTER");
        host.idleFor(300);
        Ui.fields(host, login, password);
        Ui.next(host);              // the promo code stays empty
        host.key("DPAD_CENTER");
    }

    @Test
    public void loginCodeForAnotherDeviceAndDeviceManager() throws Exception {
        Host host = new Host().start(null);
        host.idleFor(1000);         // the sign-in buttons slide in
        login(host, "demo", "wrong");
        assertTrue(host.texts().toString(), host.texts().contains("Неверный логин или пароль."));
        long mark = Seen.mark();
        host.key("BACK");           // cancelled: the sign-in screen with "login and password" still focused
        Thread.sleep(300);
        assertTrue(Seen.log(mark), !Seen.log(mark).contains("page=getallinstart"));   // no data load as after a sign-in
        host.key("DPAD_LEFT");
        login(host, "demo", "demo123");
        host.key("BACK");           // the main screen's menu
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Телеканалы", "Settings")));

        for (int i = 0; i < 5; i++) host.key("DPAD_DOWN");
        host.key("DPAD_CENTER");    // Settings: the account's balance, then the "My account" row
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Balance", "150.25 UAH")));
        host.key("DPAD_RIGHT");
        host.key("DPAD_CENTER");
        List<String> code = host.texts();
        assertTrue(code.toString(), code.get(0).matches("[0-9a-f]{6}"));
        host.key("BACK");
        host.key("DPAD_RIGHT");
        host.key("DPAD_CENTER");    // the device manager: this box is listed
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("00:11:22:33:44:a1 Android TV", "This device")));
        host.key("DPAD_DOWN");
        host.key("DPAD_CENTER");    // this box: delete it, with the account's password
        host.key("DPAD_DOWN");
        host.key("DPAD_CENTER");
        host.idleFor(300);
        Ui.next(host);
        host.key("DPAD_CENTER");
        assertTrue(host.texts().toString(), host.texts().contains("Enter your password"));
        host.key("DPAD_UP");
        host.key("DPAD_CENTER");
        host.type("demo123");
        Ui.next(host);
        host.key("DPAD_CENTER");    // deleted: the app restarts at the sign-in screen
        Ui.waitFor(host, "Логин и пароль");
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Логин и пароль", "MAC: 00:11:22:33:44:a1")));
    }
}
