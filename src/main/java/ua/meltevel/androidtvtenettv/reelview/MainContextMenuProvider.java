/*
 * Supplies the main screen's side menu for the channels, cinemas and films sections:
 * getContextMenuIcons lists drawable ids for a section, and onContextMenuClick maps the same ids
 * back to actions, so the two switches must stay in step. Most actions inspect mOpenView with
 * instanceof. They read the selected category or focused item from it, then push refreshes back
 * into it once a dialog changes data. Every dialog and activity is built on the activity the
 * subclass returns from getActivity. The hardware MENU key opens a per-section user menu through
 * processKey.
 */
package ua.meltevel.androidtvtenettv.reelview;

import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.Anim;
import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.Utils;
import tenet.lib.market.AppInfo;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.FilmCategory;
import tenet.lib.tv.types.Nap;
import tenet.lib.tv.types.Notif;
import tenet.lib.tv.types.PageOrder;
import tenet.lib.tv.types.SearchType;
import tenet.lib.tv.types.TvCategory;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.MainScreenItem;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.activity.ReelMainActivity;
import ua.meltevel.androidtvtenettv.activity.VideoActivity;
import ua.meltevel.androidtvtenettv.card_items.NotifFutureCardItem;
import ua.meltevel.androidtvtenettv.dialogs.AddCategoryDlg;
import ua.meltevel.androidtvtenettv.dialogs.DialogFullScreen;
import ua.meltevel.androidtvtenettv.dialogs.EditCategoryDlg;
import ua.meltevel.androidtvtenettv.dialogs.FilmsOrderDialog;
import ua.meltevel.androidtvtenettv.dialogs.RightMenuDlg;
import ua.meltevel.androidtvtenettv.dialogs.TvDialog;
import ua.meltevel.androidtvtenettv.view.AudioTrackSelectionView;
import ua.meltevel.androidtvtenettv.view.CategoriesView;
import ua.meltevel.androidtvtenettv.view.MainMenuView;

public abstract class MainContextMenuProvider implements MainMenuView.IContextMenuProvider {
	
	/**
	 * The reel view now shown in the main area. Its type decides which view-specific steps run.
	 * collapseMenuDelayed posts on it, so it must be set before a programme is launched from the
	 * menu.
	 */
	private View mOpenView;
	/**
	 * Starts at SEARCH until setMainScreenItem is called.
	 */
	private MainScreenItem mMainScreenItem = MainScreenItem.SEARCH;
	private AppInfo mUpdateAppInfo;
	
	@Override
	public boolean setMainScreenItem(MainScreenItem item) {
		// Lets the caller tell a repeat selection from a real switch; for example, passing
		// CHANNELS while already on CHANNELS returns false.
		boolean change = mMainScreenItem != item;
		mMainScreenItem = item;
		return change;
	}
	
	public void setOpenView(View openView) {
		mOpenView = openView;
	}
	
	@Override
	public AppInfo getUpdateAppInfo() {
		return mUpdateAppInfo;
	}
	
	@Override
	public List<Integer> getContextMenuIcons(MainScreenItem item) {
		List<Integer> icons = new ArrayList<>();
		// Without loaded IPTV data an empty list is returned, so no icons appear and the data
		// lookups below are never reached.
		if (IPTV.getData() == null)
			return icons;
		
		switch (item) {
			case CHANNELS:
				icons.add(R.drawable.ic_programs);
				icons.add(R.drawable.ic_search);
				icons.add(R.drawable.ic_more);
				icons.add(R.drawable.ic_category);
				// The boolean picks which notification set is counted; the click handler passes
				// the same flag to setNotifs, so the icon and the list it opens agree.
				if (IPTV.getNotifManager().getNotifs().getNotifsCount(false) > 0)
					icons.add(R.drawable.ic_notification);
				icons.add(R.drawable.ic_category_up);
				break;
				
			case CINEMAS:
				if (IPTV.getNotifManager().getNotifs().getNotifsCount(true) > 0)
					icons.add(R.drawable.ic_notification);
				break;
				
			case FILMS:
				icons.add(R.drawable.ic_search);
				// The sort icon appears only for a sortable category; getCurFilmCategory falls
				// back to category "a" when no films reel is open.
				if (getCurFilmCategory().isSortable())
					icons.add(R.drawable.ic_sort);
				icons.add(R.drawable.ic_lang);
				icons.add(R.drawable.ic_category_up);
				break;
		}
		
		return icons;
	}
	
