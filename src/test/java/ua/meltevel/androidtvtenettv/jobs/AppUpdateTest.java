package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.meltevel.androidtvtenettv.jobs.MenuSteps.menu;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.FileProvider;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import ua.meltevel.androidtvtenettv.host.Device;
import ua.meltevel.androidtvtenettv.host.Host;

/** A test user is offered the server's newer build: menu Update → download → the package installer through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    @ClassRule
    public static final Device DEVICE = Device.mac("00:11:22:33:44:99");

    @Test
    public void updateDownloadsAndAsksTheInstaller() throws Exception {
        // FileProvider keeps its roots per authority in a static map, built in an earlier test's files dir
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Host h = new Host().start(null);
        menu(h, "Update");
        assertTrue(h.texts().toString(), h.texts().containsAll(List.of("New version available: 3.1.303", "Install update")));
        h.key("DPAD_CENTER");                         // Install update
        ShadowActivity.IntentForResult install = shadowOf(h.top()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.getAction());
        assertEquals("content://ua.meltevel.androidtvtenettv.my.package.name.provider/files/ua.meltevel.androidtvtenettv.apk", install.intent.getDataString());
        // the device's installer refuses the package
        shadowOf(h.top()).receiveResult(install.intent, Activity.RESULT_FIRST_USER,
                new Intent().putExtra("android.intent.extra.INSTALL_RESULT", -7));
        h.settle();
        assertTrue(h.texts().toString(), h.texts().containsAll(List.of("Installation error", "This version is not compatible with the installed one")));
    }
}
