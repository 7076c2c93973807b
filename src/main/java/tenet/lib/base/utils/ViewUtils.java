/*
 * Static helpers for Android view trees, RecyclerView refreshes, layout width, detaching views,
 * the soft keyboard and IME locale hints. Tree walks are recursive and depth-first: the class
 * lookup scans children in order, while the leaf visit and the focus search scan from the last
 * child back. A Listeners.OnValueChanged callback receives each visited leaf, and SetFocusable is
 * one such callback. No state is shared between calls.
 */
package tenet.lib.base.utils;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import tenet.lib.base.MyLog;

public class ViewUtils {

    /**
     * Callback for recurseViews that sets focusable and focusable-in-touch-mode to the same flag,
     * so a whole subtree can be locked or unlocked in one pass.
     */
    public static class SetFocusable implements Listeners.OnValueChanged<View>
    {
        boolean setFocusable;

        public SetFocusable(boolean setFocusable) {
            this.setFocusable = setFocusable;
        }

        @Override
        public void onValueChanged(View view) {
            view.setFocusable(setFocusable);
            view.setFocusableInTouchMode(setFocusable);
        }
    }



    public static <T extends View> T findViewByClass(View view, Class<T> clazz)
    {
        return ViewUtils.findViewByClass(view,clazz,false);
    }

    /**
     * Pre-order search: the view itself is tested before its children, and the first match found
     * is returned. Without allowSubclass the class must match exactly, so an instance of a
     * subclass of clazz is skipped. A null view, or no match, gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewByClass(View view, Class<T> clazz, boolean allowSubclass)
    {
        if (view == null)
            return null;
        if( view.getClass() == clazz || (allowSubclass && clazz.isInstance(view)) )
            return (T)view;

        if(!(view instanceof ViewGroup))
            return null;

        ViewGroup ll = (ViewGroup)view;
        for(int i=0,len=ll.getChildCount();i<len; i++)
        {
            View child = ll.getChildAt(i);

            T found = findViewByClass(child, clazz, allowSubclass);
            if(found != null)
                return found;
        }
        return null;
    }
    
    public static void updateVisibleItems(final LinearLayoutManager llm, final RecyclerView.Adapter adapter)
    {
        int firstVis = llm.findFirstVisibleItemPosition();
        int lastVis = llm.findLastVisibleItemPosition();

        int visCount = lastVis-firstVis + 1;
        // When no item is visible, both positions are -1, so visCount is 1, but the firstVis check
        // stops the call.
        if( firstVis < 0 || visCount == 0 )
            return;

        adapter.notifyItemRangeChanged(firstVis, visCount);
    }

    public static void setLPWidth(View view, int width) 
    {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if( lp == null )
            return;
        lp.width = width;
        view.setLayoutParams(lp);
    }

    /**
     * The listener is called only on leaves, that is, views that are not ViewGroups. Groups
     * themselves are never passed to it, and children are visited from last to first.
     */
    public static void recurseViews(View v, Listeners.OnValueChanged<View> listener )
    {
        if(v instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup)v;
            for(int i=group.getChildCount()-1; i>=0; i--)
            {
                View vChild = group.getChildAt(i);
                recurseViews(vChild, listener);
            }
        }
        else
            listener.onValueChanged(v);
    }

    public static void updateVisibleItems(RecyclerView rv )
    {
        RecyclerView.LayoutManager lm = rv.getLayoutManager();
        RecyclerView.Adapter<?> adapter = rv.getAdapter();
        if (adapter == null)
            return;

        // These defaults stay when the layout manager is not a LinearLayoutManager or is null.
        // That gives firstVis 0 and visCount 1, so only item 0 is notified.
        int firstVis = 0;
        int lastVis = 0;
        if( lm instanceof  LinearLayoutManager)
        {
            LinearLayoutManager llm = (LinearLayoutManager)lm;
            firstVis = llm.findFirstVisibleItemPosition();
            lastVis = llm.findLastVisibleItemPosition();
        }

        int visCount = lastVis-firstVis + 1;
        if( firstVis < 0 || visCount <= 0 )
            return;

        adapter.notifyItemRangeChanged(firstVis, visCount);
    }

    /**
     * Returns false when the parent is not a ViewGroup, for example when the view has no parent.
     */
    public static boolean removeFromParent(final View view) 
    {
        final ViewParent parent = view.getParent();
        if( parent instanceof ViewGroup )
        {
            ((ViewGroup)parent).removeView(view);
            return true;
        }

        return false;
    }

    
    public static void showSoftKeyboard(View view)
    {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(View view)
    {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // A view without a window token is not attached to a window, so there is nothing to hide
        // it from.
        if(view.getWindowToken() != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Scans children from last to first and tests each child before descending into it. vg itself
     * is never tested, and null is returned when no descendant has focus.
     */
    public static View getCurFocus(ViewGroup vg)
    {
        for(int i=vg.getChildCount()-1; i>=0; i--)
        {
            View child = vg.getChildAt(i);
            if( child.isFocused())
                return child;
            if( child instanceof ViewGroup )
            {
                View ret = getCurFocus((ViewGroup)child);
                if( ret != null)
                    return ret;
            }
        }

        return null;
    }

    /**
     * Hints the keyboard to prefer the given language for this EditText.
     * Only available from API 24; does nothing on older versions.
     *
     * @param edt the text field to configure
     * @param language language code used to build the hint locale
     */
    public static void trySetEditTextPreferredLanguage(EditText edt, String language)
    {
        // setImeHintLocales and LocaleList need API 24 (N), so on older versions the method
        // returns before touching them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return;

        // Any Throwable, including one from building the locale, is only logged, so a bad language
        // code never reaches the caller.
        try
        {
            MyLog.d("EditText", "Apply preferred locale: " + language );
            Locale locale = new Locale(language);
            edt.setImeHintLocales(new LocaleList(locale));
        }
        catch (Throwable e)
        {
            MyLog.err(e);
        }
    }

}
