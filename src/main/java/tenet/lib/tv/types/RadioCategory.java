/*
 * Radio category; only the category with id "f" counts as favourites.
 */
package tenet.lib.tv.types;

public class RadioCategory extends BaseCategory<Radio, RadioCategory> {
    @Override
    public boolean isFavourite() {
        return "f".equals(getId());
    }
}
