/*
 * Maps day-text keys to each day's broadcast list. When a day is stored, setBroadcasts stitches it
 * to the following day if that day is already present. The other methods give get-or-create access
 * and an id search across all days.
 */
package tenet.lib.tv.types;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tenet.lib.base.utils.TimeUtils;

public class BroadcastMap extends HashMap<String, List<Broadcast>> {

	public void setBroadcasts(final String date, List<Broadcast> broadcasts)
	{
		// If the next day starts with the same broadcast, extend the last one's end to match it
		final Calendar cal = TimeUtils.getCalendarFromTextDate(date, null);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		// The key is built by TimeUtils.getDayText, so stored keys must use that format for the
		// next day to be found. The following day must already be stored for stitching to happen.
		final List<Broadcast> nextDay = get(TimeUtils.getDayText(cal, null).toString());
		
		if(nextDay != null && !nextDay.isEmpty() && !broadcasts.isEmpty()) {
			final Broadcast add = nextDay.get(0);
			final Broadcast last = broadcasts.get(broadcasts.size() - 1);
			if(add.id.equals(last.id)) {
				last.setEnd(add.getEndMillis());
			}
		}

		put(date, broadcasts);
	}

	public List<Broadcast> getOrCreate(String dayid) {
		List<Broadcast> bcs = get(dayid);
		if(bcs == null) {
			bcs = new ArrayList<>();
			put(dayid, bcs);
		}
		return bcs;
	}

	/**
	 * HashMap iteration order is unspecified, so if the same id appears on several days, any one
	 * of them may be returned.
	 */
	public Broadcast findBroadcastById(String id) {
		for (Map.Entry<String, List<Broadcast>> entry : entrySet()) {
			Broadcast bc = Broadcast.getBroadcastById(id, entry.getValue());
			if (bc != null) return bc;
		}
		return null;
	}
}
