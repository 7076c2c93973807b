/*
 * Card for one TV channel. When no category is given, the constructor picks the library's category
 * "a" if that category contains the channel; otherwise it builds a one-channel "search" category.
 * The description is the current broadcast's name, or the channel's program field when no
 * broadcast is current. A click on a locked channel opens the subscription dialog. Any other click
 * stores the category as the temporary category and then starts VideoActivity with this card.
 */
package ua.meltevel.androidtvtenettv.card_items;

import android.app.Activity;

import tenet.lib.base.MyLog;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.TvCategory;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.dialogs.SubscriptionsDialog;

public class ChannelCardItem extends BaseCatItem<Channel, TvCategory>
        implements ICardItem.ChannelGetter, ICardItem.LockedGetter {
    /**
     * A fixed serialVersionUID keeps the serialized form compatible across builds, which matters
     * because ICardItem is Serializable.
     */
    static final long serialVersionUID = 727566175075960653L;

    public ChannelCardItem(Channel item, TvCategory category) {
        // A null category is resolved before super is called, because the base class offers no way
        // to set the category later.
        super(item, category == null ? getChannelCategory(item) : category);
    }

    @Override
    public boolean isFavourite() {
        return IPTV.getData().isFavouriteChannel(getItem());
    }

    @Override
    public void addToFavourite(boolean add, Activity activity) {
        // The add flag is not passed on, since the library call receives only the channel. The
        // listeners are notified right after the request is issued, not from its callback, which
        // only writes a log line.
        IPTV.get().addOrDelFavouriteChannel(getItem(), (e)-> MyLog.log("Fav changed"));
        App.listeners().notifyChannelFavChange(getItem());
    }

    private static TvCategory getChannelCategory(Channel channel) {
        // Category "a" must exist in the data, because a null here would throw when getItemIndex
        // is called.
        TvCategory cat = IPTV.getData().getTvCategoryById("a");
        if (cat.getItemIndex(channel.getId()) < 0) {
            // It can be search result
            cat = new TvCategory().setIdAndName("search", "search");
            // The new category holds only this channel, so the card always has a category that
            // contains its item.
            cat.items.add(channel);
        }
        return cat;
    }

    @Override
    public String getImageUrl() {
        return (getItem() != null) ? getItem().getImageUrl() : null;
    }

    @Override
    public CharSequence getDescription() {
        // Returns null when there is no item at all.
        if (mItem == null)  return null;
        final Broadcast cur = mItem.getCurBroadcast();
        if (cur != null) {
            return cur.getName(false);
        } else {
            return ((Channel) mItem).program;
        }
    }

    @Override
    public void onClick(Activity activity) {
        if (((Channel) mItem).isLocked) {
            // locked channel
            new SubscriptionsDialog(activity).forChannel(mItem).show();
        } else {
            // The temporary category is set before VideoActivity starts.
            IPTV.getData().setTempCategory(getCategory());
            VideoActivity.run(activity, this);
        }
    }

    @Override
    public String toString() {
        return getName().toString();
    }

    @Override
    public Channel getChannel() {
        return getItem();
    }

    @Override
    public boolean isLocked() {
        return getItem().isLocked;
    }
}
