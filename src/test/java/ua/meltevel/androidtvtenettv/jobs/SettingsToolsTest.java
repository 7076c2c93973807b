/*
 * Robolectric tests that drive the Settings tools row with simulated keys under a fixed MAC, then
 * check toasts, on-screen texts and the requests appended to the server log. tools() starts the
 * app, opens Settings and moves down two rows, so every test begins on the tools row; reach then
 * moves focus along that row to the named item. The refresh test records the log's length before
 * pressing OK, so it checks only the requests from that press. The PIN test changes the PIN and
 * then changes it back to 4444.
 */
package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ua.meltevel.androidtvtenettv.jobs.MenuSteps.menu;
import static ua.meltevel.androidtvtenettv.jobs.MenuSteps.pin;
import static ua.meltevel.androidtvtenettv.jobs.MenuSteps.reach;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import ua.meltevel.androidtvtenettv.host.Device;
import ua.meltevel.androidtvtenettv.host.Host;

/** Settings, tools row: refresh the portal data (clearcash), change the account PIN, the speed test (tester account). */
@RunWith(RobolectricTestRunner.class)
public class SettingsToolsTest {
    /**
     * The class rule gives every test here this MAC, and the clearcash assertion expects this same
     * value in the request.
     */
    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:99");

    /**
     * A relative path, so it resolves against the test run's working directory.
     */
    static final Path LOG = Paths.get("target/server.log");

    static Host tools() {
        Host h = new Host().start(null);
        menu(h, "Settings");
        h.key("DPAD_DOWN");
        h.key("DPAD_DOWN");                           // the tools row: Update data first
        return h;
    }

    @Test
    public void refreshClearsTheServerCacheAndReloads() throws Exception {
        Host h = tools();
        reach(h, "Update data");
        // Remembering the length lets the check look only at what was appended after the press.
        // For example, if the log held 5000 characters, substring(5000) keeps just the new
        // requests. This relies on the log only growing during the test.
        int before = Files.readString(LOG).length();
        h.key("DPAD_CENTER");
        assertEquals("Data updated", ShadowToast.getTextOfLatestToast());
        String log = Files.readString(LOG).substring(before);
        // (?s) lets the dot match newlines, so the two requests may sit on different lines. The
        // pattern also requires clearcash to come before getallinstart.
        assertTrue(log, log.matches("(?s).*page=clearcash&macaddr=00:11:22:33:44:99.*page=getallinstart.*"));
    }

    @Test
    public void changePinNeedsTheCurrentOne() {
        Host h = tools();
        reach(h, "Change PIN code", "DPAD_RIGHT");
        h.key("DPAD_CENTER");
        assertTrue(h.texts().toString(), h.texts().contains("Current PIN code"));
        // A wrong current PIN first: it must show an error text and must not move on to the
        // new-PIN step.
        pin(h, "1234");
        assertTrue(h.texts().toString(), h.texts().contains("Wrong PIN code"));
        // Four DELs erase the four digits just typed, so the next pin call starts from an empty
        // field.
        for (int i = 0; i < 4; i++) h.key("DEL");
        pin(h, "4444");
        assertTrue(h.texts().toString(), h.texts().contains("New PIN code"));
        pin(h, "5555");
        assertEquals("PIN code changed", ShadowToast.getTextOfLatestToast());
        h.key("DPAD_CENTER");                         // and back to 4444, with the new one
        pin(h, "5555");
        pin(h, "4444");
        // A count of exactly 2 means only the two successful changes raised toasts; the wrong PIN
        // showed as a text instead.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void speedTestShowsTheSpeed() {
        Host h = tools();
        reach(h, "Проверка скорости", "DPAD_RIGHT", "DPAD_RIGHT");
        h.key("DPAD_CENTER");
        // The pattern accepts a decimal point or comma, for example "Скорость соединения 94,7
        // Мбит/с", but it needs at least one digit.
        assertTrue(h.texts().toString(), h.texts().stream().anyMatch(t -> t.matches("Скорость соединения [0-9.,]+ Мбит/с")));
    }
}
