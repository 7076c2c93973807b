/*
 * Shows a preview reel of channels fetched by loadDomnetList, with a header that reads "loading"
 * until the categories arrive. Selecting a channel shows its name and tries its banner, falling
 * back once to the item image on error. Clicks do nothing and no media URL is loaded.
 */
package ua.meltevel.androidtvtenettv.reelview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import tenet.lib.base.Interfaces;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.TvCategory;

import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.view.MenuView;
import ua.meltevel.androidtvtenettv.view.MenuViewHolder;

public class ReelChannelsPreview extends BaseReelView <Channel, TvCategory> {
    /**
     * True while the banner request is pending, so a failure falls back only once.
     */
    private boolean mBannerLoad = false;

    public ReelChannelsPreview(Context context, AttributeSet attrs, Object... args) {
        super(context, attrs, args);
        mReelTitle.setTitle(R.string.loading);
        IPTV.get().loadDomnetList(this::onChannelsLoaded);
    }

    public ReelChannelsPreview(Context context) {
        this(context, null);
    }

    private void onChannelsLoaded(List<TvCategory> categories) {
        mReelTitle.setTitle("");
        setCategories(categories, null);
    }

    @Override
    void onItemSelected(int index, Channel channel, MenuView list, MenuViewHolder item) {
        mReelTitle.setTitle(channel.getName());
        mBannerLoad = true;
        mReelTitle.setBanner(IPTV.getChannelBanner(channel), true, null);
    }

    @Override
    void onBannerImageLoad(boolean isError, ImageView image, Drawable d, Interfaces.IdNamed channel) {
        // The fallback is posted, not run inside the load callback, and clearing the flag makes a
        // second failure go to the base handling.
        if (isError && mBannerLoad) {
            mBannerLoad = false;
            post(() -> mReelTitle.setBanner(IPTV.getItemImageUrl(channel), false, null));
        } else {
            super.onBannerImageLoad(isError, image, d, channel);
            // Only the fallback logo is shown CENTER_INSIDE.
            if (!mBannerLoad)
                mReelTitle.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    @Override
    protected void onItemClicked(Channel channel, TvCategory group, View v) {
    }

    @Override
    int getItemHolderResource() {
        return R.layout.reel_channel_item;
    }

    @Override
    AsyncTask loadMediaUrl(Channel channel) {
        return null;
    }
}
