/*
 * Runs a text or voice search and shows the results as rows of cards, with the selected card
 * driving the title banner. Applying text in the title search widget calls loadSearch. For films
 * it loads the first page of mFilmList for mFilmCategory; if that category is not "a",
 * onFilmsLoaded then chains a second search over category "a" and appends it. For other search
 * types it asks IPTV for a SearchMap grouped by result type. A click or play request resolves a
 * media URL that depends on the result type.
 */
package ua.meltevel.androidtvtenettv.reelview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.NetUtils;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;
import tenet.lib.tv.types.AudioTrack;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmCategory;
import tenet.lib.tv.types.FilmsList;
import tenet.lib.tv.types.FilmsSearchWhere;
import tenet.lib.tv.types.Notif;
import tenet.lib.tv.types.SearchCategory;
import tenet.lib.tv.types.SearchMap;
import tenet.lib.tv.types.SearchResult;
import tenet.lib.tv.types.SearchType;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.VoiceEngine;
import ua.meltevel.androidtvtenettv.card_items.SearchResultItem;
import ua.meltevel.androidtvtenettv.controller.TvController;
import ua.meltevel.androidtvtenettv.dialogs.FilmsOrderDialog;
import ua.meltevel.androidtvtenettv.view.FilmPropertiesView;
import ua.meltevel.androidtvtenettv.view.MainMenuView;
import ua.meltevel.androidtvtenettv.view.MenuView;
import ua.meltevel.androidtvtenettv.view.MenuViewHolder;

