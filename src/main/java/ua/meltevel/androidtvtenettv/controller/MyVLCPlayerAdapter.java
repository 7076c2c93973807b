/*
 * Implements the leanback PlayerAdapter on a libVLC MediaPlayer that draws to the surface of a
 * SurfaceHolderGlueHost. onVLCPlayerEvent maps libVLC events to numbered LISTENERS events and glue
 * callbacks. The adapter counts as prepared only once the first positive TimeChanged arrives, and
 * that time becomes the offset subtracted from every reported position. pause() stops the player
 * and keeps the position in mStoppedTime, which getCurrentPosition returns until play() reloads
 * the source. One audio session id, generated once per process, is passed to libVLC so that
 * getAudioSessionId can report it.
 */
package ua.meltevel.androidtvtenettv.controller;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.view.SurfaceHolder;

import androidx.leanback.media.PlaybackGlueHost;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.media.SurfaceHolderGlueHost;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

import tenet.lib.base.MyLog;
import tenet.lib.tv.types.Lang;

import ua.meltevel.androidtvtenettv.App;

public class MyVLCPlayerAdapter extends PlayerAdapter implements SurfaceHolder.Callback, IExtendedPlayer, IVLCVout.OnNewVideoLayoutListener {

    /**
     * Static, so every adapter shares one session id; it is generated on the first construction.
     */
    private static Integer AUDIO_SESSION_ID = null;

    MediaPlayer mMediaPlayer;
    LibVLC mLib;
    private Uri mDataSource;
    private boolean mPrepared = false;
    private boolean mBuffering = false;
    private boolean mSeekable = false;
    /**
     * Set to -1 by setDataSource until the first positive TimeChanged replaces it.
     */
    private long mTimeDelta = 0;
    /**
     * -1 means no stopped position; any non-negative value overrides the live position.
     */
    private long mStoppedTime = -1;
    private boolean mSurfaceDetached = false;

    public MyVLCPlayerAdapter(Context context) {

        super();

        if(AUDIO_SESSION_ID==null) {
            AudioManager am = (AudioManager)App.get().getSystemService(Context.AUDIO_SERVICE);
            AUDIO_SESSION_ID = am.generateAudioSessionId();
        }

        ArrayList<String> options = new ArrayList<>();
        // Options are fixed when LibVLC is created. The session id ties libVLC audio output to the
        // id reported by getAudioSessionId, and verbose logging is added only in debug builds.
        options.add("--network-caching=50");
        options.add("--vout=android-display");
        options.add("--audiotrack-session-id="+ AUDIO_SESSION_ID);
        options.add("--codec=avcodec");

        if(App.isDebug())
            options.add("-vvv");

        mLib = new LibVLC(context, options);
        createMediaPlayer();

    }

    void createMediaPlayer() {
        mMediaPlayer = new MediaPlayer(mLib);
        mMediaPlayer.setEventListener(this::onVLCPlayerEvent);
    }

    @Override
    public void onAttachedToHost(PlaybackGlueHost host) {
        super.onAttachedToHost(host);
        // Only a SurfaceHolderGlueHost supplies a surface; with any other host no video output is
        // attached.
        if(host instanceof SurfaceHolderGlueHost)
            ((SurfaceHolderGlueHost)host).setSurfaceHolderCallback(this);
    }

    @Override
    public void onDetachedFromHost() {
        super.onDetachedFromHost();
    }

    @Override
    public void play() {
        mStoppedTime=-1;
        // When unprepared, such as after pause or an end or error event, play reloads the last
        // source from the start instead of resuming.
        if(mPrepared)
            mMediaPlayer.play();
        else if(mDataSource!=null) {
            setDataSource(mDataSource);
        }
    }

