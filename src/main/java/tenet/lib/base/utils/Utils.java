package tenet.lib.base.utils;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import tenet.lib.base.Interfaces;

public class Utils {

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Index of the first item whose id equals id, -1 when there is none.
     */
    public static <T extends Interfaces.IdNamed> int indexById(String id, Iterable<T> list) {
        int i = 0;
        for (T item : list) {
            if (TextUtils.equals(id, item.getId())) return i;
            i++;
        }
        return -1;
    }

    /**
     * The item with that id, null when there is none.
     */
    public static <T extends Interfaces.IdNamed> T itemById(String id, List<T> list) {
        int i = indexById(id, list);
        return i < 0 ? null : list.get(i);
    }

    public static <T extends Interfaces.IdNamed> T itemById(String id, T[] array) {
        return itemById(id, Arrays.asList(array));
    }

    /**
     * Like itemById(id, list). With byIdEnd an item whose id is a prefix and '_' followed by id
     * matches too, so a channel ("chnum_channelId") is found by its channelId as well.
     */
    public static <T extends Interfaces.IdNamed> T itemById(String id, List<T> list, boolean byIdEnd) {
        T item = itemById(id, list);
        if (item != null || !byIdEnd || id == null) return item;
        for (T t : list) {
            String tid = t.getId();
            if (tid != null && tid.endsWith("_" + id)) return t;
        }
        return null;
    }

    /**
     * The item whose name equals name, null when there is none.
     */
    public static <T extends Interfaces.Named> T itemByName(String name, List<T> list) {
        for (T item : list) {
            if (TextUtils.equals(name, item.getName())) return item;
        }
        return null;
    }

    /**
     * The neighbour of the item with id curId; see getNextPreviousIndex. null when there is none.
     */
    public static <T extends Interfaces.IdNamed> T getNextPreviousItem(boolean next, String curId, List<T> list, boolean cycle) {
        int i = getNextPreviousIndex(next, indexById(curId, list), list.size(), cycle);
        return i < 0 ? null : list.get(i);
    }

    public static <T extends Interfaces.IdNamed> T getNextPreviousItem(boolean next, String curId, T[] array, boolean cycle) {
        return getNextPreviousItem(next, curId, Arrays.asList(array), cycle);
    }

    public static int getNextPreviousIndex(boolean next, int cur, int count) {
        return getNextPreviousIndex(next, cur, count, true);
    }

    /**
     * cur + 1 or cur - 1. Past either end it wraps around when cycle is set and is -1 otherwise.
     * cur -1 (not found) gives 0 going forward. -1 for an empty list.
     */
    public static int getNextPreviousIndex(boolean next, int cur, int count, boolean cycle) {
        if (count <= 0) return -1;
        int i = next ? cur + 1 : cur - 1;
        if (i >= count) return cycle ? 0 : -1;
        if (i < 0) return cycle ? count - 1 : -1;
        return i;
    }

    public static <T> int arrayIndex(T[] array, T item) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(item)) return i;
        }
        return -1;
    }

    // Direction tests are true on key-down only, so one press acts once.
    public static boolean isKeyLeft(KeyEvent e) {
        return isPressed(e, KeyEvent.KEYCODE_DPAD_LEFT);
    }

    public static boolean isKeyRight(KeyEvent e) {
        return isPressed(e, KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    public static boolean isKeyUp(KeyEvent e) {
        return isPressed(e, KeyEvent.KEYCODE_DPAD_UP);
    }

    public static boolean isKeyDown(KeyEvent e) {
        return isPressed(e, KeyEvent.KEYCODE_DPAD_DOWN);
    }

    public static boolean isKeyEnter(KeyEvent e) {
        return e.getAction() == KeyEvent.ACTION_DOWN && isKeyEnter(e.getKeyCode());
    }

    public static boolean isKeyEnter(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * Channel up or media next.
     */
    public static boolean isKeyNext(KeyEvent e) {
        return isPressed(e, KeyEvent.KEYCODE_CHANNEL_UP) || isPressed(e, KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    /**
     * Channel down or media previous.
     */
    public static boolean isKeyPrevious(KeyEvent e) {
        return isPressed(e, KeyEvent.KEYCODE_CHANNEL_DOWN) || isPressed(e, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    public static boolean isDpadEvent(KeyEvent e) {
        return isDpadEvent(e.getKeyCode());
    }

    public static boolean isDpadEvent(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
        }
        return false;
    }

    private static boolean isPressed(KeyEvent e, int keyCode) {
        return e.getAction() == KeyEvent.ACTION_DOWN && e.getKeyCode() == keyCode;
    }

    /**
     * HTML markup and entities to styled text.
     */
    @SuppressWarnings("deprecation")
    public static CharSequence decodeHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * start drawn at scale of the normal size, followed by rest.
     */
    public static CharSequence smallTextAtStart(String start, String rest, float scale) {
        SpannableStringBuilder sb = new SpannableStringBuilder(start);
        sb.setSpan(new RelativeSizeSpan(scale), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(rest);
        return sb;
    }

    public static void addBoldValue(SpannableStringBuilder sb, String value) {
        int start = sb.length();
        sb.append(value);
        sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static boolean intHas(int flags, int flag) {
        return (flags & flag) == flag;
    }

    public static String getStackString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static boolean startsWithNoCase(String text, String prefix) {
        return text.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
