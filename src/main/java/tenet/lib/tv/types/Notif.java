/*
 * Wraps a broadcast together with the channel or cinema it belongs to. Type "k" marks a cinema;
 * setChannel sets type "p", so setType("k") must come after setChannel for a cinema. Lookups go
 * through IPTV data, and for channels only, when that data is absent, a Channel is built from the
 * stored id and name.
 */
package tenet.lib.tv.types;

import android.text.TextUtils;

import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;

/**
 * #####################################################################################
 * class Notif
 */
public class Notif implements Interfaces.IdNamed, Interfaces.Descripted {

    public Broadcast    broadcast;
    public String       channelId;
    public String       channelName;
    private String      type;

    public Notif(Broadcast bcast) {
        broadcast = bcast;
    }

    public Notif setChannel(Channel channel) {
        return setChannel(channel.channelId, channel.name);
    }
    public Notif setType(String channelType) {
        type = channelType;
        return this;
    }

    public boolean isCinema() {
        return "k".equals(type);
    }

    public Notif setChannel(String cid, String name) {
        // Overwrites any type set earlier.
        this.setType("p");
        channelId = cid;
        channelName = name;
        return this;
    }

    public Cinema getCinema(){
        if (!isCinema()) return null;
        if (IPTV.getData() != null) {
            return Utils.itemById(channelId, IPTV.getData().getCinemas());
        }
        return null;
    }

    public boolean hasChannel() {
        return getChannel() != null;
    }

    public Channel getChannel(){
        // A cinema notification never yields a channel, even if channelId is set.
        if (channelId == null || isCinema()) return null;
        if (IPTV.getData() != null) {
            return IPTV.getData().getChannelById(channelId);
        }
        // With no IPTV data loaded, a bare Channel is built from the stored id and name.
        return new Channel().setIdAndName(channelId, channelName);
    }

    @Override
    public CharSequence getName() {
        return broadcast.getName();
    }

    public CharSequence getTitle() {
        // Names the cinema or channel, while getName names the broadcast.
        return getItem().getName();
    }

    public Interfaces.IdNamed getItem() {
        return isCinema() ? getCinema() : getChannel();
    }

    @Override
    public String toString() {
        // The channel name prefix is used only when one was stored.
        if (!TextUtils.isEmpty(channelName)) return channelName + " " + getName().toString();
        return getName().toString();
    }

    @Override
    public String getId() {
        return broadcast.id;
    }

    @Override
    public CharSequence getDescription() {
        return null;
    }
}
