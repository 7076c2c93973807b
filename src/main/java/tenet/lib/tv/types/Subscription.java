/*
 * A subscription package whose flags arrive as string codes. The predicates compare them with
 * fixed values to tell whether it is active, a gift, part of a bundle, running to month end, or a
 * cinema package. A cinema package is matched to a known Cinema by its radius.
 */
package tenet.lib.tv.types;

import java.util.List;

import tenet.lib.base.Interfaces;

/**
 * Subscription
 */
public class Subscription implements Interfaces.IdNamed {
    public final static String RADIUS_TIMESHIFT = "timeshifting", RADIUS_FILMS = "video",
            RADIUS_MEDIA_CLUB = "media_club";

    public String name, id, description;
    public String countChannels;
    public String price;
    public String packflag;
    public String endnextmonth, freeornot, isMain, radius, packId;

    @Override
    public CharSequence getName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        // A packflag of "1" or "3" means enabled; any other value, including null, does not.
        return "1".equals(packflag) || "3".equals(packflag);
    }

    @Override
    public String toString() {
        return id + " " + name + " " + (price != null ? price : "0") + " грн";
    }

    public boolean canUnsubscribe() {
        // Unsubscribing is allowed only for an enabled package that does not run to month end, is
        // not a gift and is not included in another package.
        return isEnabled() && !isToEndOfMonth() && !isGift() && !isIncludedInPacket();
    }

    public boolean isIncludedInPacket() {
        return "2".equals(freeornot);
    }

    public boolean isGift() {
        return "1".equals(freeornot);
    }

    public boolean isToEndOfMonth() {
        return "1".equals(endnextmonth);
    }

    public boolean isCinema() {
        // Radius "animated", or any radius starting with "kino_", counts as cinema.
        return "animated".equals(radius) || (radius != null && radius.startsWith("kino_"));
    }

    public boolean canBuy() {
        return !isEnabled();
    }

    public Cinema getCinema(List<Cinema> knownCinema) {
        // Returns the first known cinema whose subscription equals this radius. It returns null
        // for non-cinema packages or when none matches.
        if (!isCinema()) return null;
        for (Cinema film : knownCinema) {
            if (radius != null && radius.equals(film.getSubscription())) {
                return film;
            }
        }
        return null;
    }
}
