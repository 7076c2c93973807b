/*
 * Base card that wraps one item together with the category it belongs to. The id and name come
 * straight from the item, and the description comes from the item only when it implements
 * Interfaces.Descripted. Subclasses supply the image, the click action and the favourite
 * behaviour.
 */
package ua.meltevel.androidtvtenettv.card_items;

import android.app.Activity;

import java.io.Serializable;

import tenet.lib.base.Interfaces;
import tenet.lib.tv.types.BaseCategory;

public abstract class BaseCatItem<ITEM extends Interfaces.IdNamed, CATEGORY extends BaseCategory<ITEM, CATEGORY>> implements ICardItem, Serializable {

    public final static String EXTRA_CAT_ID = "CatId";
    public final static String EXTRA_ITEM_ID = "ItemId";
    public final static String EXTRA_ITEM_IDS = "ItemIds";
    public final static String EXTRA_ITEM = "Item";

    /**
     * This field is protected so that subclasses can swap the item (see FilmCardItem.setFilm). The
     * category is private and is fixed by the constructor.
     */
    protected ITEM mItem;
    private CATEGORY mCategory;


    public BaseCatItem(ITEM item, CATEGORY category) {
        mItem = item;
        mCategory = category;
    }

    @Override
    public CharSequence getDescription() {
        // Items that are not Descripted yield null, not an empty string.
        return (mItem instanceof Interfaces.Descripted) ? ((Interfaces.Descripted) mItem).getDescription() : null;
    }

    @Override
    public CharSequence getName() {
        return mItem.getName();
    }

    public CATEGORY getCategory() {
        return mCategory;
    }


    public ITEM getItem() {
        return mItem;
    }

    public abstract boolean isFavourite();

    @Override
    public String getId() {
        return mItem.getId();
    }

    public abstract void addToFavourite(boolean add, Activity activity);
}
