/*
 * Category holding search results; it is never treated as favourites.
 */
package tenet.lib.tv.types;

public class SearchCategory extends BaseCategory<SearchResult, SearchCategory> {

    @Override
    public boolean isFavourite() {
        return false;
    }
}
