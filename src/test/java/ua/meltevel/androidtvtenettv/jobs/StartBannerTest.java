package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ua.meltevel.androidtvtenettv.host.Host;
import ua.meltevel.androidtvtenettv.view.VideoFullView;

/** The start banner, and for an account that has them the New Year video and the server's cinema menu items. */
@RunWith(RobolectricTestRunner.class)
public class StartBannerTest {
    @BeforeClass
    public static void festiveMac() {
        System.setProperty("device.mac", "00:11:22:33:44:bb");
    }

    @AfterClass
    public static void restoreMac() {
        System.setProperty("device.mac", "00:11:22:33:44:55");
    }

    @Test
    public void bannerNewYearVideoAndCinemaMenuItem() throws Exception {
        long logStart = Seen.mark();
        Host host = new Host().start(null);
        assertTrue(find(host.top().getWindow().getDecorView()) != null);   // the banner
        host.key("BACK");
        List<String> menu = host.texts();
        assertTrue(menu.toString(), menu.containsAll(List.of("Happy New Year", "Телеканалы", "Кино онлайн")));
        host.key("DPAD_UP");
        host.key("DPAD_CENTER");
        assertTrue(find(host.top().getWindow().getDecorView()) != null);
        String req = Seen.log(logStart);
        assertTrue(req.contains("page=getreclama"));   // the image itself may come from Glide's cache
        assertTrue(req.contains("page=gettemptvlink&newchip=127.1.0.1"));
    }

    private static VideoFullView find(View v) {
        if (v instanceof VideoFullView) return (VideoFullView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                VideoFullView f = find(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }
}
