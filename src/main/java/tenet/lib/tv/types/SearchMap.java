/*
 * Groups search results by result type. putItems wraps each item of a list as a SearchResult of
 * the given type and replaces any list already stored under that type.
 */
package tenet.lib.tv.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tenet.lib.base.Interfaces;

public class SearchMap extends HashMap<SearchResult.Type, List<SearchResult>> {
    public static final SearchMap EMPTY = new SearchMap();

    public <T extends Interfaces.IdNamed> void putItems(List<T> items, SearchResult.Type type) {
        final List<SearchResult> result = new ArrayList<>();
        for (T item : items) {
            result.add(new SearchResult(type, item));
        }
        put(type, result);
    }
}
