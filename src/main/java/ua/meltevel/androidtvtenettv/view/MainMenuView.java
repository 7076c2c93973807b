/*
 * A side navigation menu that switches between a narrow strip of icons and a wider panel with
 * titles, plus a column of context-menu icons to the left of the items. setGeneralItems builds the
 * items from IPTV data and app flags. showExpanded animates the widths and switches titles and
 * focusability. focusSearch overrides D-pad movement so it wraps within the current column and
 * moves the highlight and context menu along with focus. onClick sends a click either to the
 * context-menu provider or to the item-click listener. The constructor reads the static sizes, so
 * initConstants must run before any MainMenuView is built.
 */
package ua.meltevel.androidtvtenettv.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import tenet.lib.base.Anim;
import tenet.lib.base.utils.Utils;
import tenet.lib.market.AppInfo;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;
import tenet.lib.tv.types.Cinema;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.GlideSignature;
import ua.meltevel.androidtvtenettv.MainScreenItem;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.activity.ReelMainActivity;

public class MainMenuView extends LinearLayout implements View.OnClickListener {
	public static final int WIDTH_IMAGE = Utils.dpToPx(36);
	public static int WIDTH_COLLAPSED = Utils.dpToPx(60);
	public static int WIDTH_CONTEXT_MENU = Utils.dpToPx(36);
	/**
	 * Computed once at class load from the initial 36dp WIDTH_CONTEXT_MENU, so it stays 220+36 =
	 * 256dp even after initConstants changes WIDTH_CONTEXT_MENU.
	 */
	public static final int WIDTH_EXPANDED = Utils.dpToPx(220) + WIDTH_CONTEXT_MENU;
	/**
	 * Centers the 36dp icon in the collapsed strip: (60 - 36) / 2 = 12dp on TV.
	 */
	public static int LEFT_PAD_ITEM = (WIDTH_COLLAPSED - WIDTH_IMAGE) / 2;
	public static final int VERT_PAD_ITEM = Utils.dpToPx(6);
	public static int VERT_PAD_VERT_MENU = Utils.dpToPx(12);
	
	private static final int BG_ALPHA_COLLAPSED = 0xDD;
	
	/**
	 * The top byte holds the same alpha as BG_ALPHA_COLLAPSED, and the RGB colour sits in the low
	 * 24 bits.
	 */
	public static final int BG_COLOR_COLLAPSED = 0xDD << 24 | 0x090D11;
	
	public static final long ANIM_DURATION = 300;
	public static int CONTEXT_MENU_PADDING = 0;

	/**
	 * Phone gives collapsed 74dp, item pad (74-36)/2 = 19dp, context padding 24dp and context
	 * width 60dp. TV gives 60dp, 12dp, 0 and 36dp. LEFT_PAD_ITEM and WIDTH_CONTEXT_MENU are
	 * recomputed here because they depend on the values just set.
	 */
	public static void initConstants(boolean phone) {
		VERT_PAD_VERT_MENU = phone ? Utils.dpToPx(12) : 0;
		WIDTH_COLLAPSED = Utils.dpToPx(phone ? 74 : 60);
		LEFT_PAD_ITEM = (WIDTH_COLLAPSED - WIDTH_IMAGE) / 2;
		CONTEXT_MENU_PADDING = phone ? Utils.dpToPx(24) : 0;
		WIDTH_CONTEXT_MENU = Utils.dpToPx(36) + CONTEXT_MENU_PADDING;
	}

	/**
	 * Builds a standalone titled button with a 16dp icon from the application context. Unlike menu
	 * items, its title is shown right away, and it is focusable only when not on a phone.
	 */
	public static MainMenuItem createButtonItem(CharSequence button_title, int resId) {
		Context c = App.get();
		MainMenuItem ltTitle = new MainMenuItem(c, resId, button_title.toString());

		int leftPad = Utils.dpToPx(8);
		int topPad = Utils.dpToPx(10);
		ltTitle.setPadding(leftPad, topPad , leftPad, topPad);
		ltTitle.mTitle.setPadding(leftPad, 0, 0, 0);
		ltTitle.mImage.setPadding(0, 0, 0, 0);

		ltTitle.mImage.getLayoutParams().width = Utils.dpToPx(16);
		ltTitle.mImage.getLayoutParams().height = Utils.dpToPx(16);
		boolean phone = App.isPhone();
		ltTitle.setFocusable(!phone);
		ltTitle.setFocusableInTouchMode(!phone);
		ltTitle.setBackgroundResource(R.drawable.button_item_back);
		ltTitle.setTextVisible(true);

		return ltTitle;
	}
	
