/*
 * Shows server notifications as a reel with up to two categories, channels and cinemas. The
 * categories are rebuilt from the notif manager's list whenever setNotifs is called or the
 * manager's listener reports a change. Items reuse the search reel's holder and layout. Selecting
 * an item sets the title and banner, falling back to the channel's item image when a channel
 * banner fails. Clicking an item opens a NotifFutureCardItem, and no preview media is loaded.
 */
package ua.meltevel.androidtvtenettv.reelview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Notif;
import tenet.lib.tv.types.NotifCategory;
import tenet.lib.tv.types.NotifList;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.card_items.NotifFutureCardItem;
import ua.meltevel.androidtvtenettv.view.MenuView;
import ua.meltevel.androidtvtenettv.view.MenuViewHolder;

public class ReelNotifListView extends BaseReelView<Notif, NotifCategory> {
    /**
     * Set by setNotifs; while it is true, every rebuild, including those from the listener,
     * selects the cinema category if it exists.
     */
    private boolean mCinema = false;

    public ReelNotifListView(Context context) {
        super(context);
        // A black background shows behind the padded fallback image that onBannerImageLoad may
        // display.
        mReelTitle.getImageView().setBackgroundColor(Color.BLACK);
        Listeners.createViewListeners(this)
                .register(IPTV.getNotifManager().serverNotifChangedListeners,
                        (IPTV.OnNotifLoaded) this::setNotifications);
    }

    public ReelNotifListView setNotifs(boolean cinema) {
        mCinema = cinema;
        setNotifications(IPTV.getNotifManager().getNotifs());
        return this;
    }

    private void setNotifications(NotifList notifs) {
        List<Notif> chList = new ArrayList<>();
        List<Notif> cinemaList = new ArrayList<>();
        // Each notification lands in at most one list, cinema first; one that is neither cinema
        // nor tied to a channel is dropped.
        for(Notif notif : notifs) {
            if (notif.isCinema()) {
                cinemaList.add(notif);
            } else if (notif.hasChannel()) {
                chList.add(notif);
            }
        }
        List<NotifCategory> catList = new ArrayList<>();
        // Empty groups get no category, so the list may end up empty. Channels are added before
        // Cinemas, which makes the cinema category the last entry, read at size - 1.
        if(!chList.isEmpty()) {
            catList.add(((NotifCategory) new NotifCategory().setIdAndName("Channels", App.str(R.string.broadcast_notifications)))
                    .addItems(chList));
        }
        NotifCategory selectCat = null;
        if(!cinemaList.isEmpty()) {
            catList.add(((NotifCategory) new NotifCategory().setIdAndName("Cinemas", App.str(R.string.broadcast_cinema_notifications)))
                    .addItems(cinemaList));
            if(mCinema) {
                selectCat = catList.get(catList.size() -1);
            }
        }
        // selectCat stays null when mCinema is false or there are no cinema notifications.
        setCategories(catList, selectCat);
    }

    @Override
    void onItemSelected(int position, Notif item, MenuView menuView, MenuViewHolder selectedHolder) {
        mReelTitle.setTitle(item.getTitle()).setSubtitle(item.getName());
        // Every selection resets the scale type and padding, which undoes the inset fallback left
        // from a previous item.
        mReelTitle.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
        mReelTitle.getImageView().setPadding(0, 0, 0, 0);
        if(item.isCinema()) {
            mReelTitle.setImage(IPTV.getItemImageUrl(item.getCinema()));
        } else {
            mReelTitle.setImage(IPTV.getChannelBanner(item.getChannel()));
        }

    }

    @Override
    void onBannerImageLoad(boolean isError, ImageView imageView, Drawable drawable, Interfaces.IdNamed model) {
        Notif notif = (Notif) model;
        // The scale-type check allows one fallback per selection: once the view is CENTER_INSIDE,
        // a further failure goes to the base handling instead of retrying.
        if(isError && !notif.isCinema()
                && mReelTitle.getImageView().getScaleType() != ImageView.ScaleType.CENTER_INSIDE) {
            mReelTitle.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int pad = Utils.dpToPx(40);
            mReelTitle.getImageView().setPadding(pad, pad, pad, pad);
            // If a channel banner fails to load, the channel's item image is loaded 10 ms later in
            // its place, shown inset with 40dp padding and black behind it. Cinema notifications,
            // successful loads and a failed item image use the default handling.
            mReelHandler.post(() -> mReelTitle.setImage(IPTV.getItemImageUrl(notif.getChannel())), 10L);
        } else {
            super.onBannerImageLoad(isError, imageView, drawable, model);
        }
    }

    @Override
    protected void onItemClicked(Notif item, NotifCategory category, View view) {
        new NotifFutureCardItem(item).onClick(getActivity());
    }

    @Override
    void onBindItem(Notif item, MenuViewHolder holder, MenuView menuView) {
        // The cast holds because onCreateItemHolder always creates a SearchItemHolder; the base
        // binding is not called.
        ReelSearchView.SearchItemHolder ih = (ReelSearchView.SearchItemHolder) holder;
        ih.bindNotif(item);
    }

    @Override
    MenuViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
        return new ReelSearchView.SearchItemHolder(parent);
    }

    @Override
    int getItemHolderResource() {
        return R.layout.reel_search_item;
    }

    @Override
    AsyncTask loadMediaUrl(Notif model) {
        // Null means notifications never load preview media.
        return null;
    }
}
