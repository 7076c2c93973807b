/*
 * Lists the user's subscriptions in a reel. The constructor shows a loading state and requests the
 * list from IPTV, and the callback groups the results into TV, video and cinema categories.
 * Selecting an item fills the title area with its name, description and image, plus state and
 * price lines. Binding, selecting and clicking all reuse one shared SubscriptionCardItem,
 * re-pointed to the current subscription before each use.
 */
package ua.meltevel.androidtvtenettv.reelview;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.SubscribeCategory;
import tenet.lib.tv.types.Subscription;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.card_items.SubscriptionCardItem;
import ua.meltevel.androidtvtenettv.view.MenuView;
import ua.meltevel.androidtvtenettv.view.MenuViewHolder;

public class ReelSubscribeView extends BaseReelView<Subscription, SubscribeCategory> {

    /**
     * Single card item shared by every row. It is reset with setSubscription before each call
     * because it keeps whichever subscription it was given last.
     */
    SubscriptionCardItem mCardItem = new SubscriptionCardItem(null);
    private final TextView mTextState;
    private final TextView mTextPrice;

    public ReelSubscribeView(Context context) {
        super(context);
        mReelTitle.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
        mReelTitle.getTitle().setMaxLines(2);
        mReelTitle.setTitle(App.str(R.string.subscriptions)).setSubtitle(App.str(R.string.loading));
        mReelTitle.setExtraLineAfterSubtitle();
        LinearLayout ll = mReelTitle.showExtraLine(true);

        // State and price lines go into the extra line under the subtitle, added in that order.
        mTextState = createInfoView(false, ll);
        mTextPrice = createInfoView(true, ll);
        mTextState.setTextSize(20);
        mTextPrice.setTextSize(20);

        // Loading stays on until the callback, which clears it for both success and failure.
        setLoad(true);
        IPTV.get().loadSubscribeList(this::onSubscriptionsLoaded);
    }

    private void onSubscriptionsLoaded(List<Subscription> list) {
        setLoad(false);
        // A null list means the load failed. The error goes into the subtitle and no categories
        // are set.
        if (list == null) {
            mReelTitle.setSubtitle(R.string.subscribe_load_error);
            return;
        }
        ArrayList<SubscribeCategory> catList = new ArrayList<>();
        SubscribeCategory catTv = new SubscribeCategory().setIdAndName("TV", App.str(R.string.tv_channels_title));
        SubscribeCategory catCinemas = new SubscribeCategory().setIdAndName("Cinema", App.str(R.string.cinemas));
        SubscribeCategory catVideos = new SubscribeCategory().setIdAndName("video", App.str(R.string.movies));

        for (Subscription s : list) {
            // "media_club" subscriptions are never listed. isCinema is checked before the "video"
            // radius, so a cinema with that radius goes to cinemas, and anything else goes to TV.
            if ("media_club".equals(s.radius))
                continue;
            if (s.isCinema()) {
                catCinemas.items.add(s);
            } else if ("video".equals(s.radius)) {
                catVideos.items.add(s);
            } else
                catTv.items.add(s);
        }
        Collections.sort(catTv.items, SUBSCRIPTION_COMPARATOR);
        Collections.sort(catVideos.items, SUBSCRIPTION_COMPARATOR);
        Collections.sort(catCinemas.items, SUBSCRIPTION_COMPARATOR);

        // Empty categories are left out, and the rest keep the order TV, video, cinema.
        if (!catTv.isEmpty())
            catList.add(catTv);
        if (!catVideos.isEmpty())
            catList.add(catVideos);
        if (!catCinemas.isEmpty())
            catList.add(catCinemas);

        setCategories(catList, null);
    }

    @Override
    void onItemSelected(int position, Subscription item, MenuView view, MenuViewHolder holder) {
        mCardItem.setSubscription(item);
        mTextState.setText(SubscriptionCardItem.getSubscribeStateStr(item));
        mTextPrice.setText(mCardItem.getPrice());
        mReelTitle.setTitle(item.getName()).setSubtitle(item.description);
        mReelTitle.setImage(IPTV.getItemImageUrl(item));
    }

    @Override
    protected void onItemClicked(Subscription item, SubscribeCategory category, View view) {
        mCardItem.setSubscription(item).onClick(getActivity());

    }

    @Override
    void onBindItem(Subscription item, MenuViewHolder holder, MenuView menuView) {
        super.onBindItem(item, holder, menuView);
        mCardItem.setSubscription(item);
        ((SubscribeHolder) holder).setItem(item);
    }

    @Override
    MenuViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
        // Rows use SubscribeHolder with the price hidden, so setItem always takes its no-price
        // branch here.
        MenuViewHolder holder = new SubscribeHolder(parent, getItemHolderResource()).setShowPrice(false);
        return holder;
    }

    @Override
    protected int getAlignToFirst() {
        return Math.max(Utils.dpToPx(160), super.getAlignToFirst());
    }

    @Override
    int getItemHolderResource() {
        return R.layout.reel_subscribe_item;
    }

    @Override
    AsyncTask loadMediaUrl(Subscription item) {
        return null;
    }

    /**
     * Puts purchasable subscriptions first and treats all others as equal. Collections.sort is
     * stable, so the original order is kept within each group: [owned A, buyable B, owned C]
     * becomes [B, A, C].
     */
    private static final Comparator<Subscription> SUBSCRIPTION_COMPARATOR = (o1, o2) -> {
        if (o1.canBuy() != o2.canBuy()) {
            return o1.canBuy() ? -1 : 1;
        }
        return 0;
    };

    /**
     * Row holder with optional price and state icon. mShowPrice defaults to true, so the price
     * shows unless setShowPrice(false) is called.
     */
    public static class SubscribeHolder extends MenuViewHolder {

        private boolean mShowPrice = true;
        private final TextView price;
        private final ImageView stateIcon;

        public SubscribeHolder(ViewGroup parent, int holderResource) {
            super(parent, holderResource);
            price = itemView.findViewById(R.id.mPrice);
            stateIcon = itemView.findViewById(R.id.mStateIcon);
        }

        public SubscribeHolder setShowPrice(boolean b) {
            mShowPrice = b;
            return this;
        }

        public void setItem(Subscription item) {
            // When the price is shown, the image is dimmed to 30% and the icon marks a
            // subscription as buyable or already owned. Otherwise the image is fully opaque, the
            // price is empty and the icon is gone.
            if (mShowPrice) {
                image.setAlpha(0.3f);
                price.setText(SubscriptionCardItem.getPrice(item));
                stateIcon.setVisibility(View.VISIBLE);
                stateIcon.setImageResource(item.canBuy() ? R.drawable.ic_subscribe : R.drawable.ic_check_circle);
            } else {
                image.setAlpha(1f);
                price.setText("");
                stateIcon.setVisibility(View.GONE);
            }
        }

    }
}
