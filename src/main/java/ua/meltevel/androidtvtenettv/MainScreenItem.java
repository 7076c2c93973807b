/*
 * Lists the entries of the main screen, each with a numeric id, a string resource, an optional
 * localisation key and an icon. getText builds the label from the key and the resource through
 * Loc, and getById scans values in declaration order, returning the first match or null when no id
 * matches.
 */
package ua.meltevel.androidtvtenettv;

import tenet.lib.tv.Loc;

public enum MainScreenItem {
    SEARCH(20, R.string.search, "poisk", R.drawable.ic_search),
    CHANNELS(1, R.string.tv_channels, "tv_channels", R.drawable.ic_channels),
    FILMS(3, R.string.movies, "films", R.drawable.ic_films),
    CINEMAS(6, R.string.cinemas, R.drawable.ic_cinema),

    SETTINGS(4, R.string.settings, R.drawable.ic_settings),
    SUBSCRIBES(9, R.string.subscriptions, R.drawable.ic_subscribe),
    AUTH(10, R.string.auth, R.drawable.ic_account),
    UPDATE(11, R.string.app_update, R.drawable.ic_app_update),

    YOUTUBE(21, R.string.youtube, R.drawable.ic_youtube),
    FILEMAN(22, R.string.fileman, R.drawable.ic_fileman),
    PAYMENT(23, R.string.payment, R.drawable.ic_payment_card),
    DTV(24, R.string.dtv, R.drawable.ic_dtv),
    NEW_YEAR(36, R.string.happy_new_year, R.drawable.ic_new_year),

    /**
     * MAIN_BANNER shares id 1 with CHANNELS; since getById returns the first match in declaration
     * order, getById(1) yields CHANNELS, never MAIN_BANNER.
     */
    MAIN_BANNER(1, 0, "", R.drawable.ic_channels),

    ;

    int mStr, mId;
    private final String mLocName;
    private final int mIconId;

    /**
     * Items built with this constructor hand a null localisation key to Loc in getText.
     */
    MainScreenItem(int id, int str, int iconId)
    {
        this(id, str, null, iconId);
    }

    MainScreenItem(int id, int str, String locName, int iconId)
    {
        mStr = str;
        mId = id;
        mIconId = iconId;
        mLocName = locName;
    }

    /**
     * YOUTUBE, FILEMAN, PAYMENT and UPDATE count as external; every other item does not.
     */
    public boolean isExternalItem() { return (this == YOUTUBE || this == FILEMAN || this == PAYMENT || this == UPDATE); }
    public int getIconId() { return mIconId; }
    public String  getText() { return new Loc(mLocName, mStr).toString(); }
    public int getId() { return mId; }

    public static MainScreenItem getById(int id)
    {
        for (MainScreenItem m : values())
            if (id == m.getId())
                return m;

        return null;
    }

}
