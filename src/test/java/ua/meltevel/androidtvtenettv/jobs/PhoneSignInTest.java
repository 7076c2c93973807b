package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.host.Device;
import ua.meltevel.androidtvtenettv.host.Host;

/**
 * A phone: its own sign-in screen (no MAC, no activation code), login and password, log out with
 * the PIN, registration of a new number by SMS code, the free trial and its end, and a D-pad key
 * that makes it a TV box.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSignInTest {
    @ClassRule
    public static final Device DEVICE = Device.phone();

    @Test
    public void loginAndLogOut() throws Exception {
        Host host = new Host().start(null);
        List<String> auth = host.texts();
        assertTrue(auth.toString(), auth.containsAll(List.of("Телефон", "Логин и пароль")));
        assertFalse(auth.toString(), auth.contains("Activation code") || auth.toString().contains("MAC"));
        Ui.tap(host, "Логин и пароль", 0);
        host.idleFor(300);
        Ui.fields(host, "380501234567", "demo123");   // on a phone the last field's "next" presses the action
        host.key("BACK");
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Телеканалы", "Settings")));

        Ui.tap(host, "Settings", 0);
        Ui.tap(host, "Exit", 0);
        Ui.digits(host, "9999");
        Ui.tap(host, null, R.id.but_apply);
        assertTrue(host.texts().toString(), host.texts().contains("Wrong PIN code"));
        for (int i = 0; i < 4; i++) Ui.tap(host, null, R.id.but_clear);
        Ui.digits(host, "1111");
        Ui.tap(host, null, R.id.but_apply);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Телефон", "Логин и пароль")));
    }

    @Test
    public void registerByPhone() throws Exception {
        Host host = new Host().start(null);
        Ui.tap(host, "Телефон", 0);
        host.idleFor(300);
        host.type("670000001");
        Ui.next(host);
        assertTrue(host.texts().toString(), host.texts().contains("Код отправлен на +38(067) 000-00-01"));
        Ui.digits(host, "12");
        Ui.tap(host, null, R.id.but_apply);
        assertTrue(host.texts().toString(), host.texts().contains("Неверный код."));
        for (int i = 0; i < 2; i++) Ui.tap(host, null, R.id.but_clear);
        Ui.digits(host, Ui.smsCode("380670000001"));
        Ui.tap(host, null, R.id.but_apply);   // a new account: its password
        host.type("secret1");
        Ui.next(host);
        assertTrue(host.texts().toString(), host.texts().contains("Новое сообщение"));
        Ui.tap(host, "Close", 0);
        Thread.sleep(4500);         // the deferred login by the SMS code, then the data load
        host.settle();
        host.key("BACK");
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Телеканалы", "Settings")));
    }

    @Test
    public void trialEndsThenTryLater() throws Exception {
        Host host = new Host().start(null);
        Ui.tap(host, "Try it free", 0);
        host.key("BACK");
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Телеканалы", "Settings")));
        Thread.sleep(5500);         // the server's trial ends; the app asks every 30 s
        host.idleFor(30000);
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith("Ознакомительный период завершен")));
        Ui.tap(host, "Register", 0);            // the app restarts at the sign-in screen
        Ui.tap(host, "Try it free", 0);         // too soon for the next trial: a countdown
        assertTrue(host.texts().toString(), host.texts().contains("Not available now"));
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith("Try again after")));
        for (int i = 0; i < 80 && host.top().findViewById(R.id.mLoadAndAuthView).isShown(); i++) {
            Thread.sleep(100);      // then the next trial starts by itself
            host.idleFor(200);
        }
        host.key("BACK");
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Телеканалы", "Settings")));
    }

    @Test
    public void dpadKeyMakesItATvBox() {
        Host host = new Host().start(null);
        host.key("DPAD_DOWN");      // a remote's key on the phone's sign-in screen
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Device type", "Yes", "No")));
        Ui.tap(host, "Yes", 0);     // the app restarts as a box (this one's MAC is bound to an account)
        assertFalse(App.isPhone());
        host.key("BACK");
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Телеканалы", "Settings")));
    }
}
