/*
 * Shows a full-screen browser of categories: a vertical grid with one row per category, each row
 * holding a horizontal list of items, and a banner title above them that can play a preview of the
 * selected item. setCategories feeds the vertical grid, and binding a row fills it from a paged
 * list kept per category or from the category's own items. Focus changes in the grid run through
 * onRequestItemFocus into onCategorySelected and onCatItemSelected, which start page loads and
 * schedule a preview. The preview path goes ReelHandler.loadMedia, then the subclass's
 * loadMediaUrl, then onMediaUrlLoaded, which plays the URL with ExoPlay on the surface.
 * ReelHandler delays and debounces focus repair, media loading, interface-ready and player
 * display. Subclasses supply the item layout, click and select handling, the media URL lookup and,
 * optionally, paged lists and a loading placeholder item.
 */
package ua.meltevel.androidtvtenettv.reelview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.MyBaseGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.MediaEventListener;
import tenet.lib.tv.types.BaseCategory;
import tenet.lib.tv.types.PagedList;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.ExoPlay;
import ua.meltevel.androidtvtenettv.GlideSignature;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.Sizes;
import ua.meltevel.androidtvtenettv.activity.IActivityView;
import ua.meltevel.androidtvtenettv.card_items.SettingItems;
import ua.meltevel.androidtvtenettv.dialogs.DialogFullScreen;
import ua.meltevel.androidtvtenettv.view.LoadView;
import ua.meltevel.androidtvtenettv.view.MainMenuView;
import ua.meltevel.androidtvtenettv.view.MenuItemBinder;
import ua.meltevel.androidtvtenettv.view.MenuView;
import ua.meltevel.androidtvtenettv.view.MenuViewHolder;

/**
 * ITEM is a row element and CATEGORY a BaseCategory that owns such items. The class receives
 * player events through onVideoEvent and pause state through onPause.
 */
public abstract class BaseReelView<ITEM extends Interfaces.IdNamed, CATEGORY extends BaseCategory<ITEM, ?>> extends RelativeLayout implements MediaEventListener, IActivityView {
    static String EMPTY_CAT_ID = "EMPTY_CAT";
    /**
     * Equals the collapsed main-menu width and is used as the left padding when rows are set to
     * no-focus mode on phones.
     */
    public static final int PAD_LEFT = MainMenuView.WIDTH_COLLAPSED;
    /**
     * Measured lazily by calcItemSize from the item layout and null until the first getItemsHeight
     * call.
     */
    protected Integer mCatItemsHeight = null;
    protected Integer mCatItemsWidth = null;

    /**
     * Built with the constructing thread's looper, so all delayed messages below run on the thread
     * that created the view.
     */
    BaseReelView<ITEM, CATEGORY>.ReelHandler mReelHandler = new ReelHandler();
    MenuView mGridCategories;
    private SurfaceView mSurface;
    ReelTitle mReelTitle;
    /**
     * Set to null on detach or after a playback failure, so every use checks it for null first.
     */
    ExoPlay mExoPlay = new ExoPlay();
    /**
     * Set by onPause; while true no new preview is scheduled, and a URL that arrives only hides
     * the player.
     */
    boolean mPaused = false;
    /**
     * Pending preview-URL lookup returned by loadMediaUrl; stopPlayer and every new doLoadMedia
     * cancel it.
     */
    private AsyncTask mAsyncTask;
    private FrameLayout mTitleContainer;
    final View mLeftBack;
    ProgressBar mProgress;
    final View mVertDelim;


    /** Category loaded paged lists **/
    private HashMap<CATEGORY, PagedList<ITEM, ?>> mPagedLists = new HashMap<>();
    /**
     * Category list given to setCategories, indexed by the same positions as the vertical grid
     * rows.
     */
    List<CATEGORY> mListCategories;
    /**
     * One-shot target for the first selection; getSelectedCategoryItem clears it after its stored
     * item is used.
     */
    private CATEGORY mInitSelCategory;
    /**
     * Last selected item per category id, used to restore the row position when a row is bound
     * again.
     */
    private HashMap<String, ITEM> mSelections = new HashMap<>();
    /**
     * One-shot: makes the initial category's row take focus on bind, then it is cleared.
     */
    private boolean mForceSelect = false;
    /** Pending or delivered image target per item holder */
    private final Map<MenuViewHolder, MyTarg> mImageTargets = new HashMap<>();
    /** Prevent focus fix when focus from Focused Grid view ( for missing focus Fix behavior) */
    private boolean mFromFocusFix = false;
    /** Set while another full screen dialog is shown; no preview is loaded then **/
    protected boolean mFullDialogShown = false;
    /**
     * Runs at most once, from ReelHandler's interface-ready message.
     */
    private Runnable onInterfaceReady;

    /** Request focus for the categories grid on bind until a category is selected */
    protected boolean mNeedFixFocus = true;

    /**
     * Read once at construction: FULL turns on preview sound, and DISABLED stops previews from
     * being scheduled.
     */
    private SettingItems.Preview mPreviewType;
    /**
     * White frame drawer that onCatFocusChange installs on a row when it gains focus.
     */
    MyBaseGridView.IFocusDrawer mFocDrawer;
    MyBaseGridView.IFocusDrawer mUnfocDrawer;
    /** Focused categories grid view */
    private MenuView mFocusedGrid;
    /** Current selected category **/
    private CATEGORY mSelectedCategory;


    /** Current selected item **/
    private ITEM mSelectedItem;
    /** Item whose preview is currently played */
    private ITEM mPlayedItem;
    private ITEM mLoadItem;
    /**
     * Holder of the last selected item, updated even when the selection comes from a row that is
     * not the selected category.
     */
    MenuViewHolder mSelectedHolder;
    /** Current selected category item **/
    private ITEM mSelCatItem;


    /**
     * Delegates with null attributes and no extra objects.
     */
    public BaseReelView(Context context){
        this(context, null);
    }

