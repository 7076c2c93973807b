/*
 * Lays out an optional header above a vertical MenuView that fills the remaining height, binds
 * each item's name into a text row, and turns edge key presses into page requests for subclasses.
 * Subclasses provide the header and the click handling, and may add paging through
 * onNextPreviousPage and onAnimatedPage. getAnim builds a two-step horizontal slide whose second
 * step calls onAnimatedPage.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import androidx.leanback.widget.MyBaseGridView;

import java.util.List;

import tenet.lib.base.Anim;
import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.Utils;

import ua.meltevel.androidtvtenettv.R;

public abstract class BaseVertMenu<TYPE extends Interfaces.IdNamed, HEADER extends View> extends LinearLayout implements MenuItemBinder<TYPE> {

    HEADER mHeader;

    protected MenuView mMenu;

    public BaseVertMenu(Context context) {
        this(context, null);
    }

    public BaseVertMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);

        // createHeader runs inside this superclass constructor, before the subclass's field
        // initializers and constructor body, so it cannot rely on them. Returning null leaves the
        // view with no header.
        mHeader = createHeader();

        if (mHeader != null) {
            addView(mHeader);
        }

        mMenu = new MenuView(context).setVertical().sendUpdateOnFocusChange(false);
        mMenu.setItemBinder(this);
        mMenu.setOnMenuItemSelected((item, v) -> onMenuItemClick(item));

        // Height 0 with weight 1 makes the menu take whatever height the header leaves;
        // setContentCentered undoes this.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        lp.weight = 1;
        addView(mMenu, lp);

        setBackgroundColor(Color.BLACK);

        getMenu().setFocusDrawer(new MyBaseGridView.ColorFocusDrawer(Color.WHITE, 0, 2, 0));
        getMenu().setForceCentered(true);
    }

    public MenuView getMenu() {
        return mMenu;
    }

    protected abstract void onMenuItemClick(Interfaces.IdNamed item);

    @Override
    public void onBindMenuItem(TYPE item, MenuViewHolder holder, MenuView menu) {
        holder.title.setText(item.getName());
    }

    @Override
    public MenuViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new MenuViewHolder(parent, R.layout.vert_menu_text);
    }

    public void setContentCentered() {
        // Changes the existing params object in place, switching the menu to its own content
        // height and centering it vertically in this layout.
        LayoutParams lp = (LayoutParams) mMenu.getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        lp.weight = 0;

        setGravity(Gravity.CENTER_VERTICAL);
    }

    protected abstract HEADER createHeader();

    public HEADER getHeader() {
        return mHeader;
    }

    public void setItems(List<TYPE> items, TYPE focused) {
        mMenu.setItems(items, focused, MenuView.Focus.FORCE, true);
    }

    protected boolean onNextPreviousPage(boolean next, boolean horzKeys) {
        return false;
    }

    protected void onAnimatedPage() {
    }

    protected Anim.MultiAnim getAnim(boolean next) {
        Anim.AnimList anim;

        if (next) {
            // For next, the outgoing step runs from 0 to -1 and the incoming step from 1 to 0.
            // Previous uses the mirrored signs.
            anim = new DayChangeAnim(Anim.CREATOR.transHorzRel(0, -1), Anim.CREATOR.transHorzRel(1, 0));
        } else {
            anim = new DayChangeAnim(Anim.CREATOR.transHorzRel(0, 1), Anim.CREATOR.transHorzRel(-1, 0));
        }

        anim.setRepeat(false).duration(150);

        return anim;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consume = false;

        if (Utils.isKeyLeft(event) || Utils.isKeyRight(event)) {
            // Left and right are consumed only if the subclass handles them. The base
            // onNextPreviousPage returns false, so by default they pass through.
            consume = onNextPreviousPage(Utils.isKeyRight(event), true);
        } else {
            int pos = mMenu.getFocusedPosition();

            // Up at position 0 or below and down on the last item are always consumed and request
            // a page change, whatever onNextPreviousPage returns. Repeated events from holding a
            // key fall through to super, so holding a key does not page.
            if (Utils.isKeyUp(event) && pos <= 0 && event.getRepeatCount() == 0) {
                consume = true;
                onNextPreviousPage(false, false);
            } else if (Utils.isKeyDown(event) && pos == mMenu.getItemsCount() - 1 && event.getRepeatCount() == 0) {
                consume = true;
                onNextPreviousPage(true, false);
            }
        }

        if (consume) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    private class DayChangeAnim extends Anim.AnimList {

        DayChangeAnim(Animation... list) {
            super(list);
        }

        @Override
        protected Animation getNextAnimation(Animation animation) {
            animation = super.getNextAnimation(animation);
            // Index 1 is the second animation passed to the constructor. onAnimatedPage therefore
            // runs as the list moves to it, between the two slides.
            if (getAnimIndex(animation) == 1) {
                onAnimatedPage();
            }

            return animation;
        }
    }
}
