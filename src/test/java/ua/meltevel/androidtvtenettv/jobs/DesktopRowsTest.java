package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.media.tv.TvContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

import ua.meltevel.androidtvtenettv.host.Host;

/**
 * Android TV home-screen rows: after the start the TV provider gets the rows "Favourite channels"
 * and "New films" with their cards, each opening a tenet:// link. Robolectric's content resolver
 * records the inserts (no TV provider is needed for the code to run).
 */
@RunWith(RobolectricTestRunner.class)
public class DesktopRowsTest {
    @Test
    public void favouriteChannelsAndNewFilmsRowsAreFilled() {
        new Host().start(null);
        List<String> rows = new ArrayList<>(), cards = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement s : shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements()) {
            if (s.getUri().equals(TvContract.Channels.CONTENT_URI))
                rows.add(s.getContentValues().getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));
            if (s.getBulkContentValues() != null)
                for (ContentValues v : s.getBulkContentValues())
                    cards.add(v.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE) + " " + v.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI));
        }
        assertTrue(rows.toString(), rows.contains("Favourite channels") && rows.contains("New films"));
        assertTrue(cards.toString(), cards.stream().anyMatch(c -> c.startsWith("1. Демо Один tenet://ua.meltevel.androidtvtenettv/item/channel?id=1_101&")));
        assertTrue(cards.toString(), cards.stream().anyMatch(c -> c.contains("tenet://ua.meltevel.androidtvtenettv/item/film?id=")));
    }
}
