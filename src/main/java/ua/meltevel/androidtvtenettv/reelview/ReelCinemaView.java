/*
 * Shows cinemas in a reel with one category built by setCinemas, and a header showing the cinema's
 * current broadcast, progress and an extra yellow line with its relative time. The constructor
 * requests cinema broadcasts if none are loaded yet; that callback and cinema update notifications
 * both rerun updateSelection so the header refreshes. Non-free cinemas are dimmed with a subscribe
 * badge, and a click is passed to CinemaItem.
 */
package ua.meltevel.androidtvtenettv.reelview;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.Err;
import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;
import tenet.lib.tv.types.Cinema;
import tenet.lib.tv.types.CinemaBroadcast;
import tenet.lib.tv.types.CinemaCategory;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.card_items.CinemaItem;
import ua.meltevel.androidtvtenettv.view.MenuView;
import ua.meltevel.androidtvtenettv.view.MenuViewHolder;

public class ReelCinemaView extends BaseReelView<Cinema, CinemaCategory> implements IPTV.OnCinemaBroadcastsLoaded{

    /**
     * Yellow line after the subtitle holding the broadcast's relative time; cleared when there is
     * no broadcast.
     */
    private final TextView mFutureText;

    public ReelCinemaView(Context context) {
        super(context);
        // Skips the request when broadcasts are already loaded; onCinemaBroadcastsLoaded refreshes
        // the selection when they arrive.
        if (!IPTV.getData().hasCinemaBroadcasts())
            IPTV.get().loadCinemaBroadcasts(this);
        LinearLayout layout = mReelTitle.showExtraLine(true);
        mReelTitle.setExtraLineAfterSubtitle();
        mFutureText = new TextView(context);
        layout.addView(mFutureText);
        mFutureText.setTextColor(Color.YELLOW);
        mFutureText.setTextSize(14);

        Listeners.createViewListeners(this)
                .register(IPTV.getNotifManager().listenersCinemaUpdate, (Runnable) this::updateSelection)
        ;
    }

    public void setCinemas(List<Cinema> cinemas) {
        // Every cinema goes into one fixed "ALL_CINEMAS" category, which is also selected.
        CinemaCategory category = new CinemaCategory().setIdAndName("ALL_CINEMAS", App.str(R.string.cinemas));

        category.items.addAll(cinemas);

        ArrayList<CinemaCategory> categories = new ArrayList<>();
        categories.add(category);
        setCategories(categories, category);
    }

    @Override
    void onItemSelected(int index, Cinema cinema, MenuView list, MenuViewHolder item) {
        CinemaBroadcast curCinemaBroadcast = IPTV.getData().getCinemaBroadcast(cinema);
        // Without a broadcast the header falls back to the cinema name, no image, timeline -1 and
        // empty extra text.
        if (curCinemaBroadcast == null) {
            mReelTitle.setTitle(cinema.name)
                    .setSubtitle("")
                    .setImage(null)
                    .setTimeline(-1);
            mFutureText.setText("");
        } else {
            mReelTitle.setTitle(curCinemaBroadcast.getTimeText())
                    .setSubtitle(curCinemaBroadcast.getName())
                    .setImage(IPTV.getItemImageUrl(cinema))
                    .setTimeline(curCinemaBroadcast.getPercent(IPTVData.getCurTime()));
            mFutureText.setText(CinemaItem.getRelativeTime(curCinemaBroadcast));
        }
    }

    @Override
    protected int getAlignToFirst() {
        // Aligns the first item at least 160dp in pixels, or further if the base class asks.
        return Math.max(Utils.dpToPx(160), super.getAlignToFirst());
    }

    @Override
    AsyncTask loadMediaUrl(Cinema cinema) {
        // The loaded URL goes to onMediaUrlLoaded with 0, and the task is returned.
        return IPTV.get().loadCinemaUrl(cinema, cinemaUrl -> onMediaUrlLoaded(cinemaUrl, 0 ));
    }

    @Override
    protected void onItemClicked(Cinema channel, CinemaCategory group, View v) {
        CinemaItem item = new CinemaItem(channel);
        item.onClick(getActivity());
    }

    @Override
    void onCatItemClicked(Interfaces.IdNamed o, MenuView menu) {
        super.onCatItemClicked(o, menu);
    }

    @Override
    void onBindItem(Cinema cinema, MenuViewHolder item, MenuView menu) {
        super.onBindItem(cinema, item, menu);
        boolean isFreeCinema = IPTV.getData().isFreeCinema(cinema);
        ImageView subscribe = item.findViewById(R.id.mImageSubscribe);
        // A layout without the badge also leaves the alpha unchanged.
        if (subscribe != null) {
            subscribe.setVisibility(isFreeCinema ? View.INVISIBLE : View.VISIBLE);
            item.image.setAlpha(isFreeCinema ? 1f : 0.3f);
        }
    }

    @Override
    int getItemHolderResource() {
        return R.layout.reel_cinema_item;
    }

    @Override
    public void onCinemaBroadcastsLoaded(Err error) {
        // Runs whatever the load error, so the header refreshes on failure too.
        updateSelection();
    }


}
