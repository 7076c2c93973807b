/*
 * Lazily created singleton that connects the app's player to a Cast receiver through the shared
 * CastContext and MediaRouter. The first get() registers it as the session listener and builds the
 * route selector; if that fails, the selector stays null and the route button is hidden. When a
 * session starts, or playRemote finds one, playUrl builds a MediaInfo from the IRemoteMedia source
 * and loads it with autoplay. If the same client is still buffering, the current route is
 * unselected and remembered instead. onSessionEnded then posts MSG_RESTART, and handleMessage
 * reselects that route.
 */
package ua.meltevel.androidtvtenettv;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.util.List;
import java.util.concurrent.TimeUnit;

import tenet.lib.base.MyLog;

/**
 * Handler is built with its no-argument constructor, so messages run on the Looper of the thread
 * whose first get() call constructs the instance.
 */
public class Chromecast extends Handler implements OptionsProvider, SessionManagerListener<CastSession> {
    private static Chromecast INST;
    private static final String APP_ID = "CC1AD845";
    private static final int MSG_RESTART = 1000;

    /**
     * 20 seconds gives 20000 milliseconds; handleMessage compares msg.what against this value.
     */
    private static int MAX_BUFFERING_MS = (int) TimeUnit.SECONDS.toMillis(20);
    private MediaRouteSelector mSelector;
    private RemoteMediaClient mClient;
    private IRemoteMedia mRemoteMedia;
    /**
     * Route unselected by playAfterRestart; onSessionEnded consumes it to schedule a reselect,
     * then clears it.
     */
    private MediaRouter.RouteInfo mRestartRoute;
    private boolean mInited = false;

