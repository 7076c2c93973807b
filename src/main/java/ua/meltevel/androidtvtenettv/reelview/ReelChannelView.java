/*
 * Shows TV channels as a horizontally scrolling reel grouped by category, with a header that shows
 * the selected channel's current broadcast, progress and banner. The constructor subscribes the
 * view to app-wide events (user category edits, added categories, channel changes, favourites,
 * programme list updates), and each handler refreshes or rebuilds the categories. initCategories
 * builds the category list and restores the last category and channel from preferences, and
 * startShowChannel can then open that channel. Custom categories get a leading editor item with
 * EMPTY_CAT_ID, which the selection, binding, click and media-loading code each check for. The
 * static showCategoryEditor opens a full-screen grid for toggling channels in a custom category
 * and announces each change through the userCategoryChanged listeners this view observes.
 */
package ua.meltevel.androidtvtenettv.reelview;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.TvCategory;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.ExoPlay;
import ua.meltevel.androidtvtenettv.GlobListeners;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.Sizes;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.controller.TvController;
import ua.meltevel.androidtvtenettv.dialogs.DialogFullScreen;
import ua.meltevel.androidtvtenettv.dialogs.RightMenuDlg;
import ua.meltevel.androidtvtenettv.dialogs.SubscriptionsDialog;
import ua.meltevel.androidtvtenettv.view.BaseVertMenu;
import ua.meltevel.androidtvtenettv.view.MainMenuView;
import ua.meltevel.androidtvtenettv.view.MenuView;
import ua.meltevel.androidtvtenettv.view.MenuViewHolder;

public class ReelChannelView extends BaseReelView<Channel, TvCategory> {

    /**
     * Lets setSelectedChannelBannerImage copy a logo into the header once per selection;
     * onItemSelected clears it and a successful copy sets it.
     */
    private boolean mSetSelectedChannelImage = false;
    /**
     * Channel restored by initCategories, or null when the stored category or channel cannot be
     * used; only startShowChannel reads it.
     */
    private Channel mInitChannel;

    public ReelChannelView(Context context) {
        super(context);
        // Gives the header image a dark fill and turns off resetting it on load.
        mReelTitle.getImageView().setBackgroundColor(0xff111111);
        mReelTitle.setResetImageOnLoad(false);

        GlobListeners.AllListeners allListeners = App.listeners();
        // The listeners are tied to this view; the casts choose which listener interface each
        // method reference implements.
        Listeners.createViewListeners(this)
                .register(allListeners.userCategoryChanged, (Listeners.OnValueChanged<TvCategory>) this::onChangeUserCategory)
                .register(allListeners.addCategoryChange, (Listeners.OnValueChanged<TvCategory>) this::onAddTvCategory)

                .register(allListeners.channelChange, (GlobListeners.OnChannelChanged) this::onChannelChanged)
                .register(allListeners.channelFavChange, (GlobListeners.OnChannelFavChanged) this::onFavChannelChanged)
                .register(IPTV.getNotifManager().listenersBroadcastListUpdate, (Runnable) this::onProgrammUpdate)
        ;

    }


    private void onFavChannelChanged(Channel channel, boolean addFav) {
        // Rebuilds the category list only when the favourites category's emptiness disagrees with
        // whether id "f" is in mListCategories; e.g. adding the first favourite gives isEmpty
        // false and index below 0, so they differ and initCategories runs. Otherwise only the
        // favourites contents are refreshed.
        if (IPTV.getData().getFavCategory().isEmpty() != Utils.indexById("f", mListCategories) < 0)
            initCategories();
        else
            notifyCategoryChanged(IPTV.getData().getFavCategory());

    }

    @Override
    void onItemSelected(int i, Channel channel, MenuView menu, MenuViewHolder item) {
        mSetSelectedChannelImage = false;
        // The editor item shows a fixed subtitle, no image and no timeline (-1).
        if (EMPTY_CAT_ID.equals(channel.getId()))
            mReelTitle.setTitle(channel.getName()).setSubtitle(R.string.category_editor).setImage(null).setTimeline(-1);
        else {
            Broadcast currentBroadcast = channel.getCurBroadcast();
            // Without a current broadcast the header keeps the channel name, an empty subtitle and
            // timeline -1; with one it shows the start time, broadcast name and elapsed percent at
            // the current time.
            String title = channel.name, subtitle = "";
            int timePercent = -1;
            if (currentBroadcast != null) {
                title = currentBroadcast.getStart(false).toString();
                subtitle = currentBroadcast.name;
                timePercent = currentBroadcast.getPercent(IPTVData.getCurTime());
            }
            // Copies the item's logo first, then requests the banner; onBannerImageLoad falls back
            // to the logo if the banner fails.
            setSelectedChannelBannerImage(item, channel);

            mReelTitle
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setTimeline(timePercent)
                    .setImage(IPTV.getChannelBanner(channel)
                    );
        }
    }

