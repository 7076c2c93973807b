/*
 * Holds one film or serial as parsed from JSON, with per-language description blocks en, ua and ru
 * and a nested list of RecFilm seasons or episodes. Text getters pick the block for the current
 * app language and fall back to the ru block when the field there is empty. fillFilm and getFilm
 * copy these values into a Film. The series list is walked two levels deep: each entry may carry
 * its own list of episodes, and getStartSerialFilm, getNextSeries and getSeriesById visit an entry
 * and then its episodes, in list order.
 */
package tenet.lib.tv.types;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.json.FilmDescFields;
import tenet.lib.tv.types.json.FilmsData;

public class FilmInfo implements Interfaces.IdNamed {

    public String   url;

    @SerializedName("duration")
    public String duration;

    @SerializedName("janr")
    public String[] janr = null;

    @SerializedName("imgurl")
    public String imgurl;
    @SerializedName("filmid")
    public String filmid;
    @SerializedName("parentcontroll")
    public String parentcontroll;
    @SerializedName("parentcontrolltoral")
    public String parentcontrolltoral;
    @SerializedName("megogoid")
    public String megogoid;
    @SerializedName("year")
    public String year;
    @SerializedName("sdhd")
    public String sdhd;
    @SerializedName("rating")
    public String rating;
    @SerializedName("pixrating")
    public Integer pixrating;
    @SerializedName("stud")
    public String stud;

    @SerializedName("en")
    public FilmDescFields en;
    @SerializedName("ua")
    public FilmDescFields ua;
    @SerializedName("ru")
    public FilmDescFields ru;

    /**
     * Resume position; its id picks the entry getStartSerialFilm returns, and setStartId replaces
     * it.
     */
    public FilmPos    startPos;
    public List<RecFilm> series;

    /**
     * Only entries whose ids also appear in recomended_ids are returned, in the order of that id
     * string.
     */
    List<RecFilm>       recomended_films;
    String              recomended_ids;

