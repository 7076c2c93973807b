/*
 * Shows a scrolling list of id/name items with one selected position, and keeps row highlighting
 * in step with that selection. Rows are plain text views by default, or views made by a
 * MenuItemBinder when one is set. setItems refills the adapter's list and then calls selectItem,
 * which sets the selected position and may move focus depending on the Focus mode. Every selection
 * change goes through updateSel, which rebinds the previously selected row so it loses its
 * highlight. A click selects the row's item and then reports it to OnMenuItemClicked.
 * setItemBinder has to come before rows are created, because onCreateViewHolder reads mBinder at
 * that moment.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.leanback.widget.MyBaseGridView;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Utils;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.Const;
import ua.meltevel.androidtvtenettv.R;

public class MenuView extends MyBaseGridView implements Const, tenet.lib.base.Interfaces, View.OnClickListener {

    /**
     * Tells selectItem whether to move focus: NO_CHANGE never moves it, IF_FOCUSED moves it only
     * when isFocused() is true for this view itself, and FORCE always tries.
     */
    public enum Focus {
        NO_CHANGE,
        IF_FOCUSED,
        FORCE,
    }

    /**
     * Created lazily by focusSearch, and only when sendUpdateOnFocusChange(true) has been set.
     */
    UpdateFoc mUpdateFoc;

    public MenuView(Context context) {
        this(context, null);
    }

    OnMenuItemClicked mOnMenuItemClicked;
    /**
     * Passing a null selection makes selectItem return at once, so the list only empties.
     */
    public void setEmpty() {
        setItems(Collections.emptyList(), null);
    }

    public MenuView setVertical() {
        setOrientation(RecyclerView.VERTICAL);
        return this;
    }

    /** On focus change - rebind the previously and the newly focused items */
    private boolean mSendUpdateOnFocus = false;
    public MenuView sendUpdateOnFocusChange(boolean update) {
        this.mSendUpdateOnFocus = update;
        return this;
    }

    /**
     * Replaces the adapter that setItems, getItems and getSelectedItem work on, so items held by
     * the old adapter are no longer seen.
     */
    public void setButtonAdapter(ButtonAdapter adapter) {
        mAdapter = adapter;
        setAdapter(mAdapter);
    }

    /**
     * Called from the two-argument constructor, so an override runs before the subclass's own
     * field initializers.
     */
    protected ButtonAdapter createButtonAdapter() {
        return new ButtonAdapter();
    }


    public class ButtonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        protected List<tenet.lib.base.Interfaces.IdNamed> mItems = new ArrayList<>();

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Binder rows get only the click listener, not onItemFocusChange; onBind casts them to
            // MenuViewHolder, so the binder must create that type.
            if (mBinder != null) {
                RecyclerView.ViewHolder holder = mBinder.createViewHolder(parent, viewType);
                holder.itemView.setOnClickListener(MenuView.this);
                return holder;
            }
            // The layout's root must be a TextView, because it is cast directly.
            TextView itemView = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.horz_menu_item_view, parent, false);
            itemView.setFocusable(true);
            itemView.setFocusableInTouchMode(true);
            if (mItemHorzPadding > 0)  {
                itemView.setPadding(mItemHorzPadding, itemView.getPaddingTop(), mItemHorzPadding, itemView.getPaddingBottom());
            }
            RecyclerView.ViewHolder h = new RecyclerView.ViewHolder(itemView) {};
            // The normal size is set first, and the font-size preference is applied after it, so
            // the preference can override the size.
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSizeSp(false));
            App.prefs().getFontSize().applyTextView(itemView);
            h.itemView.setOnFocusChangeListener(MenuView.this::onItemFocusChange);
            h.itemView.setOnClickListener(MenuView.this);
            return h;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The position tag is how onClick, getFocusedPosition and onItemFocusChange map a row
            // view back to its list index; it is refreshed on every rebind.
            holder.itemView.setTag(position);
            onBind(holder, position, mItems.get(position));
        }

        protected void onBind(@NonNull RecyclerView.ViewHolder holder, int position, Interfaces.IdNamed nn) {
            if (mBinder != null) {
                mBinder.onBindMenuItem(nn, (MenuViewHolder) holder, MenuView.this);
                return;
            }
            // The highlight is decided only at bind time, so a row changes colour only when it is
            // rebound; updateSel and focusSelected trigger those rebinds.
            boolean selected = getSelectedPosition() == position;
            TextView itemView = (TextView)holder.itemView;
            itemView.setSelected(selected);
            itemView.setTextColor(selected ? 0xffffffff : 0xFFAAAAAA);
            itemView.setGravity(mTextGravity);
            itemView.setText(nn.getName());
            onSetItem(nn, itemView);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        public List<Interfaces.IdNamed> getTitles() {
            return mItems;
        }
    }

    /**
     * Text sizes in sp, 18 for normal rows and 24 for selected ones by default.
     */
    int mTextSizeSpSel = 24, mTextSizeSpNormal = 18;
    ButtonAdapter mAdapter;
    private MenuItemBinder mBinder;

    public void setTextSizesSp(int sizeNormal, int sizeSel) {
        mTextSizeSpNormal = sizeNormal;
        mTextSizeSpSel = sizeSel;
    }

    public void setOnMenuItemSelected(OnMenuItemClicked listener) {
        this.mOnMenuItemClicked = listener;
    }
    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAdapter = createButtonAdapter();
    }

    /**
     * Applied to default text rows on every bind.
     */
    private int mTextGravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;

    /**
     * Gates onItemFocusChange; it is false unless changed, so by default focus changes cause no
     * rebind.
     */
    private boolean mNotifyItemOnFocusChange = false;
    public MenuView setItemHorzPadding(int padding) {
        this.mItemHorzPadding = padding;
        return this;
    }
    public interface OnSetItemListener {
        void onSetItem(IdNamed item, TextView tv);
    }

    private OnSetItemListener mOnSetItemListener;


    int getTextSizeSp(boolean sel) {
        return sel ? mTextSizeSpSel : mTextSizeSpNormal;
    }
    /**
     * Records the focused child before the search moves focus, then asks UpdateFoc to rebind both
     * the old and new positions after a delay.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        View curentFoc = getFocusedChild();
        View nextFoc = super.focusSearch(focused, direction);
        if (mSendUpdateOnFocus) {
            if (mUpdateFoc == null) mUpdateFoc = new UpdateFoc();
            mUpdateFoc.setFoc(getViewPosition(curentFoc), getViewPosition(nextFoc));
        }
        return nextFoc;
    }

    private int mItemHorzPadding = 0;


    public void setItems(List<? extends IdNamed> items, IdNamed sel) {
        setItems(items, sel, Focus.IF_FOCUSED, false);
    }

    /**
     * The adapter list is cleared and refilled, so the caller's list is not kept. If the adapter
     * isn't attached yet it is attached; otherwise everything is rebound. Selection is applied
     * afterwards.
     */
    public void setItems(List<? extends IdNamed> items, IdNamed sel, Focus focus, boolean deselect) {
        List<IdNamed> titles = mAdapter.getTitles();
        titles.clear();
        titles.addAll(items);
        if (getAdapter() != mAdapter) {
            setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        selectItem(sel, focus, deselect);
    }

    /**
     * With fake focus it only scrolls the selection to the centre and reports success. Otherwise
     * it returns false when the selected row has no view yet (for example before layout), which
     * lets selectItem retry. On success it rebinds the previous and the current selected rows.
     */
    boolean focusSelected() {
        if (mUseFakeFocus) {
            scrollCenteredSel();
            return true;
        }
        View itemView = getSelectedView();
        if (itemView == null) return false;
        itemView.requestFocus();
        updateSel(getSelectedPosition());
        mAdapter.notifyItemChanged(getSelectedPosition());
        return true;
    }
    /**
     * Matches by id, not by object identity; item must be non-null.
     */
    public boolean isSelected(IdNamed item) {
        IdNamed selectedItem = getSelectedItem();
        return selectedItem != null && selectedItem.getId().equals(item.getId());
    }

    /**
     * Returns null when nothing is selected (-1) or when the position is beyond a list that has
     * shrunk.
     */
    public IdNamed getSelectedItem() {
        int selectedPosition = getSelectedPosition();
        if (selectedPosition < 0 || selectedPosition >= mAdapter.getTitles().size()) return null;
        return mAdapter.getTitles().get(selectedPosition);
    }

    public RecyclerView.ViewHolder getViewHolderForItem(IdNamed item) {
        int position = Utils.indexById(item.getId(), getItems());
        if (position < 0) return null;
        return getViewHolderForPos(position);
    }

    /**
     * Returns -1 when no child holds focus.
     */
    public int getFocusedPosition() {
        View child = getFocusedChild();
        if (child == null) return -1;
        return (int)child.getTag();
    }

    public void selectItem(IdNamed item, Focus focus) {
        selectItem(item, focus, true);
    }


    /**
     * Both setSelectedPosition overrides call updateSel, so any selection change rebinds the
     * previously selected row.
     */
    @Override
    public void setSelectedPosition(int position) {
        super.setSelectedPosition(position);
        updateSel(position);
    }

    @Override
    public void setSelectedPosition(int position, int additionalDistance) {
        super.setSelectedPosition(position, additionalDistance);
        updateSel(position);
    }

    /**
     * Last selected position, or -1. updateSel notifies it only when it differs and is still in
     * range. For example, if the selection moves from 2 to 5 in a 10-item list, row 2 is rebound
     * and mLastSelPos becomes 5.
     */
    private int mLastSelPos = -1;
    private void updateSel(int position) {
        if (mLastSelPos != position && mLastSelPos >= 0 && mLastSelPos < mAdapter.getItemCount()) {
            mAdapter.notifyItemChanged(mLastSelPos);
        }
        mLastSelPos = position;
    }
    @Override
    public void setOnChildViewHolderSelectedListener(OnChildViewHolderSelectedListener listener) {
        super.setOnChildViewHolderSelectedListener(listener);
    }

    /**
     * Ignores null items, empty ids and ids not found in the list. The selection always moves, and
     * focus follows only for FORCE, or for IF_FOCUSED while this view is focused.
     */
    public void selectItem(IdNamed item, Focus focus, boolean deselect) {
        if (item == null || TextUtils.isEmpty(item.getId())) {
            return;
        }
        int position = Utils.indexById(item.getId(), mAdapter.mItems);
        if (position < 0) return;
        setSelectedPosition(position, 0);
        if (focus == Focus.FORCE || focus == Focus.IF_FOCUSED && isFocused()) {
            if (mUseFakeFocus) {
                focusSelected();
            } else if (!focusSelected()) {
                // A single retry after 100 ms covers the case where the row has not been laid out
                // yet, such as right after setItems.
                postDelayed(this::focusSelected, 100);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Selects the clicked item without moving focus before notifying the listener, so the
        // listener sees it already selected.
        int position = (int)v.getTag();
        IdNamed item = mAdapter.getTitles().get(position);
        selectItem(item, Focus.NO_CHANGE);
        if (mOnMenuItemClicked != null) {
            mOnMenuItemClicked.onMenuItemSelected(item, this);
        }
    }

    /**
     * Debounces rebinds caused by focus moves: each setFoc cancels the pending message and
     * schedules a new one 500 ms later. During rapid key repeats only the last old/new pair is
     * rebound, and nothing is rebound once the view is detached.
     */
    private class UpdateFoc extends Handler {

        private int oldPos = -1, newPos = -1;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isAttachedToWindow()) {
                return;
            }
            if (oldPos != -1) mAdapter.notifyItemChanged(oldPos);
            if (newPos != -1) mAdapter.notifyItemChanged(newPos);
        }

        public void setFoc(int old, int nw) {
            this.oldPos = old;
            this.newPos = nw;
            removeMessages(20);
            sendEmptyMessageDelayed(20, 500);
        }
    }

    public void setOnSetItemListener(OnSetItemListener listener) {
        mOnSetItemListener = listener;
    }

    public Interfaces.IdNamed getNextPrevious(Interfaces.IdNamed item, boolean next, boolean cycle) {
        if (item == null) return null;
        return Utils.getNextPreviousItem(next, item.getId(), getItems(), cycle);
    }

    /**
     * Returns null, leaving the selection unchanged, when nothing is selected or there is no
     * neighbour; otherwise selects the neighbour with the given focus mode.
     */
    public Interfaces.IdNamed selectNextPrevious(boolean next, boolean cycle, Focus focus) {
        IdNamed item = getSelectedItem(), nnn = item == null ? null : getNextPrevious(item, next, cycle);
        if (nnn != null) {
            selectItem(nnn, focus);
        }
        return nnn;
    }

    /**
     * Returns the adapter's live list, so changing it without notifying the adapter leaves the
     * rows out of step.
     */
    public List<Interfaces.IdNamed> getItems() {
        return mAdapter.mItems;
    }


    /**
     * The cast is unchecked; an index out of range gives null.
     */
    public <T extends Interfaces.IdNamed> T getItem(int position) {
        return (mAdapter == null || position < 0 || position >= getItems().size()) ? null : (T)mAdapter.mItems.get(position);
    }

    protected void onSetItem(IdNamed item, TextView tv) {
        if (mOnSetItemListener != null) mOnSetItemListener.onSetItem(item, tv);
    }

    /**
     * Rebinds the row whose focus changed. Failures such as a missing position tag are logged
     * rather than thrown.
     */
    public void onItemFocusChange(View v, boolean has) {
        if (mNotifyItemOnFocusChange) {
            try {
                mAdapter.notifyItemChanged((int)v.getTag());
            } catch (Throwable e) {
                MyLog.err(e);
            }
        }
    }

    public boolean isEmpty() {
        return mAdapter == null || mAdapter.getItemCount() < 1;
    }

    /**
     * Affects only rows created after this call.
     */
    public void setItemBinder(MenuItemBinder binder) {
        mBinder = binder;
    }

    /**
     * Logs the item at the centre position once scrolling stops.
     */
    @Override
    protected void onScrollIdle(View centerview, int centerPosition) {
        super.onScrollIdle(centerview, centerPosition);
        IdNamed nn = getItem(centerPosition);
        MyLog.log("First item: "+(nn == null ? "null" : nn.toString()));
    }

    public interface OnMenuItemClicked {
        void onMenuItemSelected(IdNamed item, MenuView menuView);
    }
}
