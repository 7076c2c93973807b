/*
 * Builds right-menu choices for the film search field and the film sort order. Each action id is
 * the enum ordinal, so a click maps straight back to its enum value. The static helpers let any
 * RightMenuDlg reuse the order entries and their labels.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;

import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.FilmsSearchWhere;
import tenet.lib.tv.types.PageOrder;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;

public class FilmsOrderDialog extends RightMenuDlg {

    public FilmsOrderDialog(Context context) {
        super(context);
    }

    public FilmsOrderDialog setFilmsSearchWhere() {
        setTitle(R.string.search_where_title);
        setMessage(R.string.search_where_message);
        FilmsSearchWhere where = App.prefs().getFilmsSearchWhere();
        // The counter equals the row position, because each enum value adds exactly one row in
        // values() order.
        int currentPos = 0;
        int action = 0;
        for (FilmsSearchWhere action1 : FilmsSearchWhere.values()) {
            if (where == action1)
                currentPos = action;
            addAction(getFilmsWhereString(action1), action1.ordinal());
            action ++;
        }
        selectPosition(currentPos);
        return this;
    }

    /**
     * Returns a string resource id, or 0 for any value without a label.
     */
    public static int getFilmsWhereString(FilmsSearchWhere where) {
        switch (where) {
            case ALL_FIELDS: return R.string.search_where_all;
            case NAME: return R.string.search_where_name;
            case ACTOR: return R.string.search_where_actor;
            case REGISER: return R.string.search_where_regiser;
            case COUNTRY: return R.string.search_where_country;
            case YEAR: return R.string.search_where_year;
            default: return 0;
        }
    }

    /**
     * true gives "1900 — Y" and false gives "Y — 1900", where Y is the current calendar year.
     */
    private static String getYearsRange(boolean fromTo) {
        int currYear = new GregorianCalendar().get(Calendar.YEAR);
        return "" + (fromTo ? 1900 : currYear) + " — " + (!fromTo ? 1900 : currYear);
    }

    public static String getFilmsOrderString(PageOrder order) {
        switch (order) {
            case NAME: return App.str(R.string.order_name);
            case NAME_DESC: return App.str(R.string.order_name_desc);
            case RATING: return App.str(R.string.order_rating_desc);
            case RATING_DESC: return App.str(R.string.order_rating_desc);
            // Year labels append the range in the sort direction: ascending runs from 1900,
            // descending runs from the current year.
            case YEAR: return App.str(R.string.order_year) + ", " + getYearsRange(true);
            case YEAR_DESC: return App.str(R.string.order_year) + ", " + getYearsRange(false);
            default: return App.str(R.string.order_date_desc);
        }
    }

    private static void addFilmOrder(PageOrder order, RightMenuDlg dlg) {
        dlg.addAction(getFilmsOrderString(order), order.ordinal());
    }

    /**
     * Adds six entries in this fixed order. The saved order is selected by ordinal, matching the
     * ids given by addFilmOrder.
     */
    public static RightMenuDlg addFilmsOrders(RightMenuDlg dlg, boolean setSelected) {
        addFilmOrder(PageOrder.DATE_ADD_DESC, dlg);
        addFilmOrder(PageOrder.YEAR, dlg);
        addFilmOrder(PageOrder.YEAR_DESC, dlg);
        addFilmOrder(PageOrder.NAME, dlg);
        addFilmOrder(PageOrder.NAME_DESC, dlg);
        addFilmOrder(PageOrder.RATING_DESC, dlg);
        if (setSelected)
            dlg.selectId(IPTV.getData().getFilmsOrder().ordinal());
        return dlg;
    }

    public RightMenuDlg setFilmsOrder() {
        setTitle(R.string.film_order).setMessage(R.string.film_order_message);
        return addFilmsOrders(this, true);
    }
}
