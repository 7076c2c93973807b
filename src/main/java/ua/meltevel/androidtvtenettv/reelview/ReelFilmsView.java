/*
 * Builds a reel of film categories on top of BaseReelView, with categories taken from IPTV data
 * and each one loaded page by page through a FilmsList. Loaded pages come back through
 * onPagedDataLoaded into onPagedItemsLoaded. Selecting a film updates the ReelFilmInfoTitle, and
 * loadMediaUrl fetches either a trailer URL or a film URL for the preview. For a non-Megogo film
 * URL, the start parameter is rewritten to a preview offset. The constructor registers listeners
 * for favourite changes and viewed films, and a viewed film makes the "f" category reset and
 * reload.
 */
package ua.meltevel.androidtvtenettv.reelview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmCategory;
import tenet.lib.tv.types.FilmData;
import tenet.lib.tv.types.FilmsList;
import tenet.lib.tv.types.PageOrder;
import tenet.lib.tv.types.PagedList;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.GlobListeners;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.Sizes;
import ua.meltevel.androidtvtenettv.card_items.FilmCardItem;
import ua.meltevel.androidtvtenettv.view.MenuView;
import ua.meltevel.androidtvtenettv.view.MenuViewHolder;

public class ReelFilmsView extends BaseReelView<Film, FilmCategory> {
	/**
	 * Id of the film to focus once the "f" category reloads. It is set only while "f" is the
	 * selected category and cleared by onPagedItemsLoaded after it has been applied.
	 */
	private String mMyFilmsSelection;
	/**
	 * One-shot flag: when it is true, the next category selection reloads "f" once and clears the
	 * flag.
	 */
	private boolean mReloadMyFilmsOnChangeCat;

	public ReelFilmsView(Context ctx) {
		super(ctx);
		mNeedFixFocus = false;
		Listeners.createViewListeners(this).
				register(App.listeners().filmFavChange, (GlobListeners.OnFilmFavChanged) this::OnFilmFavChange).
				register(App.listeners().filmView, (Listeners.OnValueChanged<String>) this::onFilmViewed);
	}

	private void onFilmViewed(String filmId) {
		// With no selected category there is nothing to reload, and this guard also keeps
		// reloadMyFilms from calling getId on a null selection.
		if (getSelectedCategory() == null) {
			return;
		}
		reloadMyFilms(filmId);
	}

	@Override
	void onCategorySelected(int index, FilmCategory category, CategoryHolder holder) {
		super.onCategorySelected(index, category, holder);
		if (mReloadMyFilmsOnChangeCat) {
			mReloadMyFilmsOnChangeCat = false;
			reloadMyFilms(null);
		}
	}

	ReelFilmInfoTitle reelTitle() {
		return (ReelFilmInfoTitle) mReelTitle;
	}

	@Override
	protected ReelTitle createReelTitle() {
		return new ReelFilmInfoTitle(this, false);
	}

	@Override
	void onItemSelected(int index, Film film, MenuView menu, MenuViewHolder selectedHolder) {
		reelTitle().setFilm(film, selectedHolder == null ? null : selectedHolder.image);
	}

	public void setFilmsCategories() {
		setCategories(new ArrayList<>(IPTV.getData().getFilmCategories()), null);
	}

	@Override
	void onBannerImageLoad(boolean ok, ImageView imageView, Drawable drawable, Interfaces.IdNamed model) {
		if (ok) {
			Film film = getFocusedItem();
			if (film != null) {
				// The banner is set from the currently focused film rather than the loaded model,
				// and it is posted so it runs later on the title view's queue.
				reelTitle().post(() -> reelTitle().setBanner(IPTV.getItemImageUrl(film), false, null));
			}
		}
		super.onBannerImageLoad(ok, imageView, drawable, model);
	}

