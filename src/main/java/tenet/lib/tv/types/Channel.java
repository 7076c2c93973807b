/*
 * A channel's stream address, numbering, parental and quality flags, tracks and time-limited block
 * intervals. Schedules are not held on the channel; they are fetched through
 * IPTVData.getBroadcasts(this) and looked up by day text. The composite id is built lazily from
 * the number and channel id. A static parser turns a preview JSON object into SD and HD
 * categories.
 */
package tenet.lib.tv.types;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.TimeUtils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;

public class Channel implements Serializable, Interfaces.IdNamed, IPTVInterfaces.IParentalControl, Interfaces.Descripted {

	public enum ShowQuality implements Serializable {
		NORMAL,
		ONLY_MEDIUM,
		ONLY_HIGH
	}

	/**
	 * A blocked span from start to end (millis) with an hour allowance counted from start.
	 */
	public static class BlockInterval {
		private static final long HOUR = TimeUnit.HOURS.toMillis(1);

		private final long start;
		private final long end;
		private final int hours;

		public BlockInterval(long start, long end, int hours) {
			this.start = start;
			this.end = end;
			this.hours = hours;
		}

		@Override
		public String toString() {
			return TimeUtils.getDateText(start) + " - " + TimeUtils.getDateText(end) + " h:" + hours;
		}

		/**
		 * Rounds the remaining allowance up to whole hours. With hours = 3 and cur = start + 1.5
		 * h, 1.5 h remains, giving 1 plus a remainder, so 2. It returns 0 once the allowance has
		 * passed and -1 when there is no allowance.
		 */
		public int getAvailableHours(long cur) {
			if (hours <= 0) return -1;

			long curTime = ((start + hours * HOUR) - cur);
			long mod = curTime % HOUR;

			curTime = curTime / HOUR;
			if (mod > 0) curTime += 1;
			return (int) (curTime >= 0 ? curTime : 0);
		}

		/**
		 * Long.MAX_VALUE stands for no allowance; otherwise the result is negative once the
		 * allowance has passed.
		 */
		public long getAvailableTime(long time) {
			if (hours <= 0) return Long.MAX_VALUE;
			long available = start + hours * HOUR;
			MyLog.log("Time is: " + TimeUtils.getDateText(time) + " av at: " + TimeUtils.getDateText(available));
			return available - time;
		}

		/**
		 * Start is inclusive, and end must be more than one second after time.
		 */
		public boolean contains(long time) {
			return start <= time && end > time + 1000;
		}
	}

	public String banner;
	
	public String chnum;
	public String channelId;
	/**
	 * Built lazily by makeId from getId.
	 */
	private String chId;
	public String program;
	public String ip;
	public String img;
	public String name;
	public int position;
	public int cacheDays = 1;
	private ArrayList<BlockInterval> blockIntervals;
	public boolean blockFF = false;
	public boolean hasTimeShifting;
	public boolean isLocked;
	public boolean parentalControl = false;
	public ShowQuality showQuality = ShowQuality.NORMAL;
	public boolean isHd = false;
	public ArrayList<Track> tracks;

	public int chaspect = 3;


	public void clearBlockIntervals() {
		if (blockIntervals != null) blockIntervals.clear();
	}

	/**
	 * For example, chnum "5" and channelId "abc" give "5_abc"; without a number, the id is just
	 * channelId.
	 */
	public void makeId() {
		if (TextUtils.isEmpty(chnum)) {
			chId = channelId;
		} else {
			chId = chnum + "_" + channelId;
		}
	}

	public void addTrack(Track e) {
		if (tracks == null) tracks = new ArrayList<>();
		tracks.add(e);
	}

	public boolean isBlockTime(long curTime) {
		if (blockIntervals == null || blockIntervals.size() < 1) return false;

		for (BlockInterval b : blockIntervals) {
			if (b.contains(curTime)) return true;
		}
		return false;
	}

	/**
	 * A containing interval is returned only while its allowance, measured at IPTVData's current
	 * time rather than curTime, is still positive.
	 */
	public BlockInterval getBlockInterval(long curTime) {
		if (blockIntervals == null || blockIntervals.size() < 1) return null;

		for (BlockInterval b : blockIntervals) {
			if (b.contains(curTime)) {
				if (b.getAvailableTime(IPTVData.getCurTime()) <= 0) return null;
				return b;
			}
		}
		return null;
	}

	public void addBlockInterval(String d, String f, String intervalHours) {
		if (TextUtils.isEmpty(d) || TextUtils.isEmpty(f)) return;

		// Colons and spaces become dashes, which is the separator the date parser is given here.
		d = d.replace(':', '-').replace(' ', '-');
		f = f.replace(':', '-').replace(' ', '-');

		if (blockIntervals == null) {
			blockIntervals = new ArrayList<>();
		}

		// Integer.decode accepts decimal, 0x hex and leading-0 octal. An empty value gives 0,
		// which means no hour allowance.
		int intervalHoursInt = TextUtils.isEmpty(intervalHours) ? 0 : Integer.decode(intervalHours);

		blockIntervals.add(new BlockInterval(TimeUtils.getCalendarFromTextDate(d, null).getTimeInMillis(),
				TimeUtils.getCalendarFromTextDate(f, null).getTimeInMillis(), intervalHoursInt));
	}