    @SuppressWarnings("unchecked")
    public BaseReelView(Context context, AttributeSet attrs, Object ... objects) {
        super(context, attrs);
        // Runs before inflation so subclasses can store extra constructor arguments before
        // createReelTitle and getItemHolderResource are called below. By Java rules, subclass
        // field initializers run only after this constructor returns.
        onInitObjects(objects);
        mPreviewType = App.prefs().getPreviewType();
        // Sound is enabled only for the FULL preview mode. Registering this view as listener
        // routes player events to onVideoEvent.
        mExoPlay.setSound(mPreviewType == SettingItems.Preview.FULL)
                .setListener(this);
        mFocDrawer = new MyBaseGridView.ColorFocusDrawer(Color.WHITE, 0, 2, 0);
        mUnfocDrawer = new MyBaseGridView.ColorFocusDrawer(Color.TRANSPARENT, 1);
        // Attached to this layout, so the findViewById calls below can find the inflated children.
        LayoutInflater.from(context).inflate(R.layout.reel_view, this, true);
        setBackgroundColor(Color.BLACK);
        mGridCategories = findViewById(R.id.mCatGrid);
        mTitleContainer = findViewById(R.id.mTitleContainer);
        mLeftBack = findViewById(R.id.mLeftBack);
        mProgress = findViewById(R.id.loadProgress);
        mVertDelim = findViewById(R.id.mVertDelim);
        mReelTitle = createReelTitle();
        mReelTitle.setOnImageLoad(this::onBannerImageLoad);
        mTitleContainer.addView(mReelTitle);

        mSurface = findViewById(R.id.mSurface);

        // Tapping the banner player acts like clicking the last focused item of the focused row.
        mReelTitle.setOnPlayerClick((view)-> {
            if (mSelCatItem != null){
                onCatItemClicked(mSelCatItem, mFocusedGrid);
            }
        });
        mGridCategories.setOrientation(LinearLayout.VERTICAL);
        mGridCategories.setSaveChildrenPolicy(0);
        // Keeps the focused row at half an item height plus 10dp from the top. getItemsHeight
        // inflates and measures the item layout on its first call.
        mGridCategories.setAlignToFirstItem(getItemsHeight()/2 + Utils.dpToPx(10), false);
        mGridCategories.setOnRequestChildFocus(this::onRequestItemFocus);
        if (App.isPhone())
            mGridCategories.setFocusType(MyBaseGridView.FocusType.NOFOCUS, 0);
        mGridCategories.setItemBinder(new MenuItemBinder(){
            @Override
            public void onBindMenuItem(Interfaces.IdNamed item, MenuViewHolder holder, MenuView menu) {
                // The grid is typed with IdNamed, so the item is cast through the raw BaseCategory
                // type to reach CATEGORY.
                BaseReelView.this.onBindCategory((CATEGORY) (BaseCategory) item, (CategoryHolder) holder, menu);
            }

            @Override
            public MenuViewHolder createViewHolder(ViewGroup parent, int viewType) {
                return BaseReelView.this.onCreateCategoryHolder(parent, viewType);
            }
        });
        // Covers categories set through onInitObjects before the grid existed; setCategories skips
        // the grid while it is null.
        if (mListCategories != null){
            mGridCategories.setItems(mListCategories, mInitSelCategory);
        }
        if (App.isPhone())
            mGridCategories.setOnScrolItemsListener(this::onScrollCategories);
        // Subscribes to app-wide full-screen dialog changes and main-menu expand or collapse.
        Listeners.createViewListeners(this)
                .register(App.listeners().fullScreenDialogChange, (Listeners.OnValueChanged<DialogFullScreen>) this::onFullScreenDialog)
                .register(App.listeners().mainMenuExpand, (Listeners.OnValueChanged<Boolean>) this::onMainMenuExpand);
    }

    public ReelTitle getReelTitle() {
        return mReelTitle;
    }


    /**
     * Stops the preview on any dialog change, but only dialogs showing other content block
     * previews. That way, showing this view itself through showDialog does not disable them.
     */
    private void onFullScreenDialog(DialogFullScreen dialogFullScreen) {
        stopPlayer();
        if (dialogFullScreen.getContentView() != this)
            mFullDialogShown = dialogFullScreen.isShowing();
    }

    @SuppressWarnings("unchecked")
    private void onScrollCategories(MyBaseGridView myBaseGridView, int firstPos, int lastPos, boolean firstScreen) {
        for (int pos = firstPos; pos <= lastPos; pos++){
            CATEGORY c = (CATEGORY) (BaseCategory) mGridCategories.getItem(pos);
            if (c != null){
                if (startLoadPagedList(c, null))
                    break;
            }
        }
    }

    /**
     * On expand, the current media is saved and playback stopped. On collapse, the saved media is
     * restored onto the surface and the player is shown without animation, and a restore failure
     * is only logged.
     */
    private void onMainMenuExpand(Boolean aBoolean) {
        if (aBoolean)
        {
            if (mExoPlay !=null)
                mExoPlay.saveMedia();
            stopPlayer();
        }
        else {
            if (mExoPlay !=null) {
                try {
                    if (mExoPlay.restoreMedia(mSurface)) {
                        showPlayer(true, false);
                    }
                } catch (Throwable th) {
                    MyLog.err(th);
                }
            }
        }
    }

    /**
     * On error the title's own image view gets the fallback background; on success the delivered
     * drawable is center-cropped into the view that requested it.
     */
    void onBannerImageLoad(boolean isError, ImageView iv, Drawable drawable, Interfaces.IdNamed item) {
        if (isError)
            mReelTitle.getImageView().setImageResource(R.drawable.tenet_tv_back);
        else {
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageDrawable(drawable);
        }
    }

    protected ReelTitle createReelTitle() {
        return new ReelTitle(getContext());
    }

