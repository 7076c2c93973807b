/*
 * Playback engines, each with a display id used as both name and id, and a numeric code for the
 * server.
 */
package tenet.lib.tv.types;

import tenet.lib.base.Interfaces;

/**
 * Media engine
 */
public enum PlayerType implements Interfaces.IdNamed {
    VLC("VLC", 1), EXO("Exo", 2), VIDEO_VIEW("VideoView", 0);

    private final String id;
    public final int serverId;

    PlayerType(String id, int val) {
        this.id = id;
        serverId = val;
    }

    @Override
    public CharSequence getName() {
        return id;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * VIDEO_VIEW gives "VV", EXO gives "EXO", and VLC keeps its id "VLC".
     */
    public String getShortString() {
        if (this == VIDEO_VIEW) return "VV";
        else if (this == EXO) return "EXO";
        return getId();
    }
}
