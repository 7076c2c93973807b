/*
 * Shows one row of a film's attributes: lock, HD, multi-language and series icons, followed by
 * year, duration, country and rating texts. The icons stay visible and are only tinted: a dark
 * colour for an absent attribute, an icon-specific colour when present. The constructor sets only
 * spacing, and setFilm fills in every value for the film passed.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tenet.lib.base.utils.TimeUtils;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Film;

import ua.meltevel.androidtvtenettv.R;

public class FilmPropertiesView extends LinearLayout
{
    private final ImageView mMultilang;
    private final TextView  mYear, mDuration, mCountry, mRating;
    private static final int COLOR_INACTIVE = 0xFF2A2E30;
    private static final String STAR = "\u2B50";
    private static final int DIVIDER = Utils.dpToPx(12);
    private ImageView mLocked;
    private ImageView mSerial;
    private ImageView mQuality;

    public FilmPropertiesView(Context context) {
        this(context, null);
    }

    public FilmPropertiesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.film_properties_view, this, true);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mLocked = findViewById(R.id.locked);
        mSerial = findViewById(R.id.serial);
        mQuality = findViewById(R.id.quality);
        mMultilang = findViewById(R.id.multilang);
        mYear = findViewById(R.id.mYear);
        mDuration = findViewById(R.id.mDuration);
        mCountry = findViewById(R.id.mCountry);
        mRating = findViewById(R.id.mRating);

        // The first child gets 4dp, quality and duration get half of DIVIDER (6dp), and every
        // other child gets the full 12dp on its left.
        for(int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            LayoutParams p = (LayoutParams) v.getLayoutParams();
            if(i == 0) p.leftMargin = Utils.dpToPx(4);
            else if(v == mQuality || v == mDuration) p.leftMargin = DIVIDER / 2;
            else p.leftMargin = DIVIDER;
        }
    }

    private void showIcon(ImageView iv, boolean show, int active) {
        // A false show tints with COLOR_INACTIVE whatever active colour is passed.
        iv.setColorFilter(!show ? COLOR_INACTIVE : active);
    }

    public void setFilm(Film film) {
        // The lock shows as active only when the IPTV parental-control flag is on and the film
        // itself is flagged.
        showIcon(mLocked, IPTV.hasParentalControl && film.isParentalControl(), 0xFFFF0000);
        showIcon(mQuality, film.isHd(), 0xFFFFFFFF);
        showIcon(mMultilang, film.isMultilang, 0xFFFFFFFF);
        showIcon(mSerial, film.isSerial(), 0xFF2495E2);

        // GONE collapses the rating's space when there is none; otherwise the text is STAR, a
        // space, then the rating.
        if(TextUtils.isEmpty(film.rating)) mRating.setVisibility(GONE);
        else {
            mRating.setVisibility(VISIBLE);
            mRating.setText(STAR + ' ' + film.rating);
        }
        mYear.setText(film.year);
        // A series shows a fixed label instead of a duration; a film shows its duration split into
        // hours and minutes, with the given suffixes.
        if(film.isSerial()) mDuration.setText(R.string.film_serial);
        else mDuration.setText(TimeUtils.getHourMinute(film.getDuration(), "ч", "м"));
        mCountry.setText(film.country);
    }
}