    /**
     * Horizontal offset for the focused item in a row: two collapsed menu widths plus the
     * context-menu padding plus 8dp.
     */
    protected int getAlignToFirst(){
        return MainMenuView.WIDTH_COLLAPSED *2  + MainMenuView.CONTEXT_MENU_PADDING +
                Utils.dpToPx(8); // align focus pos
    }

    /** Call this method on screen scroll without change focus ***/
    @SuppressWarnings("unchecked")
    protected void updateSelection() {
        // Used when content scrolled under an unchanged focus. It re-runs item selection for
        // whatever item is now focused, and returns early when focus is not a direct child of a
        // row's MenuView.
        View view = findFocus();
        CategoryHolder holder = getCategoryHolderForView(view);
        if (view == null || holder == null)
            return;
        if (!(view.getParent() instanceof MenuView)) // parent should be catMenu
            return;
        int pos = holder.catMenu.getViewPosition(view);
        if (pos < 0)
            return;
        RecyclerView.ViewHolder vh = holder.catMenu.findContainingViewHolder(view);
        onCatItemSelected(pos, (ITEM) (Interfaces.IdNamed) holder.catMenu.getItems().get(pos), holder.catMenu, (MenuViewHolder) vh);
    }

    protected void updateSelection(View v){
        CategoryHolder holder = getCategoryHolderForView(v);
        if (v == null || holder == null)
            return;
        if (!(v.getParent() instanceof MenuView)) // parent should be catMenu
            return;
        holder.catMenu.getViewPosition(v);
    }

    /**
     * Override this to handle load next page in a categories
     * @param pos item position for current selected item
     * @param category category for load*/

    void checkLoadNextPage(int pos, CATEGORY category, PagedList<ITEM, ?> list) {
        // Requests the next page once the position comes within 12 of the end and no load is
        // running. For example, with 40 loaded items, position 28 does nothing (28 > 28 is false)
        // and position 29 loads.
        if (list.hasNext() && !list.isLoad()){
            if ("f".equals(category.getId())){
                MyLog.log("Load my films");
            }
            if (pos > list.items.size() - 12) {
                if (list.hasNext()){
                    getCategoryHolderById(category.getId());
                    list.loadNextPage();
                }
            }
        }
    }
    @SuppressWarnings("unchecked")
    private void onCatItemSelected(int position, ITEM item, MenuView menu, MenuViewHolder holder) {
        mSelectedHolder = holder;
        if (mSelectedCategory == null || menu.getTag() != mSelectedCategory)
            return;
        MyLog.log("onCatItemSelected: " + item.toString());
        PagedList p = mPagedLists.get(mSelectedCategory);
        if (mSelectedCategory != null &&  p != null){
            checkLoadNextPage(position, mSelectedCategory, p);
        }
        if (!item.equals(mSelectedItem)){
            if (mPreviewType != SettingItems.Preview.DISABLED && !mPaused){
                // Clearing the played item lets doLoadMedia reload an item that was playing before
                // stopPlayer stopped it.
                mPlayedItem = null;
                stopPlayer();
                mReelHandler.loadMedia(item);
            }
        }

        mSelectedItem = item;
        mSelections.put(mSelectedCategory.getId(), item);
        onItemSelected(position, item, menu, holder);
    }

    MenuViewHolder onCreateCategoryHolder(ViewGroup parent, int viewType) {
        // Each row gets its own horizontal MenuView whose binder routes back to onBindItem and
        // onCreateItemHolder.
        CategoryHolder h = new CategoryHolder(parent, R.layout.reel_category);
        h.title.setPadding(MainMenuView.WIDTH_COLLAPSED + Utils.dpToPx(10),0, 0, 0);
        h.catMenu.setOrientation(LinearLayout.HORIZONTAL);

        h.catMenu.setFirstItemPadding(MainMenuView.WIDTH_COLLAPSED);
        h.catMenu.setAlignToFirstItem(getAlignToFirst(),false);
        h.setFocusable(false);
        h.catMenu.setItemBinder(new MenuItemBinder() {
            @Override
            @SuppressWarnings("unchecked")
            public void onBindMenuItem(Interfaces.IdNamed item, MenuViewHolder holder, MenuView menu) {
                BaseReelView.this.onBindItem((ITEM) item, holder, menu);
            }

            @Override
            public MenuViewHolder createViewHolder(ViewGroup parent, int viewType) {
                return BaseReelView.this.onCreateItemHolder(parent, viewType);
            }
        });
        Sizes.FONT_CATEGORY_TITLE.set(h.title);
        // Fixes the row height to the measured item height so empty or loading rows keep their
        // size.
        h.itemsFrame.getLayoutParams().height = getItemsHeight();

        ((MarginLayoutParams)h.loadProgress.getLayoutParams()).leftMargin  = mReelTitle.getTextsPad() + Utils.dpToPx(20);
        if (App.isPhone())
            h.catMenu.setOnScrolItemsListener(this::onCategoryItemsScrolled);
        return h;
    }

    @SuppressWarnings("unchecked")
    private void onCategoryItemsScrolled(MyBaseGridView myBaseGridView, int firstPos, int lastPos, boolean firstScreen) {
        // The row's tag holds its category; the last visible position drives the next-page check.
        CATEGORY cat = (CATEGORY) myBaseGridView.getTag();
        PagedList<ITEM, ?> list = mPagedLists.get(cat);
        if (list != null)
            checkLoadNextPage(lastPos, cat, list);
    }

    /** Override this for custom behavior on grid focus change
     * @param menu Category grid view
     * @param focused Focused state
     * */
    void onCatFocusChange(MenuView menu, boolean focused){
        // Switches the row title between white and the unfocused color. The focus drawer is set
        // only when the row gains focus.
        if (menu.getParent() instanceof View){
            TextView tv = ((View)menu.getParent()).findViewById(R.id.mTitle);
            if (tv != null )
                tv.setTextColor(focused ? Color.WHITE : App.res().getColor(R.color.unfocused_text_color));
        }
        if (focused)
            menu.setFocusDrawer(mFocDrawer);
        // Redraws so the new drawer takes effect.
        menu.postInvalidate();
    }

