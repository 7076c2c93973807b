/*
 * Card for a film within a film category. setTitle can override the name, and setFilm can replace
 * the film. The short description is "year, country" when both fields are set. getFullDescription
 * builds styled text from the film and from the FilmInfo held in IPTV data: year and country with
 * genres, a stats line, bold-italic director and actors lines, and the plot text. A click acts
 * only when the activity is ReelMainActivity, which plays the film within its category.
 */
package ua.meltevel.androidtvtenettv.card_items;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;

import tenet.lib.base.utils.TimeUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmCategory;
import tenet.lib.tv.types.FilmInfo;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.activity.ReelMainActivity;

public class FilmCardItem extends BaseCatItem<Film, FilmCategory> {
    /**
     * A null or empty title falls back to the film's own name.
     */
    String mTitle;
    private static final String STAR = "\u2B50";
    /**
     * In the stats line, STAR comes before the rating and CLOCK comes before the duration.
     * STAT_DELIM puts two spaces between the parts.
     */
    private static final String CLOCK = "\u231A";
    private static final String STAT_DELIM = "  ";
    private static final String LOCK = "\uD83D\uDD12";

    @Override
    public boolean isFavourite() {
        return IPTV.getData().isFavouriteFilm(getItem());
    }

    @Override
    public CharSequence getName() {
        if (!TextUtils.isEmpty(mTitle)) {
            return mTitle;
        }
        return super.getName();
    }

    public FilmCardItem setTitle(String title) {
        mTitle = title;
        return this;
    }
    public void setFilm(Film film) {
        // Only the item is replaced, and the category passed to the constructor stays the same.
        mItem = film;
    }

    @Override
    public void addToFavourite(boolean add, Activity activity) {
        // The add flag is passed through to the library, and the listeners are notified at once
        // with the same flag.
        IPTV.get().addOrDelFavouriteFilm(add, getItem());
        App.listeners().notifyFilmFavChange(getItem(), add);
    }


    public FilmCardItem(Film item, FilmCategory category) {
        super(item, category);
    }

    @Override
    public CharSequence getDescription() {
        StringBuilder sb = new StringBuilder();
        final Film film = getItem();
        // Both country and year must be present, or else an empty builder is returned (not null).
        // getItem() and film are the same object.
        if (!TextUtils.isEmpty(getItem().country) && !TextUtils.isEmpty(getItem().year)) {
            sb.append(film.year).append(", ").append(film.country);
        }
        return sb;
    }

    private static Object newSpan() {
        return new StyleSpan(Typeface.BOLD_ITALIC);
    }
    private static Object newColorSpan(int color) {
        return new BackgroundColorSpan(color);
    }

    /**
     * Nothing is appended when str is empty. Only the prefix gets the bold-italic span, and the
     * exclusive span flags keep the text appended after it plain. For example, prefix "Director:"
     * with "X" appends "Director: X\n" with the 9 prefix characters styled.
     */
    public static void appendBold(SpannableStringBuilder sb, String preffix, String str) {
        if (TextUtils.isEmpty(str)) return;
        int i = sb.length();
        sb.append(preffix);
        sb.setSpan(newSpan(), i, i + preffix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(' ').append(str).append("\n");
    }

    private static void addStatsStr(SpannableStringBuilder sb, Film film, FilmInfo filmInfo) {
        // The HD or SD label is made bold. The rating is added only when FilmInfo has one, and the
        // duration is left out for serials.
        String qstr = App.str(film.isHd() ? R.string.HD : R.string.SD);
        int i = sb.length();
        sb.append(qstr);
        sb.setSpan(new StyleSpan(Typeface.BOLD), i, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (filmInfo.hasRating()) {
            sb.append(STAT_DELIM).append(STAR).append(filmInfo.getRating());
        }

        if (!film.isSerial()) {
            sb.append(STAT_DELIM).append(CLOCK);
            sb.append(TimeUtils.getHourMinute(film.getDuration()));
        }

    }

    public CharSequence getFullDescription() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        final Film film = getItem();
        if (!TextUtils.isEmpty(getItem().country) && !TextUtils.isEmpty(getItem().year)) {
            sb.append(film.year).append(',').append(' ').append(film.country);
        }
        // FilmInfo can be null when the film details are not loaded, and then only the
        // year/country line is returned.
        final FilmInfo filmInfo = IPTV.getData().getFilmInfo(film.getId());
        if (filmInfo != null) {
            String genres = filmInfo.getFilmGenres();
            if (!TextUtils.isEmpty(genres)) {
                sb.append(" - ").append(genres);
            }
        }
        if (filmInfo == null) {
            return sb;
        }
        // The stats line sits on its own line, between the header and the director/actors lines.
        sb.append('\n');
        addStatsStr(sb, film, filmInfo);
        sb.append('\n');
        appendBold(sb, App.str(R.string.regiser), filmInfo.getFilmRegiser());
        appendBold(sb, App.str(R.string.actors), filmInfo.getFilmActors());

        final String desc = filmInfo.getFilmDesc();
        // The plot text is placed after a blank separator line and is skipped when empty.
        if (!TextUtils.isEmpty(desc)) {
            sb.append('\n');
            sb.append(desc);
        }

        return sb;
    }

    @Override
    public String getImageUrl() {
        return getItem().imageUrl;
    }

    @Override
    public void onClick(Activity activity) {
        // Clicks from any other activity are ignored.
        if (activity instanceof ReelMainActivity) {
            ReelMainActivity mainActivity = (ReelMainActivity) activity;
            mainActivity.runFilm(mItem, getCategory());
        }
    }
}