	@Override
	public void onContextMenuClick(int code, MainScreenItem item) {
		// A preview playing in the open reel is stopped before any action opens a dialog or
		// activity over it.
		if (mOpenView instanceof BaseReelView)
			((BaseReelView) mOpenView).stopPlayer();
		
		switch (item) {
			case CHANNELS:
				switch (code) {
					case R.drawable.ic_programs: showPrograms(); break;
					case R.drawable.ic_search: runTvSearch(); break;
					case R.drawable.ic_more: showTvUserMenu(); break;
					case R.drawable.ic_category: onCategoriesClick(); break;
					case R.drawable.ic_notification: new DialogFullScreen(new ReelNotifListView(getActivity()).setNotifs(false)).show(); break;
					case R.drawable.ic_category_up: showCategoryUpDialog(true); break;
				}
				break;
				
			case CINEMAS:
				switch (code) {
					case R.drawable.ic_notification: new DialogFullScreen(new ReelNotifListView(getActivity()).setNotifs(true)).show(); break;
				}
				break;
				
			case FILMS:
				switch (code) {
					case R.drawable.ic_sort: showFilmsOrderMenu(); break;
					case R.drawable.ic_search: runFilmsSearch(); break;
					case R.drawable.ic_lang: showAudioTrackFilterDialog(); break;
					case R.drawable.ic_category_up: showCategoryUpDialog(false); break;
					case R.drawable.ic_refresh:
						if (mOpenView instanceof ReelFilmsView)
							((ReelFilmsView) mOpenView).refreshAllCategories();
						break;
				}
				break;
		}
	}
	
	/**
	 * Takes the category and channel from an open channel reel and falls back to stored
	 * preferences for whichever is still null.
	 */
	private void showPrograms() {
		TvCategory category = null;
		Channel chnl = null;
		if (mOpenView instanceof ReelChannelView) {
			category = ((ReelChannelView) mOpenView).getSelectedCategory();
			chnl = ((ReelChannelView) mOpenView).getFocusedItem();
		}
		
		if (category == null)
			category = App.prefs().getLastTvCategory();
		
		if (chnl == null)
			chnl = App.prefs().getSelectedChannelFromCategory(category);
		
		// If the channel is not among the category's items (index below zero), the category with
		// id "a" is used instead, so the dialog opens on a list that contains the channel.
		if (Utils.indexById(chnl.getId(), category.items) < 0)
			category = IPTV.getData().getTvCategoryById("a");
		
		new TvDialog(getActivity(), category, chnl, null,
				(cat, chnl2, brc) -> {
					// The callback returns true when it handled the pick. A future broadcast
					// toggles a reminder instead of playing. A virtual or expired broadcast, or
					// one on a channel without time shifting, returns false and nothing starts.
					if (brc != null) {
						if (brc.isInFuture(IPTVData.getCurTime())) {
							NotifFutureCardItem.addOrDeleteNotif(new Notif(brc).setChannel(chnl2), getActivity());
							return true;
						} else if (brc.isVirtual() || brc.isInFuture(IPTVData.getCurTime()) || brc.isExpired(chnl2) || !chnl2.hasTimeShifting)
							return false;
					}

                    // Reached with brc null or with a past broadcast that passed the checks above.
                    VideoActivity.runTv(getActivity(), brc, chnl2, cat.getId());
                    // The menu is folded after 800 ms rather than at once, because
                    // closeMenuOnClick keeps it open for this click.
                    collapseMenuDelayed();
                    return true;
				}).show();
	}
	
	private void collapseMenuDelayed() {
		mOpenView.postDelayed(() -> getActivity().showMenu(false), 800L);
	}
	
	private void showCategoryUpDialog(boolean tv) {
		// One width drives both the opening resize from the left and the closing animation to the
		// right, so the panel slides in and out by the same amount.
		int width = CategoriesView.VIEW_WIDTH + MainMenuView.WIDTH_COLLAPSED;
		// The current category is preselected in the panel; it stays null when no reel is open or
		// nothing is selected.
		String selCatId = null;
		if (mOpenView instanceof BaseReelView) {
			Interfaces.IdNamed cat = ((BaseReelView) mOpenView).getSelectedCategory();
			if (cat != null)
				selCatId = cat.getId();
		}
		DialogFullScreen.show(new CategoriesView(getActivity(), tv, selCatId), 0, -1)
				.setOnDismiss(di -> onCloseSortCategories(tv, (CategoriesView) ((DialogFullScreen) di).getContent()))
				.setCloseAnim(Anim.CREATOR
						.duration(300L)
						.layoutSize(Anim.Dir.RIGHT , width))
				.animateResize(Anim.Dir.LEFT, width, 300L)
				.setOnKeyListener((di, kc, event) -> {
					// The LEFT key closes the panel; other keys return false and get default
					// handling.
					if (Utils.isKeyLeft(event)) {
						di.dismiss();
						return true;
					}
					return false;
				});
	}
	