	public Channel setIdAndName(final String id, final String name) {
		this.channelId = id;
		this.name = name;
		return this;
	}

	/**
	 * "2" selects ONLY_MEDIUM and "1" selects ONLY_HIGH; any other value, including null, selects
	 * NORMAL.
	 */
	public void setQuality(String qualityText) {
		if ("2".equals(qualityText)) showQuality = ShowQuality.ONLY_MEDIUM;
		else if ("1".equals(qualityText)) showQuality = ShowQuality.ONLY_HIGH;
		else showQuality = ShowQuality.NORMAL;
	}

	public String getImageUrl() {
		return IPTV.getUrlChannelImage(this);
	}

	public List<Broadcast> getTodayBroadcasts() {
		return getBroadcasts(IPTVData.getServerTodayDay());
	}

	/**
	 * Uses the list for the day of time.
	 */
	public Broadcast getBroadcastByTime(long time) {
		if (time <= 0) return null;

		List<Broadcast> bs = getBroadcasts(time);

		if (bs == null || bs.isEmpty()) {
			return null;
		}

		return Broadcast.getCurrentBroadcast(bs, time);
	}

	public List<Broadcast> getBroadcasts(long cur) {
		final String day = TimeUtils.getDayText(cur, null).toString();
		MyLog.log("Broadcasts date: " + day);
		return getBroadcasts(day);
	}

	public List<Broadcast> getBroadcasts(final String date) {
		return getBroadcasts().get(date);
	}

	public void setBroadcasts(String day, List<Broadcast> broadcasts) {
		getBroadcasts().setBroadcasts(day, broadcasts);
	}
	
	public BroadcastMap getBroadcasts() {
		return IPTVData.getBroadcasts(this);
	}

	public String getNameWithNumber()
	{
		if(chnum == null)
			return name;

		return chnum + ". " + name;
	}
	
	public Broadcast getCurBroadcast() {
		List<Broadcast> l = getTodayBroadcasts();
		if (l != null) {
			return Broadcast.getCurrentBroadcast(l, IPTVData.getCurTime() + 1);
		}
		return null;
	}

	@Override
	public String getServiceId() {
		return "2";
	}

	@Override
	public boolean isParentalControl() {
		return parentalControl;
	}

	@Override
	public void setParentalControl(boolean parentalControl) {
		this.parentalControl = parentalControl;
	}

	public String getIpNoPort() {
		if (TextUtils.isEmpty(ip)) return "";
		String sip = ip;

		if (sip.startsWith("http")) {
			Uri uri = Uri.parse(ip);
			sip = uri.getHost();
		}

		int ddot = sip.indexOf(':');

		if (ddot > 0) {
			return sip.substring(0, ddot);
		}
		return sip;
	}

	@Override
	public CharSequence getName() {
		return name;
	}

	@Override
	public String getId() {
		if(TextUtils.isEmpty(chId)) {
			makeId();
		}
		return chId;
	}

	@Override
	public String toString() {
		return chnum + " " + name;
	}

	/**
	 * Falls back to the program field when no current broadcast is found.
	 */
	@Override
	public CharSequence getDescription() {
		Broadcast b = getCurBroadcast();
		return b == null ? this.program : b.name;
	}

	/**
	 * Each entry is an array of id, number and name; non-arrays and entries with fewer than three
	 * elements are skipped.
	 */
	private static void putChannels(TvCategory ct, JSONArray chs) throws JSONException {
		for (int i = 0; i < chs.length(); ++i) {
			JSONArray ch = chs.optJSONArray(i);
			if (ch == null || ch.length() <= 2) continue;

			Channel c = new Channel().setIdAndName(ch.getString(0), ch.getString(2));
			c.chnum = ch.getString(1);
			ct.items.add(c);
		}
	}

	public static List<TvCategory> parseChannelsPreview(String jsons) {
		List<TvCategory> tvCats = new ArrayList<>();

		if (TextUtils.isEmpty(jsons)) return tvCats;

		// Categories are added only after both arrays have been parsed, so any failure is logged
		// and yields an empty list.
		try {
			JSONObject jObj = new JSONObject(jsons);

			TvCategory tc = new TvCategory().setIdAndName("hd", "HD");
			putChannels(tc, jObj.optJSONArray(tc.id));

			TvCategory ts = new TvCategory().setIdAndName("sd", "SD");
			putChannels(ts, jObj.optJSONArray(ts.id));

			// SD goes before HD, and empty categories are omitted.
			if (!ts.isEmpty()) tvCats.add(ts);
			if (!tc.isEmpty()) tvCats.add(tc);
		} catch (Throwable t) {
			MyLog.err(t);
		}
		return tvCats;
	}

	public String getUdpUrl() {
		return "udp://@" + ip;
	}
}
