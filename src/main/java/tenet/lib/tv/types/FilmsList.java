/*
 * Pages through the film catalogue, newest-added first by default. Each page is requested through
 * IPTV, and its JSON reply is parsed with Gson into FilmsData, which is stamped with this list's
 * parent film and image url.
 */
package tenet.lib.tv.types;

import com.google.gson.Gson;

import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.json.FilmsData;
import tenet.lib.tv.types.json.PagedData;

/**
 * #####################################################################################
 * class FilmsList
 */
public class FilmsList extends PagedList<Film, FilmsList> {

    public String  imageUrl;

    public FilmsList(IPTV.OnFilmsLoaded notifier) {
        super(notifier);
        setFilmsOrder(PageOrder.DATE_ADD_DESC);
    }

    @Override
    protected void startLoadNextPage() {
        IPTV.get().loadFilms(this);
    }

    // parse
    @Override
    public PagedData<Film> getPagedData(String res) throws Exception {
        FilmsData data = new Gson().fromJson(res, FilmsData.class);
        data.setParentFilm(parentFilm);
        // Copies this list's image url onto each parsed page.
        data.imageUrl = imageUrl;
        return data;
    }

}// class FilmsList
