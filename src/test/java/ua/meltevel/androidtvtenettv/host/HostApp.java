package ua.meltevel.androidtvtenettv.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;

import static org.robolectric.Shadows.shadowOf;

import tenet.lib.base.MyBackupAgent;
import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.activity.ReelMainActivity;
import ua.meltevel.androidtvtenettv.view.LoadAndAuthView;

/**
 * The host's part before the real App.onCreate, as Android does it: the device's identity (its MAC,
 * as a restored backup carries it; system property device.mac) and the merged manifest's content
 * providers (Firebase's init provider among them), which Robolectric does not install by itself.
 * An exception that no code catches on a background thread is printed.
 * With system property device.phone=true the device has a touchscreen and a portrait screen: a phone;
 * otherwise a TV box, whose windows are not in touch mode.
 * A bound service of this app (Firebase's session service) is created and its binder handed over.
 */
public class HostApp extends App {
    @Override
    public void onCreate() {
        // The platform's handler for exceptions no code catches: Robolectric has none, so Crashlytics'
        // handler would end the test JVM. It reports them instead (e.g. Firebase's session service,
        // which Robolectric binds without a binder).
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            System.out.println("Uncaught exception in " + t);
            e.printStackTrace(System.out);
        });
        // each test is a new process: the app's statics that a previous test's run left set start
        // again as the classes declare them (Robolectric keeps the loaded classes between tests)
        ReelMainActivity.RESTART_TIMEOUT = 0;
        ReelMainActivity.afterRegister = null;
        LoadAndAuthView.START_FROM_REGISTER = false;
        String mac = System.getProperty("device.mac", "");
        if (!mac.isEmpty())
            getSharedPreferences(MyBackupAgent.DEVICE_PREF, MODE_PRIVATE).edit().putString("MAC", mac).commit();
        if (Boolean.getBoolean("device.phone")) {
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT, true);
        } else ShadowInstrumentation.getInstrumentation().setInTouchMode(false);   // a box has no touchscreen: its windows are not in touch mode
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
                @SuppressWarnings("unchecked")
                Class<? extends ContentProvider> cls = (Class<? extends ContentProvider>) Class.forName(info.name);
                Robolectric.buildContentProvider(cls).create(info);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        ComponentName cn = service.getComponent();
        if (cn == null || !cn.getPackageName().equals(getPackageName())) return super.bindService(service, conn, flags);
        new Handler(Looper.getMainLooper()).post(() -> {   // as Android: created and connected on the main thread
            try {
                Service s = Robolectric.buildService((Class<? extends Service>) Class.forName(cn.getClassName()), service).create().get();
                shadowOf(this).setComponentNameAndServiceForBindService(cn, s.onBind(service));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            super.bindService(service, conn, flags);
        });
        return true;
    }
}
