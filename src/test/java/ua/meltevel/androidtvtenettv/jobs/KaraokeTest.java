package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import tenet.lib.tv.types.SearchType;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.dialogs.DialogFullScreen;
import ua.meltevel.androidtvtenettv.host.Host;
import ua.meltevel.androidtvtenettv.reelview.ReelSearchView;

/**
 * Karaoke: the songs-and-artists search (no screen opens it in this build: it is opened here the
 * way the TV search opens, in a DialogFullScreen) → pesn and sing → a song starts the player (KaraokeSongsController).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class KaraokeTest {
    private static Host searchSongs(String text) {
        Host host = new Host().start(null);
        new DialogFullScreen(host.top(), new ReelSearchView(host.top(), SearchType.SONGS_AND_MUSICIANS, true)).show();
        host.settle();
        host.type(text);
        host.key("ENTER");
        return host;
    }

    @Test
    public void songsAndArtistsAreFoundAndASongPlays() throws Exception {
        Host host = searchSongs("Каменный");
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Artists", "Каменный мост", "Songs", "Гроза", "Без остановок")));
        host.key("DPAD_DOWN");      // the songs row: its first song
        Intent player = SearchTest.centerStarts(host);
        assertEquals(VideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Song_7006", player.getStringExtra("ItemId"));
    }

    @Test
    public void aNameNoSongHasGivesNoRows() {
        Host host = searchSongs("Щщщ");
        assertEquals(List.of("Щщщ"), host.texts());
    }
}
