/*
 * Full-screen video view that plays a stream on a SurfaceView while an image, black until a
 * picture loads, covers it. A stream URL comes directly from setCinemaId, or through an
 * asynchronous lookup in setIp or loadNewYear, or is replayed on resume. onVideoUrlLoaded starts
 * playback, or stores the URL until the view is attached. A player event hides the image with a
 * fade, and pausing drops the player so resuming starts playback again.
 */
package ua.meltevel.androidtvtenettv.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import tenet.lib.base.Anim;
import tenet.lib.base.MyLog;
import tenet.lib.tv.IPTV;

import ua.meltevel.androidtvtenettv.ExoPlay;
import ua.meltevel.androidtvtenettv.activity.IActivityView;

/**
 * IP or cinema id must be passed
 * or loadBanner is used.
 */
public class VideoFullView extends FrameLayout implements IActivityView
{
    private final SurfaceView mSurfaceView;

    private final ImageView mImage;

    private String mIp;

    private boolean mResumeRestart = false;

    ExoPlay mPlayer;

    private String mUrl = "";

    public VideoFullView(Context context)
    {
        this(context, null);
    }

    public VideoFullView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView);
        mImage = new ImageView(context);
        mImage.setBackgroundColor(0xff000000);
        // Added after the surface, so the image is drawn above the video and hides it until
        // onVideoEvent removes it.
        addView(mImage);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mImage.getLayoutParams();
        // Leaves a left gap equal to the collapsed main menu width. Only the image is offset this
        // way, not the video surface.
        lp.leftMargin = MainMenuView.WIDTH_COLLAPSED;

    }

    public VideoFullView setImageUrl(String url)
    {
        if( !TextUtils.isEmpty(url))
        {
            Glide.with(mImage).load(url).into(mImage);
        }
        return this;
    }

    public VideoFullView setCinemaId(String cinemaId)
    {
        // The stream URL is built directly from the id, so playback starts without a lookup. mIp
        // then holds a full URL, which onPause recognises by its http prefix.
        mIp = "https://cinema.example/cinema.m3u8?page=getnewcinema&kinozalid=" + cinemaId;
        onVideoUrlLoaded(mIp);
        return this;
    }

    public VideoFullView setIp(String ip)
    {
        mIp = ip;

        // The lookup answers asynchronously through onVideoUrlLoaded.
        IPTV.get().loadVideoUrlByIp(ip, this::onVideoUrlLoaded);

        return this;
    }

    private boolean isStopped()
    {
        // Only a destroyed Activity counts as stopped; any other type of context never does.
        return getContext() instanceof Activity && ((Activity)getContext()).isDestroyed();
    }

    private void onVideoUrlLoaded(String url)
    {
        // An empty URL, a detached view or a destroyed activity postpones playback.
        // onAttachedToWindow later replays a non-empty stored URL.
        if(TextUtils.isEmpty(url) || !isAttachedToWindow() || isStopped())
        {
            // Remember the url to play it when attached
            mUrl = url;
            return;
        }
        MyLog.log("Play full video: " + url);
        if(mPlayer == null)
        {
            mPlayer = new ExoPlay();
        }
        else
        {
            // A reused player is stopped before the new URL plays, so only one stream runs at a
            // time.
            mPlayer.stop();
        }
        mPlayer.setListener(this::onVideoEvent);
        mPlayer.playUrl(Uri.parse(url), mSurfaceView, 0);
    }

    private void onVideoEvent(int msgId, Object obj1, Object obj2, Object obj3)
    {
        // On event 512 the cover image is hidden and given a 2000 ms fade from opaque to
        // transparent.
        if(msgId == 512)
        {
            mImage.setVisibility(GONE);
            mImage.startAnimation(Anim.CREATOR.duration(2000).alpha(1f, 0));
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if(mPlayer != null)
        {
            mPlayer.stop();
        }
        super.onDetachedFromWindow();
    }

    public VideoFullView loadBanner()
    {
        IPTV.get().loadBannerUrl(this::onBannerLoaded);

        return this;
    }

    private void onBannerLoaded(String url)
    {
        if(isStopped())
        {
            return;
        }
        Glide.with(mImage).load(url)
                .into(mImage);
    }

    public VideoFullView loadNewYear()
    {
        return setIp(IPTV.getData().getNewYearVideo());
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if( !TextUtils.isEmpty(mUrl))
        {
            // Replays after 500 ms, then clears the stored URL so the next attach does not play it
            // again.
            mImage.postDelayed(() ->
            {
                onVideoUrlLoaded(mUrl);
                mUrl = "";
            }, 500);
        }
    }

    @Override
    public void onPause(boolean onPause)
    {
        if(onPause)
        {
            if(mPlayer != null)
            {
                // The player is released, not only stopped, and the flag records that playback
                // must start again on resume.
                mResumeRestart = true;
                mPlayer.stop();
                mPlayer = null;
            }
        }
        else if(mResumeRestart && !TextUtils.isEmpty(mIp))
        {
            mResumeRestart = false;
            // A value starting with http is already a stream URL, as set by setCinemaId, and plays
            // directly. Any other value is looked up again.
            if(mIp.startsWith("http"))
            {
                onVideoUrlLoaded(mIp);
            }
            else
            {
                setIp(mIp);
            }
        }
    }
}