	/**
	 * One icon-plus-title row. The view id and mIconId both hold the icon resource id, or the list
	 * index for cinema items, and mIconId is the key used to map back to a MainScreenItem and to
	 * mark the selection.
	 */
	public static class MainMenuItem extends LinearLayout {
		ImageView mImage;
		TextView mTitle;
		public int mIconId;
		public boolean isCinemaMenu = false;

		public MainMenuItem(Context context, int iconId, String title) {
			super(context);

			_prepareLayout(context);
			
			setId(iconId);
			mTitle.setText(title);
			mIconId = iconId;
			mImage.setImageResource(iconId);
		}

		public MainMenuItem(Context context, int iconId, int titleId) {
			this(context, iconId, App.str(titleId));
		}
		
		/**
		 * Loads the icon from a URL with Glide. setGeneralItems passes the cinema list index as
		 * iconId, so here mIconId is not a drawable. isCinemaMenu makes getScreenItem report
		 * NEW_YEAR.
		 */
		public MainMenuItem(Context context, String iconUrl, String title, int iconId) {
			super(context);
			
			_prepareLayout(context);
			
			setId(iconId);
			mTitle.setText(title);
			mIconId = iconId;

			Glide.with(mImage)
					.load(iconUrl)
					.signature(new GlideSignature())
					.into(mImage);
			isCinemaMenu = true;
		}

		/**
		 * Must run before mImage or mTitle is touched. Titles start hidden, which matches the
		 * collapsed strip.
		 */
		void _prepareLayout(Context context) {
			LayoutInflater.from(context).inflate(R.layout.main_menu_item, this, true);
			
			mImage = findViewById(R.id.mImage);
			mTitle = findViewById(R.id.mTitle);
			
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setBackgroundResource(R.drawable.main_menu_item_back);
			
			setTextVisible(false);
		}

		public void setTextVisible(boolean visible) {
			mTitle.setVisibility(visible ? VISIBLE : GONE);
		}

		/**
		 * Cinema items always map to NEW_YEAR. Otherwise this is a linear search of the enum by
		 * icon id, and an id with no match falls back to CHANNELS.
		 */
		public MainScreenItem getScreenItem() {
			if (isCinemaMenu)
				return MainScreenItem.NEW_YEAR;

			for (MainScreenItem mi : MainScreenItem.values())
				if (mi.getIconId() == this.mIconId)
					return mi;
			return MainScreenItem.CHANNELS;
		}

		public void setIcon(int iconId) {
			mIconId = iconId;
			mImage.setImageResource(iconId);
		}

		public void setText(int strId) {
			mTitle.setText(strId);
		}
	}
	
	/**
	 * The vertical column of context-action icons. Its items are built with the settings string as
	 * title, but _prepareLayout hides titles and nothing here shows them, so only the icons
	 * appear.
	 */
	public static class ContextMenu extends LinearLayout {
		public ContextMenu(Context context) {
			super(context);
			
			setOrientation(VERTICAL);
			setGravity(Gravity.CENTER_HORIZONTAL);
			setBackgroundColor(BG_COLOR_COLLAPSED);
		}
		
		public MainMenuItem addItem(int iconId) {
			MainMenuItem item = new MainMenuItem(getContext(), iconId, R.string.settings);
			addView(item);

			boolean phone = App.isPhone();

			item.setFocusable(!phone);
			item.setFocusableInTouchMode(!phone);

			item.setBackgroundResource(R.drawable.main_menu_item_back);
			return item;
		}
	}


	/**
	 * The view that held focus when the menu expanded. Collapsing gives focus back to it.
	 */
	private View mExpandFocus;
	private OnMainMenuExpand onMainMenuExpand;
	LinearLayout mContextMenuContainer;

	private final LinearLayout mItemsContainer;
	private TimeView mTimeView;
	LinearLayout mCenterMenu;

	private MainMenuItem mSelItem;

	private final ContextMenu mContextMenu;
	/**
	 * The screen item the context menu was built for. It stays unchanged when setContextMenu gets
	 * a focus that is not a MainMenuItem.
	 */
	private MainScreenItem mContextScreeenItem;

	private OnItemClicked onItemClicked;