	private void onCloseSortCategories(boolean tv, CategoriesView view) {
		// Nothing is reloaded when the panel was closed without edits.
		if (!view.hasChanges())
			return;
		
		// Only the reel matching the kind of categories just edited is rebuilt: TV categories for
		// the channel reel, film categories for the films reel.
		if (mOpenView instanceof ReelChannelView && tv) {
			((ReelChannelView) mOpenView).initCategories();
			((ReelChannelView) mOpenView).refreshAllCategories();
		}
		if (mOpenView instanceof ReelFilmsView && !tv) {
			((ReelFilmsView) mOpenView).setFilmsCategories();
			((ReelFilmsView) mOpenView).refreshAllCategories();
		}
	}
	
	//SEARCH
	
	private void runTvSearch() {
		new DialogFullScreen(getActivity(), new ReelSearchView(getActivity(), SearchType.TV, true)).show();
	}
	
	private void runFilmsSearch() {
		ReelSearchView searchView = new ReelSearchView(getActivity(), SearchType.FILMS, true);
		if (mOpenView instanceof ReelFilmsView) {
			FilmCategory category = ((ReelFilmsView) mOpenView).getSelectedCategory();
			// A non-sortable category is not used as the search scope; category "a" replaces it.
			if (!category.isSortable())
				category = IPTV.getData().getFilmCategoryById("a");
			searchView.setFilmsCategory(category);
		}
		new DialogFullScreen(getActivity(), searchView).show();
	}
	
	//TV
	private void showTvUserMenu() {
		// Each recent timeshift becomes a menu action whose id is its index in this list.
		List<Nap> lastTs = IPTV.getData().getLastUserProgs();
		RightMenuDlg menuDlg = new RightMenuDlg(getActivity())
				.setAlignTop()
				.setTitle(R.string.menu_tv_title)
				.setItemsTextSize(20)
				.addIconAction(R.drawable.ic_search, R.string.search, R.drawable.ic_search)
				.setDelimColor(lastTs.isEmpty() ? 0xff666666 : 0xffffff00)
				.addDelim(R.string.last_timeshifts, R.drawable.ic_check_circle)
				.setOnActionClick((menu, number) -> {
					// Number -1 means no item was picked, so the click is ignored.
					if (number == -1)
						return;
					
					long id = menu.getClickedId();
					// The search action uses its drawable id as its id; any other id is read as an
					// index into lastTs, so drawable ids must not clash with small indices.
					if (id == R.drawable.ic_search)
						runTvSearch();
					else
						runTimeshift(lastTs.get((int) id));
				});
		
		int index = 0;
		for (Nap nap: lastTs)
			menuDlg.addAction(nap.getName().toString(), index++);
		
		menuDlg.show();
	}
	
	private void runTimeshift(Nap nap) {
		// Loads the channel's broadcasts for the saved day, then resumes at the saved time in the
		// listener.
		IPTV.get().loadBroadcasts(nap.getChannel(), new IPTV.OnBroadcastListLoaded() {
			@Override
			public void onChannelProgramLoaded(Channel channel, List<Broadcast> brcList, String err) {
				startTimeshift(brcList, channel, nap);
			}
		}, nap.getDay());
	}
	
	private void startTimeshift(List<Broadcast> brcList, Channel ch, Nap nap) {
		// The lookup uses one second after the saved time. For example, a saved time of 1,060,000
		// ms gives millis 1,061,000.
		long millis = nap.getTime() + 1000L;
		
		int index = Broadcast.indexOfCurrentBroadcast(brcList, millis);
		// When no broadcast covers that moment, for instance with an empty list after a failed
		// load, nothing is played.
		if (index < 0)
			return;
		
		Broadcast brc = brcList.get(index);
		// Playback starts this many seconds into the broadcast: a start at 1,000,000 ms with
		// millis 1,061,000 gives startSec 61.
		brc.startSec = (int) ((millis - brc.getStartMillis()) / 1000L);
		VideoActivity.runTv(getActivity(), brc, ch, App.prefs().getLastCategoryId());
	}
	
	//FILMS
	private FilmCategory getCurFilmCategory() {
		FilmCategory cat = null;
		if (mOpenView instanceof ReelFilmsView)
			cat = ((ReelFilmsView) mOpenView).getSelectedCategory();
		if (cat == null)
			cat = IPTV.getData().getFilmCategoryById("a");
		return cat;
	}
	
