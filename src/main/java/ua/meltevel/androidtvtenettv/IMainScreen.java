/*
 * Callbacks a main screen implements for language changes and IPTV data reloads.
 */
package ua.meltevel.androidtvtenettv;

public interface IMainScreen {
    void onLangChange(String lang);
    void reloadIPTVData();
}