    /** Override to handle categories grid focus change
     * */
    void onCategoryGridFocused(boolean hasFocus, View view) {
        if (mFocusedGrid != null)
            mFocusedGrid.invalidate();
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // On phones, focus requests from the categories grid are not passed up the hierarchy, but
        // the grid hook still runs. Its flag says whether the focused view sits inside a category
        // row.
        if (child.getId() != R.id.mCatGrid  || !App.isPhone())
            super.requestChildFocus(child, focused);
        onCategoryGridFocused(getCategoryHolderForView(focused)!=null, focused);
    }


    @SuppressWarnings("unchecked")
    void onRequestItemFocus(MyBaseGridView parent, View categoryView, View focused) {
        // A pending focus-fix flag swallows exactly one focus event and is then cleared.
        if (mFromFocusFix){
            mFromFocusFix = false;
            return;
        }
        MenuView menu = categoryView.findViewById(R.id.mCatMenu);
        CATEGORY category = (CATEGORY) menu.getTag();
        int pos = parent.getViewPosition(categoryView);
        boolean childChanged = mFocusedGrid != menu;
        // True only when focus landed directly on an item of this row, not on the row itself.
        boolean sel = focused != null && focused.getParent() == menu;
        MyLog.log("Item sel:" + sel);
        // Outside phones, focus that missed the row's items schedules a repair 300 ms later, which
        // scrolls the focused row back to its selection.
        if (!sel && !App.isPhone())
            mReelHandler.makeFocusFix();
        if (childChanged && mFocusedGrid != null){
            onCatFocusChange(mFocusedGrid, false);
        }
        mFocusedGrid = menu;
        // A row change moves the focus frame, makes this row's category the selected one, and lets
        // onCategorySelected start loads. It also requests the one-time interface-ready callback.
        if (childChanged) {
            onCatFocusChange(mFocusedGrid, true);
            mSelectedCategory = category;
            onCategorySelected(pos, category, getCategoryHolderForView(categoryView));
            mReelHandler.interfaceReady();
        }
        // запомним пункт
        if (sel){
            int selPos = menu.getViewPosition(focused);
            Interfaces.IdNamed item = menu.getItem(selPos);
            mSelCatItem = (ITEM) item;
            // The banner and the selection are updated only when the focused view resolved to a
            // position.
            if (selPos >= 0){
                mReelTitle.setItem(item);
                onCatItemSelected(selPos, (ITEM) item, menu, (MenuViewHolder) menu.getViewHolderForItem(item));
            }
        }
    }

    @SuppressWarnings("unchecked")
    public ITEM getSelectedCategoryItem(CATEGORY cat, List<ITEM> items){
        Interfaces.IdNamed item;
        if (mSelCatItem != null && cat.equals(mInitSelCategory)){
            item = mSelCatItem;
            mSelCatItem = null;
            mInitSelCategory = null;
        }
        else {
            item = mSelections.get(cat.getId());
            if (item == null || Utils.indexById(item.getId(), items) < 0)
                item = items.isEmpty() ? null : items.get(0);
        }
        return (ITEM) item;
    }

    @SuppressWarnings("unchecked")
    void onCategorySelected(int position, CATEGORY category, CategoryHolder ownerHolder) {
        MyLog.log("OnCategorySelected: " + category.toString() + " pos:" + position);
        // try detach unused categories from Load
        if (position > 0)
            onDetachCategory(mListCategories.get(position - 1));
        if (position < mListCategories.size() - 3)
            onDetachCategory(mListCategories.get(position + 3));
        // try load data to new selected items
        if (ownerHolder.catMenu.isEmpty()){  // Запускаем сразу загрузку данных
            startLoadPagedList(category,ownerHolder);
        }
        else {
            CATEGORY tmp = (CATEGORY) Utils.getNextPreviousItem(true,
                    category.getId(), mListCategories, false);
            if (tmp != null)
                startLoadPagedList(tmp, null);
        }
    }



    /**
     * Returns true only when a new list was created and its first page requested. An existing list
     * blocks reloading while it is loading, while it holds items and the row is not empty, or when
     * it finished with no items. In that last case the row is told it is empty.
     */
    boolean startLoadPagedList(CATEGORY category, CategoryHolder holder){
        if (!isUsePagedLists())
            return false;
        PagedList<ITEM, ?> list = mPagedLists.get(category);
        if (holder == null)
            holder = getCategoryHolderById(category.getId());
        // Known empty only when the row is currently bound and shows no items; an unbound row
        // counts as not empty.
        boolean empty = holder != null && holder.catMenu.isEmpty();

        // A list that finished loading with zero items.
        boolean noData = list != null && list.isEmpty() && !list.hasNext();
        if (noData && holder != null)
            onEmptyPagedData(holder);

        if (list != null && (list.isLoad()
                || !list.isEmpty() && !empty  || noData ))
            return false;
        list = createCategoryPagedList(category);
        if (list == null)
            return false;
        // The id lets onPagedDataLoaded find the category and its row again.
        list.categoryId = category.getId();
        mPagedLists.put(category, list);
        // The loading placeholder is added before the first page is requested.
        appendLoadItem(holder, list);
        list.loadNextPage();
        if (holder != null)
            holder.setEmptyText(null);
        return true;
    }

    /**
     * Adds the placeholder to the list, and to the row only when the row holds exactly as many
     * items as the list had before. It does nothing when createLoadItem returns null.
     */
    private void appendLoadItem(CategoryHolder holder, PagedList<ITEM, ?> items){

        int pos = items.size();
        ITEM load = createLoadItem(PagedList.LOADING_ITEM_ID);
        if (load == null)
            return;
        items.items.add(load);
        if (holder != null){
            if (holder.catMenu.getAdapter() == null)
                return;
            if (holder.catMenu.getItems().size() != pos)
                return;
            holder.catMenu.getItems().add(load);
            holder.catMenu.getAdapter().notifyItemInserted(pos);
        }
    }

