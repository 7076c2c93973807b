/*
 * Groups the app's event listener interfaces with the containers that dispatch to them. Each small
 * interface carries one kind of change, such as channel, film, radio, font size or parental
 * control. AllListeners holds one container field per kind. Its notify methods read the
 * container's current list and call each listener with the event data, sometimes after computing
 * or storing a value first. The channel and notification containers have their own subclasses with
 * typed notifyListeners methods.
 */
package ua.meltevel.androidtvtenettv;

import androidx.annotation.Nullable;

import tenet.lib.base.Err;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Listeners;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.TvServerMessenger;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.CinemaBroadcast;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmCategory;
import tenet.lib.tv.types.IPTVInterfaces;
import tenet.lib.tv.types.Musician;
import tenet.lib.tv.types.Notif;
import tenet.lib.tv.types.Radio;
import tenet.lib.tv.types.RadioCategory;
import tenet.lib.tv.types.TvCategory;

import ua.meltevel.androidtvtenettv.dialogs.DialogFullScreen;
import ua.meltevel.androidtvtenettv.fragment.VideoPlaybackFragment;

public interface GlobListeners {
    /**
     * Calls each registered listener in list order with the channel and category, either of which
     * may be null.
     */
    class ListenersChannelChange extends Listeners<OnChannelChanged> {
        public void notifyListeners(@Nullable Channel chan, @Nullable TvCategory cat) {
            for (OnChannelChanged ls : getList())
                ls.onChannelChanged(chan, cat);
        }
    }

    class ListenersOpenNotif extends Listeners<OnOpenNotif> {
        public void notifyListeners(Notif notif) {
            for (OnOpenNotif ls : getList())
                ls.onOpenNotif(notif);
        }
        /**
         * True when any registered notification listener is a VideoPlaybackFragment.
         */
        public boolean hasPlayback() {
            for (OnOpenNotif ls : getList())
                if (ls instanceof VideoPlaybackFragment)
                    return true;
            return false;
        }
    }

    /**
     * Receives the newly selected channel and its category; either may be null.
     */
    interface OnChannelChanged {
        void onChannelChanged(@Nullable Channel chan, @Nullable TvCategory cat);
    }

    interface OnOpenNotif {
        void onOpenNotif(@Nullable Notif notif);
    }

    interface OnChannelFavChanged {
        void onChannelFavouriteChanged(Channel ch, boolean on);
    }

    interface OnCinemaNotificationChanged {
        void onCinemaNotificationChanged(boolean on, CinemaBroadcast cb);
    }

    interface OnCurFilmChanged {
        void onCurFilmChanged(Film film, FilmCategory cat);
    }

    interface OnFilmFavChanged {
        void onFilmFavouriteChanged(Film film, boolean on);
    }

    interface OnFontSizeChange {
        void onFontSizeChange(FontSize fontSize);
    }

    interface OnRadioSettingsChange {
        void onRadioVisualSettingsChange();
    }

    interface OnRadioFavChange {
        void onRadioFavChange(Radio rd, boolean on);
    }

    interface OnCurRadioChange {
        void onCurRadioChanged(Radio radio, RadioCategory cat);
    }

    interface OnMusicianChanged {
        void onMusicianChanged(@Nullable Musician musician);
    }

    interface OnParentalControlChanged {
        void onParentalControlChanged(IPTVInterfaces.IParentalControl item, boolean on);
    }

    interface OnSerialItemChanged {
        void onSerialItemChanged(String chan, Film film);
    }

    /**
     * Each container is created along with AllListeners and, except serverMessages, passed through
     * add, whose result is kept in the field; notify methods run every listener on the caller's
     * thread, in list order.
     */
    class AllListeners extends Listeners.ArListeners {
        public ListenersChannelChange channelChange = add(add(new ListenersChannelChange()));
        private ListenersOpenNotif notif = add(new ListenersOpenNotif());
        public ListenersOpenNotif getNotif() {return notif;}
        public ListenersChannelChange getChannelChange() {return channelChange;}

        public Listeners<OnChannelFavChanged> channelFavChange = add(new Listeners<>());
        public Listeners<OnCinemaNotificationChanged> cinemaNotificationChange = add(new Listeners<>());
        public void notifyCinemaNotificationChange(boolean on, CinemaBroadcast cb) {
            for (OnCinemaNotificationChanged ls : cinemaNotificationChange.getList())
                ls.onCinemaNotificationChanged(on, cb);
        }
        public Listeners<OnMusicianChanged> musicianChangedListeners = add(new Listeners<>());
        public Listeners<OnParentalControlChanged> parentalControlListeners = add(new Listeners<>());
        /**
         * The flag passed on is read from the object when this runs, so set its parental-control
         * state before notifying.
         */
        public void notifyParentalControlChange(IPTVInterfaces.IParentalControl obj) {
            for (OnParentalControlChanged ls : parentalControlListeners.getList())
                ls.onParentalControlChanged(obj, obj.isParentalControl());
        }

