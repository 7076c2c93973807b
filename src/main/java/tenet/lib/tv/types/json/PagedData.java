/*
 * Base for paged lists: subclasses build the items, while the total arrives as a string.
 * getTotalCount returns 0 when that string is empty.
 */
package tenet.lib.tv.types.json;

import android.text.TextUtils;

import java.util.List;

import tenet.lib.base.Interfaces;

public abstract class PagedData<TYPE extends Interfaces.IdNamed> {
    private String total;

    public abstract List<TYPE> getItems();

    public String getTotal() {
        return total;
    }

    public int getTotalCount() {
        return TextUtils.isEmpty(total) ? 0 : Integer.decode(total);
    }

    public void setTotal(String total) {
        this.total = total;
    }
}
