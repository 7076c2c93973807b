package ua.meltevel.androidtvtenettv.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/** What a test sees beyond the texts: the server's requests since a mark, and shown web pages. */
class Seen {
    private static final String LOG = "target/server.log";

    static long mark() {
        return new java.io.File(LOG).length();
    }

    /** The server's log from the mark on (request URLs as the server decoded them). */
    static String log(long mark) {
        try (RandomAccessFile f = new RandomAccessFile(LOG, "r")) {
            byte[] b = new byte[(int) (f.length() - mark)];
            f.seek(mark);
            f.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The HTML last loaded into the shown web views under root. */
    static String web(View root) {
        StringBuilder out = new StringBuilder();
        if (root.isShown() && root instanceof WebView && shadowOf((WebView) root).getLastLoadDataWithBaseURL() != null)
            out.append(shadowOf((WebView) root).getLastLoadDataWithBaseURL().data);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.append(web(((ViewGroup) root).getChildAt(i)));
        return out.toString();
    }
}