    @Override
    void onCatItemImageLoad(Channel item, MenuViewHolder itemHolder) {
        super.onCatItemImageLoad(item, itemHolder);
        // Handles a logo that finishes loading after selection, if the header has not yet received
        // one.
        setSelectedChannelBannerImage(itemHolder, item);
    }

    void setSelectedChannelBannerImage(MenuViewHolder itemHolder, Channel item) {
        // Needs a holder with an image; once set, the flag blocks further copies until the next
        // selection.
        if (itemHolder != null && itemHolder.image != null && !mSetSelectedChannelImage) {
            Drawable imgDrawable = itemHolder.image.getDrawable();
            mReelTitle.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Only a BitmapDrawable is reused directly; any other drawable makes the header load
            // the item image URL instead.
            if (imgDrawable instanceof BitmapDrawable)
                mReelTitle.getImageView().setImageDrawable(imgDrawable);
            else
                mReelTitle.setImage(IPTV.getItemImageUrl(item));
            mSetSelectedChannelImage = true;
        }
    }

    @Override
    void onBannerImageLoad(boolean isError, ImageView image, Drawable d, Interfaces.IdNamed channel) {
        // A banner that fails is replaced by the logo copy from the currently selected holder. A
        // loaded banner gets its image padding cleared before the base handling.
        if (isError)
            setSelectedChannelBannerImage(mSelectedHolder, (Channel) channel);
        else {
            image.setPadding(0, 0, 0, 0);
            super.onBannerImageLoad(isError, image, d, channel);
        }
    }

    @Override
    AsyncTask loadMediaUrl(Channel channel) {
        // No load for parental-controlled channels or the editor item; null means no task was
        // started.
        if (channel.parentalControl)
            return null;
        if (EMPTY_CAT_ID.equals(channel.getId()))
            return null;
        // With multicast the UDP URL is delivered at once, so there is no task to return.
        if (TvController.canUseMulticast(false)) {
            onMediaUrlLoaded(channel.getUdpUrl(), 0);
        } else {
            String closedChannelText = IPTV.getData().getClosedChannelText(channel);
            // A channel with a closed-channel text gets no URL request and null is returned.
            if (closedChannelText == null)
                return IPTV.get().loadChannelVideoUrl(channel, url -> onMediaUrlLoaded(url, 0), TvController.getChannelQuality(channel));
        }
        return null;
    }

    @Override
    void onCatItemClicked(Interfaces.IdNamed o, MenuView menu) {
        // Saves the player for the clicked item before the base click handling.
        mExoPlay.saveMediaPlayer(o);
        super.onCatItemClicked(o, menu);
    }

    @Override
    protected void onItemClicked(Channel channel, TvCategory group, View v) {
        // Three outcomes: the editor item opens the category editor, a locked channel stops
        // playback and shows a subscription prompt, anything else opens the video screen.
        if (EMPTY_CAT_ID.equals(channel.getId())) {
            showCategoryEditor(getActivity(), group);
        }
        else if (channel.isLocked) {
            stopPlayer();
            ExoPlay.cancelSavedPlayer();
            // Lifecell accounts get a plain message dialog; others get the subscription dialog for
            // this channel.
            if (IPTV.getData().isLifeCell())
                new RightMenuDlg(getActivity()).setMessage(IPTV.str("lifecell_podpiska_text")).addCancel().show();
            else
                new SubscriptionsDialog(getActivity()).forChannel(channel).show();
        }
        else
            VideoActivity.run(getActivity(), channel, group);
    }

