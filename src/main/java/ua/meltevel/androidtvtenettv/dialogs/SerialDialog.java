/*
 * Shows a film's series as a vertical menu beside an info panel, which follows the focused series,
 * and for multi-season films lets the user step between seasons with header arrows or the
 * left/right keys. Callers configure it with setSelectedFilm, then setFilm, and optionally
 * setOnSeriesClick. setFilm either picks a season, which fills the menu and updates the header and
 * arrows, or fills the menu with the flat series list and hides the header. Clicking a series
 * dismisses the dialog and stores that series' film, which the click listener reads through
 * getClickedFilm.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.leanback.widget.MyBaseGridView;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmInfo;
import tenet.lib.tv.types.FilmPos;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.view.BaseVertMenu;
import ua.meltevel.androidtvtenettv.view.FilmInfoView;
import ua.meltevel.androidtvtenettv.view.MenuView;
import ua.meltevel.androidtvtenettv.view.MenuViewHolder;

public class SerialDialog extends MenuDlg {
    FilmInfoView            mFilmInfoView;
    private final BaseVertMenu<FilmInfo.RecFilm, View> mMenu;
    private FilmInfo        mInfo;
    private FilmInfo.RecFilm mSeason;
    private Film            mFilm;
    private TextView        mSeasonName;
    private Listeners.OnValueChanged<SerialDialog> mOnSeriesClickListener;
    FilmInfo.RecFilm        mSelectedSeries;
    private boolean         mShowSeriesImages = false;
    private Film            mClickedFilm;
    private String          mSelId;
    private ImageView       mLeftArrow;
    private ImageView       mRightArrow;

    /**
     * The info panel is the left custom view and the menu the right, with the menu side at half
     * weight. A tap on the content background outside them dismisses the dialog.
     */
    public SerialDialog(Context context) {
        super(context);

        mFilmInfoView = new FilmInfoView(context);
        mFilmInfoView.setShowImage(false);
        mFilmInfoView.mShowActors = false;

        setCustomView(true, mFilmInfoView);
        // createMenu builds the header through onCreateHeader, which sets mLeftArrow, mRightArrow
        // and mSeasonName, so setSeason can only work after this line.
        mMenu = createMenu();
        setContainerWeight(false, .5f);
        setCustomView(false, mMenu);
        setCenterWeight(0);
        getContentView().setOnClickListener(v -> dismiss());
    }

    @Override
    public void show() {
        getWindow()
                .setBackgroundDrawableResource(R.drawable.right_half_gradient);

        super.show();
    }

    BaseVertMenu<FilmInfo.RecFilm, View> createMenu() {
        BaseVertMenu<FilmInfo.RecFilm, View> menu = new BaseVertMenu<FilmInfo.RecFilm, View>(getContext()) {
            @Override
            protected void onMenuItemClick(Interfaces.IdNamed idNamed) {
                onSeriesClick((FilmInfo.RecFilm) idNamed);
            }

            @Override
            public void onBindMenuItem(FilmInfo.RecFilm idNamed, MenuViewHolder holder, MenuView view) {
                onBindSeries(idNamed, holder);
            }

            @NonNull
            @Override
            public MenuViewHolder createViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
                return new SeriesHolder(viewGroup);
            }

            @Override
            protected View createHeader() {
                return onCreateHeader();
            }
        };

        menu.getMenu().setForceCentered(false);
        menu.getMenu().setWillNotDraw(false);

        // Moves the left edge of the focus frame 24 dp to the right, so the frame starts past the
        // left part of each row.
        menu.getMenu().setFocusDrawerRectCalculator(rect -> rect.left += Utils.dpToPx(24));
        menu.getMenu().setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(@NonNull RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                onSeriesSelected(position);
            }
        });

        // Phones get no focus handling and no focus frame; other devices get keyboard focus with a
        // 2-pixel white frame.
        if(App.isPhone()) {
            menu.getMenu().setFocusType(MyBaseGridView.FocusType.NOFOCUS, 0);
        } else {
            menu.getMenu().setFocusType(MyBaseGridView.FocusType.KEYBOARD, 0);
        }
        if(!App.isPhone()) {
            menu.getMenu().setFocusDrawer(new MyBaseGridView.ColorFocusDrawer(Color.WHITE, 2));
        }
        menu.getMenu().requestFocus();
       return menu;
    }

    private void onSeriesSelected(int position) {
        FilmInfo.RecFilm series = (FilmInfo.RecFilm) mMenu.getMenu().getItem(position);
        MyLog.log("Item selected: " + series.toString());

        // Re-selecting the series that is already shown, matched by id, does not rebind the info
        // panel.
        if(mSelectedSeries != null && mSelectedSeries.getId().equals(series.getId())) {
            return;
        }
        mSelectedSeries  = series;
        mFilmInfoView.setFilm(series, mInfo);
     }

    private void onSeriesClick(FilmInfo.RecFilm series) {
        // The dialog is dismissed before mClickedFilm is set, and the listener runs after, so
        // getClickedFilm already returns this series' film when the listener reads it.
        dismiss();
        mClickedFilm = series.getFilm();
        if(mOnSeriesClickListener != null)
            mOnSeriesClickListener.onValueChanged(this);
    }

    /**
     * Works out the series' 1-based number within the list now shown: the current season's series,
     * or the film's own list when there are no seasons. For example, the third entry gets index 2
     * and shows "3". A negative index, including the case where the row has no number view or the
     * list is empty, leaves the number hidden in bind.
     */
    private void onBindSeries(FilmInfo.RecFilm series, MenuViewHolder holder) {
        SeriesHolder sholder = (SeriesHolder) holder;
        int position         = -1;
        TextView numberTv    = holder.findViewById(R.id.mNumber);

        if(numberTv != null) {
            List<FilmInfo.RecFilm> ser = mSeason == null ? mInfo.series : mSeason.series;
            final boolean hasSer = ser != null && !ser.isEmpty();

            numberTv.setVisibility(hasSer ? View.VISIBLE : View.GONE);

            if(hasSer) {
                position = Utils.indexById(series.getId(), ser);
            }
        }
        holder.setFocusable(!App.isPhone());
        sholder.bind(series, position, mShowSeriesImages);
    }

    /**
     * Builds the season header as left arrow, season name, right arrow. The name takes zero width
     * with weight 1, so it fills whatever space the two 32 dp arrows leave.
     */
    private View onCreateHeader() {
        LinearLayout layout= new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        mLeftArrow = createArrow(layout, false);
        mSeasonName = new TextView(getContext());
        mSeasonName.setMaxLines(1);
        mSeasonName.setEllipsize(TextUtils.TruncateAt.END);
        mSeasonName.setGravity(Gravity.CENTER_HORIZONTAL);
        mSeasonName.setTextSize(28.0f);
        mSeasonName.setTextColor(Color.WHITE);
        mSeasonName.getPaint().setFakeBoldText(true);
        int pad = Utils.dpToPx(4);
        int pad2= Utils.dpToPx(8);
        mSeasonName.setPadding(pad, pad2, pad, pad2);
        layout.addView(mSeasonName);

        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) mSeasonName.getLayoutParams();
        llp.width                     = 0;
        llp.weight   = 1;

        mRightArrow = createArrow(layout, true);

        return layout;
    }

    ImageView createArrow(LinearLayout layout, boolean right) {
        ImageView arrow = new ImageView(getContext());
        // the drawable id doubles as view id to tell the arrows apart on click
        arrow.setId(right ? R.drawable.ic_arrow_right: R.drawable.ic_arrow_left);
        arrow.setImageResource(right ? R.drawable.ic_arrow_right : R.drawable.ic_arrow_left);

        arrow.setOnClickListener(v -> {
            // The right arrow moves to the next season and the left to the previous one; at either
            // end nothing changes.
            setNextPreviousSeason(v.getId() == R.drawable.ic_arrow_right);
        });
        layout.addView(arrow);

        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) arrow.getLayoutParams();
        llp.width                     = Utils.dpToPx(32);
        llp.height                    = llp.width;
        return arrow;
    }


    /**
     * Series thumbnails are shown only when at least one series has a picture that is not empty
     * and differs from the film's own image. So a list where every series reuses the poster shows
     * no images, and mFilm must be set before this runs.
     */
    void checkSeriesImages(List<FilmInfo.RecFilm> list) {
        String defaultImage = mFilm.imageUrl;
        mShowSeriesImages   = false;

        for (FilmInfo.RecFilm series : list) {
            if(!TextUtils.isEmpty(series.pic) && !series.pic.equals(defaultImage)) {
                mShowSeriesImages = true;
                break;
            }
        }
    }

    /**
     * The arrows stay clickable at the first and last season but are dimmed to 30 % opacity when
     * there is no neighbour in that direction.
     */
    void setSeason(FilmInfo.RecFilm season) {
        mSeason = season;
        mSeasonName.setText(season.getName());
        setSeries(season.series);

        boolean hasPrev = getNextPreviousSeason(false) != null;
        boolean hasNext = getNextPreviousSeason(true) != null;

        mLeftArrow.setAlpha(hasPrev ? 1 : 0.3f);
        mRightArrow.setAlpha(hasNext? 1 : 0.3f);
     }

    private FilmInfo.RecFilm getNextPreviousSeason(boolean next) {
        if(mSeason == null)
            return null;

         // When the film has seasons, mInfo.series holds the seasons themselves, so neighbours are
         // looked up in that list by the current season's id.
         return Utils.getNextPreviousItem(next, mSeason.getId(), mInfo.series,false);
     }

    public SerialDialog setFilm(Film film, FilmInfo info) {
        mFilm = film;
        mInfo = info;
        // mSelId is read here, so setSelectedFilm must come before setFilm for the season with
        // that id to be opened. Without a match the first season is used, which needs a non-empty
        // series list.
        if(info.hasSeasons()) {
            FilmInfo.RecFilm season = mInfo.getSeason(mSelId);

            if(season == null)
                season = mInfo.series.get(0);

            setSeason(season);
        } else {
            setSeries(info.series);
            mMenu.getHeader().setVisibility(View.GONE);
        }

        return this;
    }

    /**
     * The menu is preselected with the series whose id is mSelId; otherwise the first entry is
     * used, or none for an empty list.
     */
    void setSeries(List<FilmInfo.RecFilm> recs) {

        checkSeriesImages(recs);
        FilmInfo.RecFilm current = null;
        if(mSelId != null) {
            current = Utils.itemById(mSelId, recs);
        }

        if(current == null && recs.size() > 0)
            current = recs.get(0);

        mMenu.getMenu().setItems(recs, current);
    }

    void setNextPreviousSeason(boolean next) {
        FilmInfo.RecFilm season = getNextPreviousSeason(next);
        if(season != null)
            setSeason(season);
    }

    private static class SeriesHolder extends MenuViewHolder {
        private final View mContainer;
        private final ProgressBar mTimeline;

        private final TextView mNumber;

        public SeriesHolder(ViewGroup parent) {
            super(parent, R.layout.vert_menu_film);
            mContainer= findViewById(R.id.mContainer);
            mTimeline = findViewById(R.id.mTimeline);
            // The progress line shows how much of a series has already been played, as a
            // percentage on a 0–100 scale.
            mTimeline.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#00E617")));
            mTimeline.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#004400")));
            mTimeline.setMax(100);
            mNumber = findViewById(R.id.mNumber);
            setFocusable(!App.isPhone());
            image.setVisibility(View.GONE);
        }

        public void bind(FilmInfo.RecFilm series, int position, boolean wantImage) {
            title.setText(series.getName());
            image.setVisibility(wantImage ? View.VISIBLE: View.GONE);
            if(wantImage) {
                Glide.with(image).load(series.pic).into(image);
            }
            mNumber.setVisibility(position < 0 ? View.INVISIBLE : View.VISIBLE);
            if(position >= 0)
                mNumber.setText(String.valueOf(position + 1));

            // Progress is the saved position as a share of the duration, using integer division.
            // For example, 900 s watched of 2700 s gives 900*100/2700 = 33. Without a saved
            // position, or with a zero duration, the line is hidden, so there is never a division
            // by zero.
            FilmPos pos = IPTV.getData().getFilmPos(series.getId());
            int dur     = series.getDuration();
            if(pos != null && dur > 0) {
                int present = pos.getSec() * 100 / dur;
                mTimeline.setVisibility(View.VISIBLE);
               mTimeline.setProgress(present);
            } else
                mTimeline.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Left and right are always taken for season switching and consumed, so they never reach
        // the menu, even when the film has no seasons.
        if(Utils.isKeyRight(event) || Utils.isKeyLeft(event)) {
            setNextPreviousSeason(Utils.isKeyRight(event));

            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    public SerialDialog setOnSeriesClick(Listeners.OnValueChanged<SerialDialog> changed) {
        mOnSeriesClickListener = changed;
        return this;
    }

    public Film getClickedFilm() {
        return mClickedFilm;
    }

    public SerialDialog setSelectedFilm(String id) {
        mSelId = id;
        return this;
    }
}
