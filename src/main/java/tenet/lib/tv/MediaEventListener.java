package tenet.lib.tv;

import android.media.MediaPlayer;

import java.io.IOException;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Listeners;

/**
 * Player events. Codes: 1 prepared/started, 2 error (arg1, arg2: MediaPlayer what/extra, a text or
 * an exception), 4 video size (Integer width, height), 8 MediaPlayer info (Integer what, extra),
 * 16 url load started, 32 data source set (Uri), 64 buffering start, 128 buffering end,
 * 256 completed, 512 video shown, 1024 video mode changed, 4096 VLC buffering or paused,
 * 16384 player attached.
 */
public interface MediaEventListener {
    MediaPlayerListeners LISTENERS = new MediaPlayerListeners();

    void onVideoEvent(int event, Object sender, Object arg1, Object arg2);

    /**
     * Sends each event to every registered listener. Installed on a MediaPlayer it turns the
     * player's callbacks into events, with the player as sender.
     */
    class MediaPlayerListeners extends Listeners<MediaEventListener> implements MediaPlayer.OnVideoSizeChangedListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
            MediaPlayer.OnCompletionListener {

        public void sendEvent(int event) {
            notifyListeners(event, null, null, null);
        }

        public void sendEvent(int event, Object arg1, Object arg2) {
            notifyListeners(event, null, arg1, arg2);
        }

        public void notifyListeners(int event, Object sender, Object arg1, Object arg2) {
            for (MediaEventListener l : getList()) {
                l.onVideoEvent(event, sender, arg1, arg2);
            }
        }

        public void setToMediaPlayer(MediaPlayer player) {
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);
            player.setOnCompletionListener(this);
            player.setOnVideoSizeChangedListener(this);
        }

        public void removeFromMediaPlayer(MediaPlayer player) {
            player.setOnPreparedListener(null);
            player.setOnErrorListener(null);
            player.setOnInfoListener(null);
            player.setOnCompletionListener(null);
            player.setOnVideoSizeChangedListener(null);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            notifyListeners(1, mp, null, null);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            notifyListeners(2, mp, what, extra);
            // Handled, so the player does not also report completion.
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            notifyListeners(8, mp, what, extra);
            int event = Func.getInfoEvent(what, extra);
            if (event != 0) notifyListeners(event, mp, null, null);
            return false;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            notifyListeners(256, mp, null, null);
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            notifyListeners(4, mp, width, height);
        }
    }

    class Func {
        /**
         * True for a network failure: MediaPlayer's I/O or timeout error code, or an exception
         * caused by an IOException (e.g. an ExoPlayer source error).
         */
        public static boolean isErrorNetwork(int what, Object extra, Object extra2) {
            for (Object o : new Object[]{extra, extra2}) {
                if (o instanceof Integer) {
                    int code = (Integer) o;
                    if (code == MediaPlayer.MEDIA_ERROR_IO || code == MediaPlayer.MEDIA_ERROR_TIMED_OUT) return true;
                } else if (o instanceof Throwable) {
                    for (Throwable t = (Throwable) o; t != null; t = t.getCause()) {
                        if (t instanceof IOException) return true;
                    }
                }
            }
            return false;
        }

        /**
         * The event a MediaPlayer info code adds: 64 buffering start, 128 buffering end, 512 first
         * video frame; 0 for none.
         */
        public static int getInfoEvent(int what, int extra) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    return 64;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    return 128;
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    return 512;
            }
            return 0;
        }

        public static void logMediaEvent(int event, Object arg1, Object arg2) {
            MyLog.log("Media event " + event + " " + arg1 + " " + arg2);
        }
    }
}