	private void showFilmsUserMenu() {
		// The order items are greyed out unless the current category is sortable; the delimiter
		// colour follows the same flag.
		boolean enabled = getCurFilmCategory().isSortable();
		RightMenuDlg menu = new RightMenuDlg(getActivity())
				.setAlignTop()
				.setTitle(R.string.menu_films_title)
				.setItemsTextSize(20)
				.addIconAction(R.drawable.ic_search, R.string.search, R.drawable.ic_search)
				.setDelimColor(enabled ? 0xffffff00 : 0xff666666)
				.addDelim(R.string.film_order, R.drawable.ic_sort)
				.setItemsTextSize(16)
				.setItemsAddPadding(8);
		
		menu.setOnActionClick((dlg, i) -> {
			if (i == -1)
				return;
			
			long id = dlg.getClickedId();
			if (id == R.drawable.ic_search)
				runFilmsSearch();
			else
				onChangeOrder(i, PageOrder.values()[(int) id]);
		});
		menu.setItemsEnabled(enabled);
		
		FilmsOrderDialog.addFilmsOrders(menu, false).show();
	}
	
	private void showFilmsOrderMenu() {
		new FilmsOrderDialog(getActivity())
				.setFilmsOrder()
				.setOnActionClick((dlg, number) -> {
					if (number == -1)
						return;
					onChangeOrder(number, PageOrder.values()[(int) dlg.getClickedId()]);
				})
				.setBackgroundImage(0)
				.show();
	}
	
	private void onChangeOrder(int number, PageOrder order) {
		// The order is stored in the shared data first, then the open films reel is told to reload
		// with it.
		IPTV.getData().setFilmsOrder(order);
		if (mOpenView instanceof ReelFilmsView)
			((ReelFilmsView) mOpenView).onFilmsOrderChange(order);
	}
	
	private void onCategoriesClick() {
		List<TvCategory> customTv = IPTV.getData().getCustomTvCategories();
		RightMenuDlg menuDlg = new RightMenuDlg(getActivity())
				.setBackgroundImage(0)
				.setTitle(R.string.categories)
				.setMessage(R.string.categories_message)
				.addIconAction(R.drawable.ic_add_circle, R.string.add_new_category, R.drawable.ic_add_circle)
				.setOnActionClick((dlg, number) -> {
					if (number == -1)
						return;
					// Position 0 is the "add" action and custom categories follow from 1, so
					// number 2 edits customTv.get(1).
					if (number == 0)
						new AddCategoryDlg(getActivity()).create().show();
					else
						showChangeCategoryMenu(customTv.get(number - 1));
				});
		
		int index = 1;
		for (TvCategory cat: customTv)
			menuDlg.addIconAction(R.drawable.ic_category, cat.getName().toString(), index++);
		menuDlg.addCancelIcon();
		menuDlg.show();
	}
	
	//LANGUAGE FILM SEARCH
	private void showAudioTrackFilterDialog() {
		RightMenuDlg dlgCont = new RightMenuDlg(getActivity());
		// Choosing a track stores it as the films filter, closes this dialog and opens a films
		// search.
		AudioTrackSelectionView.OnAudioTrackSelectedListener listener = t -> {
			IPTV.getData().setFilmsAudioTrackFilter(t);
			dlgCont.dismiss();
			runFilmsSearch();
		};
		AudioTrackSelectionView view = new AudioTrackSelectionView(getActivity());
		view.setOnAudioTrackSelectedListener(listener);
		
		dlgCont.setRightViewCentered(view)
				.setAlignTop()
				.setTitle(App.str(R.string.search_by_lang))
				.setItemsTextSize(16);

        dlgCont.show();
	}
	
	private void showChangeCategoryMenu(TvCategory category) {
		// After a successful edit the open channel reel is told which category changed.
		new EditCategoryDlg(getActivity()).create(category, () -> {
			if (mOpenView instanceof ReelChannelView)
				((ReelChannelView) mOpenView).onCategoryEdited(category);
		}).show();
	}
	
	/**
	 * Every dialog and activity in this class is created on the activity returned here.
	 */
	protected abstract ReelMainActivity getActivity();
	
	@Override
	public MainScreenItem getMainScreenItem() {
		return mMainScreenItem;
	}
	
	public void setUpdateAppInfo(AppInfo info) {
		mUpdateAppInfo = info;
	}
	
	public boolean processKey(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// Only the first ACTION_DOWN of the MENU key is consumed; repeats and the key release
		// return false.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			processMenu();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean closeMenuOnClick(boolean menuClick, MainScreenItem mainItem, int item) {
		// A programs click in CHANNELS keeps the menu open because showPrograms folds it later.
		// Other menu clicks close it. Non-menu clicks close it unless the item is external.
		return !(menuClick && mainItem == MainScreenItem.CHANNELS && item == R.drawable.ic_programs) && (menuClick || !mainItem.isExternalItem());
	}
	
	private void processMenu() {
		// Only films and channel reels have a user menu; with any other view nothing opens, though
		// processKey still reports the key as handled.
		if (mOpenView instanceof ReelFilmsView)
			showFilmsUserMenu();
		else if (mOpenView instanceof ReelChannelView)
			showTvUserMenu();
	}
	
}
