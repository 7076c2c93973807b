/*
 * Backs up and restores the app's "device" shared-preferences file through Android's key/value
 * backup service, and gives static read and write access to that file. onCreate registers one
 * preferences helper for each name in PREF_KEYS, and setDeviceValue tells the backup manager after
 * each write so that a later backup picks the value up.
 */
package tenet.lib.base;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class MyBackupAgent extends BackupAgentHelper {
    public static final String DEVICE_PREF = "device";
    /**
     * Each name is both the helper key and the preferences file name, so adding a name here backs
     * up one more file.
     */
    public static final String[] PREF_KEYS = new String[]{DEVICE_PREF};

    @Override
    public void onCreate() {
        super.onCreate();
        for (String key : PREF_KEYS) {
            addHelper(key, new SharedPreferencesBackupHelper(this, key));
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        super.onRestore(data, appVersionCode, newState);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        super.onBackup(oldState, data, newState);
    }

    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();
    }

    public static SharedPreferences devPrefs() {
        return TenetApp.getApp().getSharedPreferences(DEVICE_PREF, MODE_PRIVATE);
    }

    public static void setDeviceValue(String key, String value) {
        // apply() saves asynchronously, and dataChanged only asks the backup service to schedule a
        // backup for this package.
        devPrefs().edit().putString(key, value).apply();
        BackupManager.dataChanged(TenetApp.getApp().getPackageName());
    }

    public static String getDeviceValue(String key, String def) {
        return devPrefs().getString(key, def);
    }
}
