/*
 * Simple holder for one URL string.
 */
package tenet.lib.tv.types;

public class UrlResult {
    public String url;
}
