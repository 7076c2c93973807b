/*
 * Turns film list data stored as parallel String arrays, one array per attribute, into Film
 * objects, one per entry in id. getItems reads index i from each array, and optional arrays left
 * null are skipped or give null fields. setParentFilm should be called before getItems so that the
 * parent id and megogoId fallbacks apply. TextMap picks the localized description.
 */
package tenet.lib.tv.types.json;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Film;

public class FilmsData extends PagedData<Film> {
    private String[] id;
    private String[] megogoids;
    private String[] name;
    private String[] url;
    private String[] parentc;
    private String[] trailer;
    private String[] durration;
    private String[] rating;
    private String[] bgimage;
    private String[] FLM_PIC_S;
    private String[] FLM_QUALITY;
    private String[] FLM_YEAR;
    private String[] FLM_COUNTRY;
    private String[] langs;
    public String imageUrl;

    private String parentFilmId;
    private Film parentFilm;
    private TextMap [] description;

    public void setParentFilm(Film parent) {
        parentFilm = parent;
    }

    @Override
    public List<Film> getItems() {
        List<Film> l = new ArrayList<>();
        if (id == null)
            return l;

        for (int i = 0; i < id.length; i++) {
            Film f = new Film();
            // durration, name and url are read without checks, so each needs an entry for every
            // id.
            String durr = durration[ i];

            String n = name[ i];
            if (!TextUtils.isEmpty(n))
                n = Utils.decodeHtml(n).toString();

            f.setIdAndName(id[ i], n);
            f.url = url[ i];
            if (description != null && description.length > i) {
                f.description = text(description[i]);
            }
            f.duration = durr;
            f.trailer = (trailer != null) ? (trailer[ i]) : (null);
            f.bgimage = (bgimage != null) ? (bgimage[ i]) : (null);
            f.parentFilmId = (parentFilm != null) ? parentFilm.id : null;

            String rate = (rating != null && rating.length > i) ? rating[ i] : (null);
            // "0" and "-1" both mean no rating and become null.
            if ("0".equals(rate) || "-1".equals(rate))
                rate = null;
            f.rating = rate;

            // A shared imageUrl overrides each film's FLM_PIC_S entry.
            if(imageUrl != null) {
                f.imageUrl = imageUrl;
            } else {
                if (FLM_PIC_S != null) f.imageUrl = FLM_PIC_S[ i];
            }
            // Quality "2" means HD; any other value, even null, gives SD.
            if (FLM_QUALITY != null) f.setQuality("2".equals(FLM_QUALITY[ i]) ? Film.Quality.HD : Film.Quality.SD);
            if (FLM_COUNTRY != null) f.country = FLM_COUNTRY[ i];
            if (FLM_YEAR != null) f.year = FLM_YEAR[ i];

            if(langs != null && langs.length > i) {
                String lang = langs[i];
                // True when a colon follows at least one character: "ru:en" is true, but ":en" and
                // "ru" are false.
                f.isMultilang = !TextUtils.isEmpty(lang) && lang.indexOf(':') > 0;
            }

            if (parentc != null) {
                String parent = parentc[ i];
                // Only codes "1" and "2" set parent control.
                f.parentControl = "1".equals(parent) || "2".equals(parent);
            }

            // megogoId comes from the megogoids array, else from the parent film, else "0".
            f.megogoId = (megogoids == null && parentFilm != null) ? parentFilm.megogoId : ((megogoids != null) ? megogoids[ i] : ("0"));
            l.add(f);
        }
        return l;
    }

    public static String text(TextMap map)
    {
        if(map == null)
            return "";

        return map.getText();
    }

    public static class TextMap extends HashMap<String,String>
    {
        public String getText() {
            String curlang = IPTV.getData().getLang();
            String r = get(curlang);
            // An empty or "-1" entry for the current language falls back to "ru"; if neither
            // exists, the result is an empty string.
            if(TextUtils.isEmpty(r) || "-1".equals(r))
                r = get("ru");
            return r == null ? "" : r;
        }
    }
}
