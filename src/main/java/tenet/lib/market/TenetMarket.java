/*
 * Fetches a package's published info from a backend, then downloads and installs its APK.
 * loadAppInfo fetches AppInfo as JSON through GsonTask. downloadAndInstall saves the APK under the
 * app's files directory using DownloadFileTask. When the file exists and there is no error, it
 * launches the system installer. getBuildNum extracts the trailing number from a version name.
 */
package tenet.lib.market;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

import tenet.lib.base.GsonTask;
import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.base.TenetApp;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.NetUtils;

import ua.meltevel.androidtvtenettv.App;

public class TenetMarket{

    /**
     * [PACKAGE] is a placeholder that loadAppInfo replaces with the URL-encoded package name.
     */
    private static final String URL_APP_INFO = "http://push.isp.example/backend/apiref/get-info-package?code=1234&package=[PACKAGE]";

    public static GsonTask<AppInfo> loadAppInfo(String packeage,
                                                Interfaces.OnLoad<AppInfo> listener){
        String url=URL_APP_INFO.replace("[PACKAGE]", NetUtils.enc(packeage));
        MyLog.log("Load app info: "+url);
        return GsonTask.start(url, AppInfo.class, listener);
    }

    /**
     * Drops everything from the first hyphen and returns the part after the last dot. For example,
     * "1.2.345-beta" becomes "1.2.345", splits into [1, 2, 345] and returns 345. A non-numeric
     * last part such as in "1.2.x" throws NumberFormatException.
     */
    public static int getBuildNum(String versionName){

        int ind=versionName.indexOf('-');
        if(ind>=0)
            versionName=versionName.substring(0, ind);
        String[] spl=versionName.split("\\.");
        return Integer.parseInt(spl[spl.length-1]);
    }

    public static File fileForApk(AppInfo info){
        return new File(TenetApp.getApp().getFilesDir(), info.getApkName());
    }

    public static DownloadFileTask downloadAndInstall(final Activity activity, final int requestCode, final AppInfo info,
                                                      Listeners.OnValueChanged<DownloadFileTask.FileInfo> listener,
                                                      final Interfaces.OnLoad<File> loadListener){
        // Wraps the caller's listener: the caller is told first, with the file and any error, and
        // installation follows only on success with an existing file.
        Interfaces.OnLoad<File> listener1 = new Interfaces.OnLoad<File>() {
            @Override
            public void onLoad(File apkFile, Throwable err) {
                if (loadListener != null)
                    loadListener.onLoad(apkFile, err);

                if (err == null && apkFile.exists()) {
                    installApk(activity, requestCode, info, apkFile);
                }
            }
        };
        return DownloadFileTask.start(info.appFile, fileForApk(info), listener, listener1);
    }

    private static void installApk(Activity activity, int requestCode, AppInfo info, File apkFile){

        if (Build.VERSION.SDK_INT < 24) {
            apkFile.setReadable(true, false);
            Uri apkUri = Uri.fromFile(apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                activity.startActivity(intent);
            } catch (Throwable e) {
                MyLog.err(e);
            }
        } else {
            Uri contentUri = FileProvider.getUriForFile(
                    activity, App.get().getPackageName() + ".my.package.name.provider", apkFile);

            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            // EXTRA_RETURN_RESULT makes the installer report success or failure to the activity's
            // result callback under requestCode. The pre-24 branch starts without asking for a
            // result.
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);

            try {
                activity.startActivityForResult(intent, requestCode);
            } catch (Throwable e) {
                MyLog.err(e);
            }
        }
    }
}
