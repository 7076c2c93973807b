/*
 * A FrameLayout that inflates the layout chosen by ParamsTitle and shows a title block with these
 * parts: title and subtitle texts, a main image, a background image, an optional timeline bar, a
 * preview container for a player, a play icon and a parental-control badge. Main image loads go
 * through one Glide target, which hands the result or failure to the OnImageLoad listener along
 * with the item last given to setItem. showPlayer hides the images while a player is shown and
 * later restores the background image's saved visibility. findViewById returns null for ids the
 * inflated layout lacks, so the optional views are checked before use.
 */
package ua.meltevel.androidtvtenettv.reelview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import tenet.lib.base.Anim;
import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Utils;
import tenet.lib.base.utils.ViewUtils;
import tenet.lib.tv.types.Film;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.Sizes;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.card_items.ICardItem;
import ua.meltevel.androidtvtenettv.view.MainMenuView;

public class ReelTitle extends FrameLayout{

    final ImageView mBackImage;
    final LinearLayout mTextsContainer;

    private final ProgressBar mTimeline;
    final TextView mTitle, mSubtitle;
    final ParamsTitle mParams;
    private final ImageView mPlayIcon, mImage, mRightImage;
    private final LinearLayout mExtraLine;
    final FrameLayout mPreviewContainer;
    private final LinearLayout mParentalControlContainer;
    private final ImageView mParentalControlImage;
    private final TextView mParentalControlText;
    private Interfaces.IdNamed mItem;
    private Film mFilm;
    /**
     * Visibility of mBackImage saved by showPlayer(true) and restored by showPlayer(false). It
     * starts INVISIBLE to match the constructor.
     */
    private int mShownBackImage = View.INVISIBLE;
    /**
     * Target reused for every network load. It never puts the drawable into mImage itself, so the
     * OnImageLoad listener must apply it.
     */
    private Target<Drawable> mImgTarget;
    private OnImageLoad mOnImageLoad;
    private Anim.MultiAnim mParentAnim;
    private boolean mPlayerShown = false;
    /**
     * When true, setImage blanks mImage before a network load. When false, the old picture stays
     * until the listener replaces it.
     */
    private boolean mResetImageOnLoad = true;

    public ReelTitle(Context context) {
        this(context, new ParamsTitle());
    }

    public ReelTitle(Context context, ParamsTitle params) {
        super(context);
        mParams = params;

        // attachToRoot is true, so the layout's children become children of this view and the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(params.layoutId, this, true);
        final int textsPad = getTextsPad();

        mBackImage = findViewById(R.id.mBackImage);
        mBackImage.setVisibility(View.INVISIBLE);

        mTextsContainer = findViewById(R.id.mTextsContainer);
        mTimeline = findViewById(R.id.mTimeline);
        // Left inset comes from getTextsPad, the top padding is kept, and right and bottom are
        // forced to zero.
        mTextsContainer.setPadding(textsPad, mTextsContainer.getPaddingTop(), 0, 0);
        mTitle = findViewById(R.id.mTitle);
        mSubtitle = findViewById(R.id.mSubtitle);
        mPlayIcon = findViewById(R.id.mPlayIcon);
        mImage = findViewById(R.id.mImage);
        mRightImage = findViewById(R.id.mExtraTitleImage);
        mExtraLine = findViewById(R.id.mExtraLineContainer);
        mPreviewContainer = findViewById(R.id.mPreviewContainer);
        mParentalControlContainer = findViewById(R.id.mParentalControlContainer);
        mParentalControlImage = findViewById(R.id.mParentalControlImage);
        mParentalControlText = findViewById(R.id.mParentalControlText);

        // An empty title keeps the title view visible, while the null subtitle clears the text.
        setTitle("").setSubtitle(null);

        // The right image gets the same left inset as the texts, but only when its layout params
        // support margins.
        ViewGroup.LayoutParams lp = mRightImage.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams){
            ((ViewGroup.MarginLayoutParams)lp).leftMargin = textsPad;
        }

        Sizes.FONT_TITLE.set(mTitle);
        Sizes.FONT_SUBTITLE.set(mSubtitle);
        Sizes.LINES_SUBTITLE.setLines(mSubtitle);

