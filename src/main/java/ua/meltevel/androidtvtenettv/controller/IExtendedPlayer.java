/*
 * Player contract on top of MediaEventListener: set a Uri source, choose audio tracks, report
 * prepare and completion, reset or destroy; the track list defaults to null.
 */
package ua.meltevel.androidtvtenettv.controller;

import android.net.Uri;

import java.util.List;

import tenet.lib.tv.MediaEventListener;
import tenet.lib.tv.types.Lang;

public interface IExtendedPlayer extends MediaEventListener {

    void setAudioTrack(Lang lang);

    default List<Lang> getAudioTracks() {
        return null;
    }

    boolean setDataSource(Uri uri);

    void destroy();

    void reset();

    void onPrepareStateChanged(boolean prepared);

    void onPlayCompleted();

    int getAudioSessionId();
}