        public Listeners.ValueListeners<DialogFullScreen>
                                        fullScreenDialogChange = add(new Listeners.ValueListeners<>());
        public void notifyMusicianChanged(@Nullable Musician obj) {
            for (OnMusicianChanged ls : musicianChangedListeners.getList())
                ls.onMusicianChanged(obj);
        }

        public Listeners<OnRadioSettingsChange> radioSettingsChange = add(new Listeners<>());
        public Listeners<OnRadioFavChange> radioFavChange = add(new Listeners<>());
        public Listeners<OnCurRadioChange> radioCurChange = add(new Listeners<>());

        /**
         * Uses filmFavChange, declared further down; instance fields are initialised before any
         * method can run, so the order has no effect.
         */
        public void notifyFilmFavChange(Film rd, boolean on) {
            for (OnFilmFavChanged ls : filmFavChange.getList())
                ls.onFilmFavouriteChanged(rd, on);
        }

        public void notifyRadioFavChange(Radio rd, boolean on) {
            for (OnRadioFavChange ls : radioFavChange.getList())
                ls.onRadioFavChange(rd, on);
        }

        public void notifyCurRadioChange(Radio rd, RadioCategory cat) {
            for (OnCurRadioChange ls : radioCurChange.getList())
                ls.onCurRadioChanged(rd, cat);
        }

        public void notifyRadioSettingsChange() {
            for (OnRadioSettingsChange ls : radioSettingsChange.getList())
                ls.onRadioVisualSettingsChange();
        }

        public Listeners<OnFilmFavChanged> filmFavChange = add(new Listeners<>());
        public Listeners<OnCurFilmChanged> filmChange = add(new Listeners<>());
        public Listeners<OnSerialItemChanged> serialItemChange = add(new Listeners<>());
        public Listeners<OnFontSizeChange> fontSizeChange = add(new Listeners<>());

        /**
         * Logs the new size by name, then notifies.
         */
        public void notifyFontSizeChange(FontSize fontSize) {
            MyLog.log("Change font size:"+fontSize.name());
            for (OnFontSizeChange ls : fontSizeChange.getList())
                ls.onFontSizeChange(fontSize);
        }

        public Listeners.ValueListeners<Boolean> playerShowController = add(new Listeners.ValueListeners<>());

        public void notifySerialItemsChange(String chanId, Film f) {
            // The serial item is stored in the preferences before listeners run, so a listener
            // reading the preferences sees the new value.
            App.prefs().setSerialItem(chanId, f);
            for (OnSerialItemChanged ls : serialItemChange.getList())
                ls.onSerialItemChanged(chanId, f);
        }

        public void notifyChannelFavChange(Channel ch) {
            // The favourite flag is read from IPTV data, so the caller must update the favourites
            // before notifying.
            boolean on = IPTV.getData().isFavouriteChannel(ch);
            for (OnChannelFavChanged ls : channelFavChange.getList())
                ls.onChannelFavouriteChanged(ch, on);
        }

        public void notifyCurFilmChange(Film film, FilmCategory cat) {
            for (OnCurFilmChanged ls : filmChange.getList())
                ls.onCurFilmChanged(film, cat);
        }

        /**
         * These ValueListeners and Runners containers have no notify method in this class; callers
         * notify them through the containers themselves.
         */
        public Listeners.ValueListeners<TvCategory> addCategoryChange = add(new Listeners.ValueListeners<>());
        public Listeners.ValueListeners<String> onSuccessAuth = add(new Listeners.ValueListeners<>());
        public Listeners.ValueListeners<TvCategory> userCategoryChanged = add(new Listeners.ValueListeners<>());
        public Listeners.ValueListeners<TvServerMessenger.Msg> serverMessages = new Listeners.ValueListeners<>();
        public Listeners.ValueListeners<Err> dataLoad = add(new Listeners.ValueListeners<>());
        public Listeners.ValueListeners<String> playerUrlChange = add(new Listeners.ValueListeners<>());
        public Listeners.ValueListeners<Boolean> playerPlayPause = add(new Listeners.ValueListeners<>());
        public Listeners.ValueListeners<Boolean> simplifiedPortalChange = add(new Listeners.ValueListeners<>());
        public Listeners.ValueListeners<Boolean> mainMenuExpand = add(new Listeners.ValueListeners<>());
        public Listeners.ValueListeners<String> filmView = add(new Listeners.ValueListeners<>());
        public Listeners.Runners osdUiChanged = add(new Listeners.Runners());
    }
}