    @Override
    public boolean isPlaying() {
        if(!mPrepared)
            return false;
        return mMediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(long newPosition) {
        long dur = getDuration();
        // With a known duration the seek is given as a fraction, so 30000 of 120000 gives 0.25;
        // otherwise the time is set directly in milliseconds.
        if(dur>0)
            mMediaPlayer.setPosition((float)newPosition/dur);
        else
            mMediaPlayer.setTime(newPosition);
    }

    // stops playback and remembers the position; play() restarts the source
    @Override
    public void pause() {
        if(mPrepared) {
            mStoppedTime = getCurrentPosition();
            mMediaPlayer.stop();
            // Cleared directly rather than through setPrepared, which would also reset
            // mStoppedTime and lose the paused position.
            mPrepared = false;
        }
    }

    @Override
    public void onPrepareStateChanged(boolean prepare) {

    }

    @Override
    public void onPlayCompleted() {

    }

    @Override
    public void onVideoEvent(int event, Object obj1, Object info, Object info2) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        mMediaPlayer.getVLCVout().setVideoSurface(surfaceHolder.getSurface(), surfaceHolder);
        // attachViews registers this adapter to receive onNewVideoLayout.
        mMediaPlayer.getVLCVout().attachViews(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        MyLog.log("Surface changed");
        // i1 and i2 are the new surface width and height.
        mMediaPlayer.getVLCVout().setWindowSize(i1,i2);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        mMediaPlayer.getVLCVout().detachViews();
    }

    private void setPrepared(boolean prepared) {
        mPrepared = prepared;
        if(!prepared) {
            mStoppedTime=-1;
        }
    }

    @Override
    public boolean setDataSource(Uri uri) {

        mTimeDelta = -1;

        Media media = new Media(mLib, uri);
        media.setHWDecoderEnabled(true, false);

        try {
            mDataSource = uri;
            mMediaPlayer.stop();
            mMediaPlayer.play(media);
        } catch (Throwable err) {
            MyLog.err(err);
            return false;
        } finally {
            // The local Media is released in every case once it has been handed to the player.
            media.release();
        }

        // Returns true before the stream is prepared, since readiness arrives later from
        // TimeChanged; it returns false only if stop or play throws.
        setPrepared(false);
        return true;

    }

    @Override
    public void reset() {
        mMediaPlayer.stop();
        mMediaPlayer.setTime(-1);
        setPrepared(false);
    }

    @Override
    public int getAudioSessionId() {
        // Returns 0 only if no adapter has been constructed yet.
        return AUDIO_SESSION_ID==null?0:AUDIO_SESSION_ID;
    }

    @Override
    public void destroy() {
        setPrepared(false);
        mMediaPlayer.release();
        mLib.release();
    }

    private void OnLibVlcLog(String s) {

    }

    private void onVLCPlayerEvent(MediaPlayer.Event event) {
        long time;
        switch (event.type) {
            case MediaPlayer.Event.EncounteredError:
                setPrepared(false);
                LISTENERS.sendEvent(2);
                break;
            case MediaPlayer.Event.EndReached:
                setPrepared(false);
                LISTENERS.sendEvent(256);
                break;
            case MediaPlayer.Event.Buffering:
                // Event 4096 is sent once per buffering run; the next PositionChanged ends the run
                // and sends 128.
                if(!mBuffering)
                    LISTENERS.sendEvent(4096);
                mBuffering = true;
                break;
            case MediaPlayer.Event.Playing:
                MyLog.log("Playing time: "+mMediaPlayer.getTime());
                getCallback().onPlayStateChanged(this);
                break;
            case MediaPlayer.Event.Paused:
                LISTENERS.sendEvent(4096);
                getCallback().onPlayStateChanged(this);
                break;
            case MediaPlayer.Event.TimeChanged:
                time = event.getTimeChanged();
                // the first positive time marks the stream as prepared and becomes the time offset
                if(!mPrepared && time>0) {
                    MyLog.log("Prepare time: "+time);
                    mTimeDelta = time;
                    LISTENERS.sendEvent(1);
                    LISTENERS.sendEvent(512);
                    setPrepared(true);
                    getCallback().onPlayStateChanged(this);
                }

                break;
            case MediaPlayer.Event.PositionChanged:
                if(mBuffering) {
                    mBuffering = false;
                    LISTENERS.sendEvent(128);
                }
                break;
            case MediaPlayer.Event.SeekableChanged:
                MyLog.log("Seekable changed: "+event.getSeekable());
                mSeekable = event.getSeekable();
                break;
            case MediaPlayer.Event.PausableChanged:
                MyLog.log("Pausable changed: "+event.getPausable());
                break;
            default:
                break;
        }
    }

    @Override
    public long getCurrentPosition() {
        if(mStoppedTime>=0) {
            return mStoppedTime;
        }
        long offset = mMediaPlayer.getTime();
        // For example, if the first positive time was 1500 and the player is at 10000, 8500 is
        // returned. An unprepared adapter returns 0, and a stored pause position takes priority
        // over both.
        return mPrepared?offset-mTimeDelta:0;
    }

    @Override
    public long getDuration() {

        if(mPrepared)
            return mMediaPlayer.getLength();
        return 0;
    }

    @Override
    public boolean isPrepared() {
        return mPrepared;
    }

    public boolean isSeekable() {
        // Stays false until libVLC reports a SeekableChanged event.
        return mSeekable;
    }

    @Override
    public void onNewVideoLayout(IVLCVout ivlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        if (sarDen > 0) {
            // Width is corrected by the sample aspect ratio, so 720 with 16/11 gives 1047; a zero
            // denominator leaves it unchanged, and an all-zero size is not reported.
            width = (int)((double) width * sarNum / sarDen);
        }
        if(width==0 && height==0)
            return;
        LISTENERS.sendEvent(4, width, height);
    }

    @Override
    public void setAudioTrack(Lang l) {

    }
}
