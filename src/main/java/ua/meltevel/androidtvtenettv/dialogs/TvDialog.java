/*
 * Shows a full-screen TV guide as one horizontal row of panes: a category tab with a sliding
 * category list, the channel list, the broadcast list for one day, and a day tab with a sliding
 * day list. Selection moves in the channel or day list post a delayed message to mHandler, which
 * calls setProgram; that asks IPTV for the broadcasts and fills the program list in
 * onBroadcastsListLoaded. Focus moves between menus are caught in the row's requestChildFocus and
 * restyle the menus, while left and right keys in dispatchKeyEvent open and close the side lists.
 * Clicks end in onClickApply, which checks subscriptions before handing the choice to the
 * OnTvDialogSelect callback.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.MyBaseGridView;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import tenet.lib.base.Anim;
import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.TimeUtils;
import tenet.lib.base.utils.Utils;
import tenet.lib.base.utils.ViewUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.Subscription;
import tenet.lib.tv.types.TvCategory;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.GlideSignature;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.controller.TvController;
import ua.meltevel.androidtvtenettv.view.BaseVertMenu;
import ua.meltevel.androidtvtenettv.view.MenuView;
import ua.meltevel.androidtvtenettv.view.MenuViewHolder;
import ua.meltevel.androidtvtenettv.view.VerticalTextView;

/**
 * Keeps the shared state of all panes in fields: the shown category, channel, day and broadcast.
 * On phones, selection changes are applied at once and menus use fake focus; on TV they are
 * delayed through mHandler, and unfocused menus are dimmed.
 */
@SuppressWarnings("unchecked")
public class TvDialog extends DialogFullScreen {

    /**
     * Receives the final choice from onClickApply; broadcast is null when a channel row was
     * clicked rather than a broadcast row, and returning true makes the dialog dismiss itself.
     */
    public interface OnTvDialogSelect {
        boolean onTvDialogSelect (TvCategory category, Channel channel, Broadcast broadcast);
    }

    /**
     * Duration in milliseconds of the slide and resize animations of the panes and side lists.
     */
    private static final long DUR_ANIM = 400;
    /**
     * Handler message codes; a program reload waits 500 ms and a category change 400 ms, and each
     * new selection first removes the pending message, so fast scrolling triggers only one load.
     */
    private static final int MSG_SET_PROGRAMM = 10;
    private static final int MSG_SET_CATEGORY = 11;
    /**
     * Width of a collapsed tab container and of its vertical text tab; animateHideMenuAndArrow
     * shrinks a side container back to this width.
     */
    private static final int ARROW_SIZE = Utils.dpToPx(34);
    /**
     * Width given to the right container while the day list is open.
     */
    private static final int DAY_WIDTH = Utils.dpToPx(100);
    /**
     * Width the channel pane animates down to while the day list is open, leaving room for logos
     * only.
     */
    private static final int WIDTH_LOGO = Utils.dpToPx(78);

    /**
     * Broadcast to highlight when the next list arrives; set to null on every channel or day
     * change, so onBroadcastsListLoaded then falls back to the channel's current broadcast.
     */
    private Broadcast mCurBroadcast;
    /**
     * Day key passed to loadBroadcasts and matched by id against IPTV dates; null means setProgram
     * derives it from mCurBroadcast or from the current time.
     */
    private String mCurDate = null;
    private TvCategory mCategory;

    private final FrameLayout mFrame;
    private final FrameLayout mProgContainer;
    private final FrameLayout mChannelContainer;
    private final FrameLayout mLeftContainer;
    private final FrameLayout mRightContainer;
    private final BaseVertMenu<Channel, View> mChannelMenu;
    private final BaseVertMenu mProgMenu;
    private final ProgressBar mProgLoad;
    /**
     * When true, the next loaded program list takes focus (Focus.FORCE); when false, focus stays
     * where it is.
     */
    private boolean mSelectBroadcasts;
    private final MyBaseGridView.IFocusDrawer mFocDrawer;
    private final MyBaseGridView.IFocusDrawer mUnfocDrawer;
    private View mRightDivider;
    private LinearLayout mTopContainer;
    /**
     * Menu that holds focus right now, kept up to date by the row's requestChildFocus override.
     */
    private BaseVertMenu mFocMenu;
    private boolean mChannelsOnlyLogo = false;
    /**
     * Day row selected when the day list was last filled by setSelectedDay.
     */
    private Broadcast mCurDayBroadcast;
    /**
     * Day whose text the right tab shows; set by setProgram and by picking a row in the day list.
     */
    private Broadcast mSelDay;
    private BaseVertMenu<TvCategory, View> mCatMenu;
    private final OnTvDialogSelect mOnSelect;
    private Channel mChannel;
    private Activity mActivity;
    /**
     * Gets the first look at every key event in dispatchKeyEvent, before any menu navigation.
     */
    private final NumInput mNumInput;
    private TvCategory mStartCategory;

    //-------------------------------------------

    public TvDialog(TvController controller){
        // Takes activity, category, current channel and broadcast from the controller, which also
        // serves as the select callback.
        this(controller.getActivity(), controller.getCategory(), controller.getCurItem(), controller.getCurBroadcast(), controller);
    }

