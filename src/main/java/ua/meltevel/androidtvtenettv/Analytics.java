/*
 * Sends user actions as Firebase Analytics events and writes each event to the app log. Each
 * public method builds its parameters and passes them to sendEvent as alternating key and value
 * strings. Category and search events start with the item's kind, and events for items without a
 * name are dropped without sending anything.
 */
package ua.meltevel.androidtvtenettv;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.tv.types.BaseCategory;
import tenet.lib.tv.types.FilmCategory;
import tenet.lib.tv.types.MusicianCategory;
import tenet.lib.tv.types.Radio;
import tenet.lib.tv.types.RadioCategory;
import tenet.lib.tv.types.SearchType;
import tenet.lib.tv.types.TvCategory;
import tenet.lib.tv.types.UserMessage;

import ua.meltevel.androidtvtenettv.card_items.ICardItem;

public class Analytics
{
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String URL = "url";
    private static final String DATA = "data";

    /**
     * params must come in key and value pairs, because an odd count indexes past the end for the
     * last value. Each pair goes into the Bundle and is appended to the log line as "key=value; ".
     */
    private static void sendEvent(String event, String... params)
    {
        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(App.get());

        StringBuilder sb = new StringBuilder();
        Bundle b = null;
        if(params != null)
        {
            b = new Bundle();
            for(int i = 0; i < params.length; i+= 2) {
                sb.append(params[i]).append('=').append(params[i + 1]).append("; ");
                b.putString(params[i], params[i + 1]);
            }
        }
        fa.logEvent(event, b);
        MyLog.log("Analytics event: " + event + "  " + sb.toString());
    }

    public static void eventSelectCategory(BaseCategory bc)
    {
        String cn = bc.getClass().getSimpleName();
        StringBuilder sb = new StringBuilder();
        if(bc instanceof TvCategory) {
            sb.append("TV");
        } else
        if (bc instanceof RadioCategory) {
            sb.append("Radio");
        } else if(bc instanceof FilmCategory) {
            sb.append("Film");
        } else if(bc instanceof MusicianCategory) {
            sb.append("Karaoke");
        }
        // Categories of any other type send no event; their class name goes to a toast, which
        // shows only in debug builds.
        if(sb.length() < 1) {
            App.toast("Bad analitycs event for " + cn);
            return;
        }
        // For example, a TvCategory named Sport sends data "TV Sport".
        sb.append(' ').append(bc.getName().toString());
        sendEvent("SELECT_CATEGORY", "data", sb.toString());
    }

    public static void eventRadio(Radio radio)
    {
        sendEvent("RADIO_OPEN", NAME, radio.name.toString(), ID, radio.id);
    }

    public static void eventError(Interfaces.IdNamed menu, String error)
    {
        if(menu == null || menu.getName() == null)
            return;
        sendEvent("ERROR", "data", error + " " + menu.getClass().getSimpleName() + " " + menu.getName());
    }

    public static void eventMainScreenFragment(MainScreenItem menu, boolean start)
    {
        // When start is true, the screen item's text gets a "started " prefix.
        String pr = (start) ? ("started ") : ("");
        sendEvent("MAIN_SCREEN", "data", pr + menu.getText());
    }

    public static void eventOpenMedia(Interfaces.IdNamed item)
    {
        if(item == null || item.getName() == null)
            return;
        String cn = item.getClass().getSimpleName();
        String s = cn + ": " + item.getName().toString();
        // Sends data as the simple class name and name as "ClassName: item name".
        sendEvent("OPEN_MEDIA", "data", cn, NAME, s);
    }

    public static void eventStartSearch(SearchType st)
    {
        sendEvent("START_SEARCH", "data", st.name());
    }

    public enum Search{
        APP_SEARCH,
        GLOBAL_SEARCH,
        DESKTOP_ITEM
    }

    /**
     * Returns its argument unchanged so a caller can wrap the clicked item inline; data holds the
     * item class, the search source and, if given, the search type.
     */
    public static <T extends ICardItem> T eventSearchItemClicked(T item, Search scType, SearchType type)
    {
        if(item == null || item.getName() == null)
            return item;
        StringBuilder sb = new StringBuilder();
        sb.append(item.getClass().getSimpleName()).append(' ').append(scType.name());
        if(type != null)
            sb.append(' ').append(type.name());
        String s = item.getClass().getSimpleName() + " " + item.getName().toString();
        sendEvent("SEARCH_CLICKED", "data", sb.toString(), NAME, s);
        return item;
    }

    public static void eventSendUserMessage(UserMessage.Msg msg, String text)
    {
        // The data value joins the message type, the message and the user's text with spaces.
        sendEvent("USER_MESSAGE", "data", msg.type.name() + " " + msg.msg + " " + text);
    }
}
