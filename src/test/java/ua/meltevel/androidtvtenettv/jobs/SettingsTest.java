/*
 * Opens the Settings menu on the tester account's device and changes entries in the general row
 * one by one. focus returns the focused entry as its title followed by its value. Entries saved on
 * the server are checked against serverSettings, which fetches the start data again and splits the
 * settings string. A second Host start shows that local and server values come back on the next
 * launch. The language test switches Russian to Ukrainian and back, checking the stored code each
 * time.
 */
package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ua.meltevel.androidtvtenettv.jobs.MenuSteps.focus;
import static ua.meltevel.androidtvtenettv.jobs.MenuSteps.get;
import static ua.meltevel.androidtvtenettv.jobs.MenuSteps.menu;
import static ua.meltevel.androidtvtenettv.jobs.MenuSteps.pin;
import static ua.meltevel.androidtvtenettv.jobs.MenuSteps.reach;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ua.meltevel.androidtvtenettv.host.Device;
import ua.meltevel.androidtvtenettv.host.Host;

/** Menu Settings: the account info and the general row; each entry changes what it names, locally or on the server (tester account). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The class rule fixes this MAC for every test in the class; serverSettings asks the server
     * for the same MAC.
     */
    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:99");

    /** The settings fields the server hands the device at start. */
    static String[] serverSettings() throws Exception {
        // The start data is requested directly, as the device requests it, so what is read is what
        // the server now stores.
        String start = get("http://tv.provider.example/iptv/all11/ajax.php?page=getallinstart&agent=AndroidTV&macaddr=00:11:22:33:44:99");
        // The limit of -1 keeps trailing empty fields, so the indexes stay fixed; "a||" splits
        // into three fields, not one.
        return new JSONObject(start).getJSONArray("settings").getString(0).split("\\|", -1);
    }

    @Test
    public void entriesChangeAndPersist() throws Exception {
        Host h = new Host().start(null);
        menu(h, "Settings");
        assertTrue(h.texts().toString(), h.texts().containsAll(List.of("00:11:22:33:44:99", "tester", "Balance", "3.1.302")));
        // DPAD_DOWN moves from the account info to the general row.
        h.key("DPAD_DOWN");                           // General: parental control asks the PIN
        reach(h, "Parental control");
        h.key("DPAD_CENTER");
        // 0000 is refused, and BACK closes the PIN dialog without changing parental control.
        pin(h, "0000");
        assertTrue(h.texts().toString(), h.texts().contains("Wrong PIN code"));
        h.key("BACK");

        reach(h, "Channel numbers", "DPAD_RIGHT", "DPAD_RIGHT");
        assertEquals(List.of("Channel numbers", "Yes"), focus(h));
        // Center toggles the value in place: Yes becomes No with no dialog.
        h.key("DPAD_CENTER");
        assertEquals(List.of("Channel numbers", "No"), focus(h));

        reach(h, "Info panel time", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
        // Only a change is asserted here: the value after center must differ from the one before.
        String osd = focus(h).get(1);
        h.key("DPAD_CENTER");
        String osdChanged = focus(h).get(1);
        assertNotEquals(osd, osdChanged);

        reach(h, "Stream mode", "DPAD_RIGHT");
        // The shown value and server field 19 are both taken before the change, so each can be
        // compared afterwards.
        String mode = focus(h).get(1), udp = serverSettings()[19];
        h.key("DPAD_CENTER");                         // savehttpudp
        String changed = focus(h).get(1);
        assertNotEquals(mode, changed);
        // The new stream mode reaches the server as well as the screen.
        assertNotEquals(udp, serverSettings()[19]);

        reach(h, "TV shows", "DPAD_RIGHT");
        assertEquals(List.of("TV shows", "No"), focus(h));
        h.key("DPAD_CENTER");                         // saveuserdata showtimeshiftfilms
        assertEquals(List.of("TV shows", "Yes"), focus(h));
        // The failure message prints field 63 in full, so a mismatch in its bracketed flags is
        // easy to see.
        assertTrue(serverSettings()[63], serverSettings()[63].contains("showtimeshiftfilms:1]"));

        reach(h, "Каналы по подписке", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
        assertEquals(List.of("Каналы по подписке", "Yes"), focus(h));
        h.key("DPAD_CENTER");                         // saveuserdata showallchannels
        assertEquals(List.of("Каналы по подписке", "No"), focus(h));
        // The server flag reads 1 while the entry shows No, so the stored flag is the inverse of
        // the shown value.
        assertTrue(serverSettings()[63], serverSettings()[63].contains("showallchannels:1]"));

        // A second Host start reads the settings again; each value checked below must match the
        // one set above.
        Host again = new Host().start(null);          // the next start reads them back
        menu(again, "Settings");
        again.key("DPAD_DOWN");
        reach(again, "Channel numbers", "DPAD_RIGHT", "DPAD_RIGHT");
        // The restarted entries are reached with the same key paths as before, so their positions
        // in the row are unchanged.
        assertEquals("No", focus(again).get(1));
        reach(again, "Info panel time", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
        assertEquals(osdChanged, focus(again).get(1));
        reach(again, "Stream mode", "DPAD_RIGHT");
        assertEquals(changed, focus(again).get(1));
        reach(again, "TV shows", "DPAD_RIGHT");
        assertEquals("Yes", focus(again).get(1));
    }

    @Test
    public void languageIsSavedOnTheServerAndReloads() throws Exception {
        Host h = new Host().start(null);
        menu(h, "Settings");
        h.key("DPAD_DOWN");
        reach(h, "Language", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
        assertEquals(List.of("Language", "Russian"), focus(h));
        h.key("DPAD_CENTER");                         // saveuserdata langds=ua, then the data reloads
        // Field 70 holds the language code stored on the server.
        assertEquals("ua", serverSettings()[70]);
        // The menu is opened again after the reload, and the entry then shows Ukrainian.
        menu(h, "Settings");
        h.key("DPAD_DOWN");
        reach(h, "Language", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
        assertEquals(List.of("Language", "Ukrainian"), focus(h));
        h.key("DPAD_CENTER");                         // and back
        // Switching back stores ru again.
        assertEquals("ru", serverSettings()[70]);
    }
}
