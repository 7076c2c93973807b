/*
 * Keeps the app's user settings in the private "settings" SharedPreferences store. Most getters
 * read the store on each call, and setters write through apply(). A few values are loaded once in
 * the constructor and cached in fields: channel numbers, font size, clock seconds, channel info
 * and OSD delay. Their setters update both the field and the store, and later reads come from
 * memory. Category, channel and cinema lookups resolve saved ids against the live IPTV data and
 * fall back to a default or first item when an id no longer matches, while BoolData and StrData
 * wrap single keys over the same store.
 */
package ua.meltevel.androidtvtenettv;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.Cinema;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmCategory;
import tenet.lib.tv.types.FilmsSearchWhere;
import tenet.lib.tv.types.Radio;
import tenet.lib.tv.types.RadioCategory;
import tenet.lib.tv.types.TvCategory;
import tenet.lib.tv.types.VideoQuality;

import ua.meltevel.androidtvtenettv.card_items.RadioItems;
import ua.meltevel.androidtvtenettv.card_items.SettingItems;

public class Preferences {
    /**
     * These codes are stored under "forcedDevType"; the default 0 matches neither, so by default
     * no device type is forced.
     */
    public static final int TYPE_PHONE = 1;
    public static final int TYPE_BOX = 2;

    public static final int[] OSD_DELAYS = new int[]{2, 3, 4, 5, 6, 7, 8,};
    /**
     * This is held only in memory and never written to the store, so each new instance starts with
     * NAME.
     */
    private FilmsSearchWhere mFilmsSearchWhere = FilmsSearchWhere.NAME;
    private SharedPreferences mPrefs;
    /**
     * The value is in seconds; the constructor replaces this initial value with the stored one,
     * which defaults to 7.
     */
    private int mOsdDelay = 5;
    private FontSize mFontSize;
    private boolean mChannelTimeWithSeconds;
    private boolean mShowChannelInfo;
    private boolean mShowChannelNumbers;

    Preferences() {
        mPrefs = App.get().getSharedPreferences("settings", Context.MODE_PRIVATE);
        mShowChannelNumbers = mPrefs.getBoolean("useChannelNum", true);
        // Font size is stored as an enum ordinal, so reordering FontSize constants changes which
        // size a saved value selects, and a stored ordinal past the last constant makes this array
        // lookup throw.
        mFontSize = FontSize.values()[mPrefs.getInt("fontSize", FontSize.MEDIUM.ordinal())];
        mChannelTimeWithSeconds = mPrefs.getBoolean("channelTimeSeconds", false);
        mShowChannelInfo = mPrefs.getBoolean("showChannelInfo", false);
        mOsdDelay = mPrefs.getInt("osdDelay", 7);
        // These wrappers copy mPrefs in their constructors, so they must be built after mPrefs is
        // assigned above.
        startFromNewDesign = new BoolData("startFromNewDesign", this, true);
        pushToken = new StrData("pushToken", this, "");
    }

    public SharedPreferences getPrefs() {
        return mPrefs;
    }

    public String getLastCategoryId() {
        return mPrefs.getString("catTvId", "0");
    }

    public int getOsdDelay() {
        return mOsdDelay;
    }

    public long getOsdDelayMillis() {
        // The long literal makes the product a long; the default delay of 7 gives 7000.
        return getOsdDelay() * 1000l;
    }

    /**
     * Besides persisting the scheme id, this sets the global Film scheme so the change applies at
     * once.
     */
    public void setFilmScheme(Film.Scheme http) {
        mPrefs.edit().putString("filmScheme", http.getId()).apply();
        Film.GLOBAL_SCHEME = http;
    }

    public Film.Scheme getFilmScheme() {
        // When nothing is saved, the M3U8 id is used.
        String id = mPrefs.getString("filmScheme", Film.Scheme.M3U8.getId());
        return Utils.itemById(id, Film.Scheme.values());
    }

    public void setOsdDelay(int osdSec) {
        mPrefs.edit().putInt("osdDelay", osdSec).apply();
        mOsdDelay = osdSec;
    }

    /**
     * An id that matches no loaded TV category, including the default "0", falls back to the first
     * category, which requires at least one category to be loaded.
     */
    public TvCategory getLastTvCategory() {
        String catId = getLastCategoryId();
        TvCategory res = IPTV.getData().getTvCategoryById(catId);
        if (res != null)
            return res;
        return IPTV.getData().getTvCategories().get(0);
    }

    public void setLastRadioCategory(RadioCategory model) {
        mPrefs.edit().putString("radioCategoryId", model.id).apply();
    }

