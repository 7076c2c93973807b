/*
 * Plays a stream URI on a SurfaceView through one of two back ends, picked from the IPTV player
 * type when playUrl finds no player: ExoVideo wraps a SimpleExoPlayer and MediaVideo wraps an
 * Android MediaPlayer. Both extend IPlay and report through one MediaPlayerListeners set owned by
 * the ExoPlay, which also registers itself on it. Static helpers turn a URI into an ExoPlayer
 * media source by scheme and last path segment. A prepared MediaVideo can be parked in a static
 * slot by saveMediaPlayer and claimed by getPlayerInstance, while saveMedia and restoreMedia keep
 * a URI and position for resuming playback.
 */
package ua.meltevel.androidtvtenettv;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.MediaEventListener;
import tenet.lib.tv.types.PlayerType;

import ua.meltevel.androidtvtenettv.controller.MyHlsPlaylistParser;

public class ExoPlay implements MediaEventListener {
    /**
     * Sent as the User-Agent by the shared HTTP data source factory, which the HLS and progressive
     * sources use.
     */
    private static String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 4.1.1; en-gb; Build/KLP) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30";
    private static DefaultHttpDataSourceFactory dataSourceFactory
            = new DefaultHttpDataSourceFactory(USER_AGENT);
    /**
     * Holds at most one parked MediaVideo, shared by all ExoPlay instances; saveMediaPlayer fills
     * it, and getPlayerInstance or cancelSavedPlayer empties it.
     */
    private static IPlay<?> savedPlay = null;

    /**
     * Filled by saveMedia and consumed once by restoreMedia; the position is in whole seconds.
     */
    private Uri mSavedUri;
    private long mSavedPosSec;

    public static String getLastUrl() {
        if (savedPlay != null && savedPlay.uri != null)
            return savedPlay.uri.toString();
        else return null;
    }

    public ExoPlay setListener(MediaEventListener listener) {
        mListeners.registerListener(listener);
        return this;
    }

    /**
     * Hands the parked raw MediaPlayer to the caller when the item's class matches the class of
     * the item stored at parking time, and empties the slot so the player is given out only once
     * and the caller then owns it; otherwise returns null and leaves the slot as it is.
     */
    public static Object getPlayerInstance(Interfaces.IdNamed item) {
        if (savedPlay != null && item != null && item.getClass() == savedPlay.item.getClass()) {
            Object pl = savedPlay.player;
            savedPlay = null;
            return pl;
        }
        return  null;
    }

    public ExoPlay setSound(boolean on) {
        this.mSound = on;
        return this;
    }

    public static void cancelSavedPlayer() {
        if (savedPlay != null) {
            savedPlay.stop();
            savedPlay = null;
        }
    }

    public void saveMediaPlayer(Interfaces.IdNamed item) {
        // Parks only a prepared MediaVideo while the configured type is VIDEO_VIEW; zeroPlayer
        // unhooks it from this instance, and clearing player keeps later stop or playUrl calls
        // here from releasing it.
        if (player instanceof MediaVideo && IPTV.getData() != null && IPTV.getData().getPlayerType() == PlayerType.VIDEO_VIEW && player.mPrepare) {
            player.item = item;
            player.zeroPlayer();
            savedPlay = player;
            player = null;
        }
    }
    private SurfaceView mSurface;

    public void playUrl(Uri url, SurfaceView surf, int pos) {
        // The back end is chosen only when no player exists; an existing player is stopped and
        // reused as it is.
        if (player == null) {
            if (IPTV.getData().getPlayerType() == PlayerType.EXO)
                player = new ExoVideo(mListeners, mSound);
            else player = new MediaVideo(mListeners, mSound);
        } else stop();
        mSurface = surf;
        // Stored before playing so saveMedia and getLastUrl can read it.
        player.uri = url;
        (player).playUrl(url, surf, pos);
    }

    public void stop() {
        if (player != null)
            player.stop();
    }

    MediaEventListener.MediaPlayerListeners mListeners = new MediaEventListener.MediaPlayerListeners();
    IPlay<?> player;
    private Point mOldSize = new Point(0, 0);
    boolean mSound = true;

    public ExoPlay() {
        mListeners.registerListener(this);
    }

    public static void setPlayerMedia(SimpleExoPlayer player, Uri uri) {
        player.prepare(createMediaSource(uri));
        player.setPlayWhenReady(true);
    }

    /**
     * A udp scheme gives a UDP transport-stream source; otherwise the last path segment decides,
     * so a last segment of index.m3u8 gives HLS even with a query string, and anything else,
     * including a URI with no path, gives a progressive source.
     */
    private static BaseMediaSource createMediaSource(Uri uri) {
        DefaultHttpDataSourceFactory factory = dataSourceFactory;
        String url = uri.getLastPathSegment();
        if (url == null)
            url = "";

        String scheme = uri.getScheme();
        if ("udp".equals(scheme))
            return udpDataSource(uri, factory);

        if (url.endsWith(".m3u8") || url.endsWith(".m3u"))
            return hlsMediaSource(uri, factory);

        return extractMediaSource(uri, factory);
    }

    private static BaseMediaSource udpDataSource(Uri uri, DataSource.Factory factory) {
        // Uses its own UDP data source factory instead of the HTTP one, with a single TsExtractor
        // in single-PMT mode whose TimestampAdjuster starts at zero, so the stream is read as an
        // MPEG transport stream.
        DataSource.Factory dataSourceFactory = () -> new UdpDataSource(3000, 100000);
        ExtractorsFactory udppExtractorsFactory = () -> new TsExtractor[] {
                new TsExtractor(TsExtractor.MODE_SINGLE_PMT, new TimestampAdjuster(0), new DefaultTsPayloadReaderFactory())
        };

        return new ProgressiveMediaSource.Factory(dataSourceFactory, udppExtractorsFactory).createMediaSource(uri);
    }

    private static HlsMediaSource hlsMediaSource(Uri uri, DataSource.Factory factory) {
        // Routes HLS playlists through MyHlsPlaylistParser instead of the library's default
        // parser.
        HlsPlaylistParserFactory playlistParserFactory = new MyHlsParserFactory();
        return new HlsMediaSource.Factory(factory)
                .setPlaylistParserFactory(playlistParserFactory)
                    .createMediaSource(uri);
    }

    private static BaseMediaSource extractMediaSource(Uri uri, DataSource.Factory factory) {
        return new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);
    }

    public void saveMedia() {
        if (player == null) {
            mSavedUri = null;
            mSavedPosSec = 0;
        } else {
            mSavedUri = player.uri;
            // getPos gives milliseconds, truncated here to seconds: 125500 ms is saved as 125,
            // which playUrl turns back into 125000 ms.
            mSavedPosSec = player.getPos() / 1000;
        }
    }

    public boolean restoreMedia(SurfaceView surf) {
        if (mSavedUri != null) {
            // The saved URI is cleared after one restore, so a second call returns false until
            // saveMedia runs again.
            playUrl(mSavedUri, surf, (int) mSavedPosSec);
            mSavedUri = null;
            return true;
        }

        return false;
    }

    public static SimpleExoPlayer createExoPlayer(Context context) {
        return new SimpleExoPlayer.Builder(context)
                .build();
    }

    /**
     * ExoPlay registers itself in the constructor but ignores every event.
     */
    @Override
    public void onVideoEvent(int ev, Object arg1, Object arg2, Object arg3) {
    }

    /**
     * Shared back-end state: mPrepare is true only while the stream is prepared, item is set when
     * the player is parked, and mListeners is the owner's set used to report events.
     */
    public abstract static class IPlay<PLAYER> {
        Uri uri;
        boolean mPrepare = false;
        Interfaces.IdNamed item;

        PLAYER player;
        final MediaEventListener.MediaPlayerListeners mListeners;
        boolean mSound;

        IPlay(MediaEventListener.MediaPlayerListeners ls, boolean sound) {
            mListeners = ls;
            mSound = sound;
        }

        /**
         * Subclasses clear their own player hooks first and then call this to leave the owner's
         * listener set.
         */
        void zeroPlayer() {
            if (this instanceof MediaEventListener)
                mListeners.unregisterListener((MediaEventListener) this);
        }

        abstract void playUrl(Uri url, SurfaceView surf, int pos);

        abstract long getPos();

        abstract void stop();
    }

    public static class MyHlsParserFactory implements HlsPlaylistParserFactory {

        @Override
        public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser() {
            return new MyHlsPlaylistParser();
        }

        @Override
        public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser(HlsMasterPlaylist masterPlaylist, HlsMediaPlaylist previousMediaPlaylist) {
            return new MyHlsPlaylistParser(masterPlaylist, previousMediaPlaylist);
        }
    }

    /**
     * Prepares asynchronously; the prepared event, arriving through the listener set it joins in
     * its constructor, starts playback and the pending seek.
     */
    static class MediaVideo extends IPlay<MediaPlayer> implements MediaEventListener {
        private long mStartTime = 0;

        MediaVideo(MediaEventListener.MediaPlayerListeners ls, boolean sound) {
            super(ls, sound);
            ls.registerListener(this);
        }

        /**
         * Unhooks the surface and callbacks but leaves the MediaPlayer unreleased, so
         * getPlayerInstance can hand it out prepared.
         */
        @Override
        void zeroPlayer() {
            player.setDisplay(null);
            mListeners.removeFromMediaPlayer(player);
            super.zeroPlayer();
        }

        @Override
        void stop() {
            mPrepare = false;
            if (player != null) {
                player.setDisplay(null);
                player.release();
                player = null;
            }
        }

        @Override
        long getPos() {
            return mPrepare && player != null ? player.getCurrentPosition() : 0;
        }

        @Override
        void playUrl(Uri url, SurfaceView surf, int pos) {
            mPrepare = false;
            // stop releases and nulls any current MediaPlayer, so every call builds a fresh one
            // and hooks the listener set to it.
            stop();
            if (player == null) {
                player = new MediaPlayer();
                player.setDisplay(surf.getHolder());
                mListeners.setToMediaPlayer(player);
            }

            // Seconds to milliseconds: pos 90 gives a 90000 ms seek once prepared.
            mStartTime = ((long) pos) * 1000;
            if (!mSound)
                player.setVolume(0, 0);

            // Failures are only logged; no event is sent, so mPrepare stays false.
            try {
                player.setDataSource(App.get(), url);
                player.prepareAsync();
            } catch (Throwable err) {
                MyLog.err(err);
            }
        }

        @Override
        public void onVideoEvent(int ev, Object arg1, Object arg2, Object arg3) {
            // 1: player prepared, start playback and seek to the saved position
            if (ev == 1) {
                if (player == null)
                    mPrepare = false;
                else {
                    mPrepare = true;
                    player.start();
                    if (mStartTime > 0) {
                        // Clearing mStartTime keeps a later prepared event from seeking again.
                        player.seekTo((int) mStartTime);
                        mStartTime = 0;
                    }
                }
            } else if (ev == 2 || ev == 256) {
                // Events 2 and 256 mark the player as not prepared, so getPos returns 0.
                mPrepare = false;
            }
        }
    }

    /**
     * The SimpleExoPlayer is created on the first playUrl after each stop() and released by stop(),
     * so its event listener is added once per player.
     */
    static class ExoVideo extends IPlay<SimpleExoPlayer> {
        /**
         * Kept so zeroPlayer can remove it from the player.
         */
        private Player.EventListener mEvListener;
        private long mStartMs = 0;

        ExoVideo(MediaEventListener.MediaPlayerListeners listen, boolean sound) {
            super(listen, sound);
        }

        /**
         * Releases the player; the next playUrl creates a new one.
         */
        @Override
        void stop() {
            mPrepare = false;
            if (player != null) {
                player.release();
                player = null;
                mEvListener = null;
            }
        }

        @Override
        long getPos() {
            // Returns 0 until the listener has seen READY, so saveMedia stores 0 for a stream
            // still loading.
            return player == null || !mPrepare ? 0 : player.getCurrentPosition();
        }

        @Override
        void zeroPlayer() {
            if (mEvListener != null && player != null) {
                player.removeListener(mEvListener);
                mEvListener = null;
            }
            super.zeroPlayer();
        }

        /**
         * Precondition: playUrl has created the player; the position is in milliseconds.
         */
        void seekTo(long msec) {
            player.seekTo(msec);
        }

        @Override
        void playUrl(Uri url, SurfaceView surf, int pos) {
            mPrepare = false;
            mStartMs = ((long) pos) * 1000;
            if (player == null) {
                player = createExoPlayer(App.get());
                mEvListener = createEventListener();
                player.addListener(mEvListener);

            } else {
                // A reused player is stopped with a reset before new media is set.
                player.stop(true);
            }

            player.setVideoSurfaceView(surf);
            player.setVolume(mSound ? 1 : 0);
            setPlayerMedia(player, url);
        }

        Player.EventListener createEventListener() {
            return new Player.EventListener() {

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    MyLog.err(error);
                    // Errors go out as event code 2, the code MediaVideo treats as not prepared.
                    mListeners.sendEvent(2, error, null);
                }

                @Override
                public void onPlayerStateChanged(boolean ready, int state) {
                    // IDLE clears mPrepare so the next READY reports again.
                    if (state == Player.STATE_IDLE) {
                        mPrepare = false;
                    }

                    if (player == null)
                        return;

                    if (state == Player.STATE_READY) {
                        // Unseekable streams, such as live ones, drop the pending start position.
                        if (!player.isCurrentWindowSeekable()) {
                            mStartMs = 0;
                        }
                        if (mStartMs > 0) {
                            // A start at or past the end is pulled to the middle: 7200000 ms into
                            // a 3600000 ms item seeks to 1800000 ms.
                            if (mStartMs >= player.getDuration()) {
                                mStartMs = player.getDuration() / 2;
                            }
                            player.seekTo(mStartMs);
                            mStartMs = 0;
                        } else if (!mPrepare) {
                            mPrepare = true;
                            mListeners.sendEvent(1);
                            mListeners.sendEvent(512);
                        }
                    }
                }
            };
        }
    }
}
