/*
 * Contract that every card implements: an id, a name and a description from the library
 * interfaces, plus an image URL and a click handler, all Serializable. Optional capability
 * interfaces expose an info text, a channel and a lock state. Util encodes drawable ids as
 * "res:<id>" strings so that local resources can go through the image URL field.
 */
package ua.meltevel.androidtvtenettv.card_items;

import android.app.Activity;

import java.io.Serializable;

import tenet.lib.base.Interfaces;
import tenet.lib.tv.types.Channel;

public interface ICardItem extends Serializable, Interfaces.IdNamed, Interfaces.Descripted {

    interface ICardItemWithInfo extends ICardItem, InfoGetter {}

    interface InfoGetter {
        CharSequence getInfo();
    }

    interface ChannelGetter {
        Channel getChannel();
    }

    interface LockedGetter {
        boolean isLocked();
    }

    String RES = "res:";

    class Util {

        public static int getImageResource(String url) {
            // For example, "res:123" gives 123. A null URL or one without the prefix gives 0, and
            // a non-numeric suffix throws NumberFormatException.
            return (url != null && url.startsWith(RES)) ? Integer.valueOf(url.substring(RES.length())) : 0;
        }

        public static String createImageUrl(int resourceId) {
            return RES + resourceId;
        }
    }

    String getImageUrl();

    void onClick(Activity activity);
}
