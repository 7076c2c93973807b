/*
 * Adapts a SimpleExoPlayer to the leanback player glue and turns ExoPlayer callbacks into numbered
 * events on the shared LISTENERS bus. onVideoEvent takes events back from that bus. mPrepared
 * makes the readiness announcement fire once per source: setDataSource, completion and errors
 * clear it, and the first STATE_READY sets it, unless setPlayer marked an external player as
 * already prepared. Position is reported relative to the current period. Audio tracks are listed
 * and chosen by language through the track groups and the DefaultTrackSelector.
 */
package ua.meltevel.androidtvtenettv.controller;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.leanback.media.PlaybackGlueHost;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.EventLogger;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.MyLog;
import tenet.lib.tv.types.Lang;

import ua.meltevel.androidtvtenettv.ExoPlay;

public class MyExoPlayerAdapter extends ExoPlayerAdapter implements IExtendedPlayer , Player.EventListener, AudioListener {
    private boolean mPrepared = false;
    private boolean mExternalPlayer = false;
    /**
     * One Period instance is reused, so each position query fills it instead of allocating a new
     * one.
     */
    private Timeline.Period mPeriod = new Timeline.Period();

    public MyExoPlayerAdapter(Context context) {
        super(context);
        // The player created here is internal (external is false), so readiness waits for
        // STATE_READY; registering with LISTENERS is what lets onVideoEvent receive events.
        setPlayer(ExoPlay.createExoPlayer(context), false);
        LISTENERS.registerListener(this);
    }

    @Override
    public void onAttachedToHost(PlaybackGlueHost host) {
        super.onAttachedToHost(host);
    }

    public void setPlayer(SimpleExoPlayer play, boolean external) {
        // Listeners are added only when the instance differs, so passing the same player again
        // does not register this adapter twice.
        if(play!=player) {
            player = play;
            player.addAnalyticsListener(new EventLogger(null));
            player.addListener(this);
            player.addAudioListener(this);
        }

        // An external player counts as already prepared, so onPlayerStateChanged does not announce
        // readiness for it again.
        if(external)
            mPrepared = true;
        mExternalPlayer = external;
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        LISTENERS.sendEvent(16384);
    }

    private long getTimeFromTimeline() {
        long now = player.getCurrentPosition();
        final Timeline timeline = player.getCurrentTimeline();
        if (!timeline.isEmpty()) {
            final Timeline.Period period =
                    timeline.getPeriod(player.getCurrentPeriodIndex(), mPeriod);
            // Subtracting the period's offset in its window gives the position within the period;
            // for example, position 2000 with an offset of -5000 returns 7000.
            now -= period.getPositionInWindowMs();
        }
        return now;
    }

    @Override
    public long getCurrentPosition() {
        return getTimeFromTimeline();
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioComponent().getAudioSessionId();
    }

    @Override
    public boolean setDataSource(Uri uri) {
        mPrepared = false;
        MyLog.log("Play video: "+uri.toString());
        LISTENERS.sendEvent(32, uri,null);
        if(isPrepared()) {
            reset();
        }
        ExoPlay.setPlayerMedia(player, uri);
        return false;
    }

    @Override
    public void reset() {
        player.stop(true);
    }

    @Override
    public void onPrepareStateChanged(boolean prepare) {
        if(isPrepared()) {
            MyLog.log("Play from prepare, playing state is = "+isPlaying()+" play="+prepare);
            if(prepare) {
                play();
            }
            // For an external player, the current play-when-ready flag and state are fed into
            // onPlayerStateChanged, so the readiness branch runs if mPrepared has been cleared
            // since.
            if(mExternalPlayer) {
                onPlayerStateChanged(player.getPlayWhenReady(), player.getPlaybackState());
            }
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if(playbackState==Player.STATE_READY && !mPrepared) {
            int width=0, height=0;
            Format format = player.getVideoFormat();

            if(format!=null) {
                width = format.width;
                height = format.height;
                // Width is scaled by the pixel aspect ratio and truncated on assignment, so 720
                // with a ratio of 1.42 becomes 1022; with no video format the event carries 0 and
                // 0.
                if(format.pixelWidthHeightRatio>0)
                    width *= format.pixelWidthHeightRatio;
            }
            mPrepared=true;
            LISTENERS.sendEvent(4, width, height);
            LISTENERS.sendEvent(1);
            LISTENERS.sendEvent(512);
        }
    }

    @Override
    public void destroy() {
        player.release();
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void onVideoEvent(int event, Object obj1, Object info, Object info2) {
        // Event 4 carries width and height as ints, the same pair onPlayerStateChanged sends, and
        // passes them on to the glue callback.
        if(event==4)
            getCallback().onVideoSizeChanged(this, (int)info, (int)info2);
    }

    @Override
    public void onPlayCompleted() {
        reset();
        mPrepared = false;
        LISTENERS.sendEvent(256, null, null);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        mPrepared = false;
        MyLog.err(error);
        LISTENERS.sendEvent(2, error.toString(), null);
    }

    @Override
    public List<Lang> getAudioTracks() {
        TrackGroupArray groups = player.getCurrentTrackGroups();
        List<Lang> langs = new ArrayList<>();
        for(int i=0; i<groups.length; i++) {
            TrackGroup g = groups.get(i);

            if(g.length<1)
                continue;

            // Only the first format of each group decides whether the group is audio. Groups whose
            // mime type is empty or does not start with "audio" are skipped, and the language,
            // which may be null, serves as both id and name.
            Format format = g.getFormat(0);

            if(TextUtils.isEmpty(format.sampleMimeType) || !format.sampleMimeType.startsWith("audio"))
                continue;

            langs.add(new Lang().setIdAndName(format.language, format.language));
        }
        return langs;
    }

    @Override
    public void setAudioTrack(Lang l) {
        // The cast requires the player to use a DefaultTrackSelector; a null name clears the
        // preferred audio language.
        DefaultTrackSelector tracks = (DefaultTrackSelector) player.getTrackSelector();

        tracks.setParameters(
                tracks.getParameters()
                        .buildUpon()
                        .setPreferredAudioLanguage(l.name == null ? null : l.name.toString()));
    }
}
