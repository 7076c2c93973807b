/*
 * Category of subscriptions; it is never treated as favourites.
 */
package tenet.lib.tv.types;

public class SubscribeCategory extends BaseCategory<Subscription, SubscribeCategory> {

    @Override
    public boolean isFavourite() {
        return false;
    }
}
