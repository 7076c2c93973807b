/*
 * A category of notifications that never reports itself as a favourite.
 */
package tenet.lib.tv.types;

public class NotifCategory extends BaseCategory<Notif, NotifCategory>{

    @Override
    public boolean isFavourite() {
        return false;
    }
}