    /**
     * Build order matters: each pane is appended to mTopContainer as it is created, so the row
     * reads left tab, divider, channels, divider, programs, divider, right tab. mLeftArrow and
     * mRightArrow are only set inside createArrowContainer, so the arrow lines must come after it.
     */
    public TvDialog(Activity activity, TvCategory category, Channel channel, Broadcast curBroadcast, OnTvDialogSelect onSelect) {
        super(activity);
        mNumInput = new NumInput();
        mOnSelect = onSelect;
        mActivity = activity;
        mChannel = channel;
        mCategory = mStartCategory = category;
        mCurBroadcast = curBroadcast;
        int contentColor = 0xFFFFFFFF;
        // Focused menus draw a white focus frame with a gray border; unfocused ones draw a thinner
        // gray frame.
        mFocDrawer = new MyBaseGridView.ColorFocusDrawer(contentColor, 0xFFAAAAAA, 2, 1);
        mUnfocDrawer = new MyBaseGridView.ColorFocusDrawer(0xFFAAAAAA, 1);
        mBackColor = 0xFF000000;
        Drawable transpDraw = new ColorDrawable(Color.TRANSPARENT);
        // A transparent window without dimming leaves whatever is behind the dialog visible at
        // full brightness around the panes.
        getWindow().setBackgroundDrawable(transpDraw);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mFrame = new FrameLayout(getContext());
        mFrame.setPadding(Utils.dpToPx(24), 0, 0, 0);
        // Clicks that reach the frame itself, outside any pane, close the dialog.
        mFrame.setOnClickListener((view) -> dismiss());
        // Sees every focus move inside the row. The focused row's parent is a MenuView, and its
        // grandparent is taken to be the BaseVertMenu around it. When that menu differs from
        // mFocMenu, the old menu is restyled as unfocused and the new one as focused.
        mTopContainer = new LinearLayout(getContext()){
            @Override
            public void requestChildFocus(View child, View focused) {
                if(focused != null && focused.getParent() instanceof MenuView) {
                    BaseVertMenu menu = (BaseVertMenu) focused.getParent().getParent();
                    if(menu != mFocMenu) {
                        BaseVertMenu prev = mFocMenu;
                        mFocMenu = menu;
                        onMenuFocusChange(mFocMenu, prev);
                    }
                }
                // Called after the bookkeeping so the normal focus handling still runs for every
                // move.
                super.requestChildFocus(child, focused);
            }
        };
        mTopContainer.setOrientation(LinearLayout.HORIZONTAL);
        mLeftContainer = createArrowContainer(true);
        createDivider();
        mChannelContainer = createDefItem();
        mChannelContainer.setBackgroundColor(mBackColor);
        createDivider();
        mProgContainer = createDefItem();
        mProgContainer.setBackgroundColor(mBackColor);
        mRightDivider = createDivider();
        mRightContainer = createArrowContainer(false);
        mProgMenu = createProgramVertMenu();
        mChannelMenu = (BaseVertMenu<Channel, View>) createChannelMenu();
        // Channel rows start unable to take focus; dispatchKeyEvent lets them take it again after
        // any left or right key.
        mChannelMenu.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mProgContainer.addView(mProgMenu);
        mChannelContainer.addView(mChannelMenu);
        // On TV the row is slightly see-through; phones draw it fully opaque.
        mTopContainer.setAlpha(App.isPhone() ? 1.0f : 0.95f);
        mFrame.addView(mTopContainer);
        setContentView(mFrame);
        // Small spinner centred over the program list; onChannelOrDateSelected shows it and
        // onBroadcastsListLoaded hides it.
        mProgLoad = new ProgressBar(getContext());
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(Utils.dpToPx(20), Utils.dpToPx(20));
        lps.gravity = Gravity.CENTER;
        mProgContainer.addView(mProgLoad, lps);
        mProgLoad.setVisibility(View.INVISIBLE);
        // First load with selectBroadcasts true, so the program list takes focus when it arrives;
        // the null date makes setProgram use the day of mCurBroadcast.
        setProgram(mChannel, null, true);
        // Both side lists are built here but only added to their containers when they are first
        // opened.
        mCatMenu = createCategoriesMenu();
        mDaysMenu = createDaysMenu();
        // Every menu starts in the unfocused style; processFocusedMenu leaves the category and day
        // lists untouched in that case.
        processFocusedMenu(mChannelMenu, false);
        processFocusedMenu(mProgMenu, false);
        processFocusedMenu(mDaysMenu, false);
        processFocusedMenu(mCatMenu, false);
        mLeftArrow.setText(mCategory.name);
        mLeftArrow.setOnClickListener(this::onLeftArrowClick);
        mRightArrow.setOnClickListener(this::onRightArrowClick);
        setChannels();
    }

    @Override
    public void show() {
        // Plain show() always plays the entry animation.
        show(true);
    }

    public void show(boolean animate) {
        // The dialog is shown before the animation so its views are attached when it starts.
        super.show();
        if (animate)
            runStartAnimation();
    }

    private void runStartAnimation() {
        // Channels slide in from the left and programs from the right while both tabs grow from
        // 20% of their size.
        mChannelMenu.startAnimation(Anim.CREATOR.duration(250).linear().transHorzRel(-1,0));
        mProgMenu.startAnimation(Anim.CREATOR.duration(250).linear().transHorzRel(1,0));
        mLeftArrow.startAnimation(Anim.CREATOR.duration(300).linear().scaleCenterRel(0.2f, 1));
        mRightArrow.startAnimation(Anim.CREATOR.duration(300).linear().scaleCenterRel(0.2f, 1));
    }

    /**
     * Vertical text tabs; the left one shows the category name and the right one the selected day.
     */
    private VerticalTextView mLeftArrow;
    private VerticalTextView mRightArrow;


