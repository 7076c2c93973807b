/*
 * Checks the phone player's touch controls and its cast panel, all on a phone-shaped device set by
 * the class rule. phonePlayer signs in with a login and password and starts the first channel from
 * the reel. Both tests build on it. One test taps, double-taps and swipes over the video and reads
 * the seek view, the overlay state and the screen texts. The other checks that the cast button
 * stays hidden while the stream is still requested.
 */
package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.mediarouter.app.MediaRouteButton;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.host.Device;
import ua.meltevel.androidtvtenettv.host.Host;
import ua.meltevel.androidtvtenettv.phoneview.PhonePlayerExtraPanel;
import ua.meltevel.androidtvtenettv.view.PhoneGestureSeekView;

/** The phone player: touch controls over the video and the cast panel (no Play services here). */
@RunWith(RobolectricTestRunner.class)
public class PhonePlayerTest {
    /**
     * The class rule sets the device for every test in the class, so sign-in goes through the
     * phone's own screen.
     */
    @ClassRule
    public static final Device DEVICE = Device.phone();

    /** A signed-in phone playing its first channel from the reel: the player's window. */
    private static Host phonePlayer() {
        // The idle waits give the sign-in form time to appear and the player time to start, before
        // fields are filled and before the top activity is checked.
        Host host = new Host().start(null);
        Ui.tap(host, "Логин и пароль", 0);
        host.idleFor(300);
        Ui.fields(host, "380501234567", "demo123");
        host.key("BACK");
        Ui.tap(host, "Телеканалы", 0);
        Ui.tap(host, "Демо Один", 0);
        host.idleFor(1000);
        assertTrue(host.top() instanceof VideoActivity);
        return host;
    }

    @Test
    public void tapsDoubleTapsAndSwipes() throws Exception {
        Host host = phonePlayer();
        View root = host.top().getWindow().getDecorView();
        PhoneGestureSeekView seek = Host.find(root, PhoneGestureSeekView.class);
        // The Leanback fragment holds the overlay state that single taps toggle, so it is read
        // back after each tap.
        PlaybackSupportFragment f = (PlaybackSupportFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.video_fragment);
        // Two single taps at the same point first show the controls overlay and then hide it
        // again.
        host.tap(240, 240, 1);
        assertTrue(f.isControlsOverlayVisible());
        host.tap(240, 240, 1);
        assertFalse(f.isControlsOverlayVisible());

        host.tap(260, 240, 2);      // forward from live: refused
        assertEquals(View.INVISIBLE, seek.getVisibility());
        host.tap(60, 240, 2);       // back: the first step is a minute
        assertEquals("60 sec", ((TextView) seek.findViewById(R.id.mTitle)).getText().toString());
        host.idleFor(1000);
        // After a second the seek shows a clock-shaped text; the pattern needs three two-digit
        // groups, such as 01:02:03.
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.matches("\\d\\d:\\d\\d:\\d\\d")));

        host.swipe(10, 100, 310, 100);  // swipe right: the next channel
        host.idleFor(1000);
        // A swipe does not switch channels at once: a dialog names the next channel and waits for
        // Yes.
        assertTrue(host.texts().toString(), host.texts().contains("Switch to channel Новости 24?"));
        Ui.tap(host, "Yes", 0);
        host.idleFor(1000);
        assertTrue(host.texts().toString(), host.texts().contains("Новости 24"));
    }

    @Test
    public void withoutPlayServicesTheCastButtonIsHiddenAndPlaybackGoesOn() {
        // The mark is taken before the player starts, so the log read afterwards includes its
        // playlist request.
        long mark = Seen.mark();
        Host host = phonePlayer();
        // The cast button is looked up inside the extra panel, and it must be GONE rather than
        // INVISIBLE.
        MediaRouteButton cast = Host.find(Host.find(host.top().getWindow().getDecorView(), PhonePlayerExtraPanel.class), MediaRouteButton.class);
        assertEquals(View.GONE, cast.getVisibility());
        assertTrue(Seen.log(mark).contains("/ch101/index.m3u8"));
    }
}
