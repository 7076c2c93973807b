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
 * A box the server asks to add to an account (MAC ...:d6, migration 3): the channels preview, a wrong
 * password, then another account's login and password add the box to it.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationAddBoxTest {
    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:d6");

    static void addTo(Host host, String login, String password) {
        Ui.tap(host, "Добавить приставку", 0);
        host.idleFor(300);
        Ui.fields(host, login, password);
        host.key("DPAD_CENTER");
    }

    @Test
    public void channelsPreviewAndAddToAccount() {
        Host host = new Host().start(null);
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Переход выполнен.", "Добавить приставку", "Телеканалы", "Напомнить позже")));
        long mark = Seen.mark();
        Ui.tap(host, "Телеканалы", 0);
        assertTrue(Seen.log(mark).contains("page=getdomnetlist"));
        assertTrue(host.texts().toString(), host.texts().contains("Демо Один"));
        host.key("BACK");
        addTo(host, "taker", "wrong");
        assertTrue(host.texts().toString(), host.texts().contains("Неверный логин или пароль."));
        mark = Seen.mark();
        addTo(host, "taker", "take123");    // added: the app restarts on the other account, without the dialog
        assertTrue(Seen.log(mark).contains("page=avtoregister&login=taker&passw=take123&activemac=00:11:22:33:44:d6&modelver=AndroidTV&svoemesto=4&regflag=1"));
        host.key("BACK");
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Телеканалы", "Settings")));
    }
}
