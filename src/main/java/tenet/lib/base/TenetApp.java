/*
 * Application base class that keeps a static reference to the running instance, reads the package
 * version at startup and derives the debug and beta flags from it. Every static accessor goes
 * through INST, so they work only after onCreate has run.
 */
package tenet.lib.base;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;

public abstract class TenetApp extends Application{
    protected static TenetApp INST;
    public TenetApp(){
    }

    private boolean mBeta;
    private String mVersionName;
    private String mToken;

    @Override
    public void onCreate(){
        // Set before anything else so that the static helpers used below, such as isDebug, already
        // see this instance.
        INST = this;
        super.onCreate();
        initPackage();
        boolean debug = isDebug() || isBeta();
        MyLog.set(getClass().getSimpleName(), debug);
    }

    private void initPackage(){
        try{
            PackageInfo pack = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVersionName = pack.versionName;
            // For example "2.1-beta" marks a beta build; if the package lookup or versionName
            // fails, the error is logged and the flag stays false.
            mBeta = pack.versionName.endsWith("-beta");
        }catch(Throwable e){
            MyLog.err(e);
        }
    }

    public static boolean isDebug(){
        return (INST.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0;
    }

    public static String str(int id){
        return INST.getString(id);
    }
    public static Resources res() { return INST.getResources(); }
    public void setToken(String token){
        mToken = token;
    }
    public static TenetApp getApp(){ return INST; }
    public String getToken(){ return mToken; }
    public static boolean isBeta(){ return INST.mBeta; }
    public static String getVersion(){ return INST.mVersionName; }
}