    /**
     * Returning null turns the loading placeholder off.
     */
    ITEM createLoadItem(String id) {
        return null;
    }

    /**
     * Override this to automatically create paged data for category
     * */
    PagedList<ITEM, ?> createCategoryPagedList(CATEGORY category) {
        return null;
    }

    /**
     * Subclasses return true to enable paged loading; otherwise rows show the category's own
     * items.
     */
    boolean isUsePagedLists(){
        return false;
    }


    /**
     * Binds one row: title, tag and click handler. Items come from the paged list, or from the
     * category when no list exists. The selected item comes from getSelectedCategoryItem, and
     * focus is forced only for the initial category while mForceSelect is set.
     */
    void onBindCategory(CATEGORY c, CategoryHolder holder, MenuView menu) {
        MyLog.log("Bind category:" + c.toString());
        if (holder.title != null){
            holder.title.setText(c.getName());
            holder.title.setTextColor(App.res().getColor(R.color.unfocused_text_color));
        }
        holder.catMenu.setTag(c);
        if (App.isPhone())
            holder.catMenu.setFocusType(MyBaseGridView.FocusType.NOFOCUS, PAD_LEFT);
        holder.setEmptyText(null);
        holder.catMenu.setOnMenuItemSelected(this::onCatItemClicked);
        List<ITEM> items = getCategoryItems(c);
        if (isUsePagedLists()){
            if (items.isEmpty()){
                startLoadPagedList(c,holder);
                // Read again because startLoadPagedList stored a new list whose items now include
                // the placeholder.
                items = getCategoryItems(c);
            }
        }
        ITEM selected = null;
        boolean initSel = c.equals(mInitSelCategory);
        selected = getSelectedCategoryItem(c, items);
        if (selected == null && !items.isEmpty())
            selected = items.get(0);
        if (initSel && mForceSelect && selected != null) {
            holder.catMenu.setItems(items, selected, MenuView.Focus.FORCE, false);
            mForceSelect = false;
        }
        else
            holder.catMenu.setItems(items, selected, MenuView.Focus.NO_CHANGE, false);
        // Until some category has been selected, each bind schedules a focus request on the
        // categories grid.
        if (mNeedFixFocus && mSelectedCategory == null){
            mReelHandler.findFocusDelayed();
        }
    }

    /**
     * Hook for rows whose paged data turned out empty.
     */
    void onEmptyPagedData(CategoryHolder holder){

    }

    /**
     * Cancels the pending page load; the list stays in the map, so loaded items remain.
     */
    void onDetachCategory(CATEGORY category) {
        PagedList paged = mPagedLists.get(category);
        boolean cancel = false;
        if (paged != null)
            cancel = paged.cancel();
        MyLog.log("Detach category: " + category.toString() + " list=" + (paged != null) + " cancel=" + cancel);
    }

    @SuppressWarnings("unchecked")
    void onCatItemClicked(Interfaces.IdNamed tenetItem, MenuView grid) {
        CATEGORY cat = getSelectedCategory();
        stopPlayer();
        int pos = Utils.indexById(tenetItem.getId(), getCategoryItems(cat));
        View v = null;
        if (pos > -1) {
            v = grid.findViewByPosition(pos);
            RecyclerView.ViewHolder holder = grid.getViewHolderForPos(pos);
            if (holder instanceof MenuViewHolder){
                LoadView.setClickedItem(IPTV.getItemImageUrl(tenetItem), (MenuViewHolder) holder);
            }
        }
        onItemClicked((ITEM)tenetItem, cat, v);
    }

    protected abstract void onItemClicked(ITEM item, CATEGORY category, View view);


    abstract void onItemSelected(int position, ITEM item, MenuView menu, MenuViewHolder holder);

    public void setCategories(List<CATEGORY> items, CATEGORY init){
        setCategories(items, init, null);
    }

    public void setForceSelect(boolean forceSelect) {
        this.mForceSelect = forceSelect;
    }

    /**
     * Resetting the focused grid makes the next focus count as a row change; the initial category
     * and item are kept for one-shot restore.
     */
    public void setCategories(List<CATEGORY> items, CATEGORY init, ITEM initSelCat) {
        mFocusedGrid = null;
        mListCategories = items;
        mInitSelCategory = init;
        mSelCatItem = initSelCat;
        if (mGridCategories != null){
            mGridCategories.setItems(items, init);
        }
        mReelHandler.interfaceReady();
    }

    @Override
    public void onVideoEvent(int i, Object o, Object o1, Object o2) {
        if (i == 512){
            showPlayer(true);
        }
        else
        if (i == 256){
            showPlayer(false);
        }
        else if (i == 2){
            showPlayer(false);
        }
    }

    public void setOnInterfaceReady(Runnable onInterfaceReady) {
        this.onInterfaceReady = onInterfaceReady;
    }

    /**
     * Also empties each category's own items, so after this every row reads an empty list and
     * starts paging again when bound.
     */
    private void clearPagedLists(){
        for (Map.Entry<CATEGORY, PagedList<ITEM, ?>> entry : mPagedLists.entrySet()) {
            CATEGORY key = entry.getKey();
            key.items.clear();
            PagedList list = entry.getValue();
            list.cancel();
            list.clear();
        }
        mPagedLists.clear();
    }

    /**
     * Forgets per-category selections and loaded data, then rebinds all rows.
     */
    public void refreshAllCategories(){
        mSelections.clear();
        clearPagedLists();
        mFocusedGrid = null;
        mGridCategories.notifyChange();
    }