    private RemoteMediaClient.Callback mRemoteClientCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            super.onStatusUpdated();
        }
    };

    /**
     * mInited is set even when init caught an exception, so a failed init is never retried and
     * mSelector stays null for the process lifetime.
     */
    public static Chromecast get() {
        if (INST == null)
            INST = new Chromecast();
        if (!INST.mInited) {
            INST.init();
            INST.mInited = true;
        }
        return INST;
    }


    private void init() {
        try {
            CastContext mCastContext = CastContext.getSharedInstance(App.get());
            SessionManager mSessionManager = mCastContext.getSessionManager();
            mSessionManager.addSessionManagerListener(this, CastSession.class);
            mSelector = createSelector();
        } catch (Throwable th) {
            mSelector = null;
            MyLog.err(th);
        }
    }

    /**
     * True only while a client reference is held: set in playUrl and playRemote, cleared in
     * onSessionEnding.
     */
    public boolean isConnected() {
        return mClient != null;
    }


    private MediaRouteSelector createSelector() {
        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        builder.addControlCategory("com.google.android.gms.cast.CATEGORY_CAST");
        builder.addControlCategory(
                MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        return builder.build();
    }

    public void setRemoteMedia(IRemoteMedia remote) {
        mRemoteMedia = remote;
    }

    /**
     * With no selector (init failed) the button is hidden rather than left without routes.
     */
    public void setupMediaButton(MediaRouteButton button) {
        if (mSelector == null) {
            button.setVisibility(View.GONE);
        } else {
            CastButtonFactory.setUpMediaRouteButton(App.get(), button);
            button.setRouteSelector(mSelector);
        }
    }

    /**
     * Returns false only for a null client; both the restart path and a normal load return true.
     */
    private boolean playUrl(RemoteMediaClient remote) {
        if (remote == null) {
            MyLog.log("Bad session, can't play url");
            return false;
        }
        if (mClient != null) {
            // Same client again: a normal reload unless the receiver is still buffering, in which
            // case the route is restarted instead of loading.
            if (mClient == remote) {
                MyLog.log("Player not changed, state: " + getPlayerState());
                // Same player stuck buffering: drop the route so it can be reselected
                if (getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING) {
                    playAfterRestart();
                    return true;
                }
            } else {
                // A different client replaces the old one, so the callback is moved off the old
                // client before switching.
                mClient.unregisterCallback(mRemoteClientCallback);
            }
        }

        mClient = remote;
        mClient.registerCallback(mRemoteClientCallback);

        MediaInfo mediaInfo;
        // Requires setRemoteMedia to have been called first; every field of the MediaInfo comes
        // from that source.
        String url = mRemoteMedia.getRemoteUrl();
        long dur = mRemoteMedia.getRemoteDuration();
        String image = mRemoteMedia.getRemoteImageUrl();
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, mRemoteMedia.getRemoteTitle());
        metadata.putString(MediaMetadata.KEY_SUBTITLE, mRemoteMedia.getRemoteSubtitle());
        if (!TextUtils.isEmpty(image)) {
            WebImage im = new WebImage(Uri.parse(image));
            metadata.addImage(im);
        }
        MediaInfo.Builder builder = new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata);
        // Duration is set only when positive; for example 0 leaves the stream duration unset.
        if (dur > 0)
            builder.setStreamDuration(dur);
        mediaInfo = builder.build();
        // Playback starts at the source's current position, so the receiver continues from where
        // local playback was.
        MediaLoadOptions options = new MediaLoadOptions.Builder()
                .setPlayPosition(mRemoteMedia.getRemotePositionMs())
                .setAutoplay(true)
                .build();
        mClient.load(mediaInfo, options);
        return true;
    }

    /**
     * doStop returns null for a default or Bluetooth route, and then no restart follows in
     * onSessionEnded.
     */
    private void playAfterRestart() {
        mRestartRoute = doStop();
    }

    /**
     * Without a held client, it falls back to the CastContext's current session; with no session
     * or no client, nothing is played.
     */
    public void playRemote() {
        if (isConnected()) {
            playUrl(mClient);
            return;
        }
        try {
            CastContext mCastContext = CastContext.getSharedInstance(App.get());
            SessionManager mSessionManager = mCastContext.getSessionManager();
            CastSession session = mSessionManager.getCurrentCastSession();
            RemoteMediaClient client = session == null ? null : session.getRemoteMediaClient();
            if (session != null && client != null) {
                mClient = client;
                playUrl(client);
            }
        } catch (Throwable e) {
            MyLog.err(e);
        }
    }

    /**
     * Returns false when no client is held, so the caller can handle play or pause locally.
     */
    public boolean playPause() {
        if (isConnected()) {
            mClient.togglePlayback();
            return true;
        }
        return false;
    }


    /**
     * After seeking, the receiver resumes playing; false means there is no client.
     */
    public boolean seek(long positionMs) {
        if (isConnected()) {
            MediaSeekOptions options = new MediaSeekOptions.Builder()
                    .setPosition(positionMs)
                    .setResumeState(MediaSeekOptions.RESUME_STATE_PLAY)
                    .build();
            mClient.seek(options);
            return true;
        }
        return false;
    }

    @Override
    public void onSessionStarting(CastSession session) {
        MyLog.log("onSessionStarting " + session.getSessionId());
    }

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        MyLog.log("onSessionStarted " + session.getSessionId());
        // Each newly started session loads the current media right away.
        playUrl(session.getRemoteMediaClient());
    }

    @Override
    public void onSessionStartFailed(CastSession session, int error) {
        MyLog.log("onSessionStartFailed " + session.getSessionId() + " reason " + error);
    }

    @Override
    public void onSessionEnding(CastSession session) {
        MyLog.log("Session ending: " + session.getSessionId());
        // Dropping the client here makes isConnected false before the session has fully ended.
        if (mClient != null)
            mClient.unregisterCallback(mRemoteClientCallback);
        mClient = null;
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int error) {
    }

    @Override
    public void onSessionSuspended(CastSession session, int reason) {
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
        String msg = "OnSessionEnded";
        // Only an end caused by playAfterRestart has a stored route. Pending restarts are removed
        // first so only one reselect runs, 500 ms later. The field is cleared so later session
        // ends do not reselect.
        if (mRestartRoute != null) {
            msg += ", restart route: " + mRestartRoute.getName();
            removeMessages(MSG_RESTART);
            sendMessageDelayed(Message.obtain(this, MSG_RESTART, mRestartRoute), 500);
            mRestartRoute = null;
        }
        MyLog.log(msg);
    }

    @Override
    public CastOptions getCastOptions(Context context) {
        // The receiver application id is the only option set.
        CastOptions castOptions = new CastOptions.Builder()
                .setReceiverApplicationId(APP_ID)
                .build();
        return castOptions;
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No session providers beyond Cast's own.
        return null;
    }


    private int getPlayerState() {
        // Reports UNKNOWN when no client is held, so the buffering checks fail rather than throw.
        return mClient == null ? MediaStatus.PLAYER_STATE_UNKNOWN : mClient.getPlayerState();
    }


    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // When still buffering at the time this message runs, the route is stopped without storing
        // it, so no restart follows.
        if (msg.what == MAX_BUFFERING_MS) {
            if (getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING) {
                MyLog.log("Buffering too long, stopping");
                doStop();
            }
            return;
        }
        if (msg.what == MSG_RESTART) {
            // The route stored by onSessionEnded is selected again, which starts a new session
            // and, through onSessionStarted, a new load.
            MediaRouter.RouteInfo route = (MediaRouter.RouteInfo) msg.obj;
            route.select();
            return;
        }
    }

    private MediaRouter.RouteInfo doStop() {
        MediaRouter router = MediaRouter.getInstance(App.get());
        MediaRouter.RouteInfo route = router.getSelectedRoute();
        // The default route and Bluetooth routes are not Cast sessions, so they are neither
        // unselected nor returned.
        if (route.isDefaultOrBluetooth()) {
            return null;
        }
        router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        return route;
    }

    /**
     * Source of the media sent to the receiver; duration and position are in milliseconds, as
     * passed to setStreamDuration and setPlayPosition.
     */
    public interface IRemoteMedia {
        long getRemoteDuration();

        long getRemotePositionMs();

        String getRemoteTitle();

        String getRemoteSubtitle();

        String getRemoteUrl();

        String getRemoteImageUrl();
    }
}