    /**
     * Static so a category can be edited without a reel; returns the dialog after showing it.
     */
    public static DialogFullScreen showCategoryEditor(Context context, TvCategory category) {
        BaseVertMenu<Channel, ReelTitle> baseVertMenu = new BaseVertMenu<Channel, ReelTitle>(context) {


            @Override
            protected void onMenuItemClick(Interfaces.IdNamed item) {
                // The focused position is read before the toggle so that same cell is rebound,
                // then listeners are told the category changed.
                int focusedPosition = getMenu().getFocusedPosition();
                Channel channel = (Channel) item;
                IPTV.get().addOrDelChannelToCategory(channel, category);
                getMenu().getAdapter().notifyItemChanged(focusedPosition);
                App.listeners().userCategoryChanged.notifyChange(category);
            }

            @Override
            public void onBindMenuItem(Channel channel, MenuViewHolder itemHolder, MenuView menu) {
                super.onBindMenuItem(channel, itemHolder, menu);
                // Channels already in the category are half transparent and show the second image
                // as a mark.
                boolean isInUserCategory = category.has(channel);
                itemHolder.image.setAlpha(isInUserCategory?0.5f:1f);
                ImageView selectedImage = itemHolder.findViewById(R.id.mSecondImage);
                if (selectedImage != null)
                    selectedImage.setVisibility(isInUserCategory?View.VISIBLE:View.INVISIBLE);
                TextView channelNum = itemHolder.findViewById(R.id.mChannelNum);
                if (channelNum != null) {
                    // Number background is cleared here, unlike reel binding, which colours it by
                    // lock state.
                    channelNum.setBackgroundColor(0);
                    channelNum.setText(channel.chnum);
                    channelNum.setVisibility(App.prefs().getShowChannelNumbers() ? View.VISIBLE : View.INVISIBLE);
                }

                // Loads the logo straight into the cell with Glide.
                Glide.with(itemHolder.image).load(IPTV.getItemImageUrl(channel)).into(itemHolder.image);
            }

            @Override
            public MenuViewHolder createViewHolder(ViewGroup parent, int viewType) {
                return new MenuViewHolder(parent, R.layout.reel_channel_item);
            }

            @Override
            protected ReelTitle createHeader() {
                return new ReelTitle(context);
            }
        };

        ReelTitle reelTitle = baseVertMenu.getHeader();
        // Header shows the category name and edit hint with no image or timeline; its height is
        // fixed at 150dp converted to pixels.
        reelTitle.setTitle(category.getName()).setSubtitle(R.string.edit_user_category_info).setImage(null).setTimeline(-1);

        ViewGroup.LayoutParams layoutParams = reelTitle.getLayoutParams();
        layoutParams.height = Utils.dpToPx(150);

        // A six-column grid of all channels, not only the category's, so any channel can be added.
        baseVertMenu.getMenu().setNumColumns(6);
        baseVertMenu.getMenu().setForceCentered(false);
        baseVertMenu.getMenu().setItems(IPTV.getData().getAllChannels(), null);
        baseVertMenu.getMenu().setWillNotDraw(false);

        // The dismiss listener does nothing.
        DialogFullScreen dlg = new DialogFullScreen(context, baseVertMenu)
        .setOnDismiss(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dlg.show();
        return dlg;
    }

    private void onAddTvCategory(TvCategory category) {
        // Reloads every category and selects the added one.
        setCategories(IPTV.getData().getTvCategories(), category);
    }

    private void onChangeUserCategory(TvCategory category) {
        notifyCategoryChanged(category);
    }

    public void onCategoryEdited(TvCategory category) {
        // If the selected category was deleted, selection moves to the first category, so this
        // needs at least one category to remain.
        boolean categoryExists = IPTV.getData().getTvCategoryById(category.id) != null;
        TvCategory getSelected = getSelectedCategory();
        if (getSelected.equals(category) && !categoryExists)
            getSelected = IPTV.getData().getTvCategories().get(0);

        setCategories(IPTV.getData().getTvCategories(), getSelected);
    }

    private void onProgrammUpdate() {
        updateSelection();
    }


    public void onChannelChanged(Channel channel, TvCategory category) {
        // Ignores a null or empty category, and refocuses only when the category or channel
        // differs from the current focus.
        if (category == null || category.isEmpty())
            return;
        if (!category.equals(getSelectedCategory()) || !channel.equals(getFocusedItem()))
            setFocusedItem(channel, category);
    }

    public void initCategories(){
        TvCategory selectedTvCategory = App.prefs().getLastTvCategory();
        Channel initChannel = App.prefs().getSelectedChannelFromCategory(selectedTvCategory);
        List<TvCategory> list = new ArrayList<>();
        boolean showAllChannels = IPTV.getData().showAllChannels();
        for (TvCategory category : IPTV.getData().getTvCategories()) {
            // Empty categories are skipped unless custom, so an empty custom category still offers
            // its editor item.
            if (category.isEmpty() && !category.isCustomCategory())
                continue;
            if (showAllChannels) {
                list.add(category);
            } else {
                // When not all channels are shown, a new TvCategory built from each category has
                // unavailable channels removed before being listed.
                TvCategory restClone = new TvCategory(category);
                restClone.removeUnavaliableChannels();
                list.add(restClone);
            }

        }
        // Restoring is dropped when the stored category is empty, missing from the filtered list,
        // or has no stored channel; e.g. a category whose channels were all removed falls back to
        // nulls.
        if (selectedTvCategory.isEmpty() || Utils.indexById(selectedTvCategory.getId(), list) < 0 || initChannel == null)
        {
            selectedTvCategory = null;
            initChannel = null;
        }


        // On phones selection is forced.
        if (App.isPhone())
            setForceSelect(true);

        mInitChannel = initChannel;

        setCategories(list, selectedTvCategory, initChannel);
    }

    @Override
    MenuViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
        MenuViewHolder itemHolder = super.onCreateItemHolder(parent, viewType);
        setItemSize(itemHolder.itemView);
        return itemHolder;
    }

