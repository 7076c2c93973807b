/*
 * Keeps an ordered list of listeners, each paired with a tag, and lets them be registered, removed
 * and iterated for notification. An owner such as a view or a lifecycle is wrapped in a
 * ListTaggedListeners, which registers listeners under the owner as tag and remembers which lists
 * it touched, so one unregister call removes the owner from all of them. The view and lifecycle
 * variants call that unregister themselves on detach or destroy. Runners and ValueListeners are
 * ready-made lists that call each registered listener in order.
 */
package tenet.lib.base.utils;

import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Listeners<LISTENER> implements Iterable<LISTENER> {
    protected List<ListEntry<LISTENER>> mList = new ArrayList<>();

    public static ViewAttachListeners createViewListeners(View v){
        return new ViewAttachListeners(v);
    }
    public static LifecycleListeners createLifecycleListeners(LifecycleOwner o){
        return new LifecycleListeners(o);
    }
    public static class ViewAttachListeners extends ListTaggedListeners<View> implements View.OnAttachStateChangeListener {
        public ViewAttachListeners(View tag) {
            super(tag);
            // Hooks the view so that detaching it from its window clears every registration made
            // through this object.
            tag.addOnAttachStateChangeListener(this);
        }
        public void onViewAttachedToWindow(View v) {
        }
        public void onViewDetachedFromWindow(View v) {
            unregister();
            v.removeOnAttachStateChangeListener(this);
            // Cleared only after unregister, which still needs the tag to find the entries.
            mTag = null;
        }
    }
    public static class LifecycleListeners extends ListTaggedListeners<LifecycleOwner> implements LifecycleObserver {
        public LifecycleListeners(LifecycleOwner o) {
            super(o);
            tag().getLifecycle().addObserver(this);
        }
        /**
         * ON_ANY with an (owner, event) parameter pair delivers every event, but only ON_DESTROY
         * is acted on.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
        public void onStateChanged(LifecycleOwner owner, Lifecycle.Event e){
            if (e == Lifecycle.Event.ON_DESTROY){
                unregister();
                tag().getLifecycle().removeObserver(this);
                mTag=null;
            }
        }
    }

    private static class ListEntry<LISTENER>{
        Object tag;
        LISTENER listener;
        ListEntry(LISTENER listener, Object tag){
            this.listener=listener;
            this.tag=tag;
        }
    }

    /**
     * Extends ArrayList to remember each Listeners it registered into, and the same list is added
     * again on each register call.
     */
    public static class ListTaggedListeners<TAG> extends ArrayList<Listeners<?>> {
        protected TAG mTag;

        public ListTaggedListeners(TAG tag) {
            mTag = tag;
        }

        public final TAG tag(){
            return mTag;
        }
        public <LISTENER> ListTaggedListeners<TAG> register(Listeners<LISTENER> listeners, LISTENER listener) {
            listeners.registerTag(mTag, listener);
            add(listeners);
            return this;
        }

        public ListTaggedListeners<TAG> unregister() {
            for (Listeners<?> list : this) {
                list.unregisterTag(mTag);
            }
            clear();
            return this;
        }
    }

    /**
     * Groups lists so that one unregisterTag call removes a tag from each of them.
     */
    public static class ArListeners {
        ArrayList<Listeners<?>> listeners=new ArrayList<Listeners<?>>();
        public <T, L extends Listeners<T>> L add(L l) {
            listeners.add(l);
            return l;
        }

        public void unregisterTag(Object tag) {
            for (Listeners<?> l : listeners) {
                l.unregisterTag(tag);
            }
        }
    }

    public boolean isEmpty(){ return mList.isEmpty(); }
    public int size(){ return mList.size(); }

    public void registerTag(Object tag, LISTENER t) {
        // A null tag or listener, or a tag already present, is ignored, so a tag holds at most one
        // entry per list; the change hook still runs.
        if (tag != null && t != null && getPos(tag, false) < 0) {
            mList.add(new ListEntry<>(t, tag));
        }
        onRegisterChange(true);
    }
    public void unregisterAll(){
        mList.clear();
    }
    public void unregisterTag(Object tag) {
        int pos = getPos(tag, false);
        if (pos >= 0) {
            mList.remove(pos);
        }
        onRegisterChange(false);
    }

    /**
     * Searches from the newest entry and compares with ==, matching the listener when l is true
     * and the tag otherwise; returns -1 when nothing matches.
     */
    private int getPos(Object tag, boolean l) {
        for (int i = mList.size() - 1; i >= 0; i--) {
            ListEntry<LISTENER> entry = mList.get(i);
            if (l && entry.listener == tag || !l && entry.tag == tag) {
                return i;
            }
        }
        return -1;
    }
    public void registerListener(LISTENER l) {
        if (l != null && getPos(l, true) < 0) {
            // A listener registered without a tag gets its list position at insertion as its tag.
            mList.add(new ListEntry<>(l, mList.size()));
        }
        onRegisterChange(true);
    }
    public void unregisterListener(LISTENER l) {
        int pos = getPos(l, true);
        if (pos >= 0) {
            mList.remove(pos);
        }
        onRegisterChange(false);
    }

    @Override
    public Iterator<LISTENER> iterator() {
        // Reads the live list by index rather than a copy, visiting listeners in registration
        // order.
        return new Iterator<LISTENER>(){
            int mPos=0;
            @Override
            public boolean hasNext(){
                return mPos<mList.size();
            }
            @Override
            public LISTENER next(){
                return mList.get(mPos++).listener;
            }
        };
    }
    public Iterable<LISTENER> getList() {
        return this;
    }

    /**
     * Hook for subclasses, called after every register or unregister attempt, with true for a
     * register.
     */
    protected void onRegisterChange(boolean add){}

    public static class Runners extends Listeners<Runnable>{
        public void notifyRun(){
            for (Runnable l : getList()) {
                l.run();
            }
        }
    }

    public interface OnValueChanged<VALUE>{
        void onValueChanged(VALUE t);
    }
    public static class ValueListeners<VALUE> extends Listeners<OnValueChanged<VALUE>>{
        public void notifyChange(VALUE t){
            for (OnValueChanged<VALUE> l : getList()) {
                l.onValueChanged(t);
            }
        }
    }

}
