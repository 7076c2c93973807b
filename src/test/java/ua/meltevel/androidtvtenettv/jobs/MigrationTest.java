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
 * A box whose account the server asks to migrate (MAC ...:d0): the migration dialog at start, the old
 * account with a wrong password, "remind later" counting the days, then the account's own password.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:d0");

    static void oldAccount(Host host, String password) {
        Ui.tap(host, "Введите логин и пароль.", 0);
        host.idleFor(300);
        Ui.fields(host, "mover", password);
        host.key("DPAD_CENTER");
    }

    @Test
    public void migrationDialogRemindLaterAndOldAccount() {
        Host host = new Host().start(null);
        assertTrue(host.texts().toString(), host.texts().containsAll(
                List.of("Переход на новую технологию.", "Введите логин и пароль.", "Новый счёт", "Напомнить позже")));
        oldAccount(host, "wrong");
        assertTrue(host.texts().toString(), host.texts().contains("Wrong login or password"));
        Ui.tap(host, "Напомнить позже", 0);
        assertTrue(host.texts().toString(), host.texts().contains("У вас есть 14 дней."));
        Ui.tap(host, "Напомнить позже", 0);    // the server counts from the first "later"
        assertTrue(host.texts().toString(), host.texts().contains("Осталось 14 дн."));
        long mark = Seen.mark();
        oldAccount(host, "move123");            // migrated: the app restarts without the dialog
        assertTrue(Seen.log(mark).contains("page=create11techline&modelver=AndroidTV&login=mover&passw=move123"));
        host.key("BACK");
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Телеканалы", "Settings")));
    }
}
