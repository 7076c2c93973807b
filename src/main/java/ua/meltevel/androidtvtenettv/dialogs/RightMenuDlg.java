/*
 * Builds a full-screen dialog whose right 40% is a vertical menu of actions, some of which carry
 * an inline text editor. Builder calls add MenuAction entries to a list, and each entry copies the
 * dialog's current text size, padding, color and enabled state at the moment it is added. show()
 * then hands the list to the menu, selects an item and wires back and cancel handling. Clicks on
 * plain entries record the clicked action, report its position to OnActionClick and can dismiss
 * the dialog, while clicks on editable entries open their editor instead. Typed text is kept in
 * each MenuAction so it survives row recycling, and PhoneTextFormatter inserts fixed pattern
 * characters as the user types.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import tenet.lib.base.Interfaces;
import tenet.lib.base.types.BaseIdNamed;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.Utils;
import tenet.lib.base.utils.ViewUtils;
import tenet.lib.tv.IPTV;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.view.BaseVertMenu;
import ua.meltevel.androidtvtenettv.view.MenuView;
import ua.meltevel.androidtvtenettv.view.MenuViewHolder;

/**
 * Диалог с текстами слева и меню действий справа.
 */
public class RightMenuDlg extends BaseFullView<RightMenuDlg>
    implements OnActionClick.Dlg, TextView.OnEditorActionListener
{
    /**
     * Used only as a dp amount added to a delimiter row's top padding in bind, not as a text size.
     */
    private static final int DIVDER_TEXT_SIZE   = 20;
    private static final int DEF_TEXT_SIZE      = 16;
    /**
     * Already converted to pixels, so bind adds it directly to other pixel paddings.
     */
    private static final int DEFAULT_ITEM_PAD   = Utils.dpToPx(8);
    private static final int DIVIDER_PAD        = Utils.dpToPx(4);
    public static final int COLOR_ITEM_DISABLED = 0xff666666;
    public static final int COLOR_DELIM         = 0xffffff00;

    /**
     * Receives the clicked position, or -1 for the cancel entry, back press and dialog cancel.
     */
    OnActionClick                               mActionClick;
    /**
     * The entry whose editor was last opened; back press reselects it and then clears it.
     */
    private MenuAction                          mActionEdit;
    private ArrayList<MenuAction>               mMenuActions   = new ArrayList<>();
    /**
     * -1 means no editor is opened on show; any other id opens that entry's editor shortly after
     * show.
     */
    private long mStartEditId = -1;
    /**
     * -1 makes updateActions select the first entry; any other value must be a valid index into
     * mMenuActions.
     */
    private int  mSelectedPos = -1;
    /**
     * These styling fields are read only by addMenuAction, so they affect only entries added after
     * they are set.
     */
    private int                                 mTextSize      = DEF_TEXT_SIZE;
    private int                                 mAddPadding    = 0;
    private int                                 mDelimColor   = COLOR_DELIM;
    private int                                 mItemTextColor = Color.WHITE;
    private boolean                             mItemEnabled   = true;
    private boolean                             mAnimation     = true;
    /**
     * When false, clicks and back press are reported to the listener without closing the dialog.
     */
    private boolean                             dismissOnAction     = true;
    private final BaseVertMenu<MenuAction, View> mMenu;
    /**
     * Set by clicks, back press and cancel; getClickedId, getClickedPos and getClickedTag read it
     * afterwards.
     */
    MenuAction mClickedAction;

    /**
     * The menu is created once and placed as the centered right view; on phones, tapping the text
     * area dismisses unless a subclass turns that off.
     */
    public RightMenuDlg(Context context) {
        super(context);
        mMenu = createMenu();
        setRightViewCentered(mMenu);
        setRightViewPercent(0.4f);
        setMessage(null);
        setDrawable(0);
        if(App.isPhone() && dissmissDialogOnEmptyClick())
            mTextsContainer.setOnClickListener(this::onDismissOnClickOutside);
    }

    void onDismissOnClickOutside(View v)
    {
        if(getDialog() != null)
            getDialog().dismiss();
    }

    /**
     * The int passed as iconId becomes the title string resource, and the entry gets a plain text
     * editor.
     */
    public RightMenuDlg addEditable(int id, int iconId) {
        return addEditable(id, iconId, InputType.TYPE_CLASS_TEXT);
    }

    public RightMenuDlg addEditable(int id, int iconId, int inputType) {
        addMenuAction(new MenuAction(iconId, id)
            .setEditable(inputType));
        return getThis();
    }

    public RightMenuDlg addEditableIcon(int id, int iconId, int resId) {
        addMenuAction(new MenuAction(iconId, id)
            .setImageId(resId)
            .setEditable(InputType.TYPE_CLASS_TEXT));
        return getThis();
    }

    /**
     * The same value serves as both the title resource and the entry id.
     */
    public RightMenuDlg addAction(int iconId) {
        addMenuAction(new MenuAction(iconId));
        return getThis();
    }

    /**
     * The text resource id doubles as the entry id; delimiters get the delimiter color and are
     * never focusable.
     */
    public RightMenuDlg addDelim(int txtId, int imageId) {
        addMenuAction(new MenuAction(App.str(txtId), txtId)
            .setImageId(imageId).setDelim(true));
        return getThis();
    }

    public RightMenuDlg addAction(CharSequence text, int id) {
        addMenuAction(new MenuAction(text, id));
        return getThis();
    }

    public RightMenuDlg addAction(int iconId, int id) {
        addMenuAction(new MenuAction(iconId, id));
        return getThis();
    }

    public RightMenuDlg addIconAction(int iconId, String text, int id) {
        addMenuAction(new MenuAction(text, id).setImageId(iconId));
        return getThis();
    }

    public RightMenuDlg addIconAction(int resId, int iconId, int id) {
        addMenuAction(new MenuAction(iconId, id, null, resId));
        return getThis();
    }

    /**
     * The id is the list size plus one, so the third entry added this way to a two-entry list gets
     * id 3.
     */
    public RightMenuDlg addIconAction(int resId, int iconId) {
        addMenuAction(new MenuAction(iconId, mMenuActions.size()+1, null, resId));
        return getThis();
    }

    /**
     * Changes only entries added afterwards, because addMenuAction copies the color and flag into
     * each entry.
     */
    public RightMenuDlg setItemsEnabled(boolean itemsEnabled) {
        mItemTextColor = itemsEnabled ? Color.WHITE :
            COLOR_ITEM_DISABLED;
        mItemEnabled   = itemsEnabled;
        return this;
    }

    /**
     * The visible menu keeps its old rows until updateActions or show runs.
     */
    public void clearActions() {
        mMenuActions.clear();
    }

    public RightMenuDlg addIconAction(int resId, String name) {
        addMenuAction(new MenuAction(name, mMenuActions.size()+1).setImageId(resId));
        return getThis();
    }

    /**
     * Copies the dialog's current style onto the entry, so later style setters don't change it.
     */
    private void addMenuAction(MenuAction action) {
        action.textSize   = mTextSize;
        action.addPadding = mAddPadding;
        if(action.delim)
            action.textColor = mDelimColor;
        else action.textColor = mItemTextColor;
        action.disabled = !mItemEnabled;
        mMenuActions.add(action);
    }

    /**
     * Turns off centering and aligns the first item 100 dp from the top.
     */
    public RightMenuDlg setAlignTop()
    {
        mMenu.getMenu().setForceCentered(false);
        mMenu.getMenu().setAlignToFirstItem(Utils.dpToPx(100), false);
        return getThis();
    }

    /**
     * Changes only the data; the row shows it after updateAction or another bind.
     */
    public boolean setActionDescription(long id, String description) {
        MenuAction act = getActionById(id);
        if(act != null) {
            act.description = description;
            return true;
        }
        return false;
    }

    public boolean setActionTitle(long id, String title) {
        MenuAction act = getActionById(id);
        if(act != null) {
            act.name = title;
            return true;
        }
        return false;
    }

    public void setActionEdit(long id) {
        setActionEdit(getActionById(id));
    }

    /**
     * Only records the id; show opens the editor.
     */
    public RightMenuDlg startEdit(long mStartEditId) {
        this.mStartEditId = mStartEditId;
        return getThis();
    }

    /**
     * Rebinds one row found by its list index; unknown ids are ignored.
     */
    public void updateAction(long id)
    {
        MenuAction mA = getActionById(id);
        if (mA == null) return;
        mMenu.getMenu().getAdapter().notifyItemChanged(mMenuActions.indexOf(mA));
    }

    /**
     * Returns null when the action is null or its row is not currently bound, for example when
     * scrolled off screen or before layout.
     */
    EditText getActionEditor(MenuAction action) {
        if(action == null)
            return null;
        MenuActionHolder vh = (MenuActionHolder)
            mMenu.getMenu().getViewHolderForItem(action);
        if(vh == null)
            return null;
        return vh.editor;
    }

    /**
     * The action is recorded even when its row isn't bound; focus and keyboard happen only when an
     * editor view exists.
     */
    public void setActionEdit(MenuAction action) {
        mActionEdit = action;
        EditText editor = getActionEditor(action);
        if(editor != null) {
            editor.requestFocus();
            ViewUtils.showSoftKeyboard(editor);
        }
    }

    /**
     * Ids are stored as decimal strings, so the numeric id is converted before lookup.
     */
    MenuAction getActionById(long id) {
        return Utils.itemById(String.valueOf(id), mMenuActions);
    }

    public RightMenuDlg setItemsTextSize(int textSize) {
        mTextSize = textSize;
        return getThis();
    }

    public RightMenuDlg setItemsAddPadding(int padDp) {
        mAddPadding = Utils.dpToPx(padDp);
        return getThis();
    }

    public RightMenuDlg addCancel() {
        addMenuAction(new MenuAction(R.string.cancel, -1));
        return getThis();
    }

    /**
     * If any entry is editable, texts and menu are aligned to the top instead of centered.
     */
    @Override
    public RightMenuDlg show() {
        boolean editable = false;
        int padDp = 20;
        for (MenuAction action : mMenuActions)
            if(action.isEditable()) {
                editable = true;
            }
        if(editable)
        {
            setTextsGravity(Gravity.TOP);
            setAlignTop();
        }

        int padPx = Utils.dpToPx(padDp);
        mMenu.setPadding(padPx, 0, padPx, 0);

        // Items are given to the menu before super.show, and the back and cancel listeners are set
        // after it because the dialog object is only used once shown.
        updateActions();
        super.show();

        getDialog().setOnBackPress(this::onDialogBackPress);
        getDialog().setOnCancelListener(this::onDialogCancel);

        if(mStartEditId != -1)
        {
            // The delay gives the rows time to bind, so getActionEditor can find the editor view
            // to focus.
            postDelayed(()->setActionEdit(mStartEditId), 200);
        } else if(App.isPhone()) { /*
        при наличии редактируемых полей не центрировать. */
            if(!editable)
                post(this::alignMenuItems);
        }

        return getThis();
    }

    /**
     * The start animation runs only when the menu goes from empty to filled, so repeated calls
     * don't replay it.
     */
    public void updateActions()
    {
        boolean empty = mMenu.getMenu().isEmpty();
        MenuAction selected = null;
        if(!mMenuActions.isEmpty())
            selected = mMenuActions.get(mSelectedPos < 0 ? 0 : mSelectedPos);
        mMenu.getMenu().setItems(mMenuActions, selected);
        if(mAnimation && empty && !mMenuActions.isEmpty())
            launchStartAnim();
    }

    /**
     * Sums the heights of laid-out rows and, if they are shorter than the menu, pads the first row
     * by half the gap: menu height 1000 and rows 600 give padding 200. It is posted so that layout
     * has already happened.
     */
    private void alignMenuItems() {
        final int h = mMenu.getHeight();
        MenuView mV = mMenu.getMenu();
        int separatorsHeight = 0;
        for (int i=0; i<mV.getChildCount(); i++) {
            separatorsHeight += mV.getChildAt(i).getHeight();
        }
        if(separatorsHeight < h)
        {
            mV.setFirstItemPadding(((h/2) - (separatorsHeight/2)));
        }
    }

    /**
     * Returning true keeps the dialog open after reporting -1; returning false lets the default
     * back handling proceed.
     */
    private boolean onDialogBackPress()
    {
        if(!dismissOnAction && mActionClick != null)
        {
            mClickedAction = getActionById(-1);
            mActionClick.onActionClick(this,-1);
            return true; // do not dismiss dialog.
        }
        return false;
    }

    /**
     * Reports -1 on every cancel; mClickedAction is the entry with id -1 if one was added,
     * otherwise null.
     */
    private void onDialogCancel(DialogInterface di)
    {
        mClickedAction = getActionById(-1);
        if (mActionClick != null)
            mActionClick.onActionClick(this,-1);
    }

    public RightMenuDlg setOnActionClick(OnActionClick actionClick) {
        mActionClick = actionClick;
        return getThis();
    }

    public RightMenuDlg setMessage(int resId) {
        setMessage(App.str(resId));
        return getThis();
    }

    @Override
    public long getClickedId() {
        if(mClickedAction == null) {
            return -1;
        }
        return mClickedAction.getIntId();
    }

    @Override
    public Object getClickedTag() {
        if(mClickedAction == null)
            return null;
        return mClickedAction.tag;
    }

    /**
     * The id -1 maps to position -1, and any other id to its current index in the list.
     */
    @Override
    public int getClickedPos() {
        if (mClickedAction == null || mClickedAction.getIntId() == -1) {
            return -1;
        }
        return Utils.indexById(mClickedAction.id, mMenuActions);
    }

    /**
     * Stores the editor text in the action so it survives rebinds, then moves on to the following
     * entry.
     */
    void onActionEdited(MenuAction action, String text)
    {
        action.typedText = text;
        selectNextAction();
    }

    /**
     * Only Next is handled, and it saves text for the menu's selected item rather than the action
     * found from the view. Returning true for every action id consumes all editor actions.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        switch(actionId) {
            case EditorInfo.IME_ACTION_NEXT:
                MenuAction mA = (MenuAction) mMenu.getMenu().getSelectedItem();
                onActionEdited(mA, v.getText().toString());
        }
        return true;
    }

    /**
     * Moves from the selected entry to the next one. An editable next entry gets its editor
     * opened. Otherwise the row is focused, the soft keyboard state is toggled, the old editor
     * loses focus, and on phones the next entry is clicked at once, so Next on a last field
     * triggers the button after it.
     */
    private void selectNextAction() {
        MenuAction selectedAction = (MenuAction) mMenu.getMenu().getSelectedItem();
        if(selectedAction == null)
            return;
        MenuAction nextAction = Utils
            .getNextPreviousItem(true,
                selectedAction.id, mMenuActions,
                false);
        if(nextAction == null)
            return;
        if(nextAction.isEditable()) {
            setActionEdit(nextAction);
        } else {
            mActionEdit = null;
            RecyclerView.ViewHolder nextHolder = mMenu.getMenu().getViewHolderForPos(mMenuActions.indexOf(nextAction));
            if(nextHolder != null)
                nextHolder.itemView.requestFocus();
            EditText mEdit = getActionEditor(selectedAction);
            InputMethodManager imm = (InputMethodManager) App.get().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            if(mEdit != null && mEdit.getVisibility() == View.VISIBLE)
                mEdit.clearFocus();
            if(App.isPhone())
                doActionClick(nextAction);
        }
    }

    /**
     * Only recorded; it takes effect in the next updateActions.
     */
    public RightMenuDlg selectPosition(int pos) {
        mSelectedPos = pos;
        return getThis();
    }

    /**
     * Id -1 makes the listener see position -1 and lets cancel and back map onto this entry.
     */
    public RightMenuDlg addCancelIcon() {
        addIconAction(R.drawable.ic_back, R.string.cancel, -1);
        return getThis();
    }

    public RightMenuDlg addCloseIcon() {
        addIconAction(R.drawable.ic_close, R.string.close, -1);
        return getThis();
    }

    public int getPosById(long id) {
        int pos = Utils.indexById(String.valueOf(id), mMenuActions);
        return pos;
    }

    protected RightMenuDlg selectId(long id) {
        selectPosition(getPosById(id));
        return this;
    }

    public RightMenuDlg setDelimColor(int delimColor) {
        mDelimColor = delimColor;
        return this;
    }

    /**
     * Removes the entry first, so pos indexes the shortened list: moving A to 2 in [A, B, C] gives
     * [B, C, A]. Unknown ids are ignored, and the menu isn't refreshed here.
     */
    public void setActionPos(int actionId, int pos) {
        int replace = Utils.indexById(String.valueOf(actionId), mMenuActions);
        if(replace < 0)
            return;
        MenuAction deleted = mMenuActions.remove(replace);
        mMenuActions.add(pos, deleted);
    }

    /**
     * Закрыть диалог при клике на действие.
     */
    public RightMenuDlg setDismissOnAction(boolean closeOnAction) {
        this.dismissOnAction = closeOnAction;
        return this;
    }

    /**
     * The anonymous menu sends clicks and binds back to the dialog and uses MenuActionHolder rows,
     * focusable only off phones, with no header.
     */
    private BaseVertMenu<MenuAction, View> createMenu()
    {
        BaseVertMenu<MenuAction, View> mV = new BaseVertMenu<MenuAction, View>(getContext()) {
            @Override
            protected void onMenuItemClick(tenet.lib.base.Interfaces.IdNamed i) {
                RightMenuDlg.this.doActionClick(i);
            }

            @Override
            public void onBindMenuItem(RightMenuDlg.MenuAction item, MenuViewHolder vh, MenuView view) {
                super.onBindMenuItem(item, vh, view);
                RightMenuDlg.this.onBindMenuItem(item, vh, view);
            }

            @Override
            public MenuViewHolder createViewHolder(ViewGroup parent, int viewType) {
                MenuViewHolder menuViewHolder = new MenuActionHolder(parent);
                menuViewHolder.setFocusable(!(App.isPhone()));
                return menuViewHolder;
            }

            @Override
            protected View createHeader() {
                return null;
            }
        };
        int pad = Utils.dpToPx(20);
        mV.setPadding(pad, 0, pad, 0);
        mV.setBackgroundResource(R.drawable.right_half_gradient);
        if(App.isPhone()) { /*
        на телефоне без рамки фокуса и без центрирования. */
            mV.getMenu().setFocusDrawer(null);
            mV.getMenu().setForceCentered(false);
        }
        return mV;
    }

    /**
     * Entries with id -1 report position -1 regardless of where they sit in the list.
     */
    private void doActionClick(Interfaces.IdNamed action) {
        mClickedAction = (MenuAction) action;
        int pos = Utils.indexById(action.getId(), mMenuActions);
        if(mClickedAction.getIntId() == -1)
            pos = -1;
        onMenuActionClicked(mClickedAction, pos);
    }

    /**
     * The editor listener is set on every bind because holders are reused; the focus listener is
     * added only when the editor is visible.
     */
    private void onBindMenuItem(MenuAction action, MenuViewHolder vh, MenuView mV) {
        MenuActionHolder vhAction = (MenuActionHolder) vh;
        action.bind(vhAction);
        vhAction.editor.setOnEditorActionListener(this);
        if(vhAction.editor.getVisibility() == View.VISIBLE)
        {
            vhAction.editor.setOnFocusChangeListener(this::onEditorFocusChange);
        }
    }

    /**
     * Maps a view inside a row to its adapter position and then indexes mMenuActions, relying on
     * the adapter being filled from this same list by setItems.
     */
    public MenuAction getMenuActionByView(View v)
    {
        View view = this.mMenu.getMenu().findContainingItemView(v);
        int pos = this.mMenu.getMenu().getChildAdapterPosition(view);
        if(pos >= 0)
            return this.mMenuActions.get(pos);
        else return null;
    }

    /**
     * Copies the editor text into the action when focus leaves, so typed text isn't lost when the
     * row is recycled.
     */
    private void onEditorFocusChange(View v, boolean gotFocus)
    {
        if(v instanceof TextView && !gotFocus)
        {
            MenuAction a = getMenuActionByView(v);
            if(a != null)
                a.typedText = ((TextView) v).getText().toString();
        }
    }

    /**
     * A menu entry whose id is a decimal string; it holds both display settings and the user's
     * typed text.
     */
    public static class MenuAction extends BaseIdNamed<MenuAction> implements Interfaces.Descripted
    {
        private boolean delim;
        private String  description;
        /**
         * Survives row recycling; bind writes it back into the editor.
         */
        public String   typedText = "";
        private Object  tag       = null;
        private int     imageId   = 0;
        /**
         * -1 marks an entry with no editor; any other value is the EditText input type.
         */
        private int     inputType = -1;
        private int     addPadding= 0;
        public int textColor = Color.WHITE;
        private int textSize = DEF_TEXT_SIZE;
        public boolean disabled;
        public TextWatcher editorTextWatcher;

        /**
         * Static and shared by all dialogs, keyed by editor hashCode; bind uses it to detach the
         * watcher a recycled editor got from its previous binding.
         */
        private static HashMap<Integer, TextWatcher> textWatchers = new HashMap<>();

        public MenuAction(int nameResId, int id, Object tag, int iconId) {
            setIdAndName(String.valueOf(id), App.str(nameResId));
            this.tag = tag;
            this.imageId = iconId;
        }

        public MenuAction(CharSequence name, int id) {
            setIdAndName(String.valueOf(id), name);
        }

        /**
         * Uses the resource id as the entry id too.
         */
        public MenuAction(int nameId) {
            this(nameId, nameId);
        }

        public MenuAction(int nameId, int id) {
            this(nameId, id, null);
        }

        public MenuAction(int nameId, int id, Object tag) {
            this(nameId, id, tag, 0);
        }

        public MenuAction setDelim(boolean delim) {
            this.delim = delim;
            return this;
        }

        /**
         * Integer.decode parses the stored string; constructors always store String.valueOf of an
         * int, so it parses back.
         */
        public int getIntId() {
            return Integer.decode(getId());
        }

        public MenuAction setDescription(String descrId) {
            description = descrId;
            return this;
        }

        public MenuAction setImageId(int imageId) {
            this.imageId = imageId;
            return getThis();
        }

        @Override
        public CharSequence getDescription() {
            return description;
        }

        public MenuAction setEditable(int inputType) {
            this.inputType = inputType;
            return this;
        }

        public boolean isEditable() {
            return inputType != -1;
        }

        /**
         * Every view property is set on each bind because the holder may have shown a different
         * entry before; delimiters get extra top padding.
         */
        public void bind(MenuActionHolder vh) {
            CharSequence description = getDescription();
            vh.subtitle.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
            vh.subtitle.setText(description);
            int padDp = DEFAULT_ITEM_PAD;
            if(delim)
                padDp += Utils.dpToPx(DIVDER_TEXT_SIZE);
            vh.setFocusable(!App.isPhone() && !delim && !disabled);
            vh.title.setTextSize(textSize);

            vh.image.setImageTintList(ColorStateList.valueOf(textColor));
            vh.title.setTextColor(textColor);
            vh.itemView.setPadding(DEFAULT_ITEM_PAD + addPadding, padDp, DEFAULT_ITEM_PAD, DEFAULT_ITEM_PAD);

            if(vh.image != null) {
                vh.image.setVisibility(imageId == 0 ? View.GONE : View.VISIBLE);
                if(imageId != 0)
                    vh.image.setImageResource(imageId);
            }

            // The end icon is reset on each bind so a password toggle from a recycled row doesn't
            // carry over.
            vh.mInputLayout.setVisibility(isEditable() ? View.VISIBLE : View.GONE);
            vh.mInputLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);
            if(isEditable()) {
                vh.editor.setInputType(inputType);
                if(App.isPhone() && Utils.intHas(inputType, InputType.TYPE_TEXT_VARIATION_PASSWORD)) /*
                    показывать глазик для пароля. */
                    vh.mInputLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
                // The static map keyed by editor hash remembers which watcher was attached to a
                // recycled editor. Each binding then detaches the one left by a previous binding.
                TextWatcher tw = textWatchers.remove(vh.editor.hashCode());
                if(tw != null)
                    vh.editor.removeTextChangedListener(tw);
                if(editorTextWatcher != null) {
                    vh.editor.addTextChangedListener(editorTextWatcher);
                    if (editorTextWatcher instanceof PhoneTextFormatter)
                        ((PhoneTextFormatter) editorTextWatcher).setEditor(vh.editor);
                    textWatchers.put(vh.editor.hashCode(), editorTextWatcher);
                }
                // The text is set after the watcher is attached, so a PhoneTextFormatter also
                // formats restored text.
                vh.editor.setText(typedText);
                vh.mItemBack.setBackground(null);
            } else {
                if(App.isPhone()) {
                    vh.mItemBack.setBackgroundResource(R.drawable.button_item_back_padding);
                }
            }
        }
    }

    /**
     * Holds the editor, its input layout and the row background; bind toggles them per entry.
     */
    static class MenuActionHolder extends MenuViewHolder {
        private final EditText editor;
        private final LinearLayout mItemBack;
        private final TextInputLayout mInputLayout;

        public MenuActionHolder(ViewGroup parent) {
            super(parent, R.layout.vert_menu_entry);
            editor = itemView.findViewById(R.id.mEditor);
            ViewUtils.trySetEditTextPreferredLanguage(editor, IPTV.getLang());
            mItemBack = findViewById(R.id.mItemBack);
            mInputLayout = findViewById(R.id.mInputLayout);
        }
    }

    /**
     * Back during editing returns forced focus to the edited entry's row before the default back
     * handling.
     */
    @Override
    boolean interceptKeyBack() {
        if (mActionEdit != null) {
            onActionEditCancel(mActionEdit);
            mActionEdit = null;
        }
        return super.interceptKeyBack();
    }

    public MenuAction getClickedAction() {
        return mClickedAction;
    }

    void onActionEditCancel(MenuAction mActionEdit) {
        mMenu.getMenu().selectItem(mActionEdit, MenuView.Focus.FORCE);
    }

    /**
     * Editable entries only open their editor and never reach the listener or dismiss.
     */
    void onMenuActionClicked(MenuAction mA, int position)
    {
        if (mA.isEditable()) {
            setActionEdit(mA);
        } else {
            if (mActionClick != null)
                mActionClick.onActionClick(this, position);
            if(dismissOnAction)
                dismiss();
        }
    }

    /**
     * Prefers the live editor text and falls back to the stored typedText when the row isn't
     * bound; unknown or non-editable ids give an empty string.
     */
    public String getEditableString(long id)
    {
        MenuAction mA = getActionById(id);
        if(mA == null || !mA.isEditable())
            return "";
        MenuActionHolder vh = (MenuActionHolder)
            mMenu.getMenu().getViewHolderForItem(mA);
        if(vh == null)
            return mA.typedText;
        return vh.editor.getText().toString();
    }

    /**
     * Treats a focused EditText as the sign that the keyboard is up; it doesn't query the keyboard
     * itself.
     */
    public boolean isKeyboardShown() {
        if(getActivity().getCurrentFocus() instanceof EditText)
            return true;
        return false;
    }

    public BaseVertMenu<MenuAction, View> getMenu() {
        return mMenu;
    }

    /**
     * Subclasses return false to keep the dialog open on taps outside the menu; checked only on
     * phones.
     */
    protected boolean dissmissDialogOnEmptyClick()
    {
        return true;
    }

    /**
     * In the pattern '#' accepts any character, and every other character is inserted when the
     * typed text doesn't already have it at that position.
     */
    public static class PhoneTextFormatter implements TextWatcher {
        private final String TAG = getClass().getSimpleName();
        private final String mPattern;
        public Listeners.OnValueChanged<PhoneTextFormatter> textChangeListener;
        public WeakReference<EditText> mEdit;

        public PhoneTextFormatter(String mPattern) {
            this.mPattern = mPattern;
        }

        /**
         * Limits input to the pattern length, which isValid relies on, since it indexes the
         * pattern by the text's length.
         */
        public void setEditor(EditText editor) {
            mEdit = new WeakReference<>(editor);
            final int max = mPattern.length(); /* текст длинее паттерна не пишется. */
            InputFilter[] filters = { new InputFilter.LengthFilter(max) };
            editor.setFilters(filters);
        }

        /**
         * With pattern "(###) ###", "123" becomes "(123", and "(1234" becomes "(123) 4": ')' and '
         * ' are inserted before the 4. Text that is empty or already matches is returned
         * unchanged.
         */
        StringBuilder getPhoneBuilder(CharSequence s)
        {
            StringBuilder phoneBuilder = new StringBuilder(s);
            if(phoneBuilder.length() <= 0 || isValid(phoneBuilder.toString()))
                return phoneBuilder;
            for (int i = 0; i < phoneBuilder.length() && i < mPattern.length(); i++) {
                char mask = mPattern.charAt(i);
                if (mask != '#' && mask != phoneBuilder.charAt(i)) {
                    phoneBuilder.insert(i, mask);
                }
            }
            return phoneBuilder;
        }

        // TextWatcher methods
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Not implemented
        }

        /**
         * Returns when the text is already formatted, which stops the setText below from
         * re-entering forever; the cursor is then moved to the end. setEditor must have run first.
         */
        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            StringBuilder phoneBuilder = getPhoneBuilder(s);
            if(phoneBuilder.toString().contentEquals(s))
                return;
            EditText mEdit = this.mEdit.get();
            mEdit.setText(phoneBuilder);
            mEdit.setSelection(mEdit.getText().length());
        }

        /**
         * For example "+38 (050) 123" gives "+38050123".
         */
        public static String getPhone(String text)
        {
            // оставляет только '+' и цифры
            return text.replaceAll("[^+\\d]", "");
        }

        public String getPhone()
        {
            return getPhone(mEdit.get().getText().toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(textChangeListener != null)
                textChangeListener.onValueChanged(this);
        }

        /**
         * True when every non-'#' pattern character matches at its position; an empty string is
         * valid.
         */
        private boolean isValid(String s) {
            for(int i = 0; i < s.length(); i++) {
                char mask = mPattern.charAt(i);
                if(mask != '#' && mask != s.charAt(i)) {
                    return false;
                }
            }
            return true;
        }

        public String formatPhone(String phone)
        {
            return getPhoneBuilder(phone).toString();
        }
    }
}