public class ReelSearchView extends BaseReelView<SearchResult, SearchCategory>
        implements SearchResultItem.SearchResultsGetter, VoiceEngine.SearchInterface {

    /**
     * Last non-film result map; getSearchResults serves lists from it to SearchResultItem.
     */
    private SearchMap mSearchMap;
    private Boolean mForDialog = false;
    SearchType mType;
    /**
     * Category searched in the first film pass; the constructor sets it to category "a" from the
     * IPTV data.
     */
    FilmCategory mFilmCategory; // одна категория фильмов
    /**
     * Where-mode used by the next film request; voice handling can change it without touching
     * mUserFilmsWhere.
     */
    private FilmsSearchWhere mFilmsWhere = FilmsSearchWhere.NAME;
    private FilmsList mFilmList;
    /**
     * True while the follow-up pass over category "a" runs; it decides how onFilmsLoaded labels
     * and merges results.
     */
    private boolean mSearchAllFilms = false;
    private FilmsSearchWhere mUserFilmsWhere = FilmsSearchWhere.NAME;   //Тип поиска фильмов который задал пользователь

    public ReelSearchView(Context context, SearchType type) {
        this(context, type, false);
    }

    public ReelSearchView(Context context, SearchType type, boolean forDialog) {
        super(context, null, type, forDialog);

        titleSearch().setType(type);
        titleSearch().getImageView().setBackgroundColor(Color.BLACK);
        // Applied text, typed or recognised, starts a new search through onSearchText.
        titleSearch().setOnTextApplyListener(this::onSearchText);

        // Changes made in the title widget count as the user's choice and rerun the search (reload
        // = true).
        titleSearch().setOnWhereChanged((filmsWhere) -> setFilmsSearchWhere(filmsWhere, true));
        // mFilmList exists only for film searches, so setFilmsCategory and loadFilmsSearch must
        // only be used on a FILMS view.
        if (type == SearchType.FILMS)
            mFilmList = new FilmsList(this::onFilmsLoaded);
        mFilmCategory = IPTV.getData().getFilmCategoryById("a");
        // A dialog-hosted view shows a collapsed-width translucent strip on the left.
        if (forDialog) {
            mLeftBack.getLayoutParams().width = MainMenuView.WIDTH_COLLAPSED;
            mLeftBack.setBackgroundColor(0xdd_09_0d_11);
            mLeftBack.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires a FILMS view, since mFilmList is null otherwise; returns this for chaining after
     * construction.
     */
    public ReelSearchView setFilmsCategory(FilmCategory category) {
        mFilmCategory = category;
        mFilmList.categoryId = category.getId();
        return this;
    }

    @Override
    void onInitObjects(Object... params) {
        // Params arrive in constructor order: the SearchType, then the dialog flag.
        mType = (SearchType)params[0];
        mForDialog = (Boolean)params[1];
        super.onInitObjects(params);
    }

    /**
     * Names the row "<category> - <filter>". The filter is the language label of the active audio
     * track filter if one is set, otherwise the current where-mode text. Every film in the list's
     * current items becomes a FILM result.
     */
    SearchCategory getSearchCategory(FilmCategory category, FilmsList filmsList) {
        AudioTrack at = IPTV.getData().mAudioTrackFilter;
        String filterTitle = at != null ? App.str(R.string.search_by_lang) + " \"" + at.getName() + "\""
                    : App.str(FilmsOrderDialog.getFilmsWhereString(mFilmsWhere));
        final String catName = category.getName() + " - " + filterTitle;
        SearchCategory searchCategory = (SearchCategory)new SearchCategory().setIdAndName(category.getId(), catName);
        for (Film film : filmsList.items)
            searchCategory.items.add(new SearchResult(SearchResult.Type.FILM, film));
        return searchCategory;
    }

    /**
     * Called by mFilmList once per loaded page; the flow differs between the first pass
     * (mFilmCategory) and the follow-up pass (category "a").
     */
    private void onFilmsLoaded(FilmsList filmsList) {
        setLoad(false);
        SearchCategory searchCategory = getSearchCategory(
                mSearchAllFilms ? FilmCategory.getCategory("a") : mFilmCategory,
                filmsList);
        if (mSearchAllFilms) {
            SearchResult firstResult = null;
            SearchCategory mainCategory = null;
            List<SearchCategory> categories = new ArrayList<>();
            // If the first pass already shows rows, keep them and their first row as the focus,
            // then append the all-films row. If the first pass found nothing but this pass did,
            // the all-films row becomes the focus with its first item selected.
            if (mListCategories != null && !mListCategories.isEmpty()) {
                categories.addAll(mListCategories);
                mainCategory = mListCategories.get(0);
            } else if (!searchCategory.isEmpty()){
                mainCategory = searchCategory;
                firstResult = mainCategory.items.get(0);
                setForceSelect(true);
            }
            // The second argument tells the title whether anything was found in either pass.
            titleSearch().setLoadSearch(false, mainCategory != null);
            categories.add(searchCategory);
            setCategories(categories, mainCategory, firstResult);
        } else {
            boolean noItems = searchCategory.isEmpty();
            if (!noItems) {
                setForceSelect(true);
                SearchResult firstItem = searchCategory.items.get(0);
                setCategories(searchCategory.createList(), searchCategory, firstItem);
            }
            titleSearch().setLoadSearch(false, !noItems);

            // после поиска в одной категории дополнительно ищем во всех фильмах
            if (!"a".equals(mFilmCategory.getId())) {
                mSearchAllFilms = true;
                setLoad(noItems);
                loadFilmsSearch(FilmCategory.getCategory("a"));
            }
        }
    }

    /**
     * Restores the user's where-mode first, so a mode set for an earlier voice query does not
     * carry into this search.
     */
    private void onSearchText(String pattern) {
        if (titleSearch().getType() == SearchType.FILMS)
            mFilmsWhere = mUserFilmsWhere;
        VoiceEngine.get().processVoiceResults(pattern, titleSearch().getType(), this);
        titleSearch().setLoadSearch(true, false);
        loadSearch();
    }

    /**
     * Clears the rows and shows loading before any request. Film searches always restart with the
     * first pass over mFilmCategory.
     */
    private void loadSearch() {
        setLoad(true);
        setCategories(new ArrayList<>(), null);
        if (getSearchType() == SearchType.FILMS) {
            mSearchAllFilms = false;
            loadFilmsSearch(mFilmCategory);
        } else
            IPTV.get().loadSearch(titleSearch().getSearchText(), titleSearch().getType(), this::onSearchLoaded);
    }

    /**
     * Resets paging before setting the category, mode and keyword, so the first page requested
     * matches this search; results arrive in onFilmsLoaded.
     */
    private void loadFilmsSearch(FilmCategory filmCategory) {
        mFilmList.reset();
        mFilmList.categoryId = filmCategory.getId();
        mFilmList.setFilmsSearchWhere(mFilmsWhere);
        mFilmList.keyword = titleSearch().getSearchText();
        mFilmList.loadNextPage();
    }

    /**
     * Builds one row per result type from the map; a null or empty map leaves the screen with no
     * rows.
     */
    private void onSearchLoaded(SearchMap map) {
        setLoad(false);
        mSearchMap = map;
        // Despite its name, this flag is true when there are no results; the branches below follow
        // that meaning.
        boolean hasSearchResults = map == null || map.isEmpty();
        SearchResult firstSearchItem = null;
        SearchCategory firstSearchCategory = null;

        if (!hasSearchResults) {
            List<SearchCategory> searchCategories = new ArrayList<>();
            firstSearchItem = null;
            firstSearchCategory = null;

            // Rows follow the enum declaration order of SearchResult.Type and skip empty types, so
            // the first selected item comes from the earliest non-empty type.
            for (SearchResult.Type type : SearchResult.Type.values()) {
                List<SearchResult> items = map.get(type);
                if (items != null && !items.isEmpty()) {
                    SearchCategory searchCategory = (SearchCategory)new SearchCategory()
                            .setIdAndName(type.name(), SearchResultItem.getSectionName(type));
                    searchCategory.addItems(items);
                    if (firstSearchItem == null)
                        firstSearchItem = items.get(0);
                    searchCategories.add(searchCategory);
                }
            }
            if (firstSearchItem != null)
                setForceSelect(true);
            firstSearchCategory = searchCategories.isEmpty() ? null : searchCategories.get(0);
            setCategories(searchCategories, firstSearchCategory, firstSearchItem);
        } else {
            setCategories(new ArrayList<>(), null);
        }
        titleSearch().setLoadSearch(false, !hasSearchResults);
    }

    /**
     * When the view opens with preset text, the search runs at once; otherwise voice recognition
     * starts.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        titleSearch().setFocus();
        if (!TextUtils.isEmpty(titleSearch().getSearchText()))
            loadSearch();
        else
            titleSearch().startSpeechRecognizer();
    }

    ReelTitleSearch titleSearch() { return (ReelTitleSearch)mReelTitle; }

    /**
     * Film searches use the base holder with the reel_film_item layout; other types use
     * SearchItemHolder. This matches getItemHolderResource and calcItemSize.
     */
    @Override
    MenuViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
        if (getSearchType() == SearchType.FILMS)
            return super.onCreateItemHolder(parent, viewType);
        return new SearchItemHolder(parent);
    }

    @Override
    void onBindItem(SearchResult item, MenuViewHolder holder, MenuView view) {
        if (holder instanceof SearchItemHolder)
            ((SearchItemHolder)holder).bindSearch(item);
        else {
            if (holder.title != null)
                holder.title.setText(item.getName());
            if (holder.image != null)
                Glide.with(holder.image)
                        .load(item.getImageUrl())
                        .into(holder.image);
        }
    }

    /**
     * For films, shows the properties panel unless the film is a bare search result. The banner
     * uses bgimage when present, otherwise the item image, and the parental flag and play icon are
     * updated. For other results, shows the channel banner instead.
     */
    @Override
    void onItemSelected(int position, SearchResult item, MenuView menuView, MenuViewHolder holder) {
        FilmPropertiesView filmProperties = titleSearch().getFilmProperties();
        CharSequence title;
        CharSequence details = null;
        if (item.type == SearchResult.Type.FILM) {
            Film film = item.getFilm();
            if (filmProperties != null && !film.isSearchResult()) {
                filmProperties.setVisibility(View.VISIBLE);
                filmProperties.setFilm(film);
            }
            details = film.description;
            String bg = film.bgimage;
            boolean hasBgimage = !TextUtils.isEmpty(bg);
            titleSearch().setBanner(hasBgimage ? film.bgimage : IPTV.getItemImageUrl(film), hasBgimage, holder != null ? holder.image : null);
            boolean parentalTime = film.isParentalControl() && IPTV.hasParentalControl;
            titleSearch().setParentalControl(parentalTime);
            titleSearch().setPlayIconFilm(film);
        } else {
            if (filmProperties != null)
                filmProperties.setVisibility(View.GONE);
            titleSearch().setImage(IPTV.getChannelBanner(item.getChannel()));
            titleSearch().setPlayIconFilm(null);
        }

        // Any result with a channel is titled by the channel name, with the broadcast name as
        // subtitle when there is one. Otherwise the item name is the title, and a film keeps its
        // description as subtitle.
        Channel channel = item.getChannel();
        if (channel != null) {
            title = channel.name;
            Notif notif = item.getNotif();
            details = notif != null && notif.broadcast != null ?
                    notif.broadcast.getName(true) : item.getName();
        } else
            title = item.getName();
        titleSearch().setTitle(title).setSubtitle(details);
    }

    /**
     * Cancels pending posts first so a retry for an earlier item cannot overwrite this one. When a
     * channel banner fails, the channel's item image is loaded instead through mReelHandler. For
     * films, the loaded drawable is center-cropped directly.
     */
    @Override
    void onBannerImageLoad(boolean isError, ImageView imageView, Drawable res, Interfaces.IdNamed item) {
        mReelHandler.stopPosts();
        if (isError) {
            Channel channel = ((SearchResult)item).getChannel();
            if (channel != null) {
                titleSearch().mBackImage.setVisibility(View.VISIBLE);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                mReelHandler.post(() -> Glide.with(imageView)
                        .load(IPTV.getItemImageUrl(channel))
                        .into(imageView), 5);
            }
        } else if (mType == SearchType.FILMS) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageDrawable(res);
        } else
            super.onBannerImageLoad(isError, imageView, res, item);
    }

    /**
     * Pressing up on an item in the first row returns focus to the search field instead of the
     * default navigation.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (Utils.isKeyUp(event)) {
            if (isCategoryItemFocused() && isFirstCategorySelected()) {
                titleSearch().setFocus();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Films delegate to ReelFilmsView and return its task; channel types start their loads and
     * return null. A recorded broadcast gets a timeshift URL whose shift parameter is in seconds,
     * e.g. a start 90,000 ms before now gives shift=90. Live channels use the channel's configured
     * quality. Any other type loads nothing.
     */
    @Override
    AsyncTask loadMediaUrl(SearchResult item) {
        if (item.type == SearchResult.Type.FILM) {
            return ReelFilmsView.loadFilmMediaUrl(item.getFilm(), this);
        } else if (item.type == SearchResult.Type.BROADCAST_REC) {
            return IPTV.get().loadTimeShiftUrl(item.getChannel(), new IPTV.OnVideoUrlLoaded() {

                @Override
                public void onVideoUrlLoaded(String url) {
                    long startTime = item.getNotif().broadcast.getStartMillis();
                    url = NetUtils.replaceUrlParam(url, "shift", String.valueOf((IPTVData.getCurTime() - startTime) / 1000));
                    onMediaUrlLoaded(url, 0);
                }
            });
        } else if (item.type == SearchResult.Type.CHANNEL || item.type == SearchResult.Type.BROADCAST_NOW) {
            IPTV.get().loadChannelVideoUrl(item.getChannel(), new IPTV.OnVideoUrlLoaded() {

                @Override
                public void onVideoUrlLoaded(String url) {
                    onMediaUrlLoaded(url, 0);
                }
            }, TvController.getChannelQuality(item.getChannel()));
        }
        return null;
    }

    /**
     * Non-film rows use a fixed 180 dp height to fit the two-part search item layout.
     */
    @Override
    void calcItemSize() {
        if (mType == SearchType.FILMS)
            super.calcItemSize();
        else
            mCatItemsHeight = Utils.dpToPx(180);
    }

    @Override
    int getItemHolderResource() {
        if (getSearchType() == SearchType.FILMS)
            return R.layout.reel_film_item;
        return R.layout.reel_search_item;
    }

    /**
     * Passing this as the getter lets SearchResultItem read the other results of the same type
     * from mSearchMap.
     */
    @Override
    protected void onItemClicked(SearchResult item, SearchCategory category, View view) {
        new SearchResultItem(item).setSearchResultGetter(this).onClick(getActivity());
    }

    @Override
    protected ReelTitle createReelTitle() {
        return new ReelTitleSearch(getContext(), new ReelTitle.ParamsTitle().setForDialog(mForDialog));
    }

    // SearchResultItem.SearchResultsGetter
    @Override
    public List<SearchResult> getSearchResults(SearchResult.Type type) {
        // Returns an empty list before any non-film search has loaded.
        return mSearchMap == null ? Collections.emptyList() : mSearchMap.get(type);
    }

    @Override
    public void setSearchText(String keyword) {
        titleSearch().setSearchText(keyword);
    }

    @Override
    public void setFilmsSearchWhere(FilmsSearchWhere filmsWhere) {
        setFilmsSearchWhere(filmsWhere, false);
    }

    /**
     * Only the reload path records the mode as the user's choice; both paths persist it to prefs.
     * The search reruns only after the film list has loaded a page (pageNum > -1), so non-film
     * views, where mFilmList is null, never reload here.
     */
    public void setFilmsSearchWhere(FilmsSearchWhere filmsWhere, boolean reload) {
        if (reload)
            mUserFilmsWhere = filmsWhere;
        mFilmsWhere = filmsWhere;
        App.prefs().setFilmsSearchWhere(filmsWhere);
        if (mFilmList != null && mFilmList.pageNum > -1)
            loadSearch();
    }

    @Override
    public SearchType getSearchType() { return mType; }

    /**
     * Moving focus down into a MenuView is blocked by returning null.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        View nextView = super.focusSearch(focused, direction);
        if (direction == View.FOCUS_DOWN && nextView instanceof MenuView)
            nextView = null;
        return nextView;
    }

    @Override
    protected int getAlignToFirst() {
        return ReelChannelView.getChannelFirstItemAlign();
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }

    /**
     * The main menu may also open when the title's left item has focus.
     */
    @Override
    public boolean canShowMainMenu(View focused) {
        if (super.canShowMainMenu(focused)) return true;
        if (titleSearch().isLeftItemFocused(focused))
            return true;
        return false;
    }

    /**
     * Leaving the category grid stops the preview player.
     */
    @Override
    void onCategoryGridFocused(boolean focused, View view) {
        super.onCategoryGridFocused(focused, view);
        if (!focused) {
            stopPlayer();
        }
    }

    /**
     * Clears the audio track filter that getSearchCategory reads for row names, so it does not
     * outlive this screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        MyLog.log("AudioTrack filter reset called");
        IPTV.get().resetAudioTrackFilter();
        super.onDetachedFromWindow();
    }

    /**
     * Binds one layout in two modes: a plain image with title, or a broadcast card using image2,
     * title2 and date.
     */
    static class SearchItemHolder extends MenuViewHolder {

        private final TextView title2 = findViewById(R.id.mTitle2);
        private final ImageView image2 = findViewById(R.id.mImage2);
        private final TextView date = findViewById(R.id.mDate);

        public SearchItemHolder(ViewGroup parent) {
            super(parent, R.layout.reel_search_item);
        }

        void setImage(ImageView view, String url) {
            Glide.with(view)
                    .load(url)
                    .into(view);
        }

        void setImage(ImageView view, SearchResult item) {
            setImage(view, item.getImageUrl());
        }

        /**
         * Hides the plain title and image, using INVISIBLE so they keep their space, and shows the
         * broadcast views.
         */
        private void setBroadcastVisibility() {
            title.setVisibility(View.INVISIBLE);
            image.setVisibility(View.INVISIBLE);
            image2.setVisibility(View.VISIBLE);
            date.setVisibility(View.VISIBLE);
            title2.setVisibility(View.VISIBLE);
        }

        void bindBroadcast(Broadcast broadcast, String imageUrl) {
            setBroadcastVisibility();
            title2.setText(broadcast.name);
            date.setText(broadcast.getDateTime(true));
            setImage(image2, imageUrl);
        }

        /**
         * Films show only a full-height poster. Other results get a 124 dp image; with a broadcast
         * notification they switch to the broadcast card showing the channel image, otherwise they
         * show the item name and image.
         */
        void bindSearch(SearchResult item) {
            Notif notif = item.getNotif();
            if (item.type == SearchResult.Type.FILM) {
                image.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
                image2.setVisibility(View.INVISIBLE);
                date.setVisibility(View.INVISIBLE);
                title2.setVisibility(View.INVISIBLE);
                image.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                setImage(image, item);
            } else {
                image.setVisibility(View.VISIBLE);
                image.getLayoutParams().height = Utils.dpToPx(124);
                title.setVisibility(View.VISIBLE);
                if (notif != null && notif.broadcast != null) {
                    bindBroadcast(notif.broadcast, IPTV.getItemImageUrl(notif.getChannel()));
                } else {
                    image2.setVisibility(View.INVISIBLE);
                    date.setVisibility(View.INVISIBLE);
                    title2.setVisibility(View.INVISIBLE);
                    title.setText(item.getName());
                    setImage(image, item);
                }
            }
        }

        /**
         * Shows a notification's broadcast, with the image URL taken from the notification itself.
         */
        public void bindNotif(Notif notif) {
            setBroadcastVisibility();
            bindBroadcast(notif.broadcast, IPTV.getItemImageUrl(notif));
        }
    }
}