	/**
	 * Returns null, so nothing loads, for parental-controlled films while IPTV parental control is
	 * on, and for Megogo films without a trailer. A non-empty trailer wins over the film URL, and
	 * its resolved URL plays from position 0.
	 */
	public static AsyncTask loadFilmMediaUrl(Film film, BaseReelView reelView) {
		if (film.isParentalControl() && IPTV.hasParentalControl) {
			return null;
		}
		String trailer = film.trailer;
		if (!TextUtils.isEmpty(trailer)) {
			int pos = trailer.indexOf("/trailer");
			if (pos >= 0) {
				// Keeps the text after the slash, so "x/trailer/12" becomes "trailer/12"; a
				// trailer without "/trailer" is passed as it is.
				trailer = trailer.substring(pos + 1);
			}
			return
					IPTV.get().loadFilmTrailerUrl(trailer,
							url -> {
								if (!TextUtils.isEmpty(url)) {
									reelView.onMediaUrlLoaded(url, 0);
								}
							});
		}
		if (film.isMegogo()) {
			return null;
		}
		return IPTV.get().loadFilmUrl(film, true, false, null,
				(filmData, modelId) -> setFilmUrlToReelView(reelView, film, filmData));
	}

	void reloadMyFilms(String selectItemId) {
		FilmCategory myCat = IPTV.getData().getFilmCategoryById("f");
		PagedList<Film, ?> pl = getPagedList(myCat);
		CategoryHolder holder = getCategoryHolderById("f");
		if (pl == null) {
			return;
		}
		FilmCategory current = getSelectedCategory();
		mMyFilmsSelection = null;
		// The requested id is kept only when "f" is on screen, so a reload started from another
		// category does not move focus later.
		if ("f".equals(current.getId())) {
			mMyFilmsSelection = selectItemId;
		}
		pl.reset();
		startLoadPagedList(myCat, holder);
	}

	@Override
	AsyncTask loadMediaUrl(Film model) {
		return loadFilmMediaUrl(model, this);
	}

	@Override
	void onPagedItemsLoaded(PagedList<Film, ?> filmPagedArray, FilmCategory category, CategoryHolder holder) {
		if ("f".equals(category.getId())) {
			// Applies the pending selection only if the film is in the loaded items and a holder
			// exists; otherwise the base handling runs and mMyFilmsSelection stays set for a later
			// load.
			if (mMyFilmsSelection != null && Utils.indexById(mMyFilmsSelection, filmPagedArray.items) >= 0) {
				if (holder != null) {
					Film sel = Utils.itemById(mMyFilmsSelection, filmPagedArray.items);
					holder.catMenu.setItems(filmPagedArray.items, sel, MenuView.Focus.FORCE, true);
					mMyFilmsSelection = null;
					return;
				}
			}
		}
		super.onPagedItemsLoaded(filmPagedArray, category, holder);
	}

	/**
	 * Ignores a null film, null data or an empty URL. Megogo URLs pass unchanged with the preview
	 * start as the position. A URL without tsInfo has only its "start" value replaced and then
	 * plays from 0, so a 900-long film with "?start=0&t=x" becomes "?start=300&t=x". With tsInfo
	 * set, nothing is passed on.
	 */
	public static void setFilmUrlToReelView(BaseReelView view, Film film, FilmData filmData) {
		if (filmData == null || TextUtils.isEmpty(filmData.url) || film == null) {
			return;
		}
		int previewStart = getPreviewStart(film.getDuration());
		if (film.isMegogo()) {
			view.onMediaUrlLoaded(filmData.url, previewStart);
		} else if (filmData.tsInfo == null) {
			Uri uri = Uri.parse(filmData.url);
			Uri.Builder urib = uri.buildUpon().clearQuery();
			for (String param : uri.getQueryParameterNames()) {
				if ("start".equals(param)) {
					urib.appendQueryParameter(param, String.valueOf(previewStart));
				} else {
					// getQueryParameter returns only the first value, so a repeated parameter
					// keeps one value.
					urib.appendQueryParameter(param, uri.getQueryParameter(param));
				}
			}
			String url = urib.toString();
			view.onMediaUrlLoaded(url, 0);
		}
	}