    /**
     * Each message kind is debounced by removing its pending copy before sending again. The delays
     * are 500 ms for media load and interface ready, 300 ms for focus fix and player show, and 200
     * ms for the focus search.
     */
    class ReelHandler extends Handler {
        private final static int MSG_FOCUS_FIX = 10;
        private final static int MSG_LOAD_MEDIA = 11;
        private final static int MSG_INTERFACE_READY = 12;
        private final static int MSG_SHOW_PLAYER = 13;
        private final static int MSG_POST = 15;
        private final static int MSG_SEARCH_FOCUS = 16;
        private final static int MSG_REFRESH_ITEM = 18;
        /** Arguments for the delayed onItemSelected call */
        private MenuViewHolder mChild;
        private ITEM mItem;
        private MenuView mMenu;
        private int mRefPos;

        /**
         * Once set, interfaceReady does nothing, so the callback runs at most once per view.
         */
        boolean mInterfaceReadySent = false;

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_LOAD_MEDIA:
                    doLoadMedia((ITEM) msg.obj);
                    break;
                case MSG_SHOW_PLAYER:
                    BaseReelView.this.showPlayer(true);
                    break;
                case MSG_INTERFACE_READY:
                    mInterfaceReadySent = true;
                    onInterfaceReady();
                    break;
                case MSG_FOCUS_FIX:
                    if (mFocusedGrid == null)
                        return;
                    int pos = mFocusedGrid.getSelectedPosition();
                    mFocusedGrid.getSelectedView();
                    if (pos >= 0) {
                        MyLog.log("Focus fix");
                        // Scrolls the focused row back to its selected item with no extra offset.
                        mFocusedGrid.scrollToSel(0);
                    }
                    return;
                case MSG_SEARCH_FOCUS:
                    // Gives the categories grid focus so the first row gets selected.
                    mGridCategories.requestFocusFromTouch();
                    return;
                case MSG_POST:
                    ((Runnable)msg.obj).run();
                    break;
                case MSG_REFRESH_ITEM:
                    onItemSelected(mRefPos, mItem, mMenu, mChild);
                    break;
            }
        }

        void stopPosts(){
            removeMessages(MSG_POST);
        }

        void post(Runnable r, long delay){
            stopPosts();
            sendMessageDelayed(obtainMessage(MSG_POST, r), delay);
        }

        void interfaceReady(){
            if (mInterfaceReadySent)
                return;
            removeMessages(MSG_INTERFACE_READY);
            sendEmptyMessageDelayed(MSG_INTERFACE_READY, 500);
        }
        void makeFocusFix(){
            removeMessages(MSG_FOCUS_FIX);
            sendEmptyMessageDelayed(MSG_FOCUS_FIX, 300);
        }

        /**
         * Selecting A then B within 500 ms removes A's message, so only B's preview is looked up.
         */
        void loadMedia(ITEM item){
            removeMessages(MSG_LOAD_MEDIA);
            sendMessageDelayed(obtainMessage(MSG_LOAD_MEDIA, item), 500);
        }

        /**
         * Also drops a pending media load, so a stopped preview does not start again.
         */
        public void stopShowPlayer() {
            removeMessages(MSG_LOAD_MEDIA);
            removeMessages(MSG_SHOW_PLAYER);
        }

        public void showPlayer() {
            stopShowPlayer();
            sendEmptyMessageDelayed(MSG_SHOW_PLAYER, 300);
        }

        public void findFocusDelayed() {
            MyLog.log("Fix focus delayed");
            removeMessages(MSG_SEARCH_FOCUS);
            sendEmptyMessageDelayed(MSG_SEARCH_FOCUS, 200);
        }
    }


    /**
     * True centers the divider vertically and false aligns it to the bottom; the margin is applied
     * as a bottom margin in both cases.
     */
    void alignVertDelim(boolean v, int margin){
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mVertDelim.getLayoutParams();
        if (v) {
            p.removeRule(ALIGN_PARENT_BOTTOM);
            p.addRule(CENTER_VERTICAL);
        }
        else {
            p.addRule(ALIGN_PARENT_BOTTOM);
            p.removeRule(CENTER_VERTICAL);
        }
        p.bottomMargin = margin;
        mVertDelim.setLayoutParams(p);
    }




    /**
     * Receives the extra constructor arguments before the layout is inflated.
     */
    void onInitObjects(Object... objects){
    }

    public CategoryHolder getCategoryHolderById(String catId){
        int pos =  Utils.indexById(catId, mListCategories);
        // Returns null when the id is missing or its row is not currently laid out.
        return (CategoryHolder) mGridCategories.findViewHolderForAdapterPosition(pos);
    }

    public CategoryHolder getCategoryHolderForView(View v){
        if (v== null)
            return null;
        // Null when v is not inside a category row.
        return (CategoryHolder) mGridCategories.findContainingViewHolder(v);
    }

    public int getViewPosInCategory(View v){
        CategoryHolder holder = getCategoryHolderForView(v);
        if (holder == null)
            return -1;
        return holder.catMenu.getViewPosition(v);
    }

    @SuppressWarnings("unchecked")
    public ITEM getFocusedItem(){
        return mFocusedGrid != null ? (ITEM) mFocusedGrid.getSelectedItem() : null;
    }

    @SuppressWarnings("unchecked")
    public CATEGORY getSelectedCategory(){
        return (CATEGORY) mGridCategories.getSelectedItem();
    }

    public boolean canShowMainMenu(View v){
        // Focus on the first item of a row allows the main menu; views outside rows give -1 and
        // false.
        return getViewPosInCategory(v) == 0;
    }

    /**
     * Called with the preview URL from the subclass's lookup. The selected item is marked as
     * played before the checks, so an empty URL is not requested again. When paused, the player is
     * only hidden.
     */
    public void onMediaUrlLoaded(String url, int start){
        if (!isAttachedToWindow())
            return;
        MyLog.log("Play preview url: " + url + " start:" + start);
        mPlayedItem = mSelectedItem;
        mAsyncTask = null;
        if (mExoPlay == null)
            return;
        if (TextUtils.isEmpty(url))
            return;
        if (mPaused) {
            showPlayer(false);
            return;
        }
        try {
            mExoPlay.playUrl(Uri.parse(url), mSurface, start);
        } catch (Throwable e) {
            // After a playback failure the player is dropped, and later previews are skipped by
            // the null checks.
            mPlayedItem = null;
            mExoPlay = null;
            MyLog.err(e);
        }
    }

    @SuppressWarnings("unchecked")
    void onPagedDataLoaded(PagedList<ITEM, ?> list){
        CATEGORY category = (CATEGORY) Utils.itemById(list.categoryId, mListCategories);
        CategoryHolder holder = getCategoryHolderById(list.categoryId);
        if (category == null)
            return;
        MyLog.log("Paged items loaded: " + category.getName() + " size: " + list.size());
        onPagedItemsLoaded(list, category, holder);
        CATEGORY first;
        if (App.isPhone())
            first = getFirstScreeenCategory();
        else
            first = getSelectedCategory();
        // preload the next category while it is close to the visible one
        CATEGORY next = (CATEGORY) Utils.getNextPreviousItem(true, category.getId(), mListCategories, false);
        if (next != null && first != null
                && getCategoryPos(next) - getCategoryPos(first) <= 2
                && getCategoryItems(next).isEmpty())
            startLoadPagedList(next, null);
    }

    @SuppressWarnings("unchecked")
    private CATEGORY getFirstScreeenCategory(){
        View v = mGridCategories.getFirstScreenView();
        if (v == null)
            return null;
        return (CATEGORY) getCategoryHolderForView(v).getCategory();
    }

    void onPagedItemsLoaded(PagedList<ITEM, ?> list, CATEGORY category, CategoryHolder holder){
        // drop the loading item after the last page
        if (!list.hasNext() && list.isLastLoading())
            list.items.remove(list.size() - 1);
        if (holder == null)
            return;
        // Replaces the row adapter's items with the list's items. On phones only the range from
        // the placeholder position for the number of new items is notified. For example, 21 shown
        // and 41 loaded gives a range of 20 items starting at position 20.
        MenuView.ButtonAdapter adapter = (MenuView.ButtonAdapter) holder.catMenu.getAdapter();
        List<Interfaces.IdNamed> titles = adapter.getTitles();
        int loadPos = Utils.indexById(PagedList.LOADING_ITEM_ID, titles);
        if (list.isEmpty()){
            onEmptyPagedData(holder);
            titles.clear();
            adapter.notifyItemRemoved(loadPos);
        }
        else {
            int added = list.size() - titles.size();
            titles.clear();
            titles.addAll(list.items);
            if (App.isPhone())
                adapter.notifyItemRangeChanged(loadPos, added);
            else
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        clearPagedLists();
        stopPlayer();
        if (mExoPlay != null)
            mExoPlay.setListener(null);
        mExoPlay = null;
        super.onDetachedFromWindow();
    }

    /**
     * One row view: a title, the horizontal item list, whose tag holds the category, a
     * fixed-height frame and a row progress bar.
     */
    static class CategoryHolder extends MenuViewHolder{
        MenuView catMenu;
        FrameLayout itemsFrame;
        ProgressBar loadProgress;

        public CategoryHolder(ViewGroup parent, int layoutId) {
            super(parent, layoutId);
            catMenu = itemView.findViewById(R.id.mCatMenu);
            itemsFrame = findViewById(R.id.mItemsFrame);
            loadProgress = findViewById(R.id.loadProgress);
            mEmptyText = findViewById(R.id.mEmptyText);
            // Hidden at first; isLoad reports its visibility.
            loadProgress.setVisibility(View.INVISIBLE);
        }

        public BaseCategory getCategory(){
            return (BaseCategory) catMenu.getTag();
        }

        public void show(boolean show){
            itemView.setVisibility(show? View.VISIBLE : View.GONE);
        }

        public boolean isLoad(){
            return loadProgress.getVisibility() == View.VISIBLE;
        }

        private final TextView mEmptyText;


        /**
         * A string id of 0 clears the text.
         */
        public void setEmptyText(int strId){
            setEmptyText(strId == 0 ? null : App.str(strId));
        }

        public void setEmptyText(CharSequence text){
            mEmptyText.setText(text);
        }

    }

    public int getCategoryPos(CATEGORY c){
        return Utils.indexById(c.id, mListCategories);
    }

    /**
     * Rebinds a single row; unknown categories are ignored.
     */
    public void notifyCategoryChanged(CATEGORY category){
        int pos = getCategoryPos(category);
        if (pos >=0)
            mGridCategories.getAdapter().notifyItemChanged(pos);
    }

    /**
     * Clears the image and cancels the Glide target left from the holder's previous item, so a
     * late image for a recycled holder does not land on the new item. An empty URL leaves the
     * image blank.
     */
    void onBindItem(ITEM item, MenuViewHolder holder, MenuView menu) {
        if (holder.title != null)
            holder.title.setText(item.getName());
        if (holder.image != null){
            String url = IPTV.getItemImageUrl(item);
            holder.image.setImageDrawable(null);
            MyTarg old = mImageTargets.remove(holder);
            if (old != null)
                Glide.with(holder.image).clear(old);
            if (!TextUtils.isEmpty(url)){
                MyTarg targ = new MyTarg(item, holder);
                mImageTargets.put(holder, targ);
                Glide.with(holder.image)
                        .load(url).signature(new GlideSignature())
                        .into(targ);
            }
        }
    }

    /**
     * Glide target that puts the drawable into its holder's image, notifies onCatItemImageLoad,
     * and then releases the holder.
     */
    class MyTarg extends CustomTarget<Drawable>{
        private MenuViewHolder mHolder;
        private final ITEM mItem;

        MyTarg(ITEM item, MenuViewHolder holder){
            mHolder = holder;
            mItem = item;
        }
        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            if (resource instanceof BitmapDrawable){
                // Logs bitmaps wider than 1000 pixels.
                if (((BitmapDrawable)resource).getBitmap().getWidth() > 1000)
                    MyLog.log("Big image!");
            }
            mHolder.image.setImageDrawable(resource);
            onCatItemImageLoad(mItem, mHolder);
            mHolder = null;
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {

        }
    }

    void onCatItemImageLoad(ITEM item, MenuViewHolder holder){

    }

    /**
     * Layout used both for item holders and for measuring the item size.
     */
    abstract int getItemHolderResource();

    MenuViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
        int lay = getItemHolderResource();
        return new MenuViewHolder(parent, lay);
    }

    /**
     * Starts the preview URL lookup for an item; the returned task is kept so stopPlayer and the
     * next load can cancel it.
     */
    abstract AsyncTask loadMediaUrl(ITEM item);

    public boolean isFirstCategorySelected(){
        CATEGORY category = getSelectedCategory();
        return mListCategories != null && mListCategories.indexOf(category) == 0;
    }

    public boolean isCategoryItemFocused(){
        View v = findFocus();
        if (v == null)
            return false;
        return getCategoryHolderForView(v) != null;
    }

    /**
     * Cancels pending preview messages, stops playback and the URL lookup, and hides the player
     * only while the view has a parent.
     */
    public void stopPlayer() {
        mReelHandler.stopShowPlayer();
        if (mExoPlay != null)
            mExoPlay.stop();
        if (mAsyncTask != null)
            mAsyncTask.cancel(true);
        if (getParent() == null)
            return;
        showPlayer(false);
    }

    public FragmentActivity getActivity(){
        return (FragmentActivity) getContext();
    }

    @Override
    public void onPause(boolean isPause) {
        mPaused = isPause;
        if (mPaused)
            stopPlayer();
    }

    /**
     * Wraps this view in a full-screen dialog over a black background.
     */
    public DialogFullScreen createDialog(){
        setBackgroundColor(Color.BLACK);
        DialogFullScreen dialog = new DialogFullScreen(getActivity(), this);
        return dialog;
    }
    public DialogFullScreen showDialog(){
        DialogFullScreen dialog = createDialog();
        dialog.show();
        return dialog;
    }

    protected void onInterfaceReady(){
        if (onInterfaceReady != null)
            onInterfaceReady.run();
    }


    void setLoad(boolean loadState){
        mProgress.setVisibility(loadState ? VISIBLE : INVISIBLE);
    }
    /**
     * For another category, stores the category and item as one-shot initial selection and
     * force-selects that row, whose bind then picks the item. Otherwise it selects the item in the
     * focused row.
     */
    public void setFocusedItem(ITEM item, CATEGORY category){
        if (!category.equals(getSelectedCategory())){
            mInitSelCategory = category;
            mSelCatItem = item;
            mGridCategories.selectItem(category, MenuView.Focus.FORCE, true);
        }
        else {
            if (mFocusedGrid != null)
                mFocusedGrid.selectItem(item, MenuView.Focus.FORCE);
        }
    }


    void doLoadMedia(ITEM item){
        // Skipped when the item is already playing, no IPTV data exists, or another full-screen
        // dialog is shown.
        if (item.equals(mPlayedItem) || IPTV.getData() == null || mFullDialogShown)
            return;
        if (mAsyncTask != null)
            mAsyncTask.cancel(true);
        mAsyncTask = loadMediaUrl((ITEM) item);
    }

    void showPlayer(boolean show, boolean animate){
        mReelTitle.showPlayer(show, animate);
    }

    void showPlayer(boolean show){
        // Animates only when the shown state actually changes.
        if (mReelTitle.isPlayerShown() != show)
            showPlayer(show, true);
    }

    int getItemsHeight(){
        if (mCatItemsHeight != null)
            return mCatItemsHeight;
        calcItemSize();
        return mCatItemsHeight;
    }

    View inflateItem(){
        int lay = getItemHolderResource();
        return LayoutInflater.from(App.get()).inflate(lay, null, false);
    }

    void calcItemSize(){
        View v = inflateItem();
        // Measures with an upper bound of 2000 pixels on both axes, so wrap-content items are
        // capped there.
        v.measure(MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST));
        mCatItemsHeight = v.getMeasuredHeight();
        mCatItemsWidth = v.getMeasuredWidth();
    }

    /**
     * Single-line, ellipsized, 14sp text: white for schedule views, the unfocused color otherwise;
     * added to the container when one is given.
     */
    TextView createInfoView(boolean scheduleView, LinearLayout container){
        TextView view = new TextView(getContext());
        int p = Utils.dpToPx(4);
        view.setPadding(p, 0, p, 0);
        view.setTextSize(14);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTextColor(scheduleView ? Color.WHITE : App.res().getColor(R.color.unfocused_text_color));
        if (container != null)
            container.addView(view);
        return view;
    }

    /**
     * A paged list, once created, takes the place of the category's own items.
     */
    List<ITEM> getCategoryItems(CATEGORY category){
        PagedList<ITEM, ?> items = mPagedLists.get(category);
        if (items != null)
            return items.items;
        else
            return category.getItems();
    }

    PagedList<ITEM, ?> getPagedList(CATEGORY c){
        return mPagedLists.get(c);
    }

    @SuppressWarnings("unchecked")
    CATEGORY getMenuCategory(MenuView menu){
        return (CATEGORY) menu.getTag();
    }


    public FrameLayout getTitleContainer() {
        return mTitleContainer;
    }

    void removeCategory(CATEGORY category){
        // Removes the category at the same position from the category list and the grid's items,
        // then rebinds; missing ids do nothing.
        int pos = Utils.indexById(category.getId(),mListCategories);
        if (pos < 0)
            return;
        mListCategories.remove(pos);
        mGridCategories.getItems().remove(pos);
        mGridCategories.notifyChange();
    }

}
