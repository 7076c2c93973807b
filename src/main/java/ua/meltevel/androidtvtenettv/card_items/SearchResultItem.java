/*
 * Turns one search result into a card and, on click, dispatches by result type. Channels and
 * current broadcasts play through a temporary category built from all channel results. Recordings
 * open the TV player at that broadcast, future broadcasts go to the NotifFutureCardItem
 * add-or-delete dialogs, and songs and films open their players. The lists for the temporary
 * categories come from a SearchResultsGetter, which must be set with setSearchResultGetter before
 * a channel or film result is clicked. Both categories are static and shared by every instance, so
 * each run clears and refills them.
 */
package ua.meltevel.androidtvtenettv.card_items;

import android.app.Activity;

import java.util.List;

import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmCategory;
import tenet.lib.tv.types.Notif;
import tenet.lib.tv.types.SearchResult;
import tenet.lib.tv.types.Song;
import tenet.lib.tv.types.TvCategory;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;

public class SearchResultItem extends SettingItems.BaseSettingsItem implements ICardItem, ICardItem.ChannelGetter {
    private SearchResult searchResult;
    private SearchResultsGetter mSearchResultsGetter;

    public SearchResultItem setSearchResultGetter(SearchResultsGetter getter) {
        this.mSearchResultsGetter = getter;
        return this;
    }

    public interface SearchResultsGetter
    {
        List<SearchResult> getSearchResults(SearchResult.Type type);
    }

    /**
     * Created lazily once with id "search"; its label is resolved on first use and reused
     * afterwards.
     */
    private static TvCategory CHANNELS_CATEGORY;

    public static TvCategory getChannelsCategory() {
        if (CHANNELS_CATEGORY == null)
            CHANNELS_CATEGORY = new TvCategory().setIdAndName("search", App.str(R.string.resultsChannel));
        return CHANNELS_CATEGORY;
    }
    private static FilmCategory FILM_CATEGORY;

    public static FilmCategory getFilmCategory() {
        if (FILM_CATEGORY == null)
            FILM_CATEGORY = new FilmCategory().setIdAndName("search", App.str(R.string.resultsVideo));
        return FILM_CATEGORY;
    }

    public Film getFilm()
    {
        if (searchResult.type == SearchResult.Type.FILM)
            return (Film)searchResult.item;
        return null;
    }


    public SearchResultItem(SearchResult searchResult) {
        this.searchResult = searchResult;
    }

    @Override
    public CharSequence getName() {
        Channel channel = searchResult.getChannel();
        return channel != null ? channel.getName() : searchResult.getName();
    }

    @Override
    public CharSequence getDescription() {
        // Broadcast types carry a notification whose broadcast supplies the description; non-film
        // types without one get an empty string.
        if (searchResult.type.isBroadcast())
            return searchResult.getNotif().broadcast.getName(true);
        if (searchResult.type == SearchResult.Type.FILM) {
            return searchResult.getName();
        }
        return "";
    }

    @Override
    public String getImageUrl() {
        // Film results hold a Film item with its own image; everything else falls back to the
        // channel's image or null.
        if (searchResult.type == SearchResult.Type.FILM) {
            return ((Film) searchResult.item).imageUrl;
        }
        Channel c = getChannel();
        return c != null ? c.getImageUrl() : null;
    }

    void runChannel(Activity activity) {
        List<SearchResult> r = mSearchResultsGetter.getSearchResults(SearchResult.Type.CHANNEL);

        TvCategory category = getChannelsCategory();
        // Clearing first drops the results of an earlier search; results without a channel are
        // skipped.
        category.items.clear();
        for (SearchResult s : r) {
            Channel channel = s.getChannel();
            if (channel != null)
                category.items.add(channel);
        }

        IPTV.getData().setTempCategory(category);
        // The clicked result's channel starts playback, while the category holds every channel
        // result as the surrounding list.
        VideoActivity.run(activity, new ChannelCardItem(searchResult.getChannel(), category));
    }

    private void runFilm(Activity activity) {
        List<SearchResult> r = mSearchResultsGetter.getSearchResults(SearchResult.Type.FILM);

        FilmCategory category = getFilmCategory();
        category.items.clear();
        for (SearchResult s : r) {
            // Each item is cast to Film, so the getter must return only film results for this
            // type; null items are skipped.
            Film f = (Film) s.item;
            if (f != null)
                category.items.add(f);
        }
        // The category is registered before the click is handed to a FilmCardItem built on the
        // same category.
        IPTV.getData().setTempCategory(category);
        (new FilmCardItem((Film) searchResult.item, category)).onClick(activity);
    }

    private void runRecordedBroadcasts(Activity activity) {
        // Recorded broadcasts open directly from the notification's broadcast and the result's
        // channel, with no temporary category.
        VideoActivity.runTv(activity, searchResult.getNotif().broadcast,
                searchResult.getChannel(), null);
    }

    @Override
    public void onClick(Activity activity) {
        // MUSICIAN results match no case and do nothing on click.
        switch (searchResult.type) {
            case CHANNEL:
            case BROADCAST_NOW:
                runChannel(activity);
                break;
            case BROADCAST_REC:
                runRecordedBroadcasts(activity);
                break;
            case BROADCAST_FUTURE:
                // Future broadcast results hold a Notif as their item.
                NotifFutureCardItem.addOrDeleteNotif((Notif)searchResult.item, activity);
                break;
            case SONG:
                VideoActivity.run(activity, (Song)searchResult.item, null);
                break;
            case FILM:
                runFilm(activity);
                break;
        }
    }

    public static String getSectionName(SearchResult.Type type) {
        return App.str(SearchResultItem.getSectionNameId(type));
    }

    public static int getSectionNameId(SearchResult.Type type) {
        switch (type)
        {
            case CHANNEL:
                return R.string.resultsChannel;
            case BROADCAST_NOW:
                return R.string.resultsBroadcastNow;
            case BROADCAST_REC:
                return R.string.resultsBroadcastRec;
            case BROADCAST_FUTURE:
                return R.string.resultsBroadcastFuture;
            case SONG:
                return R.string.resultsSongs;
            case MUSICIAN:
                return R.string.resultsMusician;
            case FILM:
                return R.string.resultsVideo;
        }
        // Reached for types outside the switch, giving 0 rather than a resource id.
        return 0;
    }

    @Override
    public Channel getChannel() {
        return searchResult.getChannel();
    }

    public SearchResult getSearchResult() {
        return searchResult;
    }
}
