/*
 * Wraps a song as a card that shows only its name, with no description or image, and whose click
 * does nothing.
 */
package ua.meltevel.androidtvtenettv.card_items;

import android.app.Activity;

import tenet.lib.tv.types.Song;

public class SongCardItem extends SettingItems.BaseSettingsItem implements ICardItem {
    private final Song mSong;

    public SongCardItem(Song song) {
        this.mSong = song;
    }

    @Override
    public CharSequence getName() {
        return mSong.getName();
    }

    @Override
    public CharSequence getDescription() {
        return null;
    }

    @Override
    public String getImageUrl() {
        return null;
    }

    @Override
    public void onClick(Activity activity) {

    }
}
