/*
 * Holds the settings for a scrolling message and its HTML window. The getters read missing
 * interval values as 0.
 */
package tenet.lib.tv.types;

public class Marquee {

    public Integer restart_interval;
    public Integer shows_seconds;
    public String message;
    public String base_url;
    public String window_html;
    public int seconds;
    public int sessionlife;

    /**
     * transient, so serializers skip this per-session flag.
     */
    public transient boolean wasShown = false;

    public int getRestartInterval() {
        return restart_interval == null ? 0 : restart_interval;
    }

    public int getShowSeconds() {
        return shows_seconds == null ? 0 : shows_seconds;
    }
}