	// Finds the item following (or preceding) a given one while menu items are iterated
	private static class FocSearcher implements OnMainItem {
		private MainMenuItem mItem;
		boolean mNext;
		View mFirst;
		View mPrevItem;
		View mLast;
		View mSearched;
		boolean isPrev = false;

		/**
		 * A single instance is reused, so each search must reset its state here. mLast is not
		 * reset, but every visited item overwrites it.
		 */
		FocSearcher set(MainMenuItem item, boolean next) {
			mItem = item;
			mNext = next;
			mFirst = null;
			mPrevItem = null;
			mSearched = null;
			isPrev = false;
			return this;
		}
		@Override
		public void onMainItem(MainMenuItem item) {
			mLast = item;
			if (mFirst == null)
				mFirst = item;
			if (mSearched != null)
				return;
			if (mNext) {
				if (isPrev)
					mSearched = item;
				else if (item == mItem)
					isPrev = true;
			} else {
				if (item == mItem)
					mSearched = mPrevItem;
				else  mPrevItem = item;
			}
		}
	}
	private FocSearcher mFocSercher = new FocSearcher();

	public MainMenuView(Context context) {
		this(context, null);
	}
	
	/**
	 * The context container goes in first, so it sits left of the items column. The items column
	 * holds the time view, SEARCH, the centre menu and SETTINGS, in that order.
	 */
	public MainMenuView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LinearLayout mMainContainer = this;
		mMainContainer.setOrientation(HORIZONTAL);
		mMainContainer.setBackgroundColor(BG_COLOR_COLLAPSED);
		
		mContextMenuContainer = new LinearLayout(context);
		mContextMenuContainer.setOrientation(VERTICAL);
		mMainContainer.addView(mContextMenuContainer);
		
		mContextMenu = new ContextMenu(context);
		mContextMenu.setPadding(CONTEXT_MENU_PADDING, 0, 0, 0);
		mContextMenuContainer.addView(mContextMenu);
		
		// Layout params exist only after addView. Width 0 keeps the context column from taking
		// space while collapsed, and showExpanded animates it open.
		mContextMenuContainer.getLayoutParams().width = 0;
		mContextMenu.getLayoutParams().width = WIDTH_CONTEXT_MENU;
		mContextMenu.setVisibility(GONE);
		// Right gravity keeps the context menu against the items column while its container's
		// width animates.
		mContextMenuContainer.setGravity(Gravity.RIGHT);
		
		mItemsContainer = new LinearLayout(context);
		mItemsContainer.setOrientation(VERTICAL);
		mItemsContainer.setPadding(mItemsContainer.getPaddingLeft(),
				VERT_PAD_VERT_MENU, mItemsContainer.getPaddingRight(), VERT_PAD_VERT_MENU);

		createTimeView(context);
		mMainContainer.addView(mItemsContainer);

		mItemsContainer.getLayoutParams().width = WIDTH_COLLAPSED;
		mItemsContainer.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		
		mCenterMenu = new LinearLayout(context);
		mCenterMenu.setGravity(Gravity.CENTER_VERTICAL);
		mItemsContainer.addView(mCenterMenu);
		mCenterMenu.setOrientation(VERTICAL);
		LayoutParams lp = (LayoutParams) mCenterMenu.getLayoutParams();
		// Weight 1 with height 0 lets the centre menu fill the height left between SEARCH and
		// SETTINGS, and its items are centred vertically.
		lp.weight = 1;
		lp.height = 0;

