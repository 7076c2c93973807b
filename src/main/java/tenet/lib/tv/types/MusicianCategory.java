/*
 * A category of musicians that never reports itself as a favourite.
 */
package tenet.lib.tv.types;

public class MusicianCategory extends BaseCategory<Musician, MusicianCategory> {
    @Override
    public boolean isFavourite() {
        return false;
    }
}
