/*
 * An ordered, mutable list of id-named items that the category lets callers look up, step through,
 * test and remove. Every lookup goes through getItemIndex, which scans the list by id, and
 * navigation, membership and removal all build on that index. IMPL is the concrete subclass, so
 * the adders and createList return the subclass type for chaining.
 */
package tenet.lib.tv.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tenet.lib.base.Interfaces;
import tenet.lib.base.types.BaseIdNamed;
import tenet.lib.base.utils.Utils;

public abstract class BaseCategory <ITEM extends Interfaces.IdNamed, IMPL extends BaseCategory<ITEM, IMPL>>
		extends BaseIdNamed<IMPL> implements Interfaces.IdNamed, Serializable {

	public List<ITEM> items = new ArrayList<>();

	/**
	 * The current item is located by id. A negative index from Utils.getNextPreviousIndex means
	 * there is no neighbour, and the method then returns null.
	 */
	public ITEM getNextPreviousItem(final boolean next, final ITEM current, final boolean cycle)
	{
		final int curIndex = getItemIndex(current);
		final int nextIndex = Utils.getNextPreviousIndex(next, curIndex, items.size(), cycle);
		
		if(nextIndex < 0)
			return null;
		
		final ITEM nextItem = items.get(nextIndex);		
		return nextItem;
	}

	public IMPL addItems(List<ITEM> list) {
		items.addAll(list);
		return (IMPL)getThis();
	}
	public IMPL addItems(ITEM... channels) {
		Collections.addAll(items, channels);
		return (IMPL)getThis();
	}

	/**
	 * Defaults to cycling through the list.
	 */
	public ITEM getNextPreviousItem(final boolean next, final ITEM current)
	{
		return getNextPreviousItem(next, current, true);
	}
	
	public int getItemIndex(final ITEM broadcast)
	{
		return getItemIndex(broadcast.getId());
	}

	/**
	 * This is a linear scan, and with duplicate ids the first match wins. It returns -1 when the
	 * id is absent, and id must be non-null.
	 */
	public int getItemIndex(final String id)
	{
		for(int i = 0; i < items.size(); ++ i) {
			if(id.equals(items.get(i).getId()))
				return i;
		}
		
		return -1;
	}

	public ITEM getItemById(final String id)
	{
		final int idx = getItemIndex(id);
		return idx < 0 ? null : items.get(idx);
	}

	public List<ITEM> getItems()
	{
		return items;
	}
	
	/**
	 * A null list counts as empty because the items field is public and can be reassigned.
	 */
	public boolean isEmpty() {
		return items == null || items.isEmpty();
	}
	
	/**
	 * The receiver's id must be non-null.
	 */
	public boolean isSameId(final BaseCategory that) {
		return that != null && getId().equals(that.getId());
	}

	public abstract boolean isFavourite();

	public List<IMPL> createList() {
		final ArrayList<IMPL> list = new ArrayList<>();
		list.add((IMPL)getThis());
		return list;
	}

	public boolean has(final ITEM named) {
		return getItemIndex(named) >= 0;
	}

	public boolean has(final String id) {
		return getItemIndex(id) >= 0;
	}

	/**
	 * Removes only the first entry with this id.
	 */
	public boolean remove(String id) {
		int idx = getItemIndex(id);
		if(idx < 0) return false;
		items.remove(idx);
		return true;
	}
}
