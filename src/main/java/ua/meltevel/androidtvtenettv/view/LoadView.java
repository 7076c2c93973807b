/*
 * Overlay shown while a media item loads. It shows the item's image (or its name as a text
 * placeholder), a title and a description, and flips the logo frame while loading runs. setItem
 * fills the image and texts and then calls setLoad(true). setLoad and setError track the load and
 * error states and start or stop the flip animation. Every image goes through one reusable Glide
 * target. A static click cache lets the bitmap already shown on the clicked list card be reused
 * when its URL matches. The media-event and bitmap callbacks do nothing here.
 */
package ua.meltevel.androidtvtenettv.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import tenet.lib.base.Anim;
import tenet.lib.base.Interfaces;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.MediaEventListener;
import tenet.lib.tv.types.CinemaBroadcast;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.GlideSignature;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.Sizes;
import ua.meltevel.androidtvtenettv.controller.CopySurface;

public class LoadView extends FrameLayout implements MediaEventListener, CopySurface.BitmapCreator {
    /**
     * Shared by all instances; holds the last clicked card's URL and bitmap and is replaced or
     * nulled on each setClickedItem call.
     */
    private static ClickCache CLICK_CACHE;
    private final TextView mTitle;
    private final TextView mSubtitle;
    private final TextView mTextPlaceholder;
    /**
     * True from setLoad(true) until setLoad(false) or setError(true).
     */
    private boolean mLoad = false;
    private boolean mUseProgress = true;
    /**
     * Set by setError; the next setLoad(true) clears it and restarts the flip.
     */
    private boolean mError = false;
    private final ImageView mImage;
    private final FrameLayout mLogoFrame;

    private final RelativeLayout mLoadInfo;
    /**
     * Created lazily by animateImage and reused afterwards.
     */
    Anim.MultiAnim mLogoAnim;
    private final View mPauseBitmap;
    private final View mTextsContainer;

    public LoadView(Context context) {
        this(context, null);
    }

