/*
 * Extends leanback's MediaPlayerAdapter and guards state queries with its own mPrepared flag.
 * Player info, errors and completion are reported as numbered events through sendEvent, which logs
 * each one and notifies LISTENERS together with the current MediaPlayer. The adapter also listens
 * on that bus: onVideoEvent forwards size events to the glue callback and clears mPrepared on
 * event 2. setMediaPlayer can swap in an already playing MediaPlayer by writing the superclass's
 * private fields through reflection.
 */
package ua.meltevel.androidtvtenettv.controller;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import androidx.leanback.media.MediaPlayerAdapter;
import androidx.leanback.media.PlaybackGlueHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.MyLog;
import tenet.lib.tv.MediaEventListener;
import tenet.lib.tv.types.Lang;

public class MyMediaPlayerAdapter extends MediaPlayerAdapter implements IExtendedPlayer {
    private boolean mPrepared = false;
    /**
     * Info code 805 is reported as error event 2 instead of as an info event.
     */
    private static final int ERR_VIDEO_NOT_PLAYING = 805;

    public MyMediaPlayerAdapter(Context context) {
        super(context);
        LISTENERS.registerListener(this);
    }

    boolean setMediaPlayer(MediaPlayer mediaPlayer) {
        if(mediaPlayer==null)
            return false;

        try {
            // Null or zero-sized players are refused before any field is written; a reflection
            // failure, such as a missing field, also returns false.
            if(mediaPlayer.getVideoWidth()==0 || mediaPlayer.getVideoHeight()==0) {
                return false;
            }

            MediaPlayer prev = getMediaPlayer();

            // swap the adapter's private player and mark it initialized
            Field field = MediaPlayerAdapter.class.getDeclaredField("mPlayer");
            field.setAccessible(true);

            field.set(this, mediaPlayer);

            field = MediaPlayerAdapter.class.getDeclaredField("mInitialized");
            field.setAccessible(true);
            field.set(this, true);

            if(prev!=null) {
                // Detaches the previous player from its SurfaceHolder once the new one is
                // installed.
                prev.setDisplay(null);
            }

            mPrepared = true;
            // Size changes of the swapped-in player go to LISTENERS, just as for a player loaded
            // by setDataSource.
            mediaPlayer.setOnVideoSizeChangedListener(LISTENERS);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void setLoad() {
        sendEvent(16, null, null);
    }

    @Override
    public boolean setDataSource(Uri uri) {
        mPrepared = false;
        MyLog.log("Play video: "+uri.toString());
        sendEvent(32, uri,null);
        // mPrepared was just cleared, but isPrepared comes from the superclass, so a prepared
        // previous source is reset first; a failing reset is only logged.
        if(isPrepared()) {
            try {
                reset();
            }catch (Throwable e) {
                MyLog.err(e);
            }
        }

        boolean b;
        try {
            b = super.setDataSource(uri);
        }
        catch (Throwable e) {
            MyLog.err(e);
            // A superclass failure is reported as error event 2 with -1004 in both slots, and
            // false is returned without attaching the size listener.
            sendEvent(2,-1004,-1004);
            return false;
        }

        // The size listener is attached to whatever player the superclass holds after loading the
        // source.
        getMediaPlayer().setOnVideoSizeChangedListener(LISTENERS);
        return b;
    }

    @Override
    public void onAttachedToHost(PlaybackGlueHost host) {
        super.onAttachedToHost(host);
    }

    @Override
    public void onDetachedFromHost() {
        getMediaPlayer().setOnVideoSizeChangedListener(null);
        super.onDetachedFromHost();
    }

    public void stop() {
        getMediaPlayer().stop();
    }

    @Override
    protected boolean onInfo(int what, int extra) {
        if(what==ERR_VIDEO_NOT_PLAYING) {
            sendEvent(2, ERR_VIDEO_NOT_PLAYING, ERR_VIDEO_NOT_PLAYING);
        }
        else
            sendEvent(8, what, extra);

        // Besides the error or info event above, getInfoEvent may map the pair to a further event
        // code; zero means no extra event.
        int ret = MediaEventListener.Func.getInfoEvent(what, extra);

        if(ret!=0)
            sendEvent(ret,null,null);

        return super.onInfo(what, extra);
    }

    @Override
    public void onPrepareStateChanged(boolean prepare) {
        // mPrepared follows the superclass state here, and event 1 is sent before play(), so
        // listeners see readiness first.
        mPrepared = isPrepared();
        if(isPrepared()) {
            sendEvent(1, null, null);
            MyLog.log("Play from prepare, playing state is = "+isPlaying()+" play="+prepare);
            if(prepare) {
                play();
            }
        }
    }

    @Override
    public void reset() {
        mPrepared = false;
        try {
            super.reset();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        mPrepared = false;
        try {
            getMediaPlayer().release();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Lang> getAudioTracks() {
        // Returns null rather than an empty list before preparation; each audio track's language
        // is both id and name.
        if(!isPrepared())
            return null;
        MediaPlayer.TrackInfo info[] = getMediaPlayer().getTrackInfo();
        List<Lang> list = new ArrayList<>();
        for(MediaPlayer.TrackInfo i : info) {
             if(i.getTrackType()== MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                 list.add(new Lang().setIdAndName(i.getLanguage(), i.getLanguage()));
             }
        }
        return list;
    }

    @Override
    public void setAudioTrack(Lang l) {
        MediaPlayer.TrackInfo info[] = getMediaPlayer().getTrackInfo();
        // Selects the first audio track whose language equals l.name; the index is over all tracks,
        // not only audio. With no match, nothing changes.
        for(int i=0; i<info.length; i++) {
            if(info[i].getTrackType()== MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO
                    && l.name.equals(info[i].getLanguage())) {
                getMediaPlayer().selectTrack(i);
                return;
            }
        }
    }

    @Override
    public boolean isPlaying() {
        // Reports false while unprepared and also when the superclass call throws, which
        // MediaPlayer does in some of its states.
        if(!mPrepared) {
            return false;
        }

        try {
            return super.isPlaying();
        } catch (Throwable e) {
            MyLog.err(e);
        }

        return false;
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    protected boolean onError(int what, int extra) {
        // The superclass handles the error first; its return value is passed on after logging and
        // sending event 2 with the raw what and extra codes.
        boolean ret = super.onError(what, extra);
        MyLog.d("MediaPlayer error",what+" "+extra);
        sendEvent(2, what, extra);
        return ret;
    }

    public void sendEvent(int evt, Object obj1, Object obj2) {
        MediaEventListener.Func.logMediaEvent(evt, obj1, obj2);
        LISTENERS.notifyListeners(evt, getMediaPlayer(), obj1, obj2);
    }

    @Override
    public void onVideoEvent(int event, Object obj1, Object info, Object info2) {
        MyLog.d("onVideoEvent",event+" "+info+" "+info2);
        switch (event) {
            case 4:
                getCallback().onVideoSizeChanged(this, (int)info, (int)info2);
                break;
            case 2:
                // Error event 2 marks this adapter unprepared, so duration and position then read
                // 0.
                mPrepared = false;
        }
    }

    @Override
    public long getDuration() {
        if(!mPrepared)
            return 0;
        return super.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        if(!mPrepared)
            return 0;
        return super.getCurrentPosition();
    }

    @Override
    public int getAudioSessionId() {
        return getMediaPlayer().getAudioSessionId();
    }

    @Override
    public void onPlayCompleted() {
        mPrepared = false;
        sendEvent(256, null, null);
    }
}
