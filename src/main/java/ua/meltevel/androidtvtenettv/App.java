/*
 * Application singleton that sets up crash reporting, preferences, the device type, the screen
 * shape, the locale, the IPTV layer and the push token when the app starts. Other code reaches its
 * state through static accessors such as get, prefs, listeners, isPhone and isBigHeight, which
 * read the instance in TenetApp.INST; the fields they return are filled in onCreate. It also saves
 * the last crash to a file in beta builds, tracks which Context opens notification screens, and
 * relaunches the main activity when needed.
 */
package ua.meltevel.androidtvtenettv;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.io.File;
import java.util.Locale;

import tenet.lib.base.Err;
import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.base.TenetApp;
import tenet.lib.base.utils.FileUtils;
import tenet.lib.base.utils.TimeUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Notif;
import tenet.lib.tv.types.NotifList;

import ua.meltevel.androidtvtenettv.activity.NotifActivity;
import ua.meltevel.androidtvtenettv.activity.ReelMainActivity;

public class App extends TenetApp implements GlobListeners
{
    /**
     * Wall-clock start time in milliseconds, set first thing in onCreate.
     */
    public static long START_APP;
    private static final String CRASH_FILE = "LastCrash";
    private Preferences mPrefs;
    private Thread.UncaughtExceptionHandler mDefHandler;
    private boolean startMainReel = true;
    /**
     * Context that launches notification screens; it falls back to the application itself.
     */
    Context mNotificationContext;
    private AlertDialog mDialog;
    AllListeners mAllListeners;
    private boolean mPhone;
    private boolean mBigHeight = false;

    public static App get()
    {
        return (App)TenetApp.INST;
    }

