/*
 * Shows the details of one film: a title, a properties row, a poster, a text with an optional
 * actor list followed by the description, and an action menu. setFilm resets these to a loading
 * state and, when asked, requests the film info from IPTV with this view as the callback;
 * onFilmInfoLoaded then fills in the poster and the text. The RecFilm overload skips the request
 * and passes its own description and the supplied info straight in. Menu selections go to
 * onAction, whose body is empty in this class.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmInfo;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.HorzMenuDrawables;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.card_items.FilmCardItem;
import ua.meltevel.androidtvtenettv.reelview.ReelFilmInfoTitle;

public class FilmInfoView extends FrameLayout implements IPTV.OnFilmInfoLoaded, MenuView.OnSetItemListener
{
    /**
     * Static, so every instance shares one set of action icons.
     */
    private static HorzMenuDrawables MENU_DRAWABLES = new HorzMenuDrawables();
    ImageView               mImage;
    TextView                mText, mTitle;
    MenuView                mMenu;
    /**
     * Read only when info arrives, so a change has effect only on the next onFilmInfoLoaded.
     */
    public boolean          mShowActors = true;
    private List<Act>       mActions = new ArrayList<>();
    FilmCardItem            mFilmCardItem = new FilmCardItem(null, null);
    private FilmPropertiesView mFilmPropertiesView;
    /**
     * Set only by the RecFilm overload; when it is empty, the loaded info's own description is
     * shown instead.
     */
    private CharSequence    mFilmDesc;

    public enum Act implements Interfaces.IdNamed
    {
        CLOSE, ADD_NOTIFICATION, REM_NOTIFICATION
        ;
        @Override
        public CharSequence getName() {
            switch (this) {
                case REM_NOTIFICATION: return App.str(R.string.remove_cinema_notif);
                case ADD_NOTIFICATION: return App.str(R.string.add_cinema_notif);
                case CLOSE: return App.str(R.string.close);
            }
            // Reached only by a constant that has no case above.
            return "BAD NAME";
        }

        @Override
        public String getId() {
            // The id is the ordinal as text, so ADD_NOTIFICATION gives "1"; reordering the
            // constants changes every id.
            return String.valueOf(ordinal());
        }
    }

    public FilmInfoView(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.film_info_view, this, true);
        mText = findViewById(R.id.description);
        mImage = findViewById(R.id.image);
        mMenu = findViewById(R.id.action_menu);
        mTitle = findViewById(R.id.title);
        mFilmPropertiesView = findViewById(R.id.mFilmPropertiesView);
        setActions(Act.CLOSE);

        mMenu.setOnSetItemListener(this);
        mMenu.setOnMenuItemSelected((v, p) -> {
            onAction((Act)v);
        });
    }
    public void setActions(Act... act) {
        // Replaces the whole list and then rebuilds the menu, with the first action selected.
        mActions.clear();
        Collections.addAll(mActions, act);
        applyActions();
    }
    public FilmInfoView clear() {
        mText.setText(null);
        mImage.setImageBitmap(null);
        return this;
    }

    public void setFilm(FilmInfo.RecFilm filmInfo, FilmInfo full) {
        Film film = filmInfo.getFilm();
        setFilm(film, false);
        // Assigned after setFilm(film, false) because that call clears mFilmDesc.
        mFilmDesc = filmInfo.getDescription();
        // Runs the callback directly with the given info; a null full shows the no-connection
        // message.
        onFilmInfoLoaded(film, full);
    }

    public void setFilm(Film film) {
        setFilm(film, true);
    }
    public void setFilm(Film film, boolean loadInfo) {
        mFilmCardItem.setFilm(film);
        mFilmDesc = null;
        mText.setText(R.string.loading);
        mTitle.setText(film.getName());
        mImage.setImageBitmap(null);
        mFilmPropertiesView.setFilm(film);
        if(loadInfo) IPTV.get().loadFilmInfo(film, this, true);
    }

    @Override
    public void onFilmInfoLoaded(final Film film, FilmInfo filmInfo) {
        // Results arriving after the view has left the window are dropped.
        if(!isAttachedToWindow()) return;
        if(filmInfo == null) {
            mText.setText(R.string.err_no_connection);
            return;
        }

        Glide.with(getContext()).asBitmap().load(film.imageUrl).into(mImage);
        // With actors on, the text is the actor string, a blank line, then the description; with
        // actors off or absent, it is the description alone.
        SpannableStringBuilder actors = mShowActors ? ReelFilmInfoTitle.getActorsString(filmInfo) : null;
        if(actors == null) actors = new SpannableStringBuilder();
        else actors.append('\n').append('\n');
        actors.append(TextUtils.isEmpty(mFilmDesc) ? filmInfo.getFilmDesc() : mFilmDesc);
        mText.setText(actors);
    }

    public void setShowImage(boolean show) {
        // When hidden, the image narrows to 20dp instead of 0, leaving a small gap beside the
        // text.
        mImage.getLayoutParams().width = Utils.dpToPx(show ? 140 : 20);
        mImage.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    public MenuView getMenu() {
        return mMenu;
    }

    public List<Act> getActions() {
        return mActions;
    }

    public void applyActions() {
        // An empty list gives the menu no selected item.
        Act selected = mActions.isEmpty() ? null : mActions.get(0);
        mMenu.setItems(mActions, selected);
    }

    public void onAction(Act action) {
    }

    @Override
    public void onSetItem(Interfaces.IdNamed item, TextView textView) {
        Act act = (Act) item;
        // Each menu row gets the icon matching its action on the left side.
        Drawable icon = MENU_DRAWABLES.getByAct(act);
        textView.setCompoundDrawables(icon, null, null, null);
    }
}