    void setChannels(){
        // Fills the channel list with the current category and selects mChannel without moving
        // focus; phones also scroll the selection to the centre.
        mChannelMenu.getMenu().setItems(mCategory.items, mChannel, MenuView.Focus.NO_CHANGE, true);
        if(App.isPhone())
            mChannelMenu.getMenu().scrollCenteredSel();
    }


    private void onRightArrowClick(View view) {
        // A click on the day tab opens the day list without the refocus steps that closing uses.
        showDaysMenu(true, false);
    }

    private void onLeftArrowClick(View view) {
        showCategoriesMenu(true);
    }

    private BaseVertMenu<Broadcast, View> mDaysMenu;

    /**
     * Restyles the menu that lost focus first, then the one that gained it, so a menu cannot end
     * up in both states.
     */
    private void onMenuFocusChange(BaseVertMenu menu, BaseVertMenu prev) {
        processFocusedMenu(prev, false);
        processFocusedMenu(menu, true);
    }

    /**
     * Black, set in the constructor; it paints every pane, divider and channel row, and is reused
     * when a side container is restored.
     */
    private final int mBackColor;

    /**
     * Builds a 9 dp wide black cell with a 1 dp gray line centred in it and appends it to the row.
     * The layout params read back here are the defaults that addView created.
     */
    View createDivider() {
        FrameLayout item = new FrameLayout(getContext());
        View image = new View(getContext());
        item.addView(image);
        FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) image.getLayoutParams();
        lps.gravity = Gravity.CENTER;
        lps.width = Utils.dpToPx(1);
        mTopContainer.addView(item);
        item.setBackgroundColor(mBackColor);
        LinearLayout.LayoutParams lps2 = (LinearLayout.LayoutParams) item.getLayoutParams();
        lps2.width = Utils.dpToPx(9);
        lps2.height = ViewGroup.LayoutParams.MATCH_PARENT;
        image.setBackgroundColor(0xFF222222);
        return item;
    }

    /**
     * Appends a new pane to the end of the row.
     */
    private FrameLayout createDefItem(){
        return createDefItem(-1);
    }

    /**
     * Each pane is one third of the screen width and fills the row's height; a negative pos
     * appends, any other value inserts at that index.
     */
    private FrameLayout createDefItem(int pos){
        FrameLayout item = new FrameLayout(getContext());
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(getItemWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
        if(pos < 0)
            mTopContainer.addView(item, lps);
        else
            mTopContainer.addView(item, pos, lps);
        return item;
    }

    /**
     * Builds a narrow container holding a 180 dp tall vertical text tab pinned to its top. The tab
     * is stored in mLeftArrow or mRightArrow depending on isLeft.
     */
    private FrameLayout createArrowContainer(boolean isLeft) {
        FrameLayout container = createDefItem();
        container.getLayoutParams().width = ARROW_SIZE;
        VerticalTextView view = new VerticalTextView(getContext());
        view.setDirection(1);
        view.setTextSize(18);
        container.addView(view);
        view.setGravity(Gravity.CENTER);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), Utils.dpToPx(10));
        FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) view.getLayoutParams();
        lps.width = ARROW_SIZE;
        lps.height = Utils.dpToPx(180);
        lps.gravity = Gravity.TOP;
        view.setTextColor(App.res().getColor(R.color.unfocused_text_color));
        view.setBackgroundResource(isLeft ? R.drawable.tab_left_back : R.drawable.tab_right_back);
        view.setText("1111");
        if(isLeft)
            mLeftArrow = view;
        else
            mRightArrow = view;
        return container;
    }


    /**
     * Hiding slides the program list to the left and sets its container to GONE only when the
     * animation ends. Without animation, only the right divider changes.
     */
    private void showProgram(boolean show, boolean hasAnim) {
        if(hasAnim) {
            if (show) {
                mProgContainer.setVisibility(View.VISIBLE);
                mProgMenu.startAnimation(Anim.CREATOR.duration(DUR_ANIM).linear().transHorzRel(-1, 0));
            } else
                new Anim.SingleAnim(Anim.CREATOR.duration(DUR_ANIM).linear().transHorzRel(0, -1)) {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mProgContainer.setVisibility(View.GONE);
                    }
                }.start(mProgMenu);
        }
        mRightDivider.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Animates the channel container between a third of the screen and WIDTH_LOGO. For a 1920 px
     * wide screen, opening goes from 640 px to WIDTH_LOGO and closing goes back. The menu keeps a
     * fixed width during the animation and returns to MATCH_PARENT at its end. Rows hide their
     * texts according to mChannelsOnlyLogo only when they are bound.
     */
    private void showChannelsOnlyLogo(boolean showLogo){
        mChannelsOnlyLogo = showLogo;
        getItemWidth();
        int logoWidth = WIDTH_LOGO;
        Anim.AnimCreator anim = Anim.CREATOR.duration(DUR_ANIM).linear().topOrder();
        int start = showLogo ? getItemWidth() : logoWidth;
        int end = !showLogo ? getItemWidth() : logoWidth;
        mChannelMenu.getLayoutParams().width = getItemWidth();
        anim.intAnim("layout_width", start, end).setOnEnd(()-> mChannelMenu.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT).start(mChannelContainer);
    }

    /**
     * Records the target, fixes the day, updates the right tab text and starts the asynchronous
     * load, whose callback is onBroadcastsListLoaded.
     */
    private void setProgram(Channel channel, String curDate, boolean selectBroadcasts) {
        mSelectBroadcasts = selectBroadcasts;
        mChannel = channel;
        // With no date given, the day of mCurBroadcast is used, or the day of the current IPTV
        // time when there is no broadcast yet.
        if(curDate == null) {
            if(mCurBroadcast == null)
                curDate = TimeUtils.getDayText(IPTVData.getCurTime(), null).toString();
            else
                curDate = TimeUtils.getDayText(mCurBroadcast.getStartMillis(), null).toString();
        }
        mCurDate = curDate;
        mSelDay = getSelectedDay();
        if(mSelDay != null)
            mRightArrow.setText(getDayText(mSelDay));
        IPTV.get().loadBroadcasts(channel, this::onBroadcastsListLoaded, curDate);
    }

    /**
     * The spinner is hidden even when loading failed and the list is null; in that case the old
     * list, already emptied by onChannelOrDateSelected, stays empty.
     */
    private void onBroadcastsListLoaded(Channel channel, List<Broadcast> list, String date) {
        mProgLoad.setVisibility(View.INVISIBLE);
        if(list == null)
            return;
        // FORCE pulls focus into the program list only when the load was asked for with
        // selectBroadcasts true.
        MenuView.Focus focus = mSelectBroadcasts ? MenuView.Focus.FORCE : MenuView.Focus.NO_CHANGE;
        Broadcast cur = mCurBroadcast;
        if(cur == null)
            cur = channel.getCurBroadcast();
        // A remembered broadcast is kept only if a broadcast with its id is in the new list, so
        // highlighting never points outside the list.
        if(cur != null && Utils.indexById(cur.getId(), list) < 0)
            cur = null;
        // no known broadcast in the list: fall back to the fourth one
        if(cur == null && list.size() > 3)
            cur = list.get(3);
        // The chosen broadcast is stored so that the next load of the same day can highlight it
        // again.
        mCurBroadcast = cur;
        mProgMenu.getMenu().setItems(list, cur, focus, true);
        mChannelMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Today's day gets the localized "today" string. Any other day uses its short label with a
     * trailing period cut off, so a label like "Mon." becomes "Mon".
     */
    private String getDayText(Broadcast dayBrod){
        String res;
        if(dayBrod.isCurrent(IPTVData.getCurTime()))
            res = App.str(R.string.today);
        else {
            res = dayBrod.getShortDay();
            if (res.endsWith("."))
                res = res.substring(0, res.length() - 1);
        }
        return res;
    }

    /**
     * Runs the delayed reloads and category changes; messages that arrive after the dialog has
     * closed are dropped.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(!isShowing())
                return;
            // A Channel object means a new channel whose day is derived again; a String means a
            // new day for the current channel.
            if(msg.what == MSG_SET_PROGRAMM){
                Channel curItem = mChannel;
                String curDay = null;
                if(msg.obj instanceof Channel)
                    curItem = (Channel) msg.obj;
                else if(msg.obj instanceof String)
                    curDay = (String) msg.obj;
                setProgram(curItem, curDay, mSelectBroadcasts);
            }
            if(msg.what == MSG_SET_CATEGORY)
                onCategoryChanged((TvCategory) msg.obj);
            super.handleMessage(msg);
        }
    };

    /**
     * Category rows with no channels are disabled and cannot take focus. A click only closes the
     * list; moving the selection is what changes the category.
     */
    private BaseVertMenu<TvCategory, View> createCategoriesMenu() {
        BaseVertMenu menu = new BaseVertMenu<TvCategory, View>(getContext()) {
            @Override protected void onMenuItemClick(Interfaces.IdNamed category) {showCategoriesMenu(false);}
            @Override
            public MenuViewHolder createViewHolder(ViewGroup parent, int viewType) {
                MenuViewHolder holder = new MenuViewHolder(parent, R.layout.vert_menu_text);
                holder.itemView.setBackground(null);
                holder.title.setMaxLines(1);
                holder.title.setEllipsize(TextUtils.TruncateAt.END);
                return holder;
            }

            @Override
            public void onBindMenuItem(TvCategory category, MenuViewHolder holder, MenuView parent) {
                boolean enabled = !category.isEmpty();
                holder.itemView.setEnabled(enabled);
                holder.itemView.setFocusable(enabled);
                super.onBindMenuItem(category, holder, parent);
            }

            @Override protected View createHeader() {return null;}
        };

        List<TvCategory> list = IPTV.getData().getTvCategories();
        menu.getMenu().setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                super.onChildViewHolderSelected(parent, child, position, subposition);
                // The position indexes a fresh categories list from IPTV, which must be in the
                // same order as the list the menu was filled with.
                TvCategory newCat = IPTV.getData().getTvCategories().get(position);
                if(newCat.equals(mCategory))
                    return;
                // Phones switch category and close the list at once; TV waits 400 ms, replacing
                // any earlier pending change.
                if(App.isPhone()){
                    onCategoryChanged(newCat);
                    showCategoriesMenu(false);
                } else {
                    mHandler.removeMessages(MSG_SET_CATEGORY);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_CATEGORY, newCat), 400);
                }
            }

            @Override
            public void onChildViewHolderSelectedAndPositioned(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                super.onChildViewHolderSelectedAndPositioned(parent, child, position, subposition);
            }
        });
        postProcessMenu(menu);
        menu.getMenu().setItems(list, mCategory);
        return menu;
    }

    /**
     * Keeps the same channel if the new category holds one with its id, otherwise takes the first
     * channel, or none when the category is empty. The program list is reloaded only when the
     * chosen channel differs from the current one.
     */
    private void onCategoryChanged(TvCategory newCat) {
        mLeftArrow.setText(newCat.name);
        mCategory = newCat;
        Channel item = Utils.itemById(mChannel.getId(), newCat.items);
        if(item == null)
            item = newCat.isEmpty() ? null : newCat.items.get(0);
        mChannelMenu.getMenu().setItems(newCat.items, item, MenuView.Focus.NO_CHANGE, true);
        if(item != null && !item.equals(mChannel))
            onChannelSelected(item);
    }


    /**
     * Does nothing until IPTV has dates; otherwise it fills the day list and forces focus onto the
     * day being shown.
     */
    private void setSelectedDay() {
        List<Broadcast> dates = IPTV.getData().getDates();
        if(dates == null)
            return;
        mCurDayBroadcast = getSelectedDay();
        mDaysMenu.getMenu().setItems(dates, mCurDayBroadcast, MenuView.Focus.FORCE, true);
    }

    /**
     * Looks up mCurDate as an id among the dates; if there is no match or no date, it falls back
     * to the date entry that contains the current time.
     */
    private Broadcast getSelectedDay() {
        List<Broadcast> dates = IPTV.getData().getDates();
        if(dates == null)
            return null;
        Broadcast curDayBroadcast = null;
        if(mCurDate != null)
            curDayBroadcast = Utils.itemById(mCurDate, dates);
        if(curDayBroadcast == null)
            curDayBroadcast = Broadcast.getCurrentBroadcast(dates, IPTVData.getCurTime());
        return curDayBroadcast;
    }

    /**
     * A click closes the day list with the refocus steps; moving the selection to another day
     * reloads programs for it.
     */
    private BaseVertMenu<Broadcast, View> createDaysMenu() {
        BaseVertMenu menu = new BaseVertMenu<Broadcast, View>(getContext()) {

            @Override protected void onMenuItemClick(Interfaces.IdNamed category) {showDaysMenu(false, true);}

            @Override
            public void onBindMenuItem(Broadcast broadcast, MenuViewHolder holder, MenuView parent) {
                holder.title.setText(getDayText(broadcast));
                holder.subtitle.setText(broadcast.getDayOfWeek().toUpperCase());
            }

            @Override
            public MenuViewHolder createViewHolder(ViewGroup parent, int viewType) {
                MenuViewHolder holder = new MenuViewHolder(parent, R.layout.vert_menu_day);
                holder.itemView.setBackground(null);
                holder.itemView.setFocusable(true);
                holder.itemView.setFocusableInTouchMode(true);
                return holder;
            }

            @Override protected View createHeader() {return null;}
        };
        menu.getMenu().setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener(){
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                super.onChildViewHolderSelected(parent, child, position, subposition);
            }
        });
        menu.getMenu().setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                super.onChildViewHolderSelected(parent, child, position, subposition);
                Broadcast item = (Broadcast) mDaysMenu.getMenu().getItems().get(position);
                // Formats a moment one second after the day entry's start, giving the same kind of
                // day key that setProgram passes to loadBroadcasts.
                String day = TimeUtils.getDayText(item.getStartMillis() + 1000L, null).toString();
                // Only a real change of day reloads. mDayChanged tells showDaysMenu and
                // dispatchKeyEvent to dim the list and move focus to the programs when the list
                // closes.
                if(!day.equals(mCurDate)){
                    mSelDay = item;
                    mDayChanged = true;
                    onChannelOrDateSelected(day);
                    if(App.isPhone())
                        showDaysMenu(false, false);
                }
            }
        });
        postProcessMenu(menu);
        return menu;
    }

    /**
     * Last channel whose programs were loaded by onChannelSelected; on phones the first tap on a
     * channel loads its programs and a second tap on it applies it.
     */
    private Channel mLastSelChannel;
    /**
     * Stays true after the first day change; it is only cleared for a moment in dispatchKeyEvent.
     */
    private boolean mDayChanged = false;

    private BaseVertMenu createChannelMenu() {
        BaseVertMenu menu = new BaseVertMenu<Channel, View>(getContext()) {
            @Override
            protected void onMenuItemClick(Interfaces.IdNamed channel) {
                // On TV, and on a phone's second tap, the click plays the channel live through
                // onClickApply with no broadcast.
                if(App.isPhone() && !channel.equals(mLastSelChannel)) {
                    onChannelSelected((Channel) channel);
                    mChannelMenu.getMenu().postInvalidate();
                } else
                    onClickApply((Channel) channel, null);
            }

            @Override
            public void onBindMenuItem(Channel channel, MenuViewHolder holder, MenuView parent) {
                super.onBindMenuItem(channel, holder, parent);
                prepareViewHolder(holder, channel);
                holder.textsContainer.setVisibility(mChannelsOnlyLogo ? View.GONE : View.VISIBLE);
                holder.itemView.setBackgroundColor(mBackColor);
                String logo = IPTV.getItemImageUrl(channel);
                // Each bind reloads the logo through Glide with a new GlideSignature.
                Glide.with(holder.image).load(logo).signature(new GlideSignature()).into(holder.image);
                holder.title.setText(channel.name);
                Broadcast curBrod = channel.getCurBroadcast();
                CharSequence text = null;
                if(curBrod != null && !TextUtils.isEmpty(curBrod.name))
                    text = curBrod.getName(false);
                holder.subtitle.setText(text);
                TextView numText = holder.findViewById(R.id.mChannelNum);
                if(numText != null){
                    numText.setText(channel.chnum);
                }
            }

            @Override
            public MenuViewHolder createViewHolder(ViewGroup parent, int viewType) {
                MenuViewHolder holder = new MenuViewHolder(parent, R.layout.vert_menu_channel);
                View chnum = holder.findViewById(R.id.mChannelNum);
                if(chnum != null) {
                    chnum.setVisibility(App.prefs().getShowChannelNumbers() ? View.VISIBLE : View.INVISIBLE);
                }
                if (App.isPhone()) {
                    holder.title.setTextColor(0xFFFFFFFF);
                    holder.subtitle.setTextColor(0xFFFFFFFF);
                } else{
                    holder.title.setTextColor(App.res().getColorStateList(R.color.menu_text_color));
                    holder.subtitle.setTextColor(App.res().getColorStateList(R.color.menu_text_color));
                }
                return holder;
            }

            @Override protected View createHeader() {return null;}
        };
        // On TV, moving the channel selection schedules a program reload; phones reload on tap
        // instead.
        menu.getMenu().setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                super.onChildViewHolderSelected(parent, child, position, subposition);
                if (App.isPhone())
                    return;
                // The position indexes the menu's own item list, which setChannels and
                // onCategoryChanged fill.
                Channel item = (Channel) mChannelMenu.getMenu().getItems().get(position);
                if(!item.equals(mChannel))
                    onChannelSelected(item);
            }

            @Override
            public void onChildViewHolderSelectedAndPositioned(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                super.onChildViewHolderSelectedAndPositioned(parent, child, position, subposition);
                if (App.isPhone())
                    return;
                parent.invalidate();
            }
        });
        postProcessMenu(menu);
        return menu;
    }

    /**
     * Every menu starts with the focused drawer. Phones also turn off forced centring and real
     * focus, drawing a fake focus instead.
     */
    private void postProcessMenu(BaseVertMenu menu) {
        menu.getMenu().setFocusDrawer(mFocDrawer);
        if (App.isPhone()) {
            menu.getMenu().setForceCentered(false);
            menu.getMenu().setFocusType(MyBaseGridView.FocusType.NOFOCUS, 0);
            menu.getMenu().setUseFakeFocus(true);
        }
    }



    /**
     * Clears the day so the reload uses the day of the current time, and turns off forced focus so
     * loading does not pull focus away from the channel list.
     */
    private void onChannelSelected(Channel channel) {
        mSelectBroadcasts = false;
        mChannel = channel;
        mCurDate = null;
        mLastSelChannel = channel;
        onChannelOrDateSelected(channel);
    }

    /**
     * Empties the program list and shows the spinner at once, then replaces any pending reload
     * with one 500 ms later; obj is either a Channel or a day String.
     */
    private void onChannelOrDateSelected(Object obj){
        mCurBroadcast = null;
        mProgMenu.getMenu().setEmpty();
        mProgLoad.setVisibility(View.VISIBLE);
        mHandler.removeMessages(MSG_SET_PROGRAMM);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_PROGRAMM, obj), 500);
    }

    /**
     * A menu counts as focused when the focused view is a direct child of the menu's inner list.
     */
    private boolean isMenuFocused(BaseVertMenu menu){
        View focus = getCurrentFocus();
        return focus != null && menu != null && focus.getParent() == menu.getMenu();
    }

    /**
     * Focuses the selected program row, or the first row if there is none; returns false while no
     * row has been laid out yet.
     */
    boolean selectProgrammItem(){
        View sel = mProgMenu.getMenu().getSelectedView();
        if(sel == null)
            sel = mProgMenu.getMenu().findViewByPosition(0);
        if(sel != null) {
            sel.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Opening shrinks the channel pane to logos, fills the day list with forced focus, widens the
     * right container and adds the list on first use. Closing writes the chosen day into the tab
     * and restores the channel width before hiding the list.
     */
    private void showDaysMenu(boolean show, boolean hasAnim) {
        mRightArrow.setVisibility(show ? View.GONE : View.VISIBLE);
        processFocusedMenu(mDaysMenu, show);
        if(show){
            showChannelsOnlyLogo(true);
            if(mDaysMenu == null)
                mDaysMenu = createDaysMenu();
            setSelectedDay();
            mRightContainer.getLayoutParams().width = DAY_WIDTH;
            if(mDaysMenu.getParent() == null)
                mRightContainer.addView(mDaysMenu);
            mDaysMenu.setVisibility(View.VISIBLE);
            mDaysMenu.startAnimation(Anim.CREATOR.duration(DUR_ANIM).linear().transHorzRel(-1,0));
        } else {
            // Prefers the day picked by the user; otherwise it takes the day list's current
            // selection.
            Broadcast item = mSelDay != null ? mSelDay : (Broadcast)mDaysMenu.getMenu().getSelectedItem();
            mRightArrow.setText(getDayText(item));
            if(mChannelsOnlyLogo)
                showChannelsOnlyLogo(false);
            mChannelMenu.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            // After a day change on TV, the list stays drawn in place, dimmed to half opacity on a
            // black background.
            if(mDayChanged && !App.isPhone()) {
                mRightContainer.setBackgroundColor(mBackColor);
                mDaysMenu.setAlpha(0.5f);
                if(hasAnim) {
                    // If no program row exists yet because the list is still loading, the arriving
                    // list is told to force focus, and the selection is tried once more after the
                    // next layout pass.
                    if (!selectProgrammItem()) {
                        mSelectBroadcasts = true;
                        mDaysMenu.post(this::selectProgrammItem);
                    }
                    mDaysMenu.getMenu().setWillNotDraw(false);
                    mDaysMenu.getMenu().postInvalidate();
                }
            }
            // The program list is the menu that gets focus back on TV.
            animateHideMenuAndArrow(true, mDaysMenu, mRightArrow, mProgMenu);
        }
    }

    /**
     * The menu is set to GONE at once and the slide is played on it; when that slide ends, the
     * tab's container shrinks to ARROW_SIZE and the tab grows back in. Focus goes to setFocus on
     * TV only.
     */
    private void animateHideMenuAndArrow(boolean isRight, BaseVertMenu menu, View tabs, BaseVertMenu setFocus) {
        TranslateAnimation animMenu = Anim.CREATOR.duration(DUR_ANIM).linear().transHorzRel(0,isRight ? -1 : 1);
        tabs.setVisibility(View.INVISIBLE);
        menu.setVisibility(View.GONE);
        if(isRight)
            mRightContainer.setBackgroundColor(Color.TRANSPARENT);
        new Anim.SingleAnim(animMenu) {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The tab's parent is the side container built by createArrowContainer.
                View vItem = (View) tabs.getParent();
                ViewGroup.LayoutParams lps = vItem.getLayoutParams();
                lps.width = ARROW_SIZE;
                vItem.setLayoutParams(lps);
                tabs.setVisibility(View.VISIBLE);
                tabs.startAnimation(Anim.CREATOR.duration(400).scaleCenterRel(0, 1));
                if(isRight)
                    mRightContainer.setBackgroundColor(Color.TRANSPARENT);
                else {
                    // Shifts the whole row by the width the left container lost. For a 324 px menu
                    // and a 68 px tab, the row starts 256 px to the right and slides back to 0, so
                    // the panes ease into place.
                    int delta = menu.getWidth() - ARROW_SIZE;
                    mTopContainer.startAnimation(Anim.CREATOR.duration(DUR_ANIM).transHorzPixel(delta, 0));
                }
            }
        }.start(menu);
        // Phones use fake focus, so no real focus is moved.
        if(!App.isPhone())
            setFocus.requestFocus();
    }

    private void showCategoriesMenu(boolean show) {
        showProgram(!show, true);
        if(show){
            mLeftArrow.setVisibility(View.INVISIBLE);
            // The category list takes half a pane plus 4 dp. With 640 px panes, density 2 and a 68
            // px tab, width is 328, delta is 260, and the row slides in from 260 px to the left.
            int width = getItemWidth() / 2 + Utils.dpToPx(4);
            mLeftContainer.getLayoutParams().width = width;
            int delta = width - ARROW_SIZE;
            ViewUtils.removeFromParent(mCatMenu);
            if(mCatMenu.getParent() == null)
                mLeftContainer.addView(mCatMenu);
            mCatMenu.setVisibility(View.VISIBLE);
            mCatMenu.getMenu().selectItem(mCategory, MenuView.Focus.FORCE);
            mCatMenu.startAnimation(Anim.CREATOR.duration(DUR_ANIM).linear().transHorzRel(1,0));
            // Starting the row 260 px to the left and moving it to 0 offsets the sudden widening,
            // so the channel pane appears to stay put while the list opens.
            mTopContainer.startAnimation(Anim.CREATOR.duration(DUR_ANIM).linear().transHorzPixel(0 - delta, 0));
        } else {
            animateHideMenuAndArrow(false, mCatMenu, mLeftArrow, mChannelMenu);
        }
    }

    /**
     * Left and right keys open and close the side lists depending on which menu has focus; other
     * keys go to the normal handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Number input is checked first; a key it consumes goes to no menu.
        if(mNumInput.processKey(event, mActivity, mFrame))
            return true;
        boolean consumed = false;
        boolean right = Utils.isKeyRight(event);
        boolean left = Utils.isKeyLeft(event);
        if(right && isMenuFocused(mProgMenu)) {
            mSelectBroadcasts = false;
            showDaysMenu(true, false);
            consumed = true;
        }
        if(left && isMenuFocused(mDaysMenu)) {
            mChannelMenu.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            showDaysMenu(false, true);
            return true;
        }
        // Closes the day list by the path without refocus by clearing mDayChanged for the call,
        // then restores it. The key is left unconsumed, so normal navigation still moves focus
        // left into the channels.
        if(left && isMenuFocused(mProgMenu) && mDayChanged) {
            mDayChanged = false;
            showDaysMenu(false, false);
            mDayChanged = true;
            consumed = false;
        }
        if(left && isMenuFocused(mChannelMenu)) {
            showCategoriesMenu(true);
            consumed = true;
        }
        if(right && isMenuFocused(mCatMenu)){
            showCategoriesMenu(false);
            consumed = true;
        }
        // Runs after the show and hide calls, which block channel rows, so the key's own
        // navigation can enter the channel list.
        if(right || left)
            mChannelMenu.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        return consumed ? true : super.dispatchKeyEvent(event);
    }

    /**
     * Applies focused or unfocused style: opacity (always full on phones), background and focus
     * drawer, then redraws.
     */
    private void processFocusedMenu(BaseVertMenu menu, boolean focus){
        if(menu == null)
            return;
        // The category and day lists are only restyled when they gain focus, so losing focus never
        // dims them here; showDaysMenu dims the day list itself.
        if(focus || !(menu == mCatMenu || menu == mDaysMenu)){
            if(App.isPhone())
                menu.setAlpha(1.0f);
            else
                menu.setAlpha(focus ? 1.0f : 0.5f);
            menu.setBackgroundColor(focus ? 0xFF000000 : mBackColor);
            menu.getMenu().setFocusDrawer(focus ? mFocDrawer : mUnfocDrawer);
            menu.getMenu().postInvalidate();
        }
    }

    /**
     * A channel click arrives with broadcast null and clears mCurBroadcast. A broadcast click
     * without a timeshift subscription opens the subscription dialog. A locked channel closes this
     * dialog and opens a subscription dialog for the channel. With no callback nothing happens;
     * otherwise the callback's result decides dismissal.
     */
    private void onClickApply(Channel selItem, Broadcast broadcast) {
        if(broadcast == null)
            mCurBroadcast = null;
        // The subscription check is made before the lock check, so a broadcast click without
        // timeshift shows the timeshift offer even on a locked channel.
        boolean tshiftOk = IPTV.getData().hasTimeshiftSubscription();
        if(!tshiftOk && broadcast != null)
            ((SubscriptionsDialog) new SubscriptionsDialog(mActivity).setTitle(R.string.locked_timeshift_title)).setSubscribeListener(this::onSubscribeChanged).forTimeshift().show();
        else if(selItem.isLocked) {
            dismiss();
            new SubscriptionsDialog(mActivity).forChannel(selItem).show();
        }else if(mOnSelect == null) {
            return;
        } else if(mOnSelect.onTvDialogSelect(mCategory, selItem, broadcast))
            dismiss();
    }

    /**
     * Any completed subscription from the timeshift dialog marks timeshift as available, whatever
     * subscription was taken.
     */
    private void onSubscribeChanged(Subscription subscription) {
        IPTV.getData().setTimeshiftSubscription(true);
    }

    /**
     * Phones draw row texts in plain white; the subtitle can be missing from the layout, so it is
     * checked for null.
     */
    private void prepareViewHolder(MenuViewHolder holder, Interfaces.IdNamed item) {
        if (App.isPhone()){
            holder.title.setTextColor(0xFFFFFFFF);
            if(holder.subtitle != null)
                holder.subtitle.setTextColor(0xFFFFFFFF);
        }
    }

    /**
     * Clicking a broadcast applies it together with the current channel. Rows show the start time
     * and the name, or a fallback label with the channel name when the name is empty.
     */
    private BaseVertMenu createProgramVertMenu() {
        BaseVertMenu menu = new BaseVertMenu<Broadcast, View>(getContext()) {
            @Override protected void onMenuItemClick(Interfaces.IdNamed broadcast) {onClickApply(mChannel, (Broadcast)broadcast);}

            @Override public MenuViewHolder createViewHolder(ViewGroup parent, int viewType) {
                MenuViewHolder holder = new MenuViewHolder(parent, R.layout.vert_menu_broadcast);
                // Program rows can take focus on TV only; phones rely on the fake focus set up in
                // postProcessMenu.
                holder.setFocusable(!App.isPhone());
                return holder;
            }

            @Override
            public void onBindMenuItem(Broadcast broadcast, MenuViewHolder holder, MenuView parent) {
                prepareViewHolder(holder, broadcast);
                holder.title.setText(broadcast.getStart(false));
                if(TextUtils.isEmpty(broadcast.name))
                    holder.subtitle.setText(IPTV.str("Трансляция канала") + " " + mChannel.name);
                else
                    holder.subtitle.setText(broadcast.name);
                long curTime = IPTVData.getCurTime();
                boolean hasTShift = mChannel != null && mChannel.hasTimeShifting;
                boolean sel = mMenu.isSelected(broadcast);
                // The selected row shows up to ten lines of text, the others two.
                holder.subtitle.setMaxLines(sel ? 10 : 2);
                if(broadcast.hasServerNotification()) {
                    holder.title.setTextColor(0xFFFFFF00);
                    holder.subtitle.setTextColor(0xFFFFFF00);
                } else {
                    if (App.isPhone()){
                        holder.title.setTextColor(0xFFFFFFFF);
                        holder.subtitle.setTextColor(0xFFFFFFFF);
                    } else{
                        holder.title.setTextColor(App.res().getColorStateList(R.color.menu_text_color));
                        holder.subtitle.setTextColor(App.res().getColorStateList(R.color.menu_text_color));
                    }
                }
                // The icon checks run in order: a past broadcast that the channel can still
                // timeshift gets a red record mark, unless its start falls in a blocked time. A
                // current broadcast gets a green play mark, and one with a server notification a
                // yellow bell.
                if(broadcast.isInPast(curTime) && hasTShift && !broadcast.isExpired(mChannel)) {
                    if(mChannel.isBlockTime(broadcast.getStartMillis()))
                        holder.image.setImageDrawable(null);
                    else {
                        holder.image.setImageResource(R.drawable.ic_rec);
                        holder.image.setColorFilter(Color.RED);
                    }
                }
                else if(broadcast.isCurrent(curTime)){
                    holder.image.setImageResource(R.drawable.ic_play_circle_outline);
                    holder.image.setColorFilter(Color.GREEN);
                } else if(broadcast.hasServerNotification()) {
                    holder.image.setImageResource(R.drawable.ic_notification);
                    holder.image.setColorFilter(Color.YELLOW);
                } else
                    holder.image.setImageDrawable(null);
            }

            @Override protected View createHeader() {return null;}
        };
        postProcessMenu(menu);
        menu.getMenu().setFocusDrawer(mFocDrawer);
        return menu;
    }

    /**
     * Reads the default display on every call and returns a third of its width in pixels, so a
     * 1920 px wide screen gives 640.
     */
    private static int getItemWidth(){
        Display display = ((WindowManager) App.get().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        return outSize.x / 3;
    }
}
