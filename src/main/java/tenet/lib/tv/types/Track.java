/*
 * An audio track built from a code of three colon-separated parts: channel id, language id and
 * pid. fromString returns null if the part count differs or the channel or language is unknown.
 * Otherwise it registers the new track on its channel.
 */
package tenet.lib.tv.types;

import java.util.List;

import tenet.lib.base.types.BaseIdNamed;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTVData;

public class Track extends BaseIdNamed<Track> {
    public Lang lang;
    public String channelId;
    public int pid = 0;

    public static Track fromString(String code, List<Lang> knownLang, IPTVData iptvData) {
        final String[] parts = code.split(":");
        if (parts.length != 3) return null;
        final String chId = parts[0], langId = parts[1], pid = parts[2];
        Channel ch = iptvData.getChannelById(chId);
        Lang lang = Utils.itemById(langId, knownLang);
        if (ch == null || lang == null) return null;
        final Track track = new Track().setIdAndName(code, lang.name);
        track.lang = lang;
        track.channelId = chId;
        // Integer.decode accepts decimal as well as 0x-prefixed hex.
        track.pid = Integer.decode(pid);
        ch.addTrack(track);
        return track;
    }
}
