/*
 * Wraps a SharedPreferences store holding the device MAC, film lock state, saved notifications,
 * shown notification ids, a user-auth flag, session data and a random key. The constructor must
 * run first. It seeds the MAC if the store lacks one. It then loads the lock state into
 * mLockedFilms, which the lock methods change in memory and write back as a whole. Most other
 * methods read or write a single key directly.
 */
package tenet.lib.tv;

import android.content.SharedPreferences;
import android.text.TextUtils;

import tenet.lib.base.MyBackupAgent;
import tenet.lib.base.utils.NetUtils;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.LockedFilms;
import tenet.lib.tv.types.NotifList;

class IPTVPrefs {
    private static final String MAC = "MAC";
    private LockedFilms mLockedFilms;
    private SharedPreferences mPrefs;

    IPTVPrefs(SharedPreferences prefs) {
        mPrefs = prefs;
        // The MAC is chosen once. The backup-agent copy is preferred over a fresh network lookup,
        // and the result is written to both places, so later constructions skip this block.
        if(mPrefs.getString(MAC, "").isEmpty()){
            String mac = MyBackupAgent.getDeviceValue(MAC, "");
            if (mac.isEmpty()) {
                mac = NetUtils.getMacAddress();
            }
            MyBackupAgent.setDeviceValue(MAC, mac);
            mPrefs.edit().putString(MAC, mac).apply();
        }

        String lock = mPrefs.getString("unlockFilms", null);
        if (TextUtils.isEmpty(lock)){
            mLockedFilms = new LockedFilms();
        } else {
            mLockedFilms = LockedFilms.fromString(lock);
            // The store is rewritten only when removePersistentLocks returns true.
            if (mLockedFilms.removePersistentLocks()) {
                saveLockFilms();
            }
        }
    }

    void saveNotifs(NotifList notifs) {
        String notifsStr = notifs.getString();
        mPrefs.edit().putString("notifications", notifsStr).apply();
    }

    NotifList loadNotifs() {
        String notifsStr = mPrefs.getString("notifications", null);
        if (TextUtils.isEmpty(notifsStr)) {
            return new NotifList();
        }
        return NotifList.fromString(notifsStr);
    }

    void addShownNotifications(String id) {
        String str = getShownNotifications();
        // Ids are kept in one string that starts with '|' and ends each id with '|'. For example,
        // the default '|' plus id 'a' gives '|a|'. Adding an id twice appends it twice.
        str += id + "|";
        mPrefs.edit().putString("shownNotifications", str).apply();
    }

    private String getUnlockedFilms() {
        return mPrefs.getString("unlockedFilms", "|");
    }

    void addUnlockedFilm(Film film) {
        mLockedFilms.addUnlockedFilm(film);
        saveLockFilms();
    }

    void addPersistentLockFilm(Film film, boolean isLocked) {
        mLockedFilms.addPersistentLock(film, isLocked);
        saveLockFilms();
    }

    /**
     * Writes the whole in-memory lock set each time, so every lock change has to come through here
     * to persist.
     */
    private void saveLockFilms() {
        mPrefs.edit().putString("unlockFilms", mLockedFilms.getSaveString()).apply();
    }

    public String getMac() {
        return mPrefs.getString(MAC, "");
    }

    /**
     * Matches the id only as a whole field between pipes, so '12' does not match inside '|123|'.
     * This relies on the leading '|' the getters default to.
     */
    public static boolean stringContainsId(String str, String id){
        return str.contains("|"+ id +"|");
    }

    String getShownNotifications() {
        return mPrefs.getString("shownNotifications", "|");
    }

    /**
     * The global parental-control switch overrides any stored locks.
     */
    public boolean isFilmLocked(Film film) {
        if (!IPTV.hasParentalControl)
            return false;
        return mLockedFilms.isFilmLocked(film);
    }

    public boolean hasUserAuth(){
        return mPrefs.getBoolean("hasUserAuth", false);
    }

    public void setUserAuth(boolean value) {
        mPrefs.edit().putBoolean("hasUserAuth", value).apply();
    }

    public String getSessionId() {
        return mPrefs.getString("sessionId", null);
    }

    public long getSessionTime() {
        return mPrefs.getLong("sessionTime", 0);
    }

    public void saveSession(String sessionId, long time) {
        mPrefs.edit().putString("sessionId", sessionId).putLong("sessionTime", time).apply();
    }

    public void setPhpSessionId(String phpsessionid) {
        mPrefs.edit().putString("phpSessioId", phpsessionid).apply();
    }
    public String getPhpSessionId() {
       return mPrefs.getString("phpSessioId", "");
    }

    public String getRandkey() {
        return mPrefs.getString("randkey", "");
    }

    public void setRandkey(String randkey) {
        // A null key is stored as an empty string, matching the default that getRandkey returns.
        if (TextUtils.isEmpty(randkey))
            randkey = "";

        mPrefs.edit().putString("randkey", randkey).apply();
    }
}
