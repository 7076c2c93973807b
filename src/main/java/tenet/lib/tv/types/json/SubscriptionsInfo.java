/*
 * Rebuilds Subscription objects from parallel per-field lists, one object per packid entry,
 * reading the same index from each list.
 */
package tenet.lib.tv.types.json;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.tv.types.Subscription;

public class SubscriptionsInfo {

    private List<String> packname = null;
    private List<String> packid = null;
    private List<String> packprice = null;
    private List<String> packflag = null;
    private List<String> packnote = null;
    private List<String> radiusname = null;
    private List<String> freeornot = null;
    private List<String> endnextmonthes = null;
    private List<String> isMainPacket = null;
    private List<String> datemainstart = null;
    private List<String> countchannels = null;

    public List<Subscription> getSubscriptions() {
        List<Subscription> ret = new ArrayList<>();
        // A missing or empty packid list gives an empty result.
        if(packid == null || packid.isEmpty())
            return ret;
        for(int i = 0; i < packid.size(); i++) {
            Subscription subscr = new Subscription();
            subscr.id = packid.get(i);
            subscr.name = packname.get(i);
            // A backslash followed by a quote in a note becomes a plain quote.
            subscr.description = packnote.get(i).replace("\\\"", "\"");
            subscr.price = packprice.get(i);
            subscr.countChannels = countchannels.get(i);
            // Only isMainPacket may be absent, and then every subscription gets "0"; the other
            // lists must be at least as long as packid.
            subscr.isMain = isMainPacket == null ? "0" : isMainPacket.get(i);
            subscr.radius = radiusname.get(i);
            subscr.packflag = packflag.get(i);
            subscr.freeornot = freeornot.get(i);
            subscr.endnextmonth = endnextmonthes.get(i);
            ret.add(subscr);
        }
        return ret;
    }
}
