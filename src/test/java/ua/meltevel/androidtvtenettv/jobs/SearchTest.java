/*
 * Checks in-app search from the menu's Search entry through the result rows. openSearch reaches
 * the search editor by key presses; search types a query and submits it with ENTER. Each test then
 * walks the rows and checks what the focused result opens. centerStarts presses center straight on
 * the window's root and returns the recorded start intent, so the player is never run.
 * opensPlayerWith checks that intent's target and item kind.
 */
package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.host.Host;

/**
 * In-app search: menu Search → ReelSearchView → multisearch → rows Videos, Channels, Recordings,
 * On now, Upcoming; each result opens what it names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class SearchTest {
    /**
     * From the start screen BACK brings up the menu with TV channels focused, and one step up is
     * Search.
     */
    static Host openSearch() {
        Host host = new Host().start(null);
        host.key("BACK");           // menu, focus on TV channels
        host.key("DPAD_UP");        // Search
        host.key("DPAD_CENTER");
        return host;
    }

    private static Host search(String text) {
        Host host = openSearch();
        // The text goes to the focused editor, and ENTER submits it as the query.
        host.type(text);
        host.key("ENTER");
        return host;
    }

    /** Center on the focused item; the player it starts (not run here: its stream keeps the looper busy). */
    static Intent centerStarts(Host host) {
        // Down and up share one timestamp and a repeat count of zero, so together they are a
        // single ordinary press.
        long now = SystemClock.uptimeMillis();
        host.topRoot().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        host.topRoot().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        // Robolectric's application shadow records started activities instead of running them, and
        // this returns the next one recorded.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The item id has the form kind_rest, so a channel gives an id starting with "Channel_".
     */
    private static void opensPlayerWith(Host host, String itemKind) {
        Intent player = centerStarts(host);
        assertEquals(VideoActivity.class.getName(), player.getComponent().getClassName());
        String item = player.getStringExtra("ItemId");
        assertTrue(item, item.startsWith(itemKind + "_"));
    }

    @Test
    public void filmsProgrammesAndChannelsAreFoundAndOpen() {
        // A single common letter is enough to fill the Videos and Channels rows.
        Host host = search("о");
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Videos", "Летний ветер", "Channels", "Демо Один")));
        host.key("DPAD_CENTER");    // a film: its details
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Летний ветер", "Play")));
        host.key("BACK");
        // Each DPAD_DOWN moves one row down, and the next row's header must then be on screen.
        for (String row : new String[]{"Channels", "Recordings", "On now", "Upcoming programmes"}) {
            host.key("DPAD_DOWN");
            assertTrue(row + " " + host.texts(), host.texts().contains(row));
        }
        host.key("DPAD_CENTER");    // a future programme: a reminder
        assertTrue(host.texts().toString(), host.texts().contains("Remind me when this programme starts"));
        host.key("BACK");
        // From Upcoming programmes, one step up lands back on the On now row.
        host.key("DPAD_UP");        // on now: its channel plays
        opensPlayerWith(host, "Channel");
    }

    @Test
    public void aRecordingPlaysFromItsStart() {
        Host host = search("о");
        // Two steps down from Videos reach the Recordings row; its item starts the player with a
        // Notif id.
        host.key("DPAD_DOWN");
        host.key("DPAD_DOWN");
        assertTrue(host.texts().toString(), host.texts().contains("Recordings"));
        opensPlayerWith(host, "Notif");
    }

    @Test
    public void anEmptySearchAsksNothing() {
        // With an empty editor ENTER starts no search: the editor keeps focus and its Search hint,
        // and no result rows appear.
        Host host = openSearch();
        host.key("ENTER");
        EditText editor = (EditText) host.topRoot().findFocus();
        assertEquals("Search", editor.getHint().toString());
        assertFalse(host.texts().toString(), host.texts().contains("Channels"));
    }
}
