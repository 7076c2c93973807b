package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ua.meltevel.androidtvtenettv.activity.ReelMainActivity;
import ua.meltevel.androidtvtenettv.host.Host;

/**
 * The global search provider, asked through the ContentResolver as the system search asks it (the
 * authority and selection of res/xml/searchable.xml); a chosen row's data goes to ReelMainActivity
 * in a VIEW intent, as the system search sends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class SearchProviderTest {
    private static final Uri SUGGEST = Uri.parse("content://ua.meltevel.androidtvtenettv.search/" + SearchManager.SUGGEST_URI_PATH_QUERY);

    private static List<String[]> rows(Host host, String query) {
        Cursor c = host.top().getContentResolver().query(SUGGEST, null, " ?", new String[]{query}, null);
        if (c == null) return null;
        List<String[]> out = new ArrayList<>();
        while (c.moveToNext())
            out.add(new String[]{c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)),
                    c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)),
                    c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))});
        c.close();
        return out;
    }

    /** The suggestion's intent: VIEW with the row's data, to the searchable activity (the manifest's). */
    private static Intent view(Host host, String data) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setClass(host.top(), ReelMainActivity.class);
    }

    @Test
    public void rowsForTheQueryOpenTheirItem() {
        Host host = new Host().start(null);
        List<String[]> channels = rows(host, "Новости");
        assertEquals("2. Новости 24", channels.get(0)[0]);
        assertEquals("TV channel", channels.get(0)[1]);
        List<String[]> films = rows(host, "Польша");     // no title has it: the films' all-fields search
        assertEquals(1, films.size());
        assertEquals("Пятый этаж", films.get(0)[0]);
        assertEquals("Film", films.get(0)[1]);
        host.top().startActivity(view(host, films.get(0)[2]));
        host.settle();
        assertTrue(host.texts().toString(), host.texts().containsAll(List.of("Пятый этаж", "Play")));
    }

    @Test
    public void aQueryNothingMatchesGivesNoRows() {
        Host host = new Host().start(null);
        assertEquals(0, rows(host, "Щщщ").size());
        assertNull(rows(host, "dummy"));
    }
}
