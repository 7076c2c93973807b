/*
 * TV channel category with lookup by channel number, removal of locked channels, and handling of
 * custom categories whose ids carry an "m_" prefix.
 */
package tenet.lib.tv.types;

import java.util.ArrayList;
import java.util.List;

/**
 * TV channel category
 */
public class TvCategory extends BaseCategory<Channel, TvCategory> {
    public final static String CAT_ID_SPORT = "22", CAT_ID_FAV = "f", CAT_ID_ALL_CHANNELS = "a";

    public TvCategory() {
    }

    /**
     * Copy constructor. The list is new, so removing channels here leaves the source category
     * unchanged, but the Channel objects themselves are shared.
     */
    public TvCategory(TvCategory category) {
        setIdAndName(category.id, category.name);
        final List<Channel> newList = new ArrayList<>();
        newList.addAll(category.items);
        this.items = newList;
    }

    public Channel getChannelByNum(String chnum) {
        for (Channel item : items) {
            if (item.chnum.equals(chnum)) return item;
        }
        return null;
    }

    public TvCategory removeUnavaliableChannels() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).isLocked) items.remove(i);
        }
        return this;
    }

    @Override
    public boolean isFavourite() {
        return CAT_ID_FAV.equals(id);
    }

    public boolean isCustomCategory() {
        return getId().startsWith("m_");
    }

    public String getIdWithoutPrefix() {
        // For example, "m_12" gives "12"; other ids come back unchanged.
        return isCustomCategory() ? getId().substring(2) : getId();
    }
}
