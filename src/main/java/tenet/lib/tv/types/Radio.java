/*
 * A radio station whose number and stream URL are set through chained setters. Its image URL is
 * built by IPTV from the station object itself.
 */
package tenet.lib.tv.types;

import tenet.lib.base.types.BaseIdNamed;
import tenet.lib.tv.IPTV;

/**
 * Radio station
 */
public class Radio extends BaseIdNamed<Radio> {
    private String number;
    private String url;

    public String getUrl() {
        return url;
    }

    public Radio setUrl(String url) {
        this.url = url;
        return this;
    }

    public Radio setNumber(String number) {
        this.number = number;
        return this;
    }

    public String getNumber() {
        return number;
    }

    public String getImageUrl() {
        return IPTV.getUrlRadioImage(this);
    }
}
