/*
 * Starts the player for the first station of the first loaded radio category and inspects the
 * RadioView it shows. playFirstStation checks that the station's stream was requested and that the
 * intent carries the expected item id. renderers reads which renderers the visualiser was given.
 * The two tests differ only in whether RECORD_AUDIO is granted before the player starts.
 */
package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import com.pheelicks.visualizer.VisualizerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Radio;
import tenet.lib.tv.types.RadioCategory;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.host.Host;
import ua.meltevel.androidtvtenettv.view.RadioView;
import ua.meltevel.androidtvtenettv.view.TimeView;

/** Radio: VideoActivity.run with a station of the loaded radio list → RadioController and RadioView (stream loaded by the player). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class RadioTest {
    /** The player started for the first station of the loaded radio list. */
    private static Activity playFirstStation() {
        // Starting the host loads the account's data, so IPTV.getData() is read only after it.
        Host host = new Host().start(null);
        RadioCategory all = IPTV.getData().getRadioCategories().get(0);
        long mark = Seen.mark();
        VideoActivity.run(host.top(), all.items.get(0), all);
        host.settle();
        // The player loads the stream itself, so the server log must hold a GET of the station's
        // own URL.
        assertTrue(Seen.log(mark).contains("GET " + all.items.get(0).getUrl()));
        assertEquals("Radio_201", host.top().getIntent().getStringExtra("ItemId"));
        return host.top();
    }

    /**
     * Reads the visualiser's non-public mRenderers field by reflection and returns each renderer's
     * simple class name, so the test can compare the renderers without drawing anything.
     */
    private static List<String> renderers(VisualizerView v) throws Exception {
        Field f = VisualizerView.class.getDeclaredField("mRenderers");
        f.setAccessible(true);
        List<String> out = new ArrayList<>();
        for (Object r : (List<?>) f.get(v)) out.add(r.getClass().getSimpleName());
        return out;
    }

    @Test
    public void aStationPlaysWithClockAndVisualiser() throws Exception {
        // The permission is granted before the player starts; the visualiser only receives
        // renderers when RECORD_AUDIO is already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RadioView radio = Host.find(playFirstStation().getWindow().getDecorView(), RadioView.class);
        // List equality also checks order: the bar graph first, then the circle bars.
        assertEquals(List.of("BarGraphRenderer", "CircleBarRenderer"), renderers(Host.find(radio, VisualizerView.class)));
        assertEquals(View.VISIBLE, Host.find(radio, TimeView.class).getVisibility());
    }

    @Test
    public void withoutTheMicrophonePermissionItIsAskedFor() throws Exception {
        Activity player = playFirstStation();
        // Without the grant, the player asks for exactly one permission, RECORD_AUDIO, and the
        // visualiser is left with an empty renderer list.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(player).getLastRequestedPermission().requestedPermissions);
        assertEquals(List.of(), renderers(Host.find(Host.find(player.getWindow().getDecorView(), RadioView.class), VisualizerView.class)));
    }
}
