/*
 * Lets the user reorder the TV or film categories in a vertical menu. Picking a category (Enter on
 * TV, a tap on phones) stores it in mSelCat. While it is set, up and down move that category
 * through IPTV, then the list is reloaded with the same category selected. A header holds a reset
 * button that asks for confirmation before restoring the default order. mHasChanges records any
 * move or reset, so the owner can ask hasChanges afterwards.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.BaseCategory;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.dialogs.OnActionClick;
import ua.meltevel.androidtvtenettv.dialogs.RightMenuDlg;

public class CategoriesView extends BaseVertMenu<BaseCategory, View> {
    /**
     * Converted once from dp to pixels; the constructor applies it to both the menu and its
     * header.
     */
    public static final int VIEW_WIDTH = Utils.dpToPx(400);
    private CatHeader mCatHeader;
    BaseCategory mSelCat;
    List<BaseCategory> mList;
    private final boolean mChannels;
    private boolean mHasChanges = false;

    public CategoriesView(Context context, boolean channels, String selCatId) {
        super(context);
        mChannels = channels;
        setBackgroundColor(0);
        // The left padding equals the collapsed main menu's width, so the list sits beside that
        // menu rather than under it.
        setPadding(MainMenuView.WIDTH_COLLAPSED, 0, 0, 0);
        int w = VIEW_WIDTH;
        getMenu().getLayoutParams().width = w;
        getHeader().getLayoutParams().width = w;
        getMenu().setForceCentered(false);
        getMenu().setBackgroundColor(0xEE000000); //0x00000 альфа канал 0-255 0-255 0-255 (00-FF)

        if(App.isPhone()) {
            // Phones have no Enter key, so touching an item picks it; the focus hint in the
            // subtitle is cleared there.
            getMenu().setOnMenuItemSelected(this::onClickCategory);
            mCatHeader.subtitle.setText(null);
        }
        setItems(selCatId);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter on the focused reset button triggers the reset. Otherwise it toggles picking of
        // the highlighted category.
        if (Utils.isKeyEnter(event)) {
            if(mCatHeader.resetButton.isFocused()) {
                mCatHeader.resetButton.callOnClick();
                return true;
            }
            setSelCat((BaseCategory) getMenu().getSelectedItem());
        }
        if (Utils.isKeyUp(event))
            moveUp();
        if (Utils.isKeyDown(event))
            moveDown();
        // While a category is picked, every key is consumed, so the menu's own navigation cannot
        // move the highlight away from the category being moved.
        if (mSelCat != null)
            return true;//consume event
        return super.dispatchKeyEvent(event);
    }

    private void moveUp() {
        int pos = getMenu().getSelectedPosition();
        // Index 0 cannot move up. For example, with [A, B, C] and B picked, B is at index 1, so
        // moveCategory runs and setItems reloads the order from IPTV and reselects B by id. On TV,
        // with nothing picked and the first row highlighted, Up moves focus to the reset button
        // instead.
        if (mSelCat != null && Utils.indexById(mSelCat.getId(), mList) > 0) {
            IPTV.get().moveCategory(mSelCat, true);
            mHasChanges = true;
            setItems(mSelCat.getId());
        } else if(!App.isPhone() && mSelCat == null && pos == 0 && !mCatHeader.resetButton.isFocused()) {
            mCatHeader.resetButton.requestFocus();
            getMenu().postInvalidate();
        }
    }

    private void moveDown() {
        // The last index cannot move down. On TV, Down from the reset button reloads the list with
        // the first category selected, which returns focus to the rows.
        if (mSelCat != null && Utils.indexById(mSelCat.getId(), mList) < mList.size() - 1) {
            IPTV.get().moveCategory(mSelCat, false);
            mHasChanges = true;
            setItems(mSelCat.getId());
        } else if(!App.isPhone() && mCatHeader.resetButton.isFocused())
            setItems(null);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        // The subtitle hint depends on state: the reset button is focused, nothing is picked, or a
        // category is being moved.
        if(focused == mCatHeader.resetButton)
            mCatHeader.subtitle.setText(App.str(R.string.ok_reset_sort));
        else if(mSelCat == null)
            mCatHeader.subtitle.setText(App.str(R.string.ok_for_sort));
        else
            mCatHeader.subtitle.setText(App.str(R.string.ok_end_sort));

    }

    /**
     * A row with two arrow images, up in image and down in image2; arrows appear only on the
     * picked row.
     */
    private class CatHolder extends MenuViewHolder implements View.OnFocusChangeListener{
        private BaseCategory<?, ?> mCat;
        private final ImageView image2;
        public CatHolder(ViewGroup parent) {
            super(parent, R.layout.cat_sort_item);
            image2 = findViewById(R.id.mImage2);
            image2.setImageResource(R.drawable.ic_move_up);
            image.setVisibility(View.INVISIBLE);
            image2.setVisibility(View.INVISIBLE);
            if(!App.isPhone())
                itemView.setOnFocusChangeListener(this);
            image.setImageResource(R.drawable.ic_move_up);
            image2.setImageResource(R.drawable.ic_move_down);
            setFocusable(!App.isPhone());
        }
        public void bind(int index, BaseCategory<?,?> cat) {
            mCat = cat;
            title.setText(cat.getName());
            boolean sel = mSelCat != null && mSelCat.equals(cat);
            image.setVisibility(sel ? View.VISIBLE : View.INVISIBLE);
            image2.setVisibility(sel ? View.VISIBLE : View.INVISIBLE);
            // An arrow is dimmed to 0.1 alpha when the row cannot move that way. With three rows,
            // index 0 dims the up arrow and index 2 dims the down arrow.
            image.setAlpha(index == 0 ? 0.1f : 1.0f);
            image2.setAlpha(index < (mList.size() - 1) ? 1.0f : 0.1f);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

        }
    }

    /**
     * The same list instance is refilled rather than replaced, so bind and the move checks always
     * see the current order. A null or empty id selects the first category.
     */
    void setItems(String curCategoryId) {
        if(mList == null)
            mList = new ArrayList<>(mChannels ? IPTV.getData().getTvCategories() : IPTV.getData().getFilmCategories());
        else {
            mList.clear();
            mList.addAll(mChannels ? IPTV.getData().getTvCategories() : IPTV.getData().getFilmCategories());
        }
        BaseCategory catItem = TextUtils.isEmpty(curCategoryId) ? mList.get(0) : (BaseCategory)Utils.itemById(curCategoryId, mList);
        setItems(mList, catItem);
        getMenu().postInvalidate();
    }

    @Override
    public void onBindMenuItem(BaseCategory item, MenuViewHolder viewHolder, MenuView menuView) {
        // The row's position is looked up by id in the menu's own items, and bind uses it to dim
        // the arrows at either end.
        int ind = Utils.indexById(item.id, menuView.getItems());
        ((CatHolder)viewHolder).bind(ind, item);
    }

    @Override
    public MenuViewHolder createViewHolder(ViewGroup parent, int viewType) {
        final CatHolder hold = new CatHolder(parent);
        // On phones, tapping the arrows moves the picked category, in place of the Up and Down
        // keys.
        if(App.isPhone()) {
            hold.image.setOnClickListener( v -> onCatHolderImage1Click(v));
            hold.image2.setOnClickListener( v -> onCatHolderImage2Click(v));
        }
        return hold;
    }

    private void onCatHolderImage1Click(View v) {
        moveUp();
    }

    private void onCatHolderImage2Click(View v) {
        moveDown();
    }

    @Override
    protected void onMenuItemClick(Interfaces.IdNamed item) {

    }

    private void onClickCategory(Interfaces.IdNamed item, MenuView menuView) {
        // mSelCat is cleared first so that setSelCat always picks the tapped item, instead of
        // toggling it off.
        mSelCat = null;
        setSelCat((BaseCategory) item);
    }

    private void setSelCat(BaseCategory cat) {
        // Toggles picking: picks cat when nothing is picked, otherwise drops the pick, whatever
        // cat is. notifyChange redraws the arrows.
        if (mSelCat == null)
            mSelCat = cat;
        else
            mSelCat = null;
        getMenu().notifyChange();
    }

    @Override
    protected View createHeader() {
        mCatHeader = new CatHeader(this);
        return mCatHeader.itemView;
    }

    public boolean hasChanges() {
        return mHasChanges;
    }

    private class CatHeader extends MenuViewHolder {
        private final View resetButton;

        public CatHeader(ViewGroup parent) {
            super(parent, R.layout.cat_sort_header);
            title.setText(App.str(R.string.sort_categories));
            resetButton = findViewById(R.id.mButResetSort);
            if(resetButton instanceof TextView)
                ((TextView)resetButton).setText(App.str(R.string.reset));
            // On phones the reset button can only be tapped, never focused, so the key logic above
            // never lands on it.
            if(App.isPhone()) {
                resetButton.setFocusable(false);
                resetButton.setFocusableInTouchMode(false);
            }
            resetButton.setOnClickListener(v -> onClickResetSort(v));
        }
    }

    private void onClickResetSort(View v) {
        // The pick is dropped before the confirmation dialog opens, so no category remains in
        // moving state whatever the answer.
        mSelCat = null;
        getMenu().notifyChange();
        new RightMenuDlg(getContext())
                .setTitle(R.string.reset_sort_categories)
                .setMessage(R.string.reset_sort_categories_msg)
                .addAction(R.string.yes)
                .addCancel()
                .setOnActionClick(new OnActionClick() {
                    @Override
                    public void onActionClick(Dlg dlg, int action) {
                        if (action != -1) // как не странно отмена = -1 а не -2
                            onResetCategories();
                    }
                })
                .show();
    }

    private void onResetCategories() {
        // Resets the order for whichever kind of category this view edits, then reloads the list
        // with the first category selected.
        IPTV.get().resetSortCategories(mChannels);
        mHasChanges = true;
        setItems(null);
    }
}