	@Override
	PagedList<Film, ?> createCategoryPagedList(FilmCategory category) {
		FilmsList fl = new FilmsList(this::onPagedDataLoaded);
		fl.setFilmsOrder(IPTV.getData().getFilmsOrder());
		fl.pageSize = 16;
		fl.singleTask = true;
		fl.categoryId = category.id;
		return fl;
	}

	@Override
	void onBindCategory(FilmCategory category, CategoryHolder holder, MenuView menuView) {
		super.onBindCategory(category, holder, menuView);
	}


	@Override
	void onBindItem(Film film, MenuViewHolder holder, MenuView menuView) {
		super.onBindItem(film, holder, menuView);
		View loadProgress = holder.findViewById(R.id.loadProgress);
		// The loading placeholder shows the progress view, and its image is cleared so a recycled
		// holder does not keep an older poster.
		if (PagedList.LOADING_ITEM_ID.equals(film.id)) {
			loadProgress.setVisibility(View.VISIBLE);
			holder.image.setImageBitmap(null);
		} else {
			loadProgress.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	boolean isUsePagedLists() {
		return true;
	}

	@Override
	Film createLoadItem(String itemId) {
		return new Film().setIdAndName(itemId, "loading");
	}

	/**
	 * Resizes the mImage view only on phones, using the recommend size or the reel size; on other
	 * devices the view is returned unchanged.
	 */
	static View setPhoneSize(View view, boolean isRecomend) {
		if (!App.isPhone()) {
			return view;
		}
		ImageView mImage = view.findViewById(R.id.mImage);
		(isRecomend ? Sizes.Layout.FILM_RECCOMEND_IMAGE : Sizes.Layout.FILM_REEL_IMAGE).set(mImage);
		return view;
	}

	@Override
	View inflateItem() {
		return setPhoneSize(super.inflateItem(), false);
	}

	@Override
	MenuViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
		MenuViewHolder holder = super.onCreateItemHolder(parent, viewType);
		setPhoneSize(holder.itemView, false);
		return holder;
	}

	@Override
	protected int getAlignToFirst() {
		return ReelChannelView.getChannelFirstItemAlign();
	}

	@Override
	protected void onItemClicked(Film item, FilmCategory category, View view) {
		// The category's items are refreshed from the reel before the card opens, so the card gets
		// the films loaded so far.
		category.items = getCategoryItems(category);
		new FilmCardItem(item, (FilmCategory) category).onClick(getActivity());
	}

	@Override
	void onEmptyPagedData(CategoryHolder holder) {
		super.onEmptyPagedData(holder);
		holder.setEmptyText(R.string.no_films_in_category);
	}

	/**
	 * Works on the "u" category. If it is absent and a film is added, the categories are rebuilt
	 * from IPTV data. Added films go first, and removed ones are dropped by id when found. An
	 * emptied list removes the category; otherwise the grid is notified.
	 */
	private void OnFilmFavChange(Film film, boolean isAdd) {
		FilmCategory myFilms = Utils.itemById("u", mListCategories);
		if (myFilms == null && isAdd) {
			setFilmsCategories();
			return;
		}
		List<Film> filmList = getCategoryItems(myFilms);
		if (isAdd) {
			filmList.add(0, film);
		} else {
			int pos = Utils.indexById(film.getId(), filmList);
			if (pos >= 0) {
				filmList.remove(pos);
			}
		}
		if (filmList.isEmpty()) {
			removeCategory(myFilms);
		} else {
			mGridCategories.notifyChange();
		}
	}

	public void onFilmsOrderChange(PageOrder order) {
		super.refreshAllCategories();
	}


	/**
	 * Picks the preview offset in the same units as the duration: 600 or more gives 300, 120 to
	 * 599 gives 60, and below 120 gives 0.
	 */
	private static int getPreviewStart(int duration) {
		if (duration >= 600) {
			return 5 * 60;
		}
		if (duration >= 120) {
			return 60;
		}
		return 0;
	}

	@Override
	int getItemHolderResource() {
		return R.layout.reel_film_item;
	}
}