		if (App.isPhone())
			setOnClickListener((v) -> showExpanded(!isExpanded()));
	}

	private void createTimeView(Context context) {
		mTimeView = new TimeView(context);
		mTimeView.setShowDate(false);
		// Index 0 puts the clock above every menu item. SEARCH is later inserted at index 1, right
		// after it.
		mItemsContainer.addView(mTimeView, 0);
		LayoutParams lp = (LayoutParams) mTimeView.getLayoutParams();
		lp.gravity = Gravity.RIGHT;
		lp.rightMargin = Utils.dpToPx(4);
		mTimeView.setTextColor(Color.WHITE);
		mTimeView.setAlpha(0.4f);
		mTimeView.setGravity(Gravity.RIGHT);
		mTimeView.setTextSize(18);
	}

	/**
	 * Rebuilds the context icons for the focused item's screen item, using the provider's list.
	 * The column is then padded down to the focused view's top on screen, so its icons start level
	 * with that item. The padding is only changed when the menu has icons.
	 */
	void setContextMenu(View focus) {
		mContextMenu.removeAllViews();

		List<Integer> lsIcons = null;

		if (focus instanceof MainMenuItem)
			mContextScreeenItem = ((MainMenuItem)focus).getScreenItem();

		if (mContextScreeenItem != null && this.contextMenuProvider != null)
			lsIcons = this.contextMenuProvider.getContextMenuIcons(mContextScreeenItem);
		
		if (lsIcons != null)
			for (Integer iconId : lsIcons) {
				mContextMenu.addItem(iconId).setOnClickListener(this);
			}
		if (focus != null && mContextMenu.getChildCount() > 0) {
		    Rect rect = new Rect();
		    focus.getGlobalVisibleRect(rect);
			mContextMenuContainer.setPadding(0, rect.top, 0, 0);
		}
	}

	private void removeMenuItems() {
		mCenterMenu.removeAllViews();
		// The loop walks backwards so each removal does not shift children it has not yet visited.
		// The time view and the centre menu are kept.
		for (int i = mItemsContainer.getChildCount() - 1; i >= 0 ; i--) {
			if (mItemsContainer.getChildAt(i) instanceof MainMenuItem)
				mItemsContainer.removeViewAt(i);
		}
	}
	
	/**
	 * Without IPTV data only SEARCH is added, and the method returns before onSetItems, so that
	 * item keeps its default padding and focusability. Cinema items use their list index as id,
	 * and SETTINGS is appended at the bottom, after the centre menu.
	 */
	public void setGeneralItems() {
		removeMenuItems();
		
		addItem(mItemsContainer, MainScreenItem.SEARCH, 1);
		IPTVData D = IPTV.getData();
		if (D == null)
			return;

		if (!TextUtils.isEmpty(D.getNewYearVideo()))
			addItem(mCenterMenu, MainScreenItem.NEW_YEAR);
		addItem(mCenterMenu, MainScreenItem.CHANNELS);
		// DTV appears only for this agent string and only when the DTV package is installed.
		if ("AndroidTV_inext".equals(IPTV.getAgent())
				&& ReelMainActivity.hasApp(ReelMainActivity.DTV_PKG))
			addItem(mCenterMenu, MainScreenItem.DTV);
		if (D.canShowFilms())
			addItem(mCenterMenu, MainScreenItem.FILMS);
		if (D.canShowCinema())
			addItem(mCenterMenu, MainScreenItem.CINEMAS);
		if (App.isInext()) {
			addItem(mCenterMenu, MainScreenItem.YOUTUBE);
			addItem(mCenterMenu, MainScreenItem.FILEMAN);
		}
		if (D.canShowSubscriptions())
			addItem(mCenterMenu, MainScreenItem.SUBSCRIBES);
		if (!D.isPromoUser())
			addItem(mCenterMenu, MainScreenItem.PAYMENT);

		// The UPDATE entry appears only while the provider reports update info.
		if (contextMenuProvider != null && contextMenuProvider.getUpdateAppInfo() != null)
			addItem(mCenterMenu, MainScreenItem.UPDATE);

		for (int i = 0; i < D.cinemaMenuItems.size(); i++) {
			Cinema.CinemaMenuItem cmi = D.cinemaMenuItems.get(i);
			MainMenuItem menuItem = new MainMenuItem(getContext(), cmi.icon, cmi.title, i);
			addItem(mCenterMenu, menuItem, -1);
		}
		addItem(mItemsContainer, MainScreenItem.SETTINGS);

		onSetItems();
	}

	/**
	 * Gives every item the left pad that centres its icon in the collapsed width, and makes items
	 * unfocusable until showExpanded or focusSelected enables them.
	 */
	void onSetItems() {
		forEachItem((item) -> {
			item.setPadding(LEFT_PAD_ITEM, VERT_PAD_ITEM, 0, VERT_PAD_ITEM);
			item.setFocusableInTouchMode(false);
			item.setFocusable(false);
		});
	}
	
	private void addItem(LinearLayout container, MainScreenItem item, int index) {
		MainMenuItem view = new MainMenuItem(getContext(), item.getIconId(), item.getText());
		// Clearing the tint lets the update icon show its own colours.
		if (item == MainScreenItem.UPDATE)
			view.mImage.setImageTintList(null);
		if (item == MainScreenItem.SEARCH) {
			int pad = Utils.dpToPx(1);
			view.mImage.setPadding(pad, pad, pad, pad);
		}
		addItem(container, view, index);
	}
	
	private void addItem(LinearLayout container, MainScreenItem item) {
		addItem(container, item, -1);
	}

	/**
	 * A negative index appends the item. Every item reports clicks to this view.
	 */
	private void addItem(LinearLayout container, MainMenuItem item, int index) {
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if (index < 0)
			container.addView(item, lp);
		else
			container.addView(item, index, lp);
		item.setOnClickListener(this);
	}
	
	private interface OnMainItem {
		void onMainItem(MainMenuItem item);
	}

	void forEachItem(OnMainItem consumer) {
		forEachItem(consumer, mItemsContainer);
	}

	/**
	 * Depth-first over nested LinearLayouts, so centre-menu items are visited in screen order
	 * between SEARCH and SETTINGS. MainMenuItem is checked first, so the walk never descends into
	 * an item's own children.
	 */
	void forEachItem(OnMainItem consumer, LinearLayout container) {
		for (int i = 0; i < container.getChildCount(); i++) {
			View v = container.getChildAt(i);
			if (v instanceof MainMenuItem)
				consumer.onMainItem((MainMenuItem) v);
			else if (v instanceof LinearLayout) {
				forEachItem(consumer, (LinearLayout) v);
			}
		}
	}

	private boolean mExpanded = false;
	
	public boolean isExpanded() {
		return mExpanded;
	}

	private Activity getActivity() {
		return (Activity) getContext();
	}

	/**
	 * Called with before=true when the animation starts and before=false when it ends, and the
	 * listener hears both phases. Expanding fades the "bg_alpha" property from 0xDD to 0 and dips
	 * the clock's alpha to 0.1 and back. At the end the date is shown only while expanded.
	 */
	private void onExpand(boolean expand, boolean before) {
		if (onMainMenuExpand != null)
			onMainMenuExpand.onMainMenuExpand(expand, before, this);
		if (before) {
			Anim.CREATOR.intAnim("bg_alpha", expand ? BG_ALPHA_COLLAPSED : 0,
					expand ? 0 : BG_ALPHA_COLLAPSED)
					.start(this);

			new Anim.AnimList(Anim.CREATOR.duration(ANIM_DURATION)
					.alpha(1, 0.1f),
					Anim.CREATOR.duration(ANIM_DURATION)
					.alpha(0.1f, 1f))
					.setRepeat(false)
					.start(mTimeView);
		} else {
			if (expand)
				mTimeView.setShowDate(true);
			else
				mTimeView.setShowDate(false);
		}
	}

	public MainMenuItem getSelectedItemView() {
		// A one-slot array lets the lambda return its match. When several items map to the
		// selected screen item, the last one visited wins.
		final MainMenuItem[] item = {null};
		final MainScreenItem itsel = getSelScreenItem();
		forEachItem(new OnMainItem() {
			@Override
			public void onMainItem(MainMenuItem mainItem) {
				if (mainItem.getScreenItem() == itsel)
					item[0] = mainItem;
			}
		});
		return item[0];
	}

	public void forceRemoveCollapsedSel() {
		forEachItem((itemView) -> itemView.setBackgroundResource(R.drawable.main_menu_item_back));
	}
	public void setCollapsedSel(boolean sel) {
		MainMenuItem minu = getSelectedItemView();
		if (minu != null)
			minu.setBackgroundResource(sel
					? R.drawable.always_sel_background
					: R.drawable.main_menu_item_back);
	}

	/**
	 * Returns false when the menu is already in the requested state. During the animation items
	 * are pinned to WIDTH_EXPANDED with titles visible so their content does not reflow. Expanding
	 * on TV grows this view from 60 to 256dp and the context column from 0 to 36dp. When the
	 * animation ends, items go back to MATCH_PARENT and the items column settles at 256-36 =
	 * 220dp. When collapsing, titles stay visible until the end.
	 */
	public boolean showExpanded(boolean expand) {
		if (isExpanded() == expand)
			return false;
		
		mExpanded = expand;
		
		if (expand)
			setCollapsedSel(false);
		App.listeners().mainMenuExpand.notifyChange(expand);
		forEachItem((item) -> {
			item.getLayoutParams().width = WIDTH_EXPANDED;
			item.setTextVisible(true);
			item.setFocusable(expand);
			item.setFocusableInTouchMode(expand);
		});
		((LayoutParams)mItemsContainer.getLayoutParams()).width = WIDTH_EXPANDED;
		mContextMenu.setVisibility(expand ? VISIBLE : GONE);

		Anim.CREATOR.duration(ANIM_DURATION)
				.intAnim("layout_width", expand ? 0 : WIDTH_CONTEXT_MENU,
				expand ? WIDTH_CONTEXT_MENU : 0)
				.start(mContextMenuContainer);

		Anim.CREATOR.duration(ANIM_DURATION)
				.intAnim("layout_width", expand ? WIDTH_COLLAPSED : WIDTH_EXPANDED,
				!expand ? WIDTH_COLLAPSED : WIDTH_EXPANDED)
				.setOnEnd(() -> {
					((LayoutParams)mContextMenu.getLayoutParams()).width = expand ? WIDTH_CONTEXT_MENU : 0;
					((LayoutParams)mItemsContainer.getLayoutParams()).width = expand
							? WIDTH_EXPANDED - WIDTH_CONTEXT_MENU : WIDTH_COLLAPSED;
					forEachItem((item) -> {
						item.getLayoutParams().width = LayoutParams.MATCH_PARENT;
						item.setTextVisible(expand);
					});
					onExpand(expand, false);
				}).start(this);

		
		onExpand(expand, true);
		
		if (expand) {
			if (mSelItem != null)
				setContextMenu(mSelItem);
			// The current focus is saved before focus moves into the menu, so collapsing can
			// return to it.
			mExpandFocus = getActivity().getCurrentFocus();
			focusSelected();
		} else {
			if (mExpandFocus != null) {
				// A view without a window token has been detached, so focus is not sent back to
				// it.
				if (mExpandFocus.getWindowToken() != null)
					mExpandFocus.requestFocus();
				mExpandFocus = null;
			}
			// Collapsing re-applies the selection, which also tells the provider. Cinema items are
			// skipped.
			if (mSelItem != null && !mSelItem.isCinemaMenu)
				setSelectedItem(mSelItem.getScreenItem());
		}
			
				
		return true;
	}

	/**
	 * The provider is told first, then every item is dimmed except the selected one.
	 */
	public void setSelectedItem(MainScreenItem item) {
		if (contextMenuProvider != null)
			contextMenuProvider.setMainScreenItem(item);
		setSelectedItem(item.getIconId(), false);
	}

	/**
	 * Unselected items drop to 0.4 alpha. When the call comes from focus movement, only cinema
	 * items become mSelItem. Other items are just highlighted, so the committed selection stays in
	 * place until a real selection.
	 */
	private void setSelectedItem(int iconId, boolean focus) {
		forEachItem((item) -> {
			boolean sel = item.mIconId == iconId;
			item.setAlpha(sel ? 1f : 0.4f);
			if (sel && (!focus || item.isCinemaMenu))
				mSelItem = item;
		});
	}

	/**
	 * Up and down wrap within the current column. Moving left from the items column remembers the
	 * item, so moving right from the context menu returns to it; focus is requested after a post,
	 * and null is returned to stop the default search. Any result in the items column becomes
	 * highlighted and rebuilds the context menu.
	 */
	@Override
	public View focusSearch(View focused, int direction) {
		View ret;
		if (direction == View.FOCUS_DOWN) {
			ret = findFocusNext(focused);
		} else if (direction == View.FOCUS_UP) {
			ret = findFocusPrev(focused);
		} else if (direction == FOCUS_LEFT) {
			if ((focused != null && focused.getParent() != mContextMenu))
				mContextRight = focused;
			ret = super.focusSearch(focused, direction);
		} else if (direction == FOCUS_RIGHT && focused != null && focused.getParent() == mContextMenu
				&& mContextRight != null) {
			post(mContextRight::requestFocus);
			ret = null;
			mContextRight = null;
		} else {
			ret = super.focusSearch(focused, direction);
		}
		if (ret instanceof MainMenuItem && ret.getParent() != mContextMenu) {
			MainMenuItem item = (MainMenuItem) ret;
			setSelectedItem(item.mIconId, true);
			setContextMenu(item);
		}
		return ret;
	}

	private View findFocusNext(View focused) {
		if (!(focused instanceof MainMenuItem))
			return super.focusSearch(focused, View.FOCUS_DOWN);
		// The search stays in the column that holds the focused item, so up and down never cross
		// between the items and the context menu.
		LinearLayout container = focused.getParent() != mContextMenu
				? mItemsContainer : mContextMenu;
		forEachItem(mFocSercher.set((MainMenuItem)focused, true), container);
		return mFocSercher.mSearched == null ? mFocSercher.mFirst : mFocSercher.mSearched;
	}
	private View findFocusPrev(View focused) {
		if (!(focused instanceof MainMenuItem))
			return super.focusSearch(focused, View.FOCUS_UP);
		LinearLayout container = focused.getParent() != mContextMenu
				? mItemsContainer : mContextMenu;
		forEachItem(mFocSercher.set((MainMenuItem) focused, false), container);
		return mFocSercher.mSearched != null ? mFocSercher.mSearched
				: mFocSercher.mLast;
	}

	public void setItemsFocusable(boolean focusable) {
		forEachItem( (item) -> {
			item.setFocusable(focusable);
			item.setFocusableInTouchMode(focusable);
		});
	}

	/**
	 * Does nothing until some item has been selected. It sets focusability for all items before
	 * requesting focus.
	 */
	public void focusSelected() {
		if (mSelItem == null)
			return;
		setItemsFocusable(!App.isPhone());
		mSelItem.requestFocus();
	}


	/**
	 * The items-column view that was focused before moving left into the context menu. It is
	 * cleared once focus returns to it.
	 */
	private View mContextRight;
	private IContextMenuProvider contextMenuProvider;

	@Override
	public void onClick(View v) {
		// Clicks are ignored when no provider is set.
		if (!(v instanceof MainMenuItem) || contextMenuProvider == null)
			return;

		MainMenuItem item = (MainMenuItem)v;
		boolean fromContextMenu = item.getParent() == mContextMenu;

		// A context-menu icon is not a screen item, so the screen item its menu was built for is
		// passed on instead.
		MainScreenItem scrItem = fromContextMenu ? mContextScreeenItem : item.getScreenItem();
		// The close decision comes first, so collapsing happens before the click is delivered.
		if (contextMenuProvider.closeMenuOnClick(fromContextMenu, scrItem, item.mIconId))
			showExpanded(false);
		
		if (item.getParent() == mContextMenu) {
			if (contextMenuProvider != null)
				contextMenuProvider.onContextMenuClick(item.mIconId, mContextScreeenItem);
		} else {
			if (onItemClicked != null)
				onItemClicked.onItemClicked(item);
		}
	}

	public void setOnItemClicked(OnItemClicked onItemClicked) {
		this.onItemClicked = onItemClicked;
	}
	
	/**
	 * True only while expanded and focus is on a context-menu icon.
	 */
	public boolean canGoRight(View focused) {
		return isExpanded() && focused != null && focused.getParent() == mContextMenu;
	}
	
	public interface OnItemClicked {
		void onItemClicked(MainMenuItem itemView);
	}

	public void setContextMenuProvider(IContextMenuProvider contextMenuProvider) {
		this.contextMenuProvider = contextMenuProvider;
	}

	public MainScreenItem getSelScreenItem() {
		if (mSelItem == null)
			return MainScreenItem.CHANNELS;
		
		return mSelItem.getScreenItem();
	}

	public void setOnMainMenuExpand(OnMainMenuExpand onMainMenuExpand) {
		this.onMainMenuExpand = onMainMenuExpand;
	}

	/**
	 * setGeneralItems, setContextMenu, setSelectedItem and onClick call into this provider for the
	 * context-menu icons of each screen item, clicks on those icons, the close-on-click decision,
	 * selection changes, and update info that adds the UPDATE item.
	 */
	public interface IContextMenuProvider {

		List<Integer> getContextMenuIcons(MainScreenItem scrItem);
		void onContextMenuClick(int menuItemResId, MainScreenItem scrItem);
		MainScreenItem getMainScreenItem();
		boolean setMainScreenItem(MainScreenItem scrItem);
		boolean closeMenuOnClick(boolean fromContextMenu, MainScreenItem scrItem, int menuItemResId);
		AppInfo getUpdateAppInfo();
	}
	
	/**
	 * before is true when the expand animation starts and false when it ends.
	 */
	public interface OnMainMenuExpand {
		void onMainMenuExpand(boolean expand, boolean before, MainMenuView menuView);
	}
}