    public LoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.load_layout, this);
        mTitle = findViewById(R.id.mTitle);
        mImage = findViewById(R.id.mImage);
        mLogoFrame = findViewById(R.id.mLogoFrame);
        mSubtitle = findViewById(R.id.mSubtitle);
        mTextPlaceholder = findViewById(R.id.mTextPlaceholder);
        mLoadInfo = findViewById(R.id.mLoadInfo);
        mPauseBitmap = findViewById(R.id.mPauseBitmap);
        mTextsContainer = findViewById(R.id.mTextsContainer);
        mPauseBitmap.setVisibility(INVISIBLE);
        setBackgroundColor(0);
        createLoadImageTarget();
        Sizes.FONT_VIDEO_TITLE.set(mTitle);
        Sizes.FONT_VIDEO_SUBTITLE.set(mSubtitle);
    }

    /**
     * A single target is reused for every load, so the clear() call in setImage cancels the
     * previous request before a new one starts.
     */
    private Target<Drawable> mImageTarget;
    private void createLoadImageTarget() {
        mImageTarget = new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                // A result that arrives after the Activity is destroyed is dropped.
                if (mImage.getContext() instanceof Activity && ((Activity) mImage.getContext()).isDestroyed()) {
                    return;
                }
                mTextPlaceholder.setVisibility(INVISIBLE);
                mImage.setImageDrawable(resource);
                mImage.setVisibility(VISIBLE);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                mImage.setImageDrawable(null);
                mImage.setVisibility(INVISIBLE);
                mTextPlaceholder.setVisibility(VISIBLE);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                mImage.setImageDrawable(placeholder);
            }
        };
    }

    /**
     * Flips the logo frame horizontally: x-scale goes 1 to -1 and back, with an 800 ms duration
     * and decelerating motion.
     */
    private Anim.MultiAnim createImageAnim() {
        return new Anim.AnimList(Anim.CREATOR.scaleHorzRel(1, -1), Anim.CREATOR.scaleHorzRel(-1, 1))
                .setView(mLogoFrame).duration(800).setInterpolator(new DecelerateInterpolator());
    }

    public LoadView setName(CharSequence name) {
        mTitle.setText(name);
        mTextPlaceholder.setText(name);
        return this;
    }

    public LoadView setUseProgressView(boolean useProgressView) {
        mUseProgress = useProgressView;
        return this;
    }

    /**
     * The pending request is cleared first. On a cache hit (same URL, bitmap present) the drawable
     * goes straight to the target with no Glide load; an empty or null URL shows the text
     * placeholder.
     */
    public LoadView setImage(String imgUrl) {
        Glide.with(getContext().getApplicationContext()).clear(mImageTarget);
        if (!TextUtils.isEmpty(imgUrl)) {
            if ((CLICK_CACHE != null) && imgUrl.equals(CLICK_CACHE.url) && CLICK_CACHE.bitmap != null) {
                mImageTarget.onResourceReady(new BitmapDrawable(App.res(), CLICK_CACHE.bitmap), null);
            } else {
                // No request is made once the Activity is destroyed, so the image stays as
                // cleared.
                if (getContext() instanceof Activity && ((Activity) getContext()).isDestroyed())
                    return this;

                Glide.with(this)
                        .load(imgUrl)
                        .signature(new GlideSignature())
                        .into(mImageTarget);
            }
        } else {
            mImage.setVisibility(INVISIBLE);
            mTextPlaceholder.setVisibility(VISIBLE);
        }

        return this;
    }

    public boolean isLoad() {
        return mLoad;
    }

    public LoadView animateImage() {
        return animateImage(true);
    }

    /**
     * Any running flip is stopped first; start true then restarts it from the beginning, and false
     * leaves it stopped.
     */
    public LoadView animateImage(boolean start) {
        if (mLogoAnim != null) mLogoAnim.stop();
        if (start) {
            if (mLogoAnim == null) {
                mLogoAnim = createImageAnim();
            }
            mLogoAnim.start();
        }
        return this;
    }

    public boolean isLoadAnimPlay() {
        return mLogoAnim != null && mLogoAnim.isPlay();
    }

    /**
     * On load after an error, the flip restarts; on a fresh load, the logo pops from 10% to full
     * size in 150 ms. On unload, the flip stops and the info fades 1 to 0 over 500 ms.
     */
    public void setLoad(boolean load) {
        if (load) {
            if (mError) {
                mError = false;
                animateImage();
            } else {
                if (!mLoad) {
                    mLogoFrame.startAnimation(Anim.CREATOR.reset().duration(150).scaleCenterRel(0.1f, 1));
                }
            }
            mLoadInfo.setVisibility(VISIBLE);
        } else {
            setBackgroundColor(0);
            animateImage(false);
            mLoadInfo.setVisibility(INVISIBLE);
            mLoadInfo.startAnimation(Anim.CREATOR.duration(500).alpha(1, 0));
        }
        mLoad = load;
    }

    /**
     * An error marks the view as not loading and stops the flip but leaves the load info visible.
     */
    public void setError(boolean error) {
        mError = error;
        if (mError) {
            mLoad = false;
            animateImage(false);
        }
    }

    public void setDescription(CharSequence description) {
        mSubtitle.setText(description);
    }

    private void setItemTexts(Interfaces.IdNamed nm) {
        // A broadcast is replaced by its cinema when IPTV data has one, so the film's name and
        // description are shown.
        if (nm instanceof CinemaBroadcast) { // Если это эфир, заменить кино
            Interfaces.IdNamed cinema = IPTV.getData().getCinema((CinemaBroadcast) nm);
            if (cinema != null) nm = cinema;
        }

        // Only Descripted items have a description; otherwise null clears the subtitle.
        final CharSequence descr = nm instanceof Interfaces.Descripted ? ((Interfaces.Descripted) nm).getDescription() : null;

        setName(nm.getName());
        setDescription(descr);
    }

    /**
     * A null item keeps the previous image and texts but still enters the load state.
     */
    public void setItem(Interfaces.IdNamed item) {
        if (item != null) {

            String imgUrl = IPTV.getItemImageUrl(item);
            setImage(imgUrl);
            setItemTexts(item);
            if (mLogoAnim != null) mLogoAnim.stop();
        }
        setLoad(true);
    }

    /**
     * GONE frees the texts' space in the layout as well as hiding them.
     */
    public void setUseTexts(boolean useTexts) {
        if (useTexts) {
            mTitle.setVisibility(VISIBLE);
            mSubtitle.setVisibility(VISIBLE);
        } else {
            mTitle.setVisibility(GONE);
            mSubtitle.setVisibility(GONE);
        }
    }

    /**
     * The view has no surface, and the event and bitmap callbacks below do nothing.
     */
    @Nullable
    @Override
    public Surface getSurface() {return null;}

    @Override
    public void onVideoEvent(int type, Object o, Object o1, Object o2) {}

    public View getPausedImageView() {
        return mPauseBitmap;
    }

    @Override
    public void onBitmapCreated(Bitmap bitmap) {}

    /**
     * Cancels any view Animation on the logo frame, such as the pop-in from setLoad.
     */
    public void stopImageAnim() {
        mLogoFrame.clearAnimation();
    }

    private static class ClickCache {
        String url;
        Bitmap bitmap;
    }

    /**
     * The cache is reset first, so an empty URL or null holder leaves it empty; it is filled only
     * when the holder's image currently shows a BitmapDrawable.
     */
    public static void setClickedItem(String url, MenuViewHolder holder) {
        CLICK_CACHE = null;
        if (!TextUtils.isEmpty(url) && holder != null) {
            setImageView(url, holder.image);
        }
    }

    /**
     * Keeps the drawable's own Bitmap object together with the URL, for setImage to match later.
     */
    private static void setImageView(String url, ImageView imgView) {
        if (imgView != null && ((imgView.getDrawable()) instanceof BitmapDrawable)) {
            CLICK_CACHE = new ClickCache();
            CLICK_CACHE.url = url;
            CLICK_CACHE.bitmap = ((BitmapDrawable) imgView.getDrawable()).getBitmap();
        }
    }

    /**
     * Same as the holder variant, reading the card view's image.
     */
    public static void setClickedItem(String url, CardItemView cardItemView) {
        CLICK_CACHE = null;
        if (!TextUtils.isEmpty(url) && cardItemView != null) {
            setImageView(url, cardItemView.imageView);
        }
    }

}
