/*
 * Pairs an item found by a search with its result type, and passes name, id, description and image
 * URL through to that item. The channel is taken from the item itself or from a notification's
 * channel. A channel without an ip is swapped for the full one from the loaded IPTV data when that
 * data has it.
 */
package tenet.lib.tv.types;

import android.text.TextUtils;

import tenet.lib.base.Interfaces;
import tenet.lib.tv.IPTV;

/**
 * Search result
 */
public class SearchResult implements Interfaces.IdNamed, Interfaces.Descripted {
    public Type type;
    public Interfaces.IdNamed item;

    /**
     * The three BROADCAST_ kinds are the ones isBroadcast accepts, which makes the image lookup
     * use the channel instead of the item.
     */
    public enum Type {
        FILM, CHANNEL, BROADCAST_REC, BROADCAST_NOW, BROADCAST_FUTURE,
        MUSICIAN, SONG;

        public boolean isBroadcast(){
            return this == BROADCAST_FUTURE || this == BROADCAST_NOW || this == BROADCAST_REC;
        }
    }

    public SearchResult(Type type, Interfaces.IdNamed item) {
        set(type, item);
    }

    public SearchResult set(Type type, Interfaces.IdNamed item) {
        this.type = type;
        this.item = item;
        return this;
    }

    @Override
    public CharSequence getName() {
        // Placeholder name when no item is wrapped; getId returns an empty string in that case.
        return item == null ? "<EMPTY>" : item.getName();
    }

    @Override
    public String toString() {
        return type.toString() + " " + getName().toString();
    }

    private Channel getInternalChannel(){
        if (item instanceof Channel) return (Channel) item;
        else if (item instanceof Notif) return ((Notif) item).getChannel();
        return null;
    }

    public Notif getNotif(){
        return item instanceof Notif ? (Notif) item : null;
    }

    public Film getFilm(){
        // Casts by type rather than by instanceof, so a FILM result must wrap a Film.
        return type == Type.FILM ? (Film) item : null;
    }

    public Channel getChannel(){
        final Channel channel = getInternalChannel();
        if (channel == null) return null;
        // An empty ip marks a partial channel. The lookup by channelId runs only then, and only
        // when IPTV data exists; if nothing is found, the partial channel is returned.
        final Channel fullChannel = TextUtils.isEmpty(channel.ip)
                && IPTV.getData() != null
                ? IPTV.getData().getChannelById(channel.channelId) : null;
        return fullChannel != null ? fullChannel : channel;
    }

    @Override
    public String getId() {
        return item != null ? item.getId() : "";
    }

    public String getImageUrl(){
        if (type.isBroadcast()) return IPTV.getItemImageUrl(getChannel());
        return IPTV.getItemImageUrl(item);
    }

    @Override
    public CharSequence getDescription(){
        return item instanceof Interfaces.Descripted ? ((Interfaces.Descripted) item).getDescription() : null;
    }
}
