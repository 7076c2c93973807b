/*
 * Search scopes, each mapped to the page number the server expects, returned as text.
 */
package tenet.lib.tv.types;

public enum SearchType {
    FULL(0), TV(2), FILMS(1), SONGS_AND_MUSICIANS(4);

    int mPage;

    SearchType(int page) {
        mPage = page;
    }

    public String getPage() {
        return String.valueOf(mPage);
    }
}
