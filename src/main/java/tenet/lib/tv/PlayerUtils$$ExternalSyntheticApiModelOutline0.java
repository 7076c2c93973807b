/*
 * Static one-line wrappers, each making a single framework call: building a LocaleList, requesting
 * permissions on an activity, setting a window's display-cutout mode, and turning the screen on
 * for an activity. One overload does nothing.
 */
package tenet.lib.tv;

import android.os.LocaleList;
import android.view.WindowManager;

import java.util.Locale;

import ua.meltevel.androidtvtenettv.activity.NotifActivity;
import ua.meltevel.androidtvtenettv.activity.ReelMainActivity;

public final class PlayerUtils$$ExternalSyntheticApiModelOutline0
{

    public static LocaleList m(Locale[] locales)
    {
        return new LocaleList(locales);
    }

    public static void m() {}

    public static void m(ReelMainActivity activity, String[] permissions, int requestCode)
    {
        activity.requestPermissions(permissions, requestCode);
    }

    public static void m(WindowManager.LayoutParams layoutparams, int cutoutMode)
    {
        layoutparams.layoutInDisplayCutoutMode = cutoutMode;
    }

    public static void m(NotifActivity notifactivity, boolean turnScreenOn)
    {
        notifactivity.setTurnScreenOn(turnScreenOn);
    }
}
