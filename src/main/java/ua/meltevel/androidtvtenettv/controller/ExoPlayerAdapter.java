package ua.meltevel.androidtvtenettv.controller;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;

import androidx.leanback.media.PlaybackGlueHost;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.media.SurfaceHolderGlueHost;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Leanback adapter over the SimpleExoPlayer in player, which the subclass creates and assigns.
 * The subclass also adds this object to the player as its listener, so the state callbacks below
 * reach leanback. The player counts as prepared from its first READY state until it goes IDLE.
 */
public abstract class ExoPlayerAdapter extends PlayerAdapter implements Player.EventListener {
    private static final int PROGRESS_UPDATE_MS = 500;

    SimpleExoPlayer player;
    private boolean mReady = false;
    private final Handler mHandler;
    private final Runnable mProgressUpdate = new Runnable() {
        @Override
        public void run() {
            getCallback().onCurrentPositionChanged(ExoPlayerAdapter.this);
            getCallback().onBufferedPositionChanged(ExoPlayerAdapter.this);
            mHandler.postDelayed(this, PROGRESS_UPDATE_MS);
        }
    };

    public ExoPlayerAdapter(Context context) {
        super();
        mHandler = new Handler(context.getMainLooper());
    }

    /**
     * The video goes to the host's surface. The player is read when the surface comes, so a
     * player set after attaching is the one that gets it.
     */
    @Override
    public void onAttachedToHost(PlaybackGlueHost host) {
        super.onAttachedToHost(host);
        if(host instanceof SurfaceHolderGlueHost)
            ((SurfaceHolderGlueHost)host).setSurfaceHolderCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    player.setVideoSurfaceHolder(holder);
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    player.clearVideoSurfaceHolder(holder);
                }
            });
    }

    @Override
    public void play() {
        player.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        player.setPlayWhenReady(false);
    }

    @Override
    public boolean isPlaying() {
        return mReady && player.getPlayWhenReady();
    }

    @Override
    public boolean isPrepared() {
        return mReady;
    }

    /**
     * -1 while the duration is unknown.
     */
    @Override
    public long getDuration() {
        long duration = player.getDuration();
        return duration == C.TIME_UNSET ? -1 : duration;
    }

    @Override
    public long getBufferedPosition() {
        return player.getBufferedPosition();
    }

    @Override
    public void seekTo(long position) {
        player.seekTo(position);
    }

    @Override
    public void setProgressUpdatingEnabled(boolean enabled) {
        mHandler.removeCallbacks(mProgressUpdate);
        if(enabled)
            mHandler.post(mProgressUpdate);
    }

    /**
     * Buffering and the end of the stream keep the prepared state; only IDLE (stop, error) leaves
     * it.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        boolean ready = state == Player.STATE_READY || (mReady && state != Player.STATE_IDLE);
        if(ready != mReady) {
            mReady = ready;
            getCallback().onPreparedStateChanged(this);
            getCallback().onPlayStateChanged(this);
        }
        if(state == Player.STATE_ENDED)
            getCallback().onPlayCompleted(this);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        getCallback().onPlayStateChanged(this);
    }
}
