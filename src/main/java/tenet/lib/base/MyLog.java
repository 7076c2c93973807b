package tenet.lib.base;

import android.util.Log;

/**
 * Logging facade over android.util.Log. Plain and debug messages are written only while logging is
 * enabled (TenetApp enables it for debug and beta builds); errors are always written.
 */
public class MyLog {
    private static String sTag = "TenetApp";
    private static boolean sEnabled = true;

    public static void set(String tag, boolean enabled) {
        sTag = tag;
        sEnabled = enabled;
    }

    public static void setDefTag(String tag) {
        sTag = tag;
    }

    public static void log(CharSequence msg) {
        // null is logged as "null"; Log itself rejects a null message.
        if (sEnabled) Log.i(sTag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (sEnabled) Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(sTag, String.valueOf(msg));
    }

    public static void err(Throwable t) {
        Log.e(sTag, String.valueOf(t), t);
    }
}