    /**
     * Checks only the first entry: true when that entry has its own non-empty episode list, so
     * later entries are not inspected.
     */
    public boolean hasSeasons() {
        if (series == null || series.isEmpty() || series.get(0).series == null || series.get(0).series.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Returns the season whose episode list holds the given id, not the matching episode itself.
     */
    public RecFilm getSeason(String serialId) {
        if (serialId == null || !hasSeasons()) return null;
        for (RecFilm season : series) {
            if (season.containsFilm(serialId)) return season;
        }
        return null;
    }

    public FilmDescFields getLocFields() {
        return getLocFields(IPTV.getData().getLang());
    }

    public FilmDescFields getDefLocFields() {
        return getLocFields("ru");
    }

    /**
     * Only "en" and "ua" are matched; every other code falls through to the ru block.
     */
    public FilmDescFields getLocFields(String lang) {
        switch (lang) {
            case "en":
                return en;
            case "ua":
                return ua;
            default:
                return ru;
        }
    }

    public boolean isSerial() {
        return series != null && !series.isEmpty();
    }

    public String getFilmDesc() {
        final FilmDescFields locDescr  = getLocFields();
        final FilmDescFields defDescr = getDefLocFields();
        // An empty localized description falls back to ru, and the result is HTML-decoded before
        // it is returned.
        final CharSequence descr = TextUtils.isEmpty(locDescr.description) ? defDescr.description : locDescr.description;
        if (descr == null) return null;
        return Utils.decodeHtml(descr.toString()).toString();
    }

    public boolean hasRating() {
        // A rating of "0" counts as no rating.
        return !TextUtils.isEmpty(rating) && !"0".equals(rating);
    }

    public String getRating() {
        if (!hasRating()) return "";
        // Keeps one digit after the comma: "7,85" has its comma at 1, and 1 < 2, so the result is
        // "7,8"; "7,8" fails 1 < 1 and is returned whole.
        final int pos = rating.indexOf(',');
        if (pos > 0 && pos < rating.length() - 2) return rating.substring(0, pos + 2);
        return rating;
    }

    public String getFilmActors() {
        final FilmDescFields locDescr  = getLocFields();
        final FilmDescFields defDescr = getDefLocFields();
        final String actors = TextUtils.isEmpty(locDescr.actors) ? defDescr.actors : locDescr.actors;
        return actors;
    }

    public String getFilmRegiser() {
        final FilmDescFields locDescr  = getLocFields();
        final FilmDescFields defDescr = getDefLocFields();
        final String regiser = TextUtils.isEmpty(locDescr.regiser) ? defDescr.regiser : locDescr.regiser;
        return regiser;
    }

    public String getTitle() {
        final FilmDescFields locDescr  = getLocFields();
        final FilmDescFields defDescr = getDefLocFields();
        final String title = TextUtils.isEmpty(locDescr.name) ? defDescr.name : locDescr.name;
        return title;
    }

    public void fillFilm(Film film) {
        fillFilm(film, false);
    }
    public void fillFilm(Film film, boolean serial) {
        final FilmDescFields locDescr  = getLocFields();
        final FilmDescFields defDescr = getDefLocFields();

        film.id = filmid;
        film.duration = duration;
        film.megogoId= megogoid;
        film.year= year;
        film.imageUrl = imgurl;
        // A url already set on the target film is kept.
        if (!TextUtils.isEmpty(url) && TextUtils.isEmpty(film.url)) film.url = this.url;
        film.setParentalControl("1".equals(parentcontroll));
        film.country = TextUtils.isEmpty(locDescr.country) ? defDescr.country : locDescr.country;
        // Only "hd" gives HD; any other value, including null, gives SD.
        film.setQuality("hd".equals(sdhd) ? Film.Quality.HD : Film.Quality.SD);
        film.setSearchResult(false);
        // The name is set only for serial fills, and a localized name of "-1" is treated as
        // missing.
        if (serial) film.name = TextUtils.isEmpty(locDescr.name) || "-1".equals(locDescr.name) ? defDescr.name : locDescr.name;
    }

    public boolean hasRecomendedFilms() {
        return !TextUtils.isEmpty(recomended_ids);
    }
    public List<Film> getRecomendedFilms() {
        List<Film> res = new ArrayList<>();
        if (TextUtils.isEmpty(recomended_ids)) return res;
        // Ids with no match in recomended_films are skipped.
        final String[] ids = recomended_ids.split(",");
        for (String id : ids) {
            final RecFilm film = Utils.itemById(id, recomended_films);
            if (film != null) res.add(film.getFilm());
        }
        return res;
    }

    public Film getFilm() {
        final Film film = new Film();
        // Passing true makes fillFilm set the name as well.
        fillFilm(film, true);
        return film;
    }

    public String getFilmGenres() {
        // Returns null for no genres but an empty string when none of the ids resolve to a known
        // category.
        if (janr == null || janr.length < 1) return null;
        final StringBuilder sb = new StringBuilder();
        for (String g : janr) {
            final FilmCategory fc = IPTV.getData().getFilmCategoryById(g);
            if (fc != null) {
                if (sb.length() > 0) {
                    sb.append(',');
                    sb.append(' ');
                }
                sb.append(fc.getName());
            }
        }
        return sb.toString();
    }

    /**
     * Without a start position the first entry, or the first episode of a season, is returned; a
     * film with no series returns itself.
     */
    public Film getStartSerialFilm() {
        final String startId = startPos == null ? null : startPos.getId();
        if (series == null || series.isEmpty()) return getFilm();
        Film film = null;
        for (RecFilm serie : series) {
            if (serie.isSerial()) {
                for (RecFilm epizode : serie.series) {
                    if (startId == null || epizode.getId().equals(startId)) {
                        film = epizode.getFilm();
                        return film;
                    }
                }
            } else {
                if (startId == null || serie.getId().equals(startId)) {
                    film = serie.getFilm();
                    return film;
                }
            }
        }
        // Reached only when a start id was given and matched nothing, so this is null.
        return film;
    }


    /**
     * #####################################################################################
     * class RecFilm
     */
    public static class RecFilm implements Interfaces.IdNamed, Interfaces.Descripted {

        String  parent;
        public String  pic;
        String  bgimage;
        String  format;
        String  duration;
        String  megogo_id;
        String  year;
        String  flm_id;
        String  trailer;
        String  country;
        FilmsData.TextMap name;
        FilmsData.TextMap description;

        public List<RecFilm>    series;

        /**
         * Builds a Film from this entry's own fields, independent of the enclosing FilmInfo.
         */
        public Film getFilm() {
            Film film = new Film().setIdAndName(getId(), getName().toString());
            film.year = year;
            film.megogoId= megogo_id;
            film.duration = duration;
            film.imageUrl = pic;
            film.country = country;
            film.description = FilmsData.text(description);
            film.bgimage = bgimage;
            film.trailer = trailer;
            film.parentControl = "1".equals(parent);
            // Format "2" means HD and any other value SD, unlike FilmInfo, which tests for "hd".
            film.setQuality("2".equals(format) ? Film.Quality.HD : Film.Quality.SD);

            return film;
        }

        /**
         * Non-numeric or empty durations read as 0.
         */
        public int getDuration() {
            if (!TextUtils.isEmpty(duration) && TextUtils.isDigitsOnly(duration)) {
                return Integer.parseInt(duration);
            }
            return 0;
        }

        /**
         * Looks only among this entry's direct episodes, not at its own id.
         */
        public boolean containsFilm(String filmId) {
            if (!isSerial()) return false;
            return Utils.indexById(filmId, series) >= 0;
        }

        public boolean isSerial() {
            return series != null && !series.isEmpty();
        }

        @Override
        public CharSequence getName() {
            return FilmsData.text(name);
        }

        @Override
        public String getId() {
            return flm_id;
        }

        @Override
        public CharSequence getDescription() {
            return FilmsData.text(description);
        }

    }// class RecFilm

    public Film getNextFilm(String pos) {
        RecFilm film = getNextSeries(pos);
        if (film == null) return null;
        return film.getFilm();
    }

    /**
     * Returns the entry after pos in the flattened order. With series S1{E1,E2}, S2: pos "S1"
     * gives E1, pos "E2" gives S2, and an empty pos gives S1.
     */
    public RecFilm getNextSeries(String pos) {
        if (!isSerial()) return null;
        boolean next = TextUtils.isEmpty(pos);
        for (RecFilm serie : series) {
            if (next) return serie;
            if (serie.getId().equals(pos)) next = true;

            if (serie.isSerial()) {
                for (RecFilm epizode : serie.series) {
                    if (next) return epizode;
                    if (epizode.getId().equals(pos)) next = true;
                }
            }
        }
        return null;
    }

    @Override
    public CharSequence getName() {
        final FilmDescFields locDescr  = getLocFields();
        final FilmDescFields defDescr = getDefLocFields();
        // A localized name of "-1" falls back to the ru name, as in fillFilm.
        final CharSequence name = TextUtils.isEmpty(locDescr.name) || "-1".equals(locDescr.name) ? defDescr.name : locDescr.name;
        return name;
    }

    @Override
    public String getId() {
        return this.filmid;
    }

    public void setStartId(String startId) {
        // Appends ":0" so FilmPos parses it as this id at second 0.
        startPos = new FilmPos(startId + ":0");
    }

    public boolean containFilm(String filmId) {
        // Compares this film's own id first, then searches the seasons and their episodes.
        if (filmid.equals(filmId)) return true;
        if (!isSerial()) return false;
        return getSeriesById(filmId) != null;
    }

    public RecFilm getSeriesById(String filmId) {
        if (!isSerial()) return null;
        for (RecFilm serie : series) {
            if (serie.getId().equals(filmId)) return serie;

            if (serie.isSerial()) {
                for (RecFilm epizode : serie.series) {
                    if (epizode.getId().equals(filmId)) return epizode;
                }
            }
        }
        return null;
    }

}//class FilmInfo