    View setItemSize(View item) {
        // Sizes the logo frame from CHANNEL_LOGO_SIZE and matches the title width to it.
        Sizes.CHANNEL_LOGO_SIZE.setLayout(item.findViewById(R.id.mImageFrame));
        item.findViewById(R.id.mTitle).getLayoutParams().width = Sizes.CHANNEL_LOGO_SIZE.size();
        return item;
    }


    @Override
    View inflateItem() {
        return setItemSize(super.inflateItem());
    }

    @Override
    void onBindItem(Channel channel, MenuViewHolder item, MenuView menu) {
        // The editor item gets a 32dp-padded edit icon, no subscribe badge, a hidden number, and
        // skips the base binding.
        boolean isEditor = EMPTY_CAT_ID.equals(channel.getId());
        TextView channelNum = item.findViewById(R.id.mChannelNum);
        if (channelNum != null) {
            // Locked channels get a transparent number background.
            channelNum.setBackgroundColor(channel.isLocked ? Color.TRANSPARENT : App.res().getColor(R.color.reel_image_back));
            channelNum.setText(channel.chnum);
            channelNum.setVisibility(isEditor || !App.prefs().getShowChannelNumbers() ? View.INVISIBLE : View.VISIBLE);
        }
        if (isEditor) {
            item.setImagePadDp(32);
            item.image.setImageResource(R.drawable.ic_edit);
            item.image.setAlpha(1f);
            item.findViewById(R.id.mImageSubscribe).setVisibility(View.GONE);
            item.title.setText(channel.name);
        } else {
            item.setImagePadDp(0);
            final ImageView subscribe = item.findViewById(R.id.mImageSubscribe);
            // Locked channels show the subscribe badge and a 0.3 alpha logo.
            if (channel.isLocked) {
                subscribe.setVisibility(View.VISIBLE);
                item.image.setAlpha(0.3f);
            } else {
                subscribe.setVisibility(View.GONE);
                item.image.setAlpha(1f);
            }
            super.onBindItem(channel, item, menu);
        }
    }


    @Override
    List<Channel> getCategoryItems(TvCategory category) {
        List<Channel> items = super.getCategoryItems(category);
        // A new list is built so the editor item sits at index 0 without changing the list from
        // the base class.
        if (category.isCustomCategory()) {
            // add dummy item for edit category
            ArrayList<Channel> channels = new ArrayList<>();
            channels.addAll(items);
            channels.add(0, new Channel().setIdAndName(EMPTY_CAT_ID, App.str(R.string.edit_user_category)));
            return channels;
        }
        return items;
    }

    @Override
    int getItemHolderResource() {
        return R.layout.reel_channel_item;
    }


    @Override
    protected int getAlignToFirst() {
        return getChannelFirstItemAlign();
    }

    public static int getChannelFirstItemAlign() {
        // E.g. with WIDTH_COLLAPSED 40 and CONTEXT_MENU_PADDING 10 this is 80 - 5 = 75, less 2dp
        // in pixels when padding is on.
        int alignToFirst = MainMenuView.WIDTH_COLLAPSED * 2 - MainMenuView.CONTEXT_MENU_PADDING / 2;
        if (App.prefs().usePadding())
            alignToFirst -= Utils.dpToPx(2);
        return  alignToFirst;
    }

    /**
     * показываем выбранный канал, если есть
     */
    public void startShowChannel() {
        // Does nothing unless initCategories restored a channel.
        if (mInitChannel != null)
            VideoActivity.run(getActivity(), mInitChannel, getSelectedCategory());
    }


}
