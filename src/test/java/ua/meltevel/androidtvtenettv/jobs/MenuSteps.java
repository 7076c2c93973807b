package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ua.meltevel.androidtvtenettv.host.Host;

/** Key steps shared by the settings, subscription, payment and update tests. */
class MenuSteps {
    /** The texts of the focused view of the top window. */
    static List<String> focus(Host h) {
        List<String> out = new ArrayList<>();
        collect(h.topRoot().findFocus(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Presses the keys in turn until the focused view's first text is the target. */
    static void reach(Host h, String target, String... keys) {
        for (String k : keys) {
            if (!focus(h).isEmpty() && focus(h).get(0).equals(target)) return;
            h.key(k);
        }
        if (focus(h).isEmpty() || !focus(h).get(0).equals(target)) fail(target + " not reached: " + focus(h) + " " + h.texts());
    }

    /** From the main screen: Back opens the menu on TV channels; down to the item and open it. */
    static void menu(Host h, String item) {
        h.key("BACK");
        reach(h, item, "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN");
        h.key("DPAD_CENTER");
    }

    /** Enters digits in the PIN pad of the top window and presses its OK button. */
    static void pin(Host h, String digits) {
        for (char c : digits.toCharArray()) h.key(String.valueOf(c));
        reach(h, "OK", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT");
        h.key("DPAD_CENTER");
    }

    /** A GET through the JVM's HTTP proxy (the replacement server). */
    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
