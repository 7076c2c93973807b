/*
 * Shows the settings reel: three categories of setting items plus a two-column info panel, placed
 * in the title area, that lists MAC address, login, balance and app version. Selecting an item
 * puts its name and optional info into the title, and clicking runs the item's own action and then
 * redraws its row. The balance is always the third info entry (index 2). reloadBallance marks it
 * as loading and asks IPTV for it asynchronously, and onBallanceLoaded writes the result back. The
 * info entries are rebuilt after a successful app data reload, and the balance is fetched again
 * then and from onPause.
 */
package ua.meltevel.androidtvtenettv.reelview;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tenet.lib.base.Err;
import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.base.TenetApp;
import tenet.lib.base.types.BaseIdNamed;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.Sizes;
import ua.meltevel.androidtvtenettv.card_items.AuthItems;
import ua.meltevel.androidtvtenettv.card_items.ICardItem;
import ua.meltevel.androidtvtenettv.card_items.SettingItems;
import ua.meltevel.androidtvtenettv.view.BaseVertMenu;
import ua.meltevel.androidtvtenettv.view.MenuView;
import ua.meltevel.androidtvtenettv.view.MenuViewHolder;

public class ReelSettingsView extends BaseReelView<SettingItems.BaseSettingsItem, SettingItems.SettingsCategory> implements SettingItems {

    private static final String CAT_ID_MY_OFFICE = "MyOffice";
    /**
     * Two-column info panel that cannot take focus. It is built in the constructor before
     * reloadBallance runs, because reloadBallance reads its third entry.
     */
    private final BaseVertMenu<Info, View> mInfoView;

    public ReelSettingsView(Context context) {
        super(context);
        mInfoView = (BaseVertMenu<Info, View>) createInfoView();
        mInfoView.setBackgroundColor(0xff000000);
        mReelTitle.setCustomView(mInfoView);
        mReelTitle.getPreviewContainer().setPadding(Utils.dpToPx(100), 0, 0, 0);
        Listeners.createViewListeners(this)
                .register(App.listeners().dataLoad, this::onAppDataReload);
        // The first balance request. It relies on setInfoItems, called from createInfoView, having
        // already filled the four entries.
        reloadBallance();
    }

    /**
     * Runs only for a successful reload while the view is attached. It rebuilds all entries, which
     * puts the balance back to "loading", then requests the balance again.
     */
    private void onAppDataReload(Err err) {
        if (err.isOk() && isAttachedToWindow() && mInfoView != null) {
            setInfoItems(mInfoView);
            reloadBallance();
        }
    }

    @Override
    void onItemSelected(int position, BaseSettingsItem item, MenuView view, MenuViewHolder holder) {
        // Items without extra info get an empty subtitle, so the previous selection's text does
        // not remain.
        CharSequence info = (item instanceof ICardItem.ICardItemWithInfo) ? ((ICardItem.ICardItemWithInfo) item).getInfo() : "";
        mReelTitle.setTitle(item.getName()).setSubtitle(info);
    }

    @Override
    void onBindItem(BaseSettingsItem item, MenuViewHolder holder, MenuView view) {
        holder.title.setText(item.getName());
        holder.image.setImageResource(ICardItem.Util.getImageResource(item.getImageUrl()));
        // Rows in the "My office" category show no subtitle, whatever description the item has.
        if (CAT_ID_MY_OFFICE.equals(getMenuCategory(view).getId()))
            holder.subtitle.setText("");
        else
            holder.subtitle.setText(item.getDescription());
    }