    public RadioCategory getLastRadioCategory() {
        String catId = mPrefs.getString("radioCategoryId", IPTVData.getDefaultRadioCategory());
        List<RadioCategory> list = IPTV.getData().getRadioCategories();
        RadioCategory res = Utils.itemById(catId, list);
        // When the saved id resolves to null, the lookup is retried with the default radio
        // category id; that can still give null if the default is also absent.
        return res != null ? res : Utils.itemById(IPTVData.getDefaultRadioCategory(), list);
    }

    /**
     * Reads the device's total RAM in bytes through ActivityManager, needing only the application
     * context, hence static.
     */
    public static long getTotalMemory() {
        ActivityManager actManager = (ActivityManager) App.get().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.totalMem;
    }

    /**
     * Unlike the TV case, this falls back to the default film category id rather than the first
     * item, so the result can be null when that id is missing too.
     */
    public FilmCategory getLastFilmCategory() {
        String catId = mPrefs.getString("catFilmId", IPTVData.getDefaultFilmCategory());
        FilmCategory res = IPTV.getData().getFilmCategoryById(catId);
        if (res != null)
            return res;
        res = IPTV.getData().getFilmCategoryById(IPTVData.getDefaultFilmCategory());
        return res;
    }

    public boolean showUnavaliableChannels() {
        return mPrefs.getBoolean("showUnavaliableChannels", true);
    }

    public void setShowUnavaliableChannels(boolean show) {
        mPrefs.edit().putBoolean("showUnavaliableChannels", show).apply();
    }

    public void setLastFilmCategory(String catId) {
        mPrefs.edit().putString("catFilmId", catId).apply();
    }

    public void setLastTvCategory(TvCategory cat) {
        mPrefs.edit().putString("catTvId", cat.id).apply();
    }

    public boolean getShowChannelTimeSeconds() {
        return mChannelTimeWithSeconds;
    }

    public void setShowChannelTimeWithSeconds(boolean mChannelTimeWithSeconds) {
        this.mChannelTimeWithSeconds = mChannelTimeWithSeconds;
        mPrefs.edit().putBoolean("channelTimeSeconds", mChannelTimeWithSeconds).apply();
    }

    /**
     * Each category remembers its own channel under "catSelChannel" plus the category id. With no
     * saved id, or a saved id that matches no channel, the first channel is returned; an empty
     * category yields null in both cases.
     */
    public Channel getSelectedChannelFromCategory(TvCategory cat) {
        final String playChanId = mPrefs.getString("catSelChannel" + cat.id, null);
        if (playChanId == null)
            return cat.items.isEmpty() ? null : cat.items.get(0);
        else
            for (Channel channel : cat.items) {
                if (playChanId.equals(channel.channelId)) {
                    return channel;
                }
            }
        return cat.items.size() > 0 ? cat.items.get(0) : null;
    }

    public void setCategorySelectedChannel(TvCategory cat, Channel channel) {
        mPrefs.edit().putString("catSelChannel" + cat.id, channel.channelId).apply();
    }

    public VideoQuality getVideoQuality() {
        // Quality is stored as an ordinal, so the same ordering rule as for font size applies.
        int value = mPrefs.getInt("videoQuality", VideoQuality.HIGH.ordinal());
        return VideoQuality.values()[value];
    }

    public void setVideoQuality(VideoQuality quality) {
        mPrefs.edit().putInt("videoQuality", quality.ordinal()).apply();
    }

    public boolean getShowChannelNumbers() {
        return mShowChannelNumbers;
    }

    public void setShowChannelNumbers(boolean mShowChannelNumbers) {
        mPrefs.edit().putBoolean("useChannelNum", mShowChannelNumbers).apply();
        this.mShowChannelNumbers = mShowChannelNumbers;
    }

    public boolean getFadeTiles() {
        return mPrefs.getBoolean("fadeTiles", true);
    }

    public void setFadeTiles(boolean mFadeTiles) {
        mPrefs.edit().putBoolean("fadeTiles", mFadeTiles).apply();
    }

    public String getLogin() {
        return mPrefs.getString("login", "");
    }

    public void setLogin(String login) {
        mPrefs.edit().putString("login", login).apply();
    }

    public void setAutochangeQuality(boolean autochangeQuality) {
        mPrefs.edit().putBoolean("autochangeQuality", autochangeQuality).apply();
    }

    public boolean getAutochangeQuality() {
        return true;
    }

    public boolean getShowChannelInfo() {
        return mShowChannelInfo;
    }

    public void setShowChannelInfo(boolean mShowChannelInfo) {
        this.mShowChannelInfo = mShowChannelInfo;
        mPrefs.edit().putBoolean("showChannelInfo", mShowChannelInfo).apply();
    }

    public void setMainScreen(MainScreenItem mainScreenItem) {
        mPrefs.edit().putInt("lastMainScreen", mainScreenItem.getId()).apply();
    }

