/*
 * Video view that registers itself as its own prepared and error listener and turns both callbacks
 * into numbered events for one optional MediaEventListener. It sends code 1 when a source is
 * prepared, after which playback starts at once, and code 2 with the two error values on failure;
 * with no listener set, events are dropped.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import tenet.lib.base.MyLog;
import tenet.lib.tv.MediaEventListener;

public class MyVideoView extends VideoView implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private MediaEventListener mMediaEventListener;

    public MyVideoView(Context context) {
        super(context);
        init();
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnPreparedListener(this);
        setOnErrorListener(this);
    }

    public void setUrl(String url) {
        setVideoPath(url);
    }

    public void setOnVideoEvent(MediaEventListener listener) {
        mMediaEventListener = listener;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        MyLog.log("Video error: " + i + "/" + i1);
        sendEvent(2, mediaPlayer, i, i1);
        // Returning true marks the error as handled, so VideoView skips its own error handling.
        return true;
    }

    void sendEvent(int code, MediaPlayer mediaPlayer, Object i, Object i1) {
        if(mMediaEventListener != null) {
            mMediaEventListener.onVideoEvent(code, mediaPlayer, i, i1);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        sendEvent(1, mediaPlayer, null, null);
        start();
    }

}
