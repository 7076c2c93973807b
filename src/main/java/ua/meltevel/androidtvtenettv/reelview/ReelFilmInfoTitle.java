/*
 * Shows one film's title panel: name, description, property row, banner image, an optional
 * right-hand badge, and in the detail layout a line of genres, director and actors. The
 * constructor picks one of two modes that are fixed for the object's life. Full mode uses the
 * detail layout, a two-line title and larger image and fonts. Compact mode uses the plain layout
 * and a one-line title. setFilm fills everything it can from a Film, and setFilmInfo later
 * replaces the description and fills the actors line once detailed info has arrived.
 */
package ua.meltevel.androidtvtenettv.reelview;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmInfo;
import tenet.lib.tv.types.PagedList;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.Sizes;
import ua.meltevel.androidtvtenettv.card_items.FilmCardItem;
import ua.meltevel.androidtvtenettv.view.FilmPropertiesView;
import ua.meltevel.androidtvtenettv.view.MainMenuView;

public class ReelFilmInfoTitle extends ReelTitle {
  private ImageView mPlayIcon;
  private Runnable mOnPlayIconClick;
  FilmPropertiesView mFilmProperties;
  private TextView mActors;
  private boolean mFull;

  public ReelFilmInfoTitle(BaseReelView v, boolean full) {
    // Full mode takes the detail layout with top padding; compact mode takes the plain layout
    // without it.
    super(v.getContext(), new ParamsTitle().setLayoutId(full ? R.layout.reel_title_film_info : R.layout.reel_title).setUseTopPadding(full));
    // The top padding of the padding container is replaced only in full mode when the preference
    // asks for it, and the step is skipped if the layout has no such container.
    if (App.prefs().usePadding() && full) {
      View v2 = findViewById(R.id.mPaddingContainer);
      if (v2 != null) {
        v2.setPadding(getPaddingLeft(), MainMenuView.VERT_PAD_VERT_MENU, getPaddingRight(), getPaddingBottom());
      }
    }
    mFull = full;
    getTitle().setMaxLines(full ? 2 : 1);

    mFilmProperties = new FilmPropertiesView(getContext());
    // The properties row stays hidden until setFilm receives a real, non-loading film.
    mFilmProperties.setVisibility(INVISIBLE);
    showExtraLine(true).addView(mFilmProperties);
    // Width is set only after addView, because the parent supplies the layout params; -1 is
    // MATCH_PARENT.
    mFilmProperties.getLayoutParams().width = -1;

    // This can be null when the chosen layout has no actors view, which is why later uses check
    // for null.
    mActors = findViewById(R.id.mActors);
    getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
    ImageView megogo = getRightImage();
    megogo.getLayoutParams().width = Utils.dpToPx(120);
    megogo.getLayoutParams().height = Utils.dpToPx(20);
    megogo.setImageResource(R.drawable.megogo);
    if (mFull) {
      // On phones the description may run up to 100 lines with 50dp of bottom room; on other
      // devices it is capped at 12 lines.
      if (App.isPhone()) {
        mSubtitle.setMaxLines(100);
        mTitle.setPadding(mTitle.getPaddingLeft(), Utils.dpToPx(8), mTitle.getPaddingRight(), mTitle.getPaddingBottom());
        mSubtitle.setPadding(mSubtitle.getPaddingLeft(), mSubtitle.getPaddingTop(), mSubtitle.getPaddingRight(), Utils.dpToPx(50));
      } else {
        mSubtitle.setMaxLines(12);
      }

      Sizes.Layout.FILM_INFO_IMAGE.set(getImageView());
      Sizes.FONT_FILM_INFO_ACTORS.set(mActors);
      getImageView().setBackgroundColor(0xFF000000);
    }
  }

  public void setOnPlayIconClickListener(Runnable x) {
    mOnPlayIconClick = x;
  }

  public void setFilm(Film f) {
    setFilm(f, null);
  }

  public void setFilm(Film f, ImageView image) {
    // The placeholder loading item shows only the loading text, hides the properties and play
    // icon, and returns before the banner or subtitle is touched.
    if (PagedList.LOADING_ITEM_ID.equals(f.getId())) {
      setPlayIconFilm(null);
      mFilmProperties.setVisibility(INVISIBLE);
      setTitle(R.string.loading);
      return;
    }
    setTitle(f.getName());
    if (mActors != null) mActors.setVisibility(View.GONE);

    mFilmProperties.setVisibility(VISIBLE);
    mFilmProperties.setFilm(f);

    String replaceUrl = f.bgimage;
    // Full mode always uses the item image with the width limit on. Compact mode uses bgimage with
    // the limit on when bgimage is non-empty, and otherwise the item image with the limit off.
    boolean limitWidth = !TextUtils.isEmpty(replaceUrl);
    if (mFull) {
      setBanner(IPTV.getItemImageUrl(f), true, image);
    } else {
      setBanner(limitWidth ? replaceUrl : IPTV.getItemImageUrl(f), limitWidth, image);
    }
    getRightImage().setVisibility(f.isMegogo() ? VISIBLE : View.GONE);
    setSubtitle(f.description);
    // The lock is shown only when the film is marked and the IPTV side reports parental control.
    setParentalControl(f.isParentalControl() && IPTV.hasParentalControl);
    setPlayIconFilm(f);
  }

  public void setFilmInfo(FilmInfo fi) {
    setSubtitle(fi.getFilmDesc());
    if (mFull && mActors != null) {
      setActors(fi);
    }
  }

  public TextView getActorsView() {
    return mActors;
  }

  /**
   * Returns null when genres, director and actors are all empty; otherwise it appends a
   * bold-headed entry for each non-empty one, in the order genres, director, actors.
   */
  public static SpannableStringBuilder getActorsString(FilmInfo fi) {
    String regiser = fi.getFilmRegiser();
    String actors = fi.getFilmActors();
    String genres = fi.getFilmGenres();

    if (TextUtils.isEmpty(regiser) && TextUtils.isEmpty(actors) && TextUtils.isEmpty(genres)) return null;
    SpannableStringBuilder sb = new SpannableStringBuilder();

    if (!TextUtils.isEmpty(genres)) FilmCardItem.appendBold(sb, App.str(R.string.genres), genres);
    if (!TextUtils.isEmpty(regiser)) FilmCardItem.appendBold(sb, App.str(R.string.regiser), regiser);
    if (!TextUtils.isEmpty(actors)) FilmCardItem.appendBold(sb, App.str(R.string.actors), actors);

    return sb;
  }

  private void setActors(FilmInfo fi) {
    SpannableStringBuilder sb = getActorsString(fi);
    // TextUtils.isEmpty treats a null builder as empty, so a film with no people or genres hides
    // the line.
    mActors.setVisibility(TextUtils.isEmpty(sb) ? View.GONE : View.VISIBLE);
    mActors.setText(sb);
  }

  @Override
  public int getTextsPad() {
    // Only the detail layout uses a fixed 20dp text padding.
    return (mParams.layoutId == R.layout.reel_title_film_info) ? Utils.dpToPx(20) : super.getTextsPad();
  }
}
