/*
 * Shows a film's detail screen, with a full info title and a button panel (play, series,
 * favourite, more) above a reel of recommended films. set() shows the film at once and, when no
 * FilmInfo is given, requests it asynchronously, and onFilmInfoLoaded then reveals the buttons,
 * recommendations and actors. Moving focus into the recommendation grid switches to recommendation
 * mode and hides the top panel, and pressing up at the first category brings the panel back.
 * Playing goes through the subscription check, then the PIN check, then VideoActivity. Favourite
 * changes travel through a global listener, so the favourite button follows changes from anywhere.
 */
package ua.meltevel.androidtvtenettv.reelview;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import tenet.lib.base.Anim;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmCategory;
import tenet.lib.tv.types.FilmInfo;
import tenet.lib.tv.types.FilmsSearchWhere;
import tenet.lib.tv.types.SearchType;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.GlobListeners;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.Sizes;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.dialogs.OnActionClick;
import ua.meltevel.androidtvtenettv.dialogs.PinDialog;
import ua.meltevel.androidtvtenettv.dialogs.RightMenuDlg;
import ua.meltevel.androidtvtenettv.dialogs.SerialDialog;
import ua.meltevel.androidtvtenettv.dialogs.SubscriptionsDialog;
import ua.meltevel.androidtvtenettv.view.MainMenuView;
import ua.meltevel.androidtvtenettv.view.MenuView;
import ua.meltevel.androidtvtenettv.view.MenuViewHolder;

public class ReelFilmInfoView extends BaseReelView<Film, FilmCategory> {
  /**
   * Null until detailed info is passed in or loaded, and most buttons do nothing while it is null.
   */
  private FilmInfo mInfo;
  Film mFilm;
  /**
   * Starts false so that the first set() call really switches to info mode.
   */
  private boolean mInfoForCurFilm = false;
  private final LinearLayout mButtonsPanel;
  private final MainMenuView.MainMenuItem mButtonPlay, mButtonMore;
  private MainMenuView.MainMenuItem mButtonSeries, mButtonFav;
  /**
   * This full title is separate from mReelTitle, the compact title from createReelTitle that shows
   * the highlighted recommended item.
   */
  private final ReelFilmInfoTitle mCurFilmTitle;


  public ReelFilmInfoView(Context context) {
    super(context);

    mNeedFixFocus = false;
    mCurFilmTitle = new ReelFilmInfoTitle(this, true);
    mCurFilmTitle.setOnImageLoad(this::onBannerImageLoad);
    FrameLayout tc = findViewById(R.id.mTitleContainer);
    tc.addView(mCurFilmTitle);
    mButtonsPanel = mCurFilmTitle.findViewById(R.id.mButtonsPanel);
    mButtonSeries = MainMenuView.createButtonItem(App.str(R.string.series), R.drawable.ic_programs);
    mButtonFav = MainMenuView.createButtonItem(App.str(R.string.action_add_fav), R.drawable.ic_favorite);
    mButtonPlay = MainMenuView.createButtonItem(App.str(R.string.action_play), R.drawable.ic_play_circle_outline);
    mButtonMore = MainMenuView.createButtonItem(App.str(R.string.actors_menu), R.drawable.ic_more);

    // The order of these addView calls is the on-screen order of the buttons.
    mButtonsPanel.addView(mButtonPlay);
    mButtonsPanel.addView(mButtonSeries);
    mButtonsPanel.addView(mButtonFav);
    mButtonsPanel.addView(mButtonMore);

    // Every button shares one handler, which tells them apart by object identity.
    for (int i = 0; i < mButtonsPanel.getChildCount(); i++) {
      mButtonsPanel.getChildAt(i).setOnClickListener(this::onClickPanelItem);
    }

    mProgress = findViewById(R.id.loadFilmInfoProgress);
    mProgress.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
    mProgress.getProgressDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);

