/*
 * Groups the radio settings cards: the logo and clock cards cycle through the Show enum, and the
 * visualisation card cycles through VisType. Each click reads the current preference, steps
 * forward with Utils.getNextPreviousIndex, stores the new value in App.prefs and then calls
 * notifyRadioSettingsChange so listeners can react. Descriptions read the same preferences, so a
 * card shows the value its next click will advance from.
 */
package ua.meltevel.androidtvtenettv.card_items;

import android.app.Activity;

import java.util.Arrays;

import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.Utils;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;

public interface RadioItems {
    /**
     * Display mode for radio overlays; the order of the constants is the cycle order, because the
     * settings cards step by ordinal.
     */
    enum Show {
        ANIMATED,
        STATIC,
        DISABLED;

        public int getStrId()
        {
            switch (this)
            {
                case ANIMATED:
                    return R.string.item_animated;
                case STATIC:
                    return R.string.item_static;
                // DISABLED falls here.
                default:
                    return R.string.item_disabled;
            }
        }

        public boolean isVisible()
        {
            // Only DISABLED hides the element; ANIMATED and STATIC both count as visible.
            return this != DISABLED;
        }
    }

    class SetRadioLogo extends SettingItems.BaseSettingsItem implements ICardItem
    {
        @Override
        public CharSequence getName() {
            return App.str(R.string.radio_logo);
        }

        @Override
        public CharSequence getDescription() {
            return App.str(App.prefs().showRadioLogo().getStrId());
        }

        @Override
        public void onClick(Activity activity) {
            // Steps forward from the current ordinal across the three Show values.
            int index = Utils.getNextPreviousIndex(true, App.prefs().showRadioLogo().ordinal(), Show.values().length);
            App.prefs().setShowRadioLogo(Show.values()[index]);
            App.listeners().notifyRadioSettingsChange();
        }

        @Override
        public String getImageUrl() {
            return null;
        }
    }


    class SetRadioVisualisation extends SettingItems.BaseSettingsItem implements ICardItem
    {
        @Override
        public CharSequence getName() {
            return App.str(R.string.radio_visualisation_type);
        }

        @Override
        public CharSequence getDescription() {
            return App.prefs().getRadioVisType().getName();
        }

        @Override
        public void onClick(Activity activity) {
            VisType visType = App.prefs().getRadioVisType();
            // indexById finds the position by string id; ids run 0 to 6 in declaration order, so
            // BAR_GRAPH with id "4" gives position 4, the same as its ordinal.
            int index = Utils.getNextPreviousIndex(true,
                    Utils.indexById(visType.getId(), Arrays.asList(VisType.values())),
                    VisType.values().length);
            App.prefs().setRadioVisType(VisType.values()[index]);
            App.listeners().notifyRadioSettingsChange();
        }

        @Override
        public String getImageUrl() {
            return null;
        }
    }

    class SetRadioClock extends SettingItems.BaseSettingsItem implements ICardItem
    {
        @Override
        public CharSequence getName() {
            return App.str(R.string.clock);
        }

        @Override
        public CharSequence getDescription() {
            return App.str(App.prefs().showRadioClock().getStrId());
        }

        @Override
        public void onClick(Activity activity) {
            // Same ordinal stepping as the logo card, stored in the clock preference.
            int index = Utils.getNextPreviousIndex(true, App.prefs().showRadioClock().ordinal(), Show.values().length);
            App.prefs().setShowRadioClock(Show.values()[index]);
            App.listeners().notifyRadioSettingsChange();
        }

        @Override
        public String getImageUrl() {
            return null;
        }
    }

    /**
     * Each constant pairs a numeric id, kept as a string for the IdNamed lookup, with the resource
     * id of its label.
     */
    enum  VisType implements Interfaces.IdNamed
    {
        NONE(0, R.string.no),
        LINES(1, R.string.radio_vis_lines),
        CIRCLE(2, R.string.radio_vis_circle),
        CIRCLE_BAR(3, R.string.circle_bar),
        BAR_GRAPH(4, R.string.graph_bar),
        CIRCLE_AND_CIRCLE_BAR(5, R.string.circle_bar_lines),
        BAR_GRAPH_AND_CIRCLE_BAR(6, R.string.radio_bar_graph_and_circle);

        String id;
        int strId;

        VisType(int id, int strId) {
            // Ids are stored as text, so lookups compare strings such as "3" rather than ints.
            this.id = String.valueOf(id);
            this.strId = strId;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public CharSequence getName() {
            return App.str(strId);
        }
    }
}
