/*
 * Lists a cinema's rows that are worth showing: the row already running, if it is a film, followed
 * by every later film row. The list is kept in mShownItems and rebuilt only when its first row no
 * longer covers the current time.
 */
package tenet.lib.tv.types;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;

public class CinemaBroadcastsCategory extends BaseCategory<CinemaBroadcast, CinemaBroadcastsCategory> {
	private List<CinemaBroadcast> mShownItems = new ArrayList<CinemaBroadcast>();
	
	public List<CinemaBroadcast> getShownItems() {
		final long curTime = IPTVData.getCurTime();
		
		// Reuses the cached list while its first row still covers the current time.
		if(!mShownItems.isEmpty() && mShownItems.get(0).isForTime(curTime))
			return mShownItems;
		
		CinemaBroadcast epg;
		mShownItems.clear();
		boolean curFound = false;
		final int size = items.size();
		for(int i = 0; i < size; i++) {
			epg = items.get(i);
			if(!curFound) {
				// When no row starts after now, the last row alone is taken, if it is a film.
				if(i == size - 1)
					curFound = true;
				else if(epg.getStartMillis() > curTime) {
					curFound = true;
					// The row just before the first future one started at or before now. With rows
					// starting at 10, 20 and 30 and a current time of 25, the rows at 20 and 30
					// are shown.
					if(i > 0) {
						final CinemaBroadcast epg2 = items.get(i - 1);
						if(epg2.isFilm())
							mShownItems.add(epg2);
					}
				}
			}
			if(curFound && epg.isFilm())
				mShownItems.add(epg);
		}
		
		return mShownItems;
	}
	
	public Cinema getCinema() {
		return Utils.itemById(getId(), IPTV.getData().getCinemas());
	}
	
	@Override
	public boolean isFavourite() {
		return false;
	}
}