    // Keeps the favourite button in step with favourite changes made anywhere in the app.
    Listeners.createViewListeners(this)
        .register(App.listeners().filmFavChange, (GlobListeners.OnFilmFavChanged) this::onFilmFavChange);
  }

  private void onFilmFavChange(Film f, boolean isFav) {
    if (mButtonFav == null) return;
    // The event applies when it is the same object, or when both films are non-null and have equal
    // ids; events for any other film are ignored.
    if (f != mFilm && (f == null || mFilm == null || !Objects.equals(f.getId(), mFilm.getId()))) return;
    mButtonFav.setIcon(isFav ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
    mButtonFav.setText(isFav ? R.string.action_del_fav : R.string.action_add_fav);
  }

  /**
   * Returns true when the PIN dialog was shown, and callers must then stop. On a correct PIN the
   * film is unlocked and playback starts, from the given series item when the id is non-empty.
   */
  boolean showParentalControlDialog(String onlyWatchForId) {
    if (IPTV.getData().isFilmLocked(mFilm)) {
      PinDialog dlg = new PinDialog(getActivity());
      dlg.setMessage(R.string.film_pin_code)
          .setListener((isOk, code) -> {
            if (!isOk) return;
            IPTV.get().setFilmUnlocked(mFilm);
            if (!TextUtils.isEmpty(onlyWatchForId)) mInfo.setStartId(onlyWatchForId);
            VideoActivity.run(getActivity(), mInfo, null);
          }).show();
      return true;
    }
    return false;
  }

  /**
   * Play needs loaded info and passes the subscription check first and then the PIN check, and the
   * first check that shows a dialog ends the click.
   */
  private void onClickPanelItem(View v) {
    if (v == mButtonPlay) {
      if (mInfo == null) return;
      if (checkShowSubscribe()) return;
      if (showParentalControlDialog(null)) return;
      VideoActivity.run(getActivity(), mInfo, null);
    } else if (v == mButtonMore) {
      showActorsMenu();
    } else if (v == mButtonFav) {
      // The toggle direction comes from the current stored state, and the notification then
      // updates this button through onFilmFavChange.
      boolean add = !IPTV.getData().isFavouriteFilm(mFilm);
      IPTV.get().addOrDelFavouriteFilm(add, mFilm);
      App.listeners().notifyFilmFavChange(mFilm, add);
    } else if (v == mButtonSeries) {
      if (mInfo == null) return;
      if (checkShowSubscribe()) return;
      SerialDialog dlg = new SerialDialog(getActivity());
      // The series item remembered in preferences for this film is preselected in the dialog.
      String selId = App.prefs().getSerialItemId(mFilm.getId());
      dlg.setSelectedFilm(selId)
          .setFilm(mFilm, mInfo)
          .setOnSeriesClick(seriesDialog -> {
            String itemSel = seriesDialog.getClickedFilm().getId();
            if (showParentalControlDialog(itemSel)) return;
            mInfo.setStartId(itemSel);
            VideoActivity.run(getContext(), mInfo, null);
          }).show();
    }
  }

  /**
   * Action ids are the base plus the index plus 1, so directors get 2, 3 and so on and actors get
   * 1001, 1002 and so on, which onMoreMenuClick splits at ID_ACTORS.
   */
  private static final int ID_REGISER = 1;
  private static final int ID_ACTORS = 1000;

  private void showActorsMenu() {
    RightMenuDlg dlg = new RightMenuDlg(getActivity())
        .setTitle(R.string.actors_menu)
        .setMessage(R.string.actors_menu_message);
    addMenuActions(mInfo.getFilmRegiser(), ID_REGISER, dlg, R.string.regiser);
    addMenuActions(mInfo.getFilmActors(), ID_ACTORS, dlg, R.string.actors);
    dlg.setOnActionClick(this::onMoreMenuClick);
    dlg.show();
  }

  void addMenuActions(String actors, int id, RightMenuDlg dlg, int header) {
    if (TextUtils.isEmpty(actors)) return;
    dlg.setItemsAddPadding(0);
    // With the actors string "A, B" and base 1000, the dialog gets "A" with id 1001 and "B" with
    // id 1002 under one header.
    String[] ss = actors.split(",");
    dlg.addDelim(header, R.drawable.ic_empty);
    dlg.setItemsAddPadding(Utils.dpToPx(8));
    for (int i = 0; i < ss.length; i++) {
      dlg.addAction(ss[i].trim(), id + i + 1);
    }
  }

  private void onMoreMenuClick(OnActionClick.Dlg dlg, int which) {
    // An index of -1 means no action was chosen.
    if (which == -1) return;
    RightMenuDlg.MenuAction act = ((RightMenuDlg) dlg).getClickedAction();
    boolean actors = act.getIntId() > ID_ACTORS;
    // Opens a film search for the clicked name, searching by actor or by director depending on its
    // id range.
    ReelSearchView rsv = new ReelSearchView(getActivity(), SearchType.FILMS, true);
    if (actors) {
      rsv.setFilmsSearchWhere(FilmsSearchWhere.ACTOR);
    } else {
      rsv.setFilmsSearchWhere(FilmsSearchWhere.REGISER);
    }
    rsv.setSearchText(act.name.toString());
    rsv.showDialog();
  }

  private boolean checkShowSubscribe() {
    if (!IPTV.getData().hasFilmsSubscription()) {
      SubscriptionsDialog sd = new SubscriptionsDialog(getActivity());
      sd.forFilms().show();
      return true;
    }
    return false;
  }

  @Override
  View inflateItem() {
    return ReelFilmsView.setPhoneSize(super.inflateItem(), true);
  }

  @Override
  MenuViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
    MenuViewHolder v = super.onCreateItemHolder(parent, viewType);
    ReelFilmsView.setPhoneSize(v.itemView, true);
    // Recommended items are not focusable on phones, so they are reached by touch only.
    v.setFocusable(!App.isPhone());
    return v;
  }

  @Override
  protected void onItemClicked(Film item, FilmCategory model, View v) {
    set(item, null);
  }

  ReelFilmInfoTitle reelTitle() {
    return (ReelFilmInfoTitle) mReelTitle;
  }

  public ReelFilmInfoView set(Film film, FilmInfo fi) {
    // Animation is used only when a film was already shown before this call.
    boolean anim = mFilm != null;
    setInfoForCurFilm(true, anim); // устанавливаем флаг просмотра фильма
    mFilm = film;
    mInfo = fi;
    mCurFilmTitle.setFilm(mFilm); // заносим во фрагмент инфы данные о фильме
    mButtonSeries.setVisibility(mFilm.isSerial() ? VISIBLE : View.GONE); // видимость кнопки "серии"
    // Sets the favourite button's icon and text from the stored state.
    onFilmFavChange(mFilm, IPTV.getData().isFavouriteFilm(mFilm));
    if (fi == null) {
      setLoad(true); // отображаем прогрессбар загрузки
      showButtons(false); // скрываем кнопки управления
      setCategories(Collections.emptyList(), null); // скрываем рекомендованный список
      // onFilmInfoLoaded runs when loading finishes; the true flag's meaning is defined by
      // loadFilmInfo.
      IPTV.get().loadFilmInfo(film, this::onFilmInfoLoaded, true); // просим загрузить данные о фильме и рекомендованном списке
    } else {
      // When info is already at hand, the same completion path runs at once.
      onFilmInfoLoaded(film, fi);
    }

    return this;
  }

  // вкл/выкл панель с кнопками управления
  private void showButtons(boolean v) {
    mButtonsPanel.setVisibility(v ? VISIBLE : View.GONE);
  }

  // анимируем:
  // уход прогрессбара вправо (translationX от 0 до 1)
  // вход кнопок слева (translationX от -1 до 0)
  // сдвиг описания на высоту списка актёров и появление этого списка
  private void startHideProgressAnim() {
    mProgress.startAnimation(Anim.CREATOR.duration(500).transHorzRel(0, 1));
    mButtonsPanel.startAnimation(Anim.CREATOR.duration(500).transHorzRel(-1, 0));
    // measure(0, 0) measures with unspecified size, so the actors height is known before layout.
    // The subtitle then starts shifted up by that height and slides down while the actors line
    // grows from its centre.
    mCurFilmTitle.getActorsView().measure(0, 0);
    int actrsHeight = mCurFilmTitle.getActorsView().getMeasuredHeight();
    mCurFilmTitle.getSubtitle().startAnimation(Anim.CREATOR.duration(500).transVertPixel(-actrsHeight, 0));
    mCurFilmTitle.getActorsView().startAnimation(Anim.CREATOR.duration(500).scaleCenterRel(0, 1));
  }

  // инфа о фильме загружена
  private void onFilmInfoLoaded(Film film, FilmInfo fi) {
    // The progress is hidden even when loading failed, and a null result leaves the buttons
    // hidden.
    setLoad(false);
    if (fi == null) return;
    // For a search result, the loaded info fills the shown mFilm, and the properties row is then
    // refreshed from it.
    if (film.isSearchResult()) fi.fillFilm(mFilm, false);
    mCurFilmTitle.mFilmProperties.setFilm(mFilm);
    showButtons(true);// показываем кнопки
    mButtonPlay.requestFocus();
    mInfo = fi;// инфа о фильме
    mButtonSeries.setVisibility(!fi.isSerial() ? View.GONE : VISIBLE); // видимость кнопки "серии"
    List<Film> films = fi.getRecomendedFilms();
    if (films.isEmpty()) {
      setCategories(Collections.emptyList(), null);
    } else {
      // All recommendations go into a single category row.
      FilmCategory h = new FilmCategory().setIdAndName("recomend", App.str(R.string.film_recomend));
      h.items.addAll(films);
      setCategories(h.createList(), null); // передаем рекомендованный список фильмов
    }
    mCurFilmTitle.setFilmInfo(fi);
    setRecomendedLayout(true);
    startHideProgressAnim();
  }

  @Override
  protected ReelTitle createReelTitle() {
    return new ReelFilmInfoTitle(this, false);
  }

  @Override
  void onItemSelected(int gridPosition, Film item, MenuView v, MenuViewHolder holder) {
    // Moving through recommendations updates only the compact title, not the full info panel.
    reelTitle().setFilm(item);
  }

  // корректирует позицию списка рекомендованных фильмов
  // нужна при его отсутствии или в случае если фокус был ниже
  void setRecomendedLayout(boolean first) {
    // Sizes.FILM_INFO_RECOMENDED_HEIGHT is used only when the info has recommendations; otherwise
    // the height is 0, and the height is passed only for the first layout.
    int height = mInfo != null && mInfo.hasRecomendedFilms() ? Sizes.FILM_INFO_RECOMENDED_HEIGHT.size() : 0;
    alignVertDelim(!first, first ? height : 0);
  }

  // вид фрагмента при просмотре инфы о фильме (при true) или фильмов рекоммендованных (при false)
  void setInfoForCurFilm(boolean info, boolean anim) {
    // Returns early when already in the requested mode, so repeated focus or key events do not
    // restart the animations or refocus.
    if (info == mInfoForCurFilm) return;
    mInfoForCurFilm = info;
    mCurFilmTitle.setVisibility(info ? View.VISIBLE : INVISIBLE);
    setRecomendedLayout(info);
    if (info) {
      mButtonPlay.requestFocus();
      // Any running player is stopped when the screen returns to the info panel.
      stopPlayer();
    }
    if (anim) {
      if (info) {
        mCurFilmTitle.startAnimation(Anim.CREATOR.duration(800).transVertRel(-1, 0));
        // The first category row slides in together with the info panel.
        if (mGridCategories.getChildCount() > 0) {
          View firstCat = mGridCategories.getChildAt(0);
          firstCat.startAnimation(Anim.CREATOR.duration(800).topOrder().transVertRel(-1, 0));
        }
      } else {
        mCurFilmTitle.startAnimation(Anim.CREATOR.duration(800).transVertRel(0, -1));
        reelTitle().startAnimation(Anim.CREATOR.duration(800).transVertRel(1, 0));
        mGridCategories.startAnimation(Anim.CREATOR.duration(800).transVertRel(1, 0));
      }
    }
  }

  @Override
  public void requestChildFocus(View child, View focused) {
    // The switch happens only after info has loaded, so focus reaching the grid during loading
    // keeps the panel.
    if (child.getId() == R.id.mCatGrid && mInfo != null && !App.isPhone()) { // если дочерний - это список рекомендованных фильмов
      // то скрываем описание (кроме телефона)
      setInfoForCurFilm(false, true);
    }
    super.requestChildFocus(child, focused);
  }

  public boolean dispatchKeyEvent(KeyEvent event) {
    // The repeat count of 0 limits this to the first event of a press, so holding the key does not
    // re-trigger it.
    if (Utils.isKeyUp(event) && event.getRepeatCount() == 0) { // если нажата клавиша вверх
      if (mCurFilmTitle.getVisibility() != VISIBLE) { // если в данный момент отображается список рекоммендованных фильмов, то...
        FilmCategory selCat = getSelectedCategory();
        // The key is consumed here, so focus does not move as well.
        if (selCat == null || mListCategories.indexOf(selCat) == 0) { // если первый элемент в списке выбран или не выбран вообще, то
          setInfoForCurFilm(true, true);
          return true;
        }
      }
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public View focusSearch(View focused, int direction) {
    View v = super.focusSearch(focused, direction);
    // A null result blocks downward focus from entering a MenuView.
    if (direction == View.FOCUS_DOWN && v instanceof MenuView) return null; // не переходим вниз в меню
    return v;
  }

  @Override
  void setLoad(boolean load) {
    // Only the progress view's visibility changes here.
    mProgress.setVisibility(load ? View.VISIBLE : View.GONE);
  }

  @Override
  MenuViewHolder onCreateCategoryHolder(ViewGroup parent, int viewType) {
    CategoryHolder v = (CategoryHolder) super.onCreateCategoryHolder(parent, viewType);
    v.itemView.setBackgroundColor(0xFF000000);
    return v;
  }

  @Override
  int getItemHolderResource() {
    return R.layout.reel_film_item;
  }

  @Override
  AsyncTask loadMediaUrl(Film item) {
    return null;
  }

}
