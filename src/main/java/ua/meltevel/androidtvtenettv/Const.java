/*
 * Shared constants: card sizes in dp and grid column counts for the UI, seek step tables, request
 * base addresses and time limits in milliseconds.
 */
package ua.meltevel.androidtvtenettv;

import java.util.concurrent.TimeUnit;

public interface Const {
    /**
     * Both step tables hold the same four values, from smallest to largest.
     */
    int[] SEEK_BAR_TV_STEPS_ARRAY = new int[]{5, 10, 30, 60};
    int[] SEEK_BAR_FILM_STEPS_ARRAY = new int[]{5, 10, 30, 60};
    int SEEK_BAR_STEPS_CHANGE_COUNT = 10;
    int FILMS_CARD_HEIGH_DP = 220;
    int FILMS_CARD_WIDTH_DP = 120;

    /**
     * Ends in "?" so query parameters can be appended directly; the debug address differs only in
     * its path segment.
     */
    String BASE_URL = "http://tv.provider.example/iptv/all11/ajax.php?";
    String DEBUG_BASE_URL = "http://tv.provider.example/iptv/all22/ajax.php?";

    int TV_CARD_HEIGHT_DP = 90;
    int TV_CARD_WIDTH_DP = 170;
    int SETTING_CARD_WIDTH_DP = 284;
    int TV_FRAGMENT_NUM_COLS = 3;
    int SETTING_FRAGMENT_NUM_COLS = 3;
    int HORZ_MENU_DRAWABLE_SIZE_DP = 16;
    int CARD_HEIGHT_DP = 160;
    /**
     * 5 minutes gives 300000 milliseconds.
     */
    long PIN_CODE_OPEN_INTERVAL = TimeUnit.MINUTES.toMillis(5);
    /**
     * 4 seconds gives 4000 milliseconds.
     */
    long TIMESHIFT_SEEK_IGNORE_DELAY = TimeUnit.SECONDS.toMillis(4);
    int CINEMA_CARD_HEIGHT_DP = 200;
    int CINEMA_CARD_WIDTH = 340;
    /**
     * 6 seconds gives 6000 milliseconds.
     */
    long CINEMA_MEDIA_PLAYER_MAX_BUFFERING_TIME = TimeUnit.SECONDS.toMillis(6);
}
