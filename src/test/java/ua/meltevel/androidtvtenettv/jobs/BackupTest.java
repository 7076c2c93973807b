package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tenet.lib.base.MyBackupAgent;
import tenet.lib.tv.IPTV;
import ua.meltevel.androidtvtenettv.host.Host;

/** Backup of the device id: the MAC restored into the backed-up "device" prefs is the box's login. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    @Test
    public void restoredMacSignsTheBoxInAndIsBackedUp() {
        Host host = new Host().start(null);
        assertEquals("00:11:22:33:44:55", IPTV.get().getMacAddr());
        host.key("BACK");
        assertTrue(host.texts().toString(), host.texts().contains("Телеканалы"));
        assertEquals("00:11:22:33:44:55", MyBackupAgent.getDeviceValue("MAC", ""));
    }
}
