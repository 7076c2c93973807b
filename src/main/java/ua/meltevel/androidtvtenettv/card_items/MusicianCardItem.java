/*
 * Card for a musician within a category. The name and image come from the item, and it has no
 * description. It is never a favourite, and both the click and favourite changes do nothing.
 */
package ua.meltevel.androidtvtenettv.card_items;

import android.app.Activity;

import tenet.lib.tv.types.Musician;
import tenet.lib.tv.types.MusicianCategory;

public class MusicianCardItem extends BaseCatItem<Musician, MusicianCategory> {

    public MusicianCardItem(Musician item, MusicianCategory category) {
        super(item, category);
    }

    @Override
    public boolean isFavourite() {
        // This stays false because addToFavourite below makes no change.
        return false;
    }

    @Override
    public CharSequence getName() {
        return getItem().getName();
    }

    @Override
    public CharSequence getDescription() {
        return null;
    }

    @Override
    public String getImageUrl() {
        return mItem.getImageUrl();
    }

    @Override
    public void onClick(Activity activity) {

    }

    @Override
    public void addToFavourite(boolean add, Activity activity) {

    }
}