    public MainScreenItem getMainScreen() {
        // Defaults to screen id 1, which MainScreenItem.getById turns into an item.
        int scrId = mPrefs.getInt("lastMainScreen", 1);
        return MainScreenItem.getById(scrId);
    }

    public VideoMode getVideoMode() {
        int value = mPrefs.getInt("videoMode", VideoMode.PROPORTIONAL.ordinal());
        return VideoMode.values()[value];
    }

    public void setVideoMode(VideoMode quality) {
        mPrefs.edit().putInt("videoMode", quality.ordinal()).apply();
    }

    public void setFontSize(FontSize mFontSize) {
        this.mFontSize = mFontSize;
        mPrefs.edit().putInt("fontSize", mFontSize.ordinal()).apply();
    }

    public FontSize getFontSize() {
        return mFontSize;
    }

    /**
     * Returns the film id last saved by setSerialItem under "serialItem_" plus the serial id, or
     * null when none was saved.
     */
    public String getSerialItemId(String itemId) {
        return mPrefs.getString("serialItem_" + itemId, null);
    }

    /**
     * The stored value is an expiry time in epoch milliseconds, later compared with
     * System.currentTimeMillis.
     */
    public void setDateForChannelPinCode(long dateTime) {
        mPrefs.edit().putLong("dateForChannelPinCode", dateTime).apply();
    }

    public void setDateForCinemaPinCode(long dateTime) {
        mPrefs.edit().putLong("dateForCinemaPinCode", dateTime).apply();
    }

    public long getDateForEnterPinCode() {
        return mPrefs.getLong("dateForChannelPinCode", 0);
    }

    public long getDateForCinemaPinCode() {
        return mPrefs.getLong("dateForCinemaPinCode", 0);
    }

    /**
     * Pincoded channels may be shown only while the saved deadline is in the future; with the
     * default 0 this is false, while saving now plus 3600000 allows them for one hour.
     */
    public boolean canShowPincodedChannel() {
        return getDateForEnterPinCode() > System.currentTimeMillis();
    }

    public boolean canShowPincodedCinema() {
        return getDateForCinemaPinCode() > System.currentTimeMillis();
    }

    public void setSerialItem(String serialId, Film film) {
        mPrefs.edit().putString("serialItem_" + serialId, film.id).apply();
    }

    public void setRadioVisType(RadioItems.VisType visType) {
        mPrefs.edit().putString("radioVisType", visType.getId()).apply();
    }

    /**
     * A stored id that matches no VisType falls back to CIRCLE, not to the
     * BAR_GRAPH_AND_CIRCLE_BAR value used when nothing is stored.
     */
    public RadioItems.VisType getRadioVisType() {
        String value = mPrefs.getString("radioVisType", RadioItems.VisType.BAR_GRAPH_AND_CIRCLE_BAR.getId());
        int index = Utils.indexById(value, Arrays.asList(RadioItems.VisType.values()));
        return index < 0 ? RadioItems.VisType.CIRCLE : RadioItems.VisType.values()[index];
    }

    /**
     * Uses the same per-category scheme as channels, keyed "radioCatSelRadio" plus the category
     * id. An empty or unmatched saved id falls back to the first radio, and an empty category
     * gives null.
     */
    public Radio getSelectedRadio(RadioCategory radioCat) {
        String id = mPrefs.getString("radioCatSelRadio" + radioCat.getId(), null);
        if (!TextUtils.isEmpty(id)) {
            Radio res = radioCat.getItemById(id);
            if (res != null)
                return res;
        }
        if (radioCat.isEmpty())
            return null;
        return radioCat.items.get(0);
    }

    public void setSelectedRadio(Radio radio, RadioCategory cat) {
        mPrefs.edit().putString("radioCatSelRadio" + cat.getId(), radio.getId()).apply();
    }


    /**
     * Clock and logo display modes are stored as Show ordinals and default to ANIMATED.
     */
    public RadioItems.Show showRadioClock() {
        int index = mPrefs.getInt("radioShowClock", RadioItems.Show.ANIMATED.ordinal());
        return RadioItems.Show.values()[index];
    }

    public void setShowRadioClock(RadioItems.Show showRadioClock) {
        mPrefs.edit().putInt("radioShowClock", showRadioClock.ordinal()).apply();
    }

    public RadioItems.Show showRadioLogo() {
        int index = mPrefs.getInt("radioShowLogo", RadioItems.Show.ANIMATED.ordinal());
        return RadioItems.Show.values()[index];
    }

    public void setShowRadioLogo(RadioItems.Show show) {
        mPrefs.edit().putInt("radioShowLogo", show.ordinal()).apply();
    }

    public void setLastCinema(Cinema cinema) {
        mPrefs.edit().putString("lastCinemaId", cinema.getId()).apply();
    }

