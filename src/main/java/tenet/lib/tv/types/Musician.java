/*
 * A named musician whose image URL is built by IPTV from its data.
 */
package tenet.lib.tv.types;

import tenet.lib.base.types.BaseIdNamed;
import tenet.lib.tv.IPTV;

public class Musician extends BaseIdNamed<Musician> {

    public String getImageUrl() {
        return IPTV.getUrlMusicianImage(this);
    }
}
