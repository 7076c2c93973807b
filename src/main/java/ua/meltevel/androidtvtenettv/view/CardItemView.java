/*
 * Shows one content item as a card of fixed size, built from a layout chosen by the caller.
 * setItem is the entry point: it stores the item, then fills or hides each optional child view,
 * using the item's type to choose the image, channel number, lock, parental, serial, film and info
 * markers. Images come either from a bundled resource mapped from the item's URL or from a Glide
 * bitmap load into one reused ChannelTarget. That target's callbacks show the bitmap or fall back
 * to a placeholder or text. The constructor must finish before setItem, because it inflates the
 * layout and looks up the views.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.IPTVInterfaces;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.Const;
import ua.meltevel.androidtvtenettv.GlideSignature;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.card_items.BaseCatItem;
import ua.meltevel.androidtvtenettv.card_items.ChannelCardItem;
import ua.meltevel.androidtvtenettv.card_items.CinemaItem;
import ua.meltevel.androidtvtenettv.card_items.FilmCardItem;
import ua.meltevel.androidtvtenettv.card_items.ICardItem;
import ua.meltevel.androidtvtenettv.card_items.MusicianCardItem;
import ua.meltevel.androidtvtenettv.card_items.SearchResultItem;

public class CardItemView extends FrameLayout implements Const{
    ICardItem mCardItem;
    TextView title;
    TextView description;
    TextView leftText, rightText;
    ImageView imageView;
    TextView missingImageView;
    /**
     * A single target per card is reused on every rebind, so setImage can find a previous load
     * through it and cancel that load.
     */
    ChannelTarget mChannelTarget;
    View mLocked;
    View mSerialView;
    TextView mItemInfo;
    View mIsMegogo, mParentalControl;
    /**
     * The size passed to the constructor is reported as the minimum size and written into the
     * layout params on attach.
     */
    private int mWidth;
    private int mHeight;
    int mLayoutId ;

    public CardItemView(Context context, int lay_id, int width, int height) {
        super(context);
        mLayoutId = lay_id;
        mWidth = width;
        mHeight = height;
        init();
    }

    private void init() {
        // The layout is inflated with attachToRoot true, so its views become children of this
        // card. Different layouts omit different ids, which is why later code checks most of these
        // fields for null.
        LayoutInflater.from(getContext()).inflate(mLayoutId, this, true);
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        imageView = findViewById(R.id.image);
        leftText = findViewById(R.id.leftText);
        rightText = findViewById(R.id.rightText);
        missingImageView = findViewById(R.id.missingImageText);
        mLocked = findViewById(R.id.locked);
        mSerialView = findViewById(R.id.serial);
        mItemInfo = findViewById(R.id.itemInfo);
        mIsMegogo = findViewById(R.id.isMegogo);
        mParentalControl = findViewById(R.id.parentalControl);
        if(missingImageView != null)
            missingImageView.setVisibility(View.GONE);
        App.prefs().getFontSize().applyTextViews(title, description, leftText, missingImageView);
        // Makes the card itself able to take focus, both with keys and in touch mode.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public int getMinimumWidth() {
        return mWidth;
    }

    @Override
    public int getMinimumHeight() {
        return mHeight;
    }

    @Override
    protected void onAttachedToWindow() {
        // The parent assigns layout params before attaching. Overwriting their size before
        // super.onAttachedToWindow makes the card use the constructor size, whatever the parent
        // asked for.
        final ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = mWidth;
        lp.height = mHeight;
        super.onAttachedToWindow();
    }

    /**
     * The options are shared by every card: no fade animation, and the bitmap is center-cropped
     * into the image view.
     */
    static RequestOptions IMAGE_REQUEST_OPTIONS = new RequestOptions().dontAnimate().centerCrop();
    class ChannelTarget extends SimpleTarget<Bitmap> {
        @Override
        public void onLoadStarted(Drawable placeholder) {
            // Clears the previous bitmap so a rebound card does not show the old item's image
            // while the new one loads.
            imageView.setImageBitmap(null);
            super.onLoadStarted(placeholder);
        }

        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            // INVISIBLE rather than GONE, so the fallback text keeps its place in the layout.
            if(missingImageView != null)
                missingImageView.setVisibility(View.INVISIBLE);
            imageView.setImageBitmap(resource);
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            // Musician cards get a drawable placeholder. All other cards show text instead: the
            // channel name when the item supplies a non-null channel, otherwise the item's own
            // name.
            if(mCardItem instanceof MusicianCardItem) {
                try {
                    imageView.setImageResource(R.drawable.musician_placeholder);
                }catch (Throwable e) {
                    MyLog.err(e);
                }
            } else {
                imageView.setImageBitmap(null);
                if(missingImageView == null)
                    return;
                missingImageView.setVisibility(View.VISIBLE);
                CharSequence text = null;
                if (mCardItem instanceof ICardItem.ChannelGetter) {
                    Channel channel = ((ICardItem.ChannelGetter)mCardItem).getChannel();
                    if (channel != null) {
                        text = channel.name;
                    }
                }
                if (text == null) {
                    text = mCardItem.getName();
                }
                missingImageView.setText( text);
            }
        }
    }

    CharSequence getTitle(ICardItem cardItem) {
        CharSequence title = null;
        // Channel cards take their title from the wrapped channel; every other item uses its own
        // name.
        if(cardItem instanceof ChannelCardItem) {
            Channel channel = ((ChannelCardItem)cardItem).getItem();
            title = channel.getName();
        } else
            title = cardItem.getName();
        return title;
    }

    private void setImage(ICardItem cardItem) {
        String imageUrl = cardItem.getImageUrl();
        // A non-zero result means the URL names a bundled drawable, so no network load is made; 0
        // sends the URL to Glide.
        int resource = ICardItem.Util.getImageResource(imageUrl);
        if(missingImageView != null)
            missingImageView.setVisibility(INVISIBLE);
        if (resource != 0) {
            imageView.setImageResource(resource);
        } else {
            if (mChannelTarget == null) {
                mChannelTarget = new ChannelTarget();
            } else {
                // A request still running from an earlier binding is cleared, so it cannot deliver
                // its bitmap over the new item's image.
                Request request = mChannelTarget.getRequest();
                if (request != null && request.isRunning()) {
                    request.clear();
                    MyLog.log("Cancel image request");
                }
            }

            Glide.with(getContext())
                    .asBitmap()
                    .load(imageUrl)
                    .signature(new GlideSignature())
                    .apply(IMAGE_REQUEST_OPTIONS)
                    .into(mChannelTarget);
        }
    }

    public void setItem(ICardItem item) {
        mCardItem = item;
        // title is the only child used here without a null check.
        title.setText(getTitle(item));
        if(description != null) {
            description.setText(item.getDescription());
        }
        if (imageView != null) {
            setImage(item);
        }
        setRightLeftText(mCardItem);
        if(mLocked != null) {
            boolean isLocked = false;
            if(item instanceof ICardItem.LockedGetter) {
                isLocked = ((ICardItem.LockedGetter)item).isLocked();
            }
            mLocked.setVisibility(isLocked ? View.VISIBLE : View.INVISIBLE);
        }
        // Marker views are reset to hidden before the type checks, so a reused card does not keep
        // the previous item's parental or serial marker.
        if(mParentalControl != null)
            mParentalControl.setVisibility(INVISIBLE);
        // Category items show the marker only when their wrapped object supports parental control;
        // cinema items always pass their cinema.
        if(mCardItem instanceof BaseCatItem) {
            Interfaces.IdNamed idNamed = ((BaseCatItem)mCardItem).getItem();
            if(idNamed instanceof IPTVInterfaces.IParentalControl)
                setParentalControl((IPTVInterfaces.IParentalControl)idNamed);
        } else if(mCardItem instanceof CinemaItem)
            setParentalControl(((CinemaItem)mCardItem).getCinema());

        if(mSerialView != null)
            mSerialView.setVisibility(INVISIBLE);
        if(mCardItem instanceof FilmCardItem) {
            setFilm();
        } else if(mCardItem instanceof SearchResultItem) {
            // Search results mark serials directly from their film, when they have one.
            Film film = ((SearchResultItem)mCardItem).getFilm();
            if(film != null && mSerialView != null) {
                mSerialView.setVisibility(film.isSerial() ? VISIBLE : INVISIBLE);
            }
        }
        if(mItemInfo != null) {
            // The info text is shown only for items that provide info; other items leave the old
            // text hidden.
            boolean hasInfo = mCardItem instanceof ICardItem.ICardItemWithInfo;
            mItemInfo.setVisibility(hasInfo ? VISIBLE : INVISIBLE);
            if(hasInfo) {
                mItemInfo.setText(((ICardItem.ICardItemWithInfo)mCardItem).getInfo());
            }
        }
    }

    private void setParentalControl(IPTVInterfaces.IParentalControl item) {
        if(mParentalControl != null) {
            // The marker needs both the global IPTV flag and the item's own flag. If either is
            // false, it stays INVISIBLE.
            boolean hasPC = IPTV.hasParentalControl && item.isParentalControl();
            mParentalControl.setVisibility(hasPC ? View.VISIBLE : INVISIBLE);
        }
    }

    private void setFilm() {
        Film film = ((FilmCardItem)mCardItem).getItem();
        if(mIsMegogo != null) {
            // GONE rather than INVISIBLE, so the layout closes the space when the film lacks the
            // flag.
            mIsMegogo.setVisibility(film.isMegogo() ? View.VISIBLE : View.GONE);
        }
    }

    private void setRightLeftText(ICardItem cardItem) {
        String leftStr = null;
        // A number is shown only for items that supply a channel, only when the channel-number
        // preference is on, and only when the channel is non-null; in every other case leftStr
        // stays null and the view is hidden.
        if(cardItem instanceof ICardItem.ChannelGetter) {
            Channel channel = ((ICardItem.ChannelGetter)cardItem).getChannel();
            if (App.prefs().getShowChannelNumbers() && channel != null)
                leftStr = channel.chnum;
        }
        if(leftText != null) {
            leftText.setText(leftStr);
            leftText.setVisibility(leftStr == null ? INVISIBLE : VISIBLE);
        }
    }
}