    /**
     * Returns null when no cinemas are loaded and the first cinema when none was saved; a saved id
     * is resolved by Utils.itemById with no fallback to the first item.
     */
    public Cinema getLastCinema() {
        String id = mPrefs.getString("lastCinemaId", null);
        List<Cinema> list = IPTV.getData().getCinemas();
        if (list.isEmpty())
            return null;
        return id == null ? list.get(0) : Utils.itemById(id, list);
    }

    public FilmsSearchWhere getFilmsSearchWhere() {
        return mFilmsSearchWhere;
    }

    public void setFilmsSearchWhere(FilmsSearchWhere mFilmsSearchWhere) {
        this.mFilmsSearchWhere = mFilmsSearchWhere;
    }

    /**
     * Maps a channel id to a long stored under "ID_" plus the id, returning 0 when no mapping
     * exists.
     */
    public long getDesktopChannelId(String channelId) {
        return mPrefs.getLong("ID_" + channelId, 0);
    }

    public void setDesktopChannelId(String channelId, long desktopId) {
        mPrefs.edit().putLong("ID_" + channelId, desktopId).apply();
    }

    /**
     * Writes the legacy boolean key that checkOldPreviewSetting converts into a preview type.
     */
    public void setPreviewSound(boolean isSound) {
        mPrefs.edit().putBoolean("previewSound", isSound).apply();
    }


    /**
     * Migrates the legacy boolean to previewType: true, which is also assumed if the value is
     * unreadable, becomes FULL, and false becomes NO_SOUND. The old key is removed before the new
     * one is written, so later calls find nothing and do nothing.
     */
    void checkOldPreviewSetting() {
        if (mPrefs.contains("previewSound")) {
            boolean currValue = mPrefs.getBoolean("previewSound", true);
            mPrefs.edit().remove("previewSound").apply();
            setPreviewType(currValue ? SettingItems.Preview.FULL : SettingItems.Preview.NO_SOUND);
        }
    }

    public void setPreviewType(SettingItems.Preview preview) {
        mPrefs.edit().putInt("previewType", preview.ordinal()).apply();
    }

    public SettingItems.Preview getPreviewType() {
        int ordinal = mPrefs.getInt("previewType", SettingItems.Preview.FULL.ordinal());
        return SettingItems.Preview.values()[ordinal];
    }

    /**
     * Reads the legacy key directly, so once migration has removed it this returns the default
     * true.
     */
    public boolean getPreviewSound() {
        return mPrefs.getBoolean("previewSound", true);
    }

    public boolean usePadding() {
        return mPrefs.getBoolean("usePadding", true);
    }

    /**
     * Pushes the flag into the live IPTV data when that data is loaded, then persists it.
     */
    public void setUsePadding(boolean show) {
        if (IPTV.getData() != null)
            IPTV.getData().setUsePaddings(show);
        mPrefs.edit().putBoolean("usePadding", show).apply();
    }

    /**
     * Both forced-type checks read the same key, so at most one of them can be true.
     */
    public boolean isForcedBox() {
        return mPrefs.getInt("forcedDevType", 0) == TYPE_BOX;
    }

    public boolean isForcedPhone() {
        return mPrefs.getInt("forcedDevType", 0) == TYPE_PHONE;
    }

    public void setForcedDevice(int dev) {
        mPrefs.edit().putInt("forcedDevType", dev).apply();
    }

    /**
     * Backed by the key "startFromNewDesign" with default true, and read and written straight
     * through the store on every get and set.
     */
    public final BoolData startFromNewDesign;

    public StrData pushToken;

    /**
     * Binds one boolean key and its default to the owner's SharedPreferences. get reads the store
     * each time and set writes with apply, so there is no cached copy to go stale.
     */
    public static class BoolData {
        private final String key;
        private final android.content.SharedPreferences mPrefs;
        private final boolean defVal;

        BoolData(String key, Preferences prefs, boolean defVal) {
            this.key = key;
            this.mPrefs = prefs.mPrefs;
            this.defVal = defVal;
        }

        public boolean get() {
            return mPrefs.getBoolean(key, defVal);
        }

        public void set(boolean value) {
            mPrefs.edit().putBoolean(key, value).apply();
        }
    }

    /**
     * This is the String counterpart of BoolData, with the same uncached reads and apply-on-write
     * behaviour.
     */
    public static class StrData {
        private final String key;
        private final android.content.SharedPreferences mPrefs;
        private final String defVal;

        StrData(String key, Preferences prefs, String defVal) {
            this.key = key;
            this.mPrefs = prefs.mPrefs;
            this.defVal = defVal;
        }

        public String get() {
            return mPrefs.getString(key, defVal);
        }

        public void set(String value) {
            mPrefs.edit().putString(key, value).apply();
        }
    }
}