    @Override
    MenuViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
        MenuViewHolder holder = super.onCreateItemHolder(parent, viewType);
        Sizes.Layout.SETTING_LAYOUT.set(holder.itemView);
        Sizes.Layout.SETTING_REEL_IMAGE.set(holder.image);
        return holder;
    }

    @Override
    View inflateItem() {
        View view = super.inflateItem();
        Sizes.Layout.SETTING_LAYOUT.set(view);
        return view;
    }

    /*SETTINGS*/
    public void initSettings() {
        // Categories keep the order office, general, tools.
        List<SettingsCategory> categories = new ArrayList<>();
        SettingsCategory category1 = new SettingsCategory().setIdAndName(CAT_ID_MY_OFFICE, TenetApp.str(R.string.my_office));
        SettingsCategory category2 = new SettingsCategory().setIdAndName("General", TenetApp.str(R.string.general_settings));
        SettingsCategory category3 = new SettingsCategory().setIdAndName("Tools", IPTV.str("dop_funct"));
        // Promo users get only the auth-screen item in the office category. Other users get About,
        // then Logout on phones, or code activation on other devices plus the device manager when
        // the account allows it.
        if (IPTV.getData().isPromoUser()) {
            category1.addItems(new SettingAuthScreen());
        } else {
            category1.addItems(new SettingsAbout());
            if (App.isPhone())
                category1.addItems(new SettingLogout());
            if (!App.isPhone())
                category1.addItems(new AuthItems.AuthCodeActivation());
            if (!App.isPhone() && IPTV.getData().canDeleteOrMoveDevice())
                category1.addItems(new SettingDeviceManager());
        }
        category2.addItems(
                new SettingParentalControl(),
                new SettingPreview(),
                new SettingShowChannelNumbers(),
                new SettingPlayerType(),
                new SettingLanguage(),
                new SettingOsdDelay(),
                new SettingMulticast(),
                new SettingTvShowsCategory(),
                new SettingMegogoCategory(),
                new SettingSimplifiedPortal(),
                new SettingUsePadding(),
                new SettingUnavaliableChannel(),
                new SettingAutoClose());
        // Debug builds put the test item at the head of the general list, after the other items
        // are added.
        if (App.isDebug())
            category2.items.add(0, new SettingTest());
        category3.addItems(new SettingRefresh(),new SettingChangePinCode());
        if (!App.isPhone())
            category3.addItems(new SettingSpeed());
        Collections.addAll(categories, category1, category2, category3);
        setCategories(categories, null);
    }

    @Override
    protected void onItemClicked(BaseSettingsItem item, SettingsCategory category, View view) {
        item.onClick(getActivity());
        // With no IPTV data the row is not refreshed. A missing holder also skips the refresh.
        if (IPTV.getData() == null) return;
        CategoryHolder holder = getCategoryHolderForView(view);
        if (holder != null)
            holder.catMenu.notifyChange();
    }

    @Override
    protected int getAlignToFirst() {
        // Keeps at least 170dp, presumably so the first row clears the info panel. The base value
        // wins when it is larger.
        return Math.max(Utils.dpToPx(170), super.getAlignToFirst());
    }

    View createInfoView() {
        // The panel only displays data: it has no header, ignores clicks, and each holder is made
        // non-focusable both when created and when bound.
        BaseVertMenu<Info, View> menu = new BaseVertMenu<Info, View>(getContext()) {
            @Override
            protected View createHeader() {
                return null;
            }

            @Override
            protected void onMenuItemClick(Interfaces.IdNamed item) {

            }

            @Override
            public MenuViewHolder createViewHolder(ViewGroup parent, int viewType) {
                MenuViewHolder holder = new MenuViewHolder(parent, R.layout.vert_menu_info);
                holder.setFocusable(false);
                return holder;
            }

            @Override
            public void onBindMenuItem(Info item, MenuViewHolder holder, MenuView menuView) {
                super.onBindMenuItem(item, holder, menuView);
                holder.setFocusable(false);
                // Finds this entry's position by its value (stored as the id), then shows the
                // value as the subtitle.
                int index = Utils.indexById(item.id, menuView.getItems());
                holder.subtitle.setText(item.getId());
                // The first and third entries (indices 0 and 2) get a 60dp left indent. Phones get
                // no indent, and every entry gets 20dp top padding.
                int paddingLeft = (index == 0 || index == 2) ? Utils.dpToPx(60) : 0;
                if (App.isPhone())
                    paddingLeft = 0;
                int paddingTop = Utils.dpToPx(20);
                holder.title.setPadding(paddingLeft, paddingTop, 0, holder.title.getPaddingBottom());
                holder.subtitle.setPadding(paddingLeft, holder.subtitle.getPaddingTop(), 0, holder.subtitle.getPaddingBottom());
            }
        };
        menu.getMenu().setForceCentered(false);
        menu.getMenu().setNumColumns(2);
        setInfoItems(menu);
        menu.setFocusable(false);
        menu.setFocusableInTouchMode(false);
        return menu;
    }

    void setInfoItems(BaseVertMenu<Info, View> menu) {
        // Fallback version string used when the package lookup throws; the error is only logged.
        String version = "11";
        try {
            version = App.get().getPackageManager().getPackageInfo(App.get().getPackageName(), 0).versionName;
        } catch (Throwable e) {
            MyLog.err(e);
        }
        List<Info> infoList = new ArrayList<>();
        infoList.add(Info.make(R.string.mac_addr, IPTV.get().getMacAddr()));
        // Entry order matters: the balance must stay at index 2, which onBallanceLoaded and
        // reloadBallance read directly.
        infoList.add(Info.make(R.string.login, IPTV.getData().getLogin()));
        infoList.add(Info.make(R.string.ballance, App.str(R.string.loading)));
        infoList.add(Info.make(R.string.version, version));
        menu.getMenu().setItems(infoList, null);
    }

    /**
     * A null or empty result clears both the label and the value, so the balance row shows blank.
     * Otherwise the currency string is appended after a space: "150" becomes "150 " followed by
     * the hrn string.
     */
    private void onBallanceLoaded(String s) {
        Info info = (Info) mInfoView.getMenu().getItems().get(2);
        if (TextUtils.isEmpty(s))
            info.set("", "");
        else
            info.setDesc(s + " " + App.str(R.string.hrn));
        mInfoView.getMenu().getAdapter().notifyDataSetChanged();
    }

    void reloadBallance() {
        // Promo users have no balance to fetch, so the row is cleared at once without a request.
        if (IPTV.getData() != null && IPTV.getData().isPromoUser()) {
            onBallanceLoaded(null);
            return;
        }
        Info item = (Info) mInfoView.getMenu().getItems().get(2);
        item.setDesc(App.str(R.string.loading));
        mInfoView.getMenu().getAdapter().notifyDataSetChanged();
        IPTV.get().loadBallance(this::onBallanceLoaded);
    }

    @Override
    public void onPause(boolean finishing) {
        // A balance refresh happens only when finishing is false and mPaused is already set, and
        // it comes before the base class handles the pause.
        if (!finishing && mPaused) {
            reloadBallance();
        }
        super.onPause(finishing);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        return super.focusSearch(focused, direction);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }

    @Override
    int getItemHolderResource() {
        return R.layout.reel_settings_item;
    }

    @Override
    AsyncTask loadMediaUrl(BaseSettingsItem item) {
        return null;
    }

    /**
     * Label/value pair for the info panel. The name holds the label and the id holds the displayed
     * value, which is why getDescription returns the id and the setters write the id.
     */
    private static class Info extends BaseIdNamed<Info> implements Interfaces.Descripted {

        @Override
        public CharSequence getDescription() {
            return getId();
        }

        public void setDesc(String desc) {
            id = desc;
        }

        public void set(String name, String desc) {
            this.name = name;
            id = desc;
        }

        public static Info make(int nameId, String desc) {
            return new Info().setIdAndName(desc, App.str(nameId));
        }
    }


}