    @Override
    public void onCreate()
    {
        START_APP = System.currentTimeMillis();
        mNotificationContext = this;
        FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
        fc.setCrashlyticsCollectionEnabled(true);
        super.onCreate();

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Preferences must exist before checkPhone, which reads the forced-box setting.
        mPrefs = new Preferences();
        checkPhone();
        mBigHeight = isBigHeightLayout();

        TimeUtils.setLocale(getResources().getConfiguration().locale);

        MyLog.setDefTag("AndroidTV");

        mAllListeners = new AllListeners();
        IPTV.init(new MyIPTVAppDelegate());
        // A phone loads IPTV data at start only when a login is already saved; other devices
        // always load it.
        if(!isPhone() || !TextUtils.isEmpty(prefs().getLogin()))
            IPTV.get().loadData(null);

        if(isBeta() && !isDebug())
        {
            setCrashHandler();
        }

        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task ->
            {
                try{
                    // getResult throws if the token task failed, so the catch logs the error
                    // instead; an empty token is stored but not sent.
                    String token = task.getResult();
                    prefs().pushToken.set(token);
                    if (!token.isEmpty())
                        IPTV.get().savePushToken(token);
                }
                catch (Throwable t) {
                    MyLog.err(t);
                }
            });
        } catch (Throwable t){
            MyLog.err(t);
        }
    }

    /**
     * Decides phone or TV layout in this order: the forced-box setting, then the television UI
     * mode, then the TV or leanback features. Only when none of these apply can the device count
     * as a phone, and then only with a touchscreen and portrait support.
     */
    public void checkPhone() {
        mPhone = false;
        if(prefs().isForcedBox()) {
            mPhone = false;
            return;
        }
        if (isInext())
            return;

        try {
            UiModeManager umm = (UiModeManager)getSystemService(UI_MODE_SERVICE);
            if (umm.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                MyLog.log("Is television type");
                return;
            }
        }
        catch (Throwable t) {
            MyLog.err(t);
        }

        PackageManager pm = getPackageManager();
        if(pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION) || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY)) {
            mPhone = false;
            return;
        }
        mPhone = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) && pm.hasSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT);
    }

    public static boolean isPhone() {
        return get().mPhone;
    }

    private void setCrashHandler()
    {
        mDefHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The stack trace is written to a file first, then the crash goes to the previous handler,
        // so the usual crash behaviour still happens.
        Thread.setDefaultUncaughtExceptionHandler((t, e) ->
        {
            saveException(e);
            mDefHandler.uncaughtException(t, e);
        });
    }

    private void saveException(Throwable t)
    {
        MyLog.err(t);
        FileUtils.writeToFile(Log.getStackTraceString(t), new File(getFilesDir(), CRASH_FILE));
    }

    /**
     * In beta builds that are not debug builds, sends a crash saved by an earlier run to the JSON
     * logger, titled with the app version, and returns true. Reading the crash deletes its file,
     * so each crash is read only once.
     */
    public boolean checkCrash()
    {
        if(isBeta() && !isDebug()) {
            String s = getLastCrash();
            if(TextUtils.isEmpty(s))
                return false;
            String tag = "Crash " + getVersion();
            IPTV.jsonLogger().title(tag).log(s);

            return true;
        }
        return false;
    }

    private String getLastCrash()
    {
        File f = new File(getFilesDir(), CRASH_FILE);
        if(!f.exists())
            return null;
        String ret = FileUtils.readFromFile(f);
        f.delete();
        // The device model is prefixed only when there is crash text.
        return (TextUtils.isEmpty(ret)) ? (ret) : (Build.MODEL + "\n" + ret);
    }

    public static Preferences prefs()
    {
        return ((App)INST).mPrefs;
    }

    public void setLocale(String lang)
    {
        // "ua" is turned into the "uk" language tag before the Locale is built.
        if("ua".equals(lang))
            lang = "uk";
        Locale locale = Locale.forLanguageTag(lang);
        TimeUtils.setLocale(locale);
        // A copy of the current configuration gets the new locale and is applied to the app
        // resources.
        Configuration config = new Configuration(res().getConfiguration());
        config.setLocale(locale);
        DisplayMetrics dm = res().getDisplayMetrics();
        res().updateConfiguration(config, dm);
    }

    public static AllListeners listeners()
    {
        return ((App)INST).mAllListeners;
    }

    public void reportVideoError(Interfaces.IdNamed menuItem, String error)
    {
        if(menuItem == null)
            return;
        MyLog.log("Video error item:" + menuItem.getName() + " id:" + menuItem.getId() + " " + error);
    }

    public static void toast(int resid) {
        toast(str(resid));
    }
    
    /**
     * Every message is logged, but the toast appears only when isDebug is true.
     */
    public static void toast(CharSequence str) {
        MyLog.log(str);
        if (isDebug())
            Toast.makeText(INST, str, Toast.LENGTH_SHORT).show();
    }

    public void setNotificationContext(Context c) {
        mNotificationContext = c;
    }

    public void closeNotifDialog() {
        AlertDialog d = mDialog;
        if (null != d) {
            if (d.isShowing()) {
                try {
                    mDialog.dismiss();
                } catch (Throwable t) {
                    MyLog.err(t);
                }
            }
            mDialog = null;
        }
    }

    /**
     * Nothing is shown until IPTV data has been loaded.
     */
    public void showNotification(NotifList notifications) {
        closeNotifDialog();
        if (null == IPTV.getData())
            return;
        NotifActivity.run(mNotificationContext, notifications);
    }

    /**
     * Only the registered context can unregister itself, and the application then takes its place.
     */
    public void removeNotificationContext(Context c) {
        if (mNotificationContext == c)
            mNotificationContext = this;
    }

    public static void openNotif(Notif notif) {
        App.get().closeNotifDialog();
        ListenersOpenNotif ln = App.listeners().getNotif();
        // When listeners exist and data is loaded, they get the notification. Otherwise the main
        // activity starts in a fresh task, with the notification passed as JSON in the "notif"
        // extra.
        if (!ln.isEmpty() && null != IPTV.getData()) {
            ln.notifyListeners(notif);
        } else {
            final Intent i = new Intent(App.get(), ReelMainActivity.class).putExtra("notif", new Gson().toJson(notif))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            App.get().startActivity(i);
        }
    }

    public static void refreshCurrentView(Context c) {
        if (c instanceof ReelMainActivity)
            ((ReelMainActivity)c).refreshCurrentView();
    }

    /**
     * Stores the delay on ReelMainActivity before restart launches it.
     */
    public static void restartDelayed(long delay) {
        ReelMainActivity.RESTART_TIMEOUT = delay;
        restart();
    }

    public static void restart() {
        // Marks the IPTV data as unavailable before the main activity is launched in a fresh task.
        IPTV.get().setIPTVData(Err.ERR_NOT_AVALIABLE, null, null, false);
        Intent i = new Intent(get(), ReelMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        App.get().startActivity(i);
    }

    public static boolean cleanCache() {
        boolean result = FileUtils.deleteRecursive(get().getCacheDir());
        MyLog.log("Local cache dir cleaned, status: " + result);
        return result;
    }

    public void setNotifAlert(AlertDialog d)
    {
        mDialog = d;
    }

    public static boolean isBigHeight() {
        return ((App)INST).mBigHeight;
    }

    public static boolean isSmallHeight() {
        return !((App)INST).mBigHeight;
    }

    private static boolean isBigHeightLayout() {
        float w = res().getDisplayMetrics().widthPixels;
        float h = res().getDisplayMetrics().heightPixels;
        // The screen counts as big height when the ratio of the long side to the short side is at
        // most 1.78: 1920x1080 gives about 1.78, so true, while 2400x1080 gives about 2.22, so
        // false.
        return Math.max(w, h) / Math.min(w, h) <= 1.78;
    }

    /**
     * Always false, so checkPhone never returns early at this check.
     */
    public static boolean isInext()
    {
        return false;
    }
}