        mImgTarget = new CustomTarget<Drawable>() {
            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // Reads mItem when the callback runs, not when the load started. If setItem was
                // called in between, the listener receives the newer item.
                if (mOnImageLoad != null){
                    mOnImageLoad.onImageLoad(true, mImage, errorDrawable, mItem);
                }
            }

            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                if (mOnImageLoad != null){
                    mOnImageLoad.onImageLoad(false, mImage, resource, mItem);
                }
            }
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        };

        mRightImage.setVisibility(View.GONE);
        if (mTimeline != null){
            mTimeline.getProgressDrawable().setTint(0xff00e617);
        }
        // A negative value hides the bar until a caller sets real progress.
        setTimeline(-1);

        // On phones a preview tap shows a toast until setOnPlayerClick replaces the listener.
        if (App.isPhone() && mPreviewContainer != null) {
            mPreviewContainer.setOnClickListener(v->{
                Toast.makeText(getContext(), "Player click", Toast.LENGTH_SHORT).show();
            });
        }

        if (mPlayIcon != null){
            mPlayIcon.setOnClickListener(v-> onPlayIconClick());
            mPlayIcon.setVisibility(View.INVISIBLE);
        }
        if (mParentalControlText != null){
            mParentalControlText.setText(App.str(R.string.trailer_blocked));
        }
    }

    /**
     * Does nothing until setPlayIconFilm has stored a film. That only happens on phones.
     */
    void onPlayIconClick() {
        if (mFilm == null)
            return;
        VideoActivity.run(getContext(), mFilm, null);
    }

    public void setOnPlayerClick(OnClickListener clickListener) {
        if (App.isPhone() && mPreviewContainer != null){
            mPreviewContainer.setOnClickListener(clickListener);
        }
    }

    /**
     * Adds 20 dp converted to pixels to MainMenuView.WIDTH_COLLAPSED. The constructor uses the sum
     * as the texts' left padding and the right image's left margin.
     */
    public int getTextsPad() {
        return Utils.dpToPx(20) + MainMenuView.WIDTH_COLLAPSED;
    }

    /**
     * Returns the container so the caller can fill it after making it visible.
     */
    public LinearLayout showExtraLine(boolean show) {
        mExtraLine.setVisibility(show ? VISIBLE : GONE);
        return mExtraLine;
    }

    public FrameLayout getPreviewContainer() {
        return mPreviewContainer;
    }

    /**
     * Adds the view at MATCH_PARENT size (-1, -1) on top of any views already there. Nothing is
     * removed first.
     */
    public <VIEW extends View> VIEW setCustomView(VIEW customView){
        mPreviewContainer.addView(customView, new FrameLayout.LayoutParams(-1, -1));
        return customView;
    }

    /**
     * Any negative value hides the bar. Zero or more is passed to the bar as progress and shows
     * it, so 35 sets progress 35 and makes the bar visible.
     */
    public ReelTitle setTimeline(int progressPercents){
        if (mTimeline == null)
            return this;
        if (progressPercents >= 0){
            mTimeline.setProgress(progressPercents);
            mTimeline.setVisibility(View.VISIBLE);
        } else {
            mTimeline.setVisibility(View.GONE);
        }
        return this;
    }

    public ReelTitle setTitle(CharSequence s){
        // Only null hides the title; an empty string keeps it visible but blank.
        mTitle.setVisibility(s == null ? View.GONE : View.VISIBLE);
        mTitle.setText(s);
        return this;
    }

    /**
     * Chooses the source in order: an empty or null url gives the default back drawable, then a
     * url that ICardItem.Util maps to a positive resource id gives that resource, and any other
     * url is loaded by Glide into mImgTarget.
     */
    public ReelTitle setImage(String url){
        // Clears Glide requests bound to the view itself so they cannot overwrite the image set
        // below.
        Glide.with(mImage).clear(mImage);
        if (TextUtils.isEmpty(url)){
            mImage.setImageResource(R.drawable.tenet_tv_back);
        } else {
            int imgResId = ICardItem.Util.getImageResource(url);
            if (imgResId > 0){
                mImage.setImageResource(imgResId);
            } else {
                if (mResetImageOnLoad){
                    mImage.setImageDrawable(null);
                }
                try {
                    Glide.with(mImage)
                            .load(url)
                            .into(mImgTarget);
                } catch (Throwable e){
                    MyLog.err(e);
                }
            }
        }
        return this;
    }


    public ReelTitle setSubtitle(CharSequence s){
        mSubtitle.setText(s);
        return this;
    }

    /**
     * Works only on phones with a play icon; elsewhere the film is not stored. A null film hides
     * the icon and clears the stored film.
     */
    public void setPlayIconFilm(Film mFilm) {
        if (mPlayIcon == null || !App.isPhone())
            return;
        mPlayIcon.setVisibility(mFilm == null ? View.INVISIBLE : View.VISIBLE);
        this.mFilm = mFilm;
    }

    /**
     * A 400 ms linear fade from full opacity down to 0.1.
     */
    public Animation getCloseAnim() {
        return Anim.CREATOR
                .duration(400)
                .linear()
                .alpha(1, 0.1f);
    }

    public void showPlayer(boolean showPlayer) {
        showPlayer(showPlayer, true);
    }

    /**
     * Calls should alternate. A second true in a row would save the already hidden state, and the
     * background image would then stay hidden after false.
     */
    public void showPlayer(boolean showPlayer, boolean animate) {
        mPlayerShown = showPlayer;
        if (showPlayer){
            mShownBackImage = mBackImage.getVisibility();
            mImage.setVisibility(View.INVISIBLE);
            mBackImage.setVisibility(View.INVISIBLE);
            if (animate){
                mImage.startAnimation(getCloseAnim());
            }
        } else {
            mBackImage.setVisibility(mShownBackImage);
            if (mImage.getVisibility() != VISIBLE){
                mImage.setVisibility(VISIBLE);
            }
        }
    }

    public ImageView getRightImage() {
        return mRightImage;
    }

    public ImageView getImageView() {
        return mImage;
    }

    public TextView getTitle() {
        return mTitle;
    }

    public void setItem(Interfaces.IdNamed mItem) {
        this.mItem = mItem;
    }

    public void setOnImageLoad(OnImageLoad onImageLoad) {
        this.mOnImageLoad = onImageLoad;
    }

    public ReelTitle setTitle(int textId) {
        return setTitle(App.str(textId));
    }

    public ReelTitle setSubtitle(int textId) {
        return setSubtitle(textId == 0 ? null : App.str(textId));
    }

    public void setExtraLineAfterSubtitle() {
        // Detaches the extra line from its current parent first, because a view cannot have two
        // parents. It is then appended as the last child of the texts container.
        ViewUtils.removeFromParent(mExtraLine);
        mTextsContainer.addView(mExtraLine);
    }

    public ReelTitle setParentalControl(boolean show) {
        if (mParentalControlContainer == null)
            return this;
        // INVISIBLE rather than GONE, so the badge keeps its space in the layout when hidden.
        mParentalControlContainer.setVisibility(show ? VISIBLE : INVISIBLE);
        if (mParentalControlImage != null){
            if (show){
                // Squeezes the image horizontally to 10% width and back again, with a duration of
                // 800 ms.
                mParentAnim = new Anim.AnimList(
                        Anim.CREATOR.scaleHorzRel(1.0f, 0.1f),
                        Anim.CREATOR.scaleHorzRel(0.1f, 1.0f))
                        .duration(800)
                ;
                mParentAnim.start(mParentalControlImage);
            } else {
                // Stops and drops the running animation so a later show starts a new one.
                if (mParentAnim != null){
                    mParentAnim.stop();
                    mParentAnim = null;
                }
            }
        }
        return this;
    }

    public boolean isPlayerShown() {
        return mPlayerShown;
    }

    public void setResetImageOnLoad(boolean reset) {
        mResetImageOnLoad = reset;
    }

    public TextView getSubtitle() {
        return mSubtitle;
    }

    /**
     * With full cover, the background image is hidden and the url is loaded center-cropped.
     * Otherwise the default background is shown, and the bitmap already held by imageView is
     * reused without a new load when it is a BitmapDrawable. Failing that, the url is loaded
     * centered inside, and a semi-transparent black fills the space around the image.
     */
    public void setBanner(String imgFile, boolean isFullCover, ImageView imageView) {
        mBackImage.setVisibility(isFullCover ? View.INVISIBLE : View.VISIBLE);
        getImageView().setVisibility(View.VISIBLE);
        if (isFullCover) {
            getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
            setImage(imgFile);
        } else {
            if (imageView != null && imageView.getDrawable() instanceof BitmapDrawable){
                Bitmap bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                getImageView().setImageBitmap(bmp);
                getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                setImage(imgFile);
                getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            mBackImage.setImageResource(R.drawable.tenet_tv_back);
            getImageView().setBackgroundColor(0xaa000000);
        }
    }

    /**
     * isError is true when the load failed, and the drawable is then Glide's error drawable, which
     * may be null. On success isError is false and the drawable is the loaded resource, which the
     * listener must put into mImage itself.
     */
    public interface OnImageLoad {
        void onImageLoad(boolean isError, ImageView mImage, Drawable drawable, Interfaces.IdNamed film);
    }

    /**
     * Chainable settings passed to the constructor. In this class only layoutId is read, and it
     * defaults to R.layout.reel_title.
     */
    public static class ParamsTitle{
        public Object userData;
        int layoutId = R.layout.reel_title;
        private boolean forDialog;
        public boolean useTopPadding = false;

        public boolean isForDialog() {
            return forDialog;
        }

        public ParamsTitle setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public ParamsTitle setForDialog(boolean forDialog) {
            this.forDialog = forDialog;
            return this;
        }

        public ParamsTitle setUseTopPadding(boolean useTopPadding) {
            this.useTopPadding = useTopPadding;
            return this;
        }
    }

}
