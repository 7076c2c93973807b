/*
 * Runs a search on a pool thread and groups the results by SearchResult.Type in a SearchMap. For
 * SONGS_AND_MUSICIANS it ignores the URL and loads two keyword-filtered paged lists synchronously
 * through PagedListTask.loadPagedList. For other types it loads JSON from the URL and Gson maps it
 * into SearchResults, whose string arrays hold "=:="-separated records. Each record becomes a
 * broadcast, channel or film result. The listener receives the map, or null after any failure, and
 * then IPTV is told the task ended.
 */
package tenet.lib.tv.tasks;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tenet.lib.base.Err;
import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.NetUtils;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.MusicianList;
import tenet.lib.tv.types.Notif;
import tenet.lib.tv.types.PagedList;
import tenet.lib.tv.types.SearchMap;
import tenet.lib.tv.types.SearchResult;
import tenet.lib.tv.types.SearchType;
import tenet.lib.tv.types.SongsList;
import tenet.lib.tv.types.json.FilmsData;

public class SearchTask extends AsyncTask<Void, Void, SearchMap> {

    private SearchType        mType;
    private String            mUrl;
    private String            mKeyword;
    private IPTV.OnSearchLoaded mListener;
    public static SearchTask start(String url, SearchType type, String keyword, IPTV.OnSearchLoaded listener) {
        SearchTask task = new SearchTask();
        task.mType     = type;
        task.mUrl      = url;
        task.mKeyword  = keyword;
        task.mListener = listener;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * The backslashes make split treat "+|+" literally; VALUE_DELIM holds no regex metacharacters,
     * so it splits on "=:=" as written.
     */
    private static final String ITEM_DELIM = "\\+\\|\\+";
    private static final String VALUE_DELIM = "=:=";

    /**
     * Each record needs at least six fields; a shorter one throws, and getSearchMap turns that
     * into a null result for the whole search. Example: "a=:=b=:=c=:=d=:=e=:=f" gives id a, name
     * b, channel name c, start d, end e, channel id f. A null or empty array yields an immutable
     * empty list.
     */
    static List<SearchResult> parseBroadcasts(String objects[], SearchResult.Type resultType) {
        if (objects == null || objects.length < 1) {
            return Collections.emptyList();
        }
        List<SearchResult> list = new ArrayList<>();
        for (String object : objects) {
            // id, name, channel name, start, end, channel id
            String[] values = object.split(VALUE_DELIM);
            final Broadcast broadcast = new Broadcast().setIdAndName(values[0], Broadcast.processBroadcastName(values[1])).setStartEnd(values[3], values[4]);
            final Notif notif = new Notif(broadcast).setChannel(values[5], values[2]);
            final SearchResult searchResult = new SearchResult(resultType, notif);
            list.add(searchResult);
        }
        return list;
    }

    /**
     * Id and name are required; the image URL and duration are taken by position only if present.
     * Example: "12=:=Name" gives no image URL and duration "0". Names are HTML-decoded.
     */
    private static List<SearchResult> parseFilms(String objects[]) {
        if (objects == null || objects.length < 1) {
            return Collections.emptyList();
        }
        List<SearchResult> list = new ArrayList<>();
        for (String object : objects) {
            // id, name, optional image url, optional duration
            String[] values = object.split(VALUE_DELIM);
            Film film = new Film();
            film.setSearchResult(true);
            int i = 0;
            film.id       = values[i++];
            film.name     = Utils.decodeHtml(values[i++]).toString();
            if (values.length > i) film.imageUrl = values[i++];
            if (values.length > i) film.duration = values[i]; else film.duration = "0";
            list.add(new SearchResult(SearchResult.Type.FILM, film));
        }
        return list;
    }

    /**
     * Expects exactly the order channel id, number, name; makeId runs only after all three are
     * assigned.
     */
    private static List<SearchResult> parseChannels(String objects[]) {
        if (objects == null || objects.length < 1) {
            return Collections.emptyList();
        }
        List<SearchResult> list = new ArrayList<>();
        for (String object : objects) {
            // channel id, channel number, name
            String[] values = object.split(VALUE_DELIM);
            Channel channel = new Channel();
            int i = 0;
            channel.channelId = values[i++];
            channel.chnum     = values[i++];
            channel.name      = values[i];
            channel.makeId();
            list.add(new SearchResult(SearchResult.Type.CHANNEL, channel));
        }
        return list;
    }

    /**
     * Gson fills these fields from JSON keys of the same names; absent keys stay null, which the
     * parse methods treat as no results.
     */
    public static class SearchResults {
        public String[] chens;
        public String[] nowprogs;
        public String[] recprogs;
        public String[] futprogs;
        public String[] films;
        public FilmsData fullfilms;
    }

    private static SearchMap parseSearch(String json) throws Exception {

        final SearchMap searchMap = new SearchMap();
        final SearchResults results = new Gson().fromJson(json, SearchResults.class);

        // Every broadcast type and CHANNEL get an entry, possibly an empty list; other types fall
        // to default and get none.
        for (SearchResult.Type resultType : SearchResult.Type.values()) {

            switch (resultType) {
            case BROADCAST_NOW:    searchMap.put(resultType, parseBroadcasts(results.nowprogs, resultType)); break;
            case BROADCAST_REC:    searchMap.put(resultType, parseBroadcasts(results.recprogs, resultType)); break;
            case BROADCAST_FUTURE: searchMap.put(resultType, parseBroadcasts(results.futprogs, resultType)); break;
            case CHANNEL:          searchMap.put(resultType, parseChannels(results.chens));   break;
            case FILM:
                // Structured fullfilms data takes precedence over the flat films strings when both
                // are present.
                if (results.fullfilms != null) {
                    searchMap.putItems(results.fullfilms.getItems(), SearchResult.Type.FILM);
                }
                else
                    searchMap.put(resultType, parseFilms(results.films));

                break;
            default:
                break;
            }
        }
        return searchMap;
    }

    public static SearchMap getSearchMap(String url, SearchType type, String keyword) {

        try {
            // The url argument is unused on this branch; only the keyword matters.
            if (type == SearchType.SONGS_AND_MUSICIANS)
                return processSongsSearch(keyword);
            else
                return parseSearch(NetUtils.loadUrl(url));
        } catch (Throwable throwable) {
            MyLog.err(throwable);
        }
        // Null is the failure signal passed on to the listener.
        return null;
    }

    /**
     * Always requests the first page of 60. Only a successful, non-empty load adds a map entry, so
     * on error or empty results the type is simply missing. Each item must implement
     * Interfaces.IdNamed or the cast throws.
     */
    private static Err loadPagedList( SearchResult.Type type, PagedList list, SearchMap searchMap)  {
        list.pageNum  = 0;
        list.pageSize = 60;
        Err err = PagedListTask.loadPagedList(IPTV.getPagedListUrl(list), list);
        if (err.isOk() && !list.isEmpty()) {
            ArrayList<SearchResult> searchResults = new ArrayList<>(list.size());
            for (Object obj : list.items)
                searchResults.add(new SearchResult(type, (Interfaces.IdNamed) obj));
            searchMap.put(type, searchResults);
        }
        return err;
    }

    private static SearchMap processSongsSearch(String keyword) throws Throwable {
        SearchMap searchMap = new SearchMap();
        // The returned Err values are ignored, so a failed song search does not stop the musician
        // search; both run in turn on this background thread.
        loadPagedList(SearchResult.Type.SONG,     new SongsList(null).setKeyword(keyword), searchMap);
        loadPagedList(SearchResult.Type.MUSICIAN, new MusicianList(null).setKeyword(keyword), searchMap);
        return searchMap;
    }

    @Override
    protected SearchMap doInBackground(Void... params) {
        return getSearchMap(mUrl, mType, mKeyword);
    }

    @Override
    protected void onPostExecute(SearchMap searchMap) {
        super.onPostExecute(searchMap);
        if (mListener != null)
            mListener.onSearchLoaded(searchMap);
        // IPTV is notified only after the listener has run.
        IPTV.get().onTaskEnd(SearchTask.this);
    }
}
