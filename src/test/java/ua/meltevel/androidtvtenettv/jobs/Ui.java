package ua.meltevel.androidtvtenettv.jobs;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ua.meltevel.androidtvtenettv.host.Host;

/** Steps the host has no key for: the soft keyboard's "next", a tap on a shown view, the SMS the server sent, a wait. */
final class Ui {
    private Ui() {
    }

    /** The soft keyboard's "next" key: the focused field's editor action. */
    static void next(Host host) {
        ((EditText) host.topRoot().findFocus()).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        host.settle();
    }

    /** Types each text into the focused field of a form and goes on with "next". */
    static void fields(Host host, String... texts) {
        for (String text : texts) {
            host.type(text);
            next(host);
        }
    }

    /** A tap on the shown view of the top window with this text (or this id, if text is null). */
    static void tap(Host host, String text, int id) {
        View v = text == null ? host.topRoot().findViewById(id) : find(host.topRoot(), text);
        if (v == null) throw new IllegalStateException("not shown: " + text + " " + host.texts());
        v.performClick();
        host.settle();
    }

    /** Waits (up to 5 s) until the top window shows this text: what a background thread brings in. */
    static void waitFor(Host host, String text) throws InterruptedException {
        for (int i = 0; i < 50 && !host.texts().contains(text); i++) {
            Thread.sleep(100);
            host.settle();
        }
    }

    /** Taps the keypad's digits. */
    static void digits(Host host, String code) throws Exception {
        for (char c : code.toCharArray()) tap(host, null, ua.meltevel.androidtvtenettv.R.id.class.getField("but_" + c).getInt(null));
    }

    private static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            for (int i = 0; i < 3 && !v.isClickable() && v.getParent() instanceof View; i++) v = (View) v.getParent();
            return v.isClickable() ? v : null;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** The last SMS code the server "sent" to the phone (it writes them in its log). */
    static String smsCode(String phone) throws Exception {
        Matcher m = Pattern.compile("SMS to \\+" + phone + ": code (\\d+)").matcher(new String(Files.readAllBytes(Paths.get("target/server.log")), "UTF-8"));
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }
}
