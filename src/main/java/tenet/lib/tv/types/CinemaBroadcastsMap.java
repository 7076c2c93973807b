/*
 * Maps a cinema id to that cinema's list of schedule rows. Every lookup by row id scans all lists
 * in order. The time lookups assume each list is sorted by start time, because they return the
 * first row that matches.
 */
package tenet.lib.tv.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tenet.lib.base.utils.TimeUtils;
import tenet.lib.base.utils.Utils;

public class CinemaBroadcastsMap extends HashMap<String, List<CinemaBroadcast>> {
	public List<CinemaBroadcast> getBroadcasts(Cinema cinema) {
		// Returns null when no list is stored for the cinema's id.
		return get(cinema.getId());
	}
	
	public String getCinemaIdFromBroadcast(String broadcastId) {
		for(Map.Entry<String, List<CinemaBroadcast>> entry : entrySet()) {
			// Returns the first cinema whose list holds the id. The order of HashMap iteration is
			// not fixed.
			if(Utils.indexById(broadcastId, entry.getValue()) >= 0)
				return entry.getKey();
		}
			
		return null;
	}
	
	public static CinemaBroadcast getBroadcastByTime(List<CinemaBroadcast> broadcasts, long time) {
		if(broadcasts == null) return null;
		for(CinemaBroadcast cb : broadcasts) {
			// Returns the first film row that is running or still to come. In a list sorted by
			// start time this is the current film, or else the next one.
			if(!cb.isDate() && !cb.isReklama() && (cb.isForTime(time) || cb.isInFuture(time)))
				return cb;
		}
		return null;
	}
	
	public CinemaBroadcast getBroadcastByTime(Cinema cinema, long time) {
		return getBroadcastByTime(getBroadcasts(cinema), time);
	}
	
	public CinemaBroadcastsCategory getBroadcastsCategory(Cinema cinema) {
		CinemaBroadcastsCategory category = new CinemaBroadcastsCategory().setIdAndName(cinema.id, cinema.name);
		List<CinemaBroadcast> list = getBroadcasts(cinema);
		// Copies the rows into the category. A cinema with no list gets an empty category.
		if(list != null)
			category.items.addAll(list);
		
		return category;
	}
	
	/**
	 * date is expected to be the start of a day in millis. Rows that are not films are dropped.
	 */
	public static List<CinemaBroadcast> getBroadcastsForDate(long date, List<CinemaBroadcast> broadcasts) {
		// The lower bound is inclusive and the upper bound is exclusive. A film starting exactly
		// at the next day's start is counted for the next day only.
		final long nextDayEnd = TimeUtils.getNextDayStart(date).getTimeInMillis();
		
		final List<CinemaBroadcast> result = new ArrayList<CinemaBroadcast>();
		for(CinemaBroadcast cb : broadcasts) {
			if(!cb.isFilm())
				continue;
			final long broadcastTime = cb.getStartMillis();
			if(broadcastTime >= date && broadcastTime < nextDayEnd)
				result.add(cb);
		}
		return result;
	}
	
	public CinemaBroadcast getBroadcastById(String broadcastId) {
		for(List<CinemaBroadcast> list : values()) {
			// Returns the match from the first list that holds the id, in map iteration order.
			CinemaBroadcast broadcast = Utils.itemById(broadcastId, list);
			if(broadcast != null)
				return broadcast;
		}
		
		return null;
	}
}
