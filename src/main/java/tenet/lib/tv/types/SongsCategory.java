/*
 * Category of songs; it is never treated as favourites.
 */
package tenet.lib.tv.types;

public class SongsCategory extends BaseCategory<Song, SongsCategory> {
    @Override
    public boolean isFavourite() {
        return false;
    }
}
