/*
 * Wraps a radio station from a category as a catalogue card, checks favourites against the
 * favourite radio category and starts playback in VideoActivity.
 */
package ua.meltevel.androidtvtenettv.card_items;

import android.app.Activity;

import tenet.lib.base.MyLog;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Radio;
import tenet.lib.tv.types.RadioCategory;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;

public class RadioCardItem extends BaseCatItem<Radio, RadioCategory> {

    public RadioCardItem(Radio data, RadioCategory category) {
        super(data, category);
    }

    @Override
    public boolean isFavourite() {
        RadioCategory fav = IPTV.getData().getFavRadioCategory();
        // Without a favourite category nothing counts as favourite.
        if (fav == null)
            return false;
        return mItem.findInIter(fav.items) >= 0;
    }

    @Override
    public void addToFavourite(boolean add, Activity activity) {
        // Messages from the IPTV call are only written to the log.
        IPTV.get().addOrDelFavRadio(mItem, s -> MyLog.log(s));
        App.listeners().notifyRadioFavChange(mItem, add);

    }


    @Override
    public String getImageUrl() {
        return mItem.getImageUrl();
    }


    @Override
    public void onClick(Activity activity) {
        // The temporary category is set first so the player works within this station's category.
        IPTV.getData().setTempCategory(getCategory());
        VideoActivity.run(activity, this);
    }

    @Override
    public CharSequence getDescription() {
        return null;
    }
}
