/*
 * One programme slot in a schedule. Times live either as epoch millis or as date text (start, end,
 * or the id as a fallback), and the millis are used whenever they are positive; otherwise the text
 * is parsed lazily into cached calendars. Past, current and future checks and the percent
 * calculation compare against a time the caller passes in. Display text compares the start against
 * IPTVData's current calendar to decide whether to prefix the day.
 */
package tenet.lib.tv.types;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.TimeUtils;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.IPTVData;

public class Broadcast implements Interfaces.IdNamed, Serializable {

	/**
	 * This id marks placeholder broadcasts created by setVirtual and detected by isVirtual.
	 */
	private static String VIRTUAL_ID = "0";
	/**
	 * Group 1 keeps the '&' and the 3 to 5 characters after it, so the replacement swaps only the
	 * trailing colon for a semicolon.
	 */
	private static final Pattern REGEX_HTML = Pattern.compile("(&.{3,5}):");
	private static final String REGEX_REPLACE = "$1;";

	public String id;
	public String name;
	public String start;
	public String end;
	public String flags;
	public int startSec = 0;

	/**
	 * Zero means unset, and the getters then fall back to parsing the text fields.
	 */
	private long startMillis = 0;
	private long endMillis = 0;
	/**
	 * These are not serialized and are rebuilt from text on demand.
	 */
	private transient Calendar startCalendar;
	private transient Calendar endCalendar;

	private static SimpleDateFormat WEEK_DAY_FORMAT = new SimpleDateFormat("EE", Locale.getDefault());
	private static SimpleDateFormat SHORT_DAY_FORMAT = new SimpleDateFormat("d MMM", Locale.getDefault());

	/**
	 * Expired means the broadcast started at or before cacheDays days before the current time;
	 * with cacheDays = 1, that is anything that started 24 h ago or earlier.
	 */
	public boolean isExpired(final Channel ch) {
		return getStartMillis() <= IPTVData.getCurTime() - TimeUnit.DAYS.toMillis(ch.cacheDays);
	}
	
	public Broadcast setIdAndName(final String id, final String name)
	{
		this.id = id;
		this.name = name;
		return this;
	}
	
	public Broadcast setVirtual(final String name)
	{
		id = VIRTUAL_ID;
		this.name = name;
		return this;
	}

	/**
	 * start and end are time-of-day texts added to the same day base; the end uses the parameter
	 * startMillis, not the adjusted field. If start yields 23.5 h and end yields 0.5 h, the slot
	 * crosses midnight: with the flag set, start moves back one day; otherwise end becomes base +
	 * 24.5 h.
	 */
	public Broadcast setStartEnd(final long startMillis, final String start, final String end, boolean setFronPreviousDay)
	{
		final long startAdd = TimeUtils.getTimeTextMillis(start);
		this.startMillis = startMillis + startAdd;
		
		final long endAdd = TimeUtils.getTimeTextMillis(end);
		endMillis = startMillis + endAdd;
		
		if(this.startMillis > endMillis) {
			if (setFronPreviousDay) {
				this.startMillis = this.startMillis - TimeUnit.DAYS.toMillis(1);
			} else {
				endMillis = endMillis + TimeUnit.DAYS.toMillis(1);
			}
		}
		return this;
	}

	public Broadcast setStartEnd(final long startMillis, final long endMillis)
	{
		this.startMillis = startMillis;
		this.endMillis = endMillis;
		return this;
	}

	public Broadcast setStartEnd(final String start, final String end)
	{
		startMillis = TimeUtils.getCalendarFromTextDate(start, null).getTimeInMillis();
		endMillis = TimeUtils.getCalendarFromTextDate(end, null).getTimeInMillis();
		return this;
	}

	public Broadcast setFlags(String flags) {
		this.flags = flags;
		return this;
	}

	public String getDayOfWeek()
	{
		return WEEK_DAY_FORMAT.format(new Date(getStartMillis()));
	}

	public String getShortDay()
	{
		return SHORT_DAY_FORMAT.format(new Date(getStartMillis()));
	}

	/**
	 * Even when includeDay is false, the day is added if the start is not on the current day.
	 */
	public String getDateTime(boolean includeDay)
	{
		if(!includeDay) {
			final Calendar calStart = TimeUtils.calendar(getStartMillis());
			final Calendar cur = IPTVData.getCurCalendar();
			final boolean sameDay = TimeUtils.isSameDay(calStart, cur);
			includeDay = !sameDay;
		}

		if(!includeDay) {
			return getStart(false).toString();
		}
		else {
			return getShortDay() + " " + getStart(false);
		}
	}
	/**
	 * The builder is reused and cleared first. The day text is prefixed with a space separator
	 * when addDay is set, or when the time falls on a day other than the current one. If there is
	 * no current calendar, the day is added only when addDay is set.
	 */
	public static StringBuilder getTimeText(long time, boolean addDay, boolean addSeconds, StringBuilder sb) {
		if(sb == null) sb = new StringBuilder();
		sb.setLength(0);

		if (addSeconds) TimeUtils.getHourMinuteSecondText(time, sb);
		else TimeUtils.getHourMinuteText(time, sb);

		boolean setDate = addDay;

		if (!setDate) {
			if (IPTVData.getCurCalendar() != null) {
				setDate = !TimeUtils.isSameDay(TimeUtils.calendar(time), IPTVData.getCurCalendar());
			}
		}

		if(setDate) {
			sb.insert(0, ' ');
			sb.insert(0, TimeUtils.getDayTextUser(time));
		}
		return sb;
	}

	public CharSequence getStart(boolean withDay) {
		return withDay ? getTimeText(getStartMillis(), false, false, null) : getStartTimeText();
	}

	/**
	 * Without IPTV data, this returns the raw name. With an empty name it returns only the start
	 * text; otherwise the start text and name are combined by Utils.smallTextAtStart.
	 */
	public CharSequence getName(boolean withDay) {
		final IPTVData data = IPTV.getData();
		if (data == null) return this.name;
		CharSequence cs = getStart(withDay);
		if(TextUtils.isEmpty(this.name)) return cs;
		cs = Utils.smallTextAtStart(cs.toString(), " " + this.name, 0.75f);
		return cs;
	}

	@Override
	public CharSequence getName() {
		return getName(false);
	}

	/**
	 * When millis are set, a new calendar is built on each call, so changes to it don't persist.
	 * Otherwise, the start text (or the id when start is empty) is parsed with a '-' separator and
	 * cached.
	 */
	public Calendar getStartCalendar()
	{
		if(startMillis > 0) {
			return TimeUtils.calendar(startMillis);
		}
		else {
			if (startCalendar == null) {
				startCalendar = TimeUtils.getCalendarFromTextDate(TextUtils.isEmpty(start) ? id : start, "-", null);
			}
			return startCalendar;
		}
	}

	public long getEndMillis()
	{
		return endMillis;
	}

	public Calendar getEndCalendar()
	{
		if(endMillis > 0) {
			return TimeUtils.calendar(endMillis);
		}
		else {
			if (endCalendar == null) {
				endCalendar = TimeUtils.getCalendarFromTextDate(TextUtils.isEmpty(end) ? id : end, "-", null);
			}
			return endCalendar;
		}
	}

	/**
	 * On the text path, this shifts the cached calendar back one day and rewrites start as
	 * dash-separated date text.
	 */
	public void decrementStartByOneDay()
	{
		final Calendar cal = getStartCalendar();
		cal.setTimeInMillis(cal.getTimeInMillis() - TimeUtils.DAY_MILLIS);
		start = TimeUtils.getDateText(cal, false, '-');
	}

	public long getStartMillis()
	{
		if(startMillis > 0) {
			return startMillis;
		}
		else {
			return getStartCalendar().getTimeInMillis();
		}
	}

	public String getStartTimeText()
	{
		Calendar cal = getStartCalendar();
		return TimeUtils.getHourMinuteText(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), null).toString();
	}

	/**
	 * Without an end time, a broadcast counts as past as soon as it has started.
	 */
	public boolean isInPast(final long curTime) {
		if(getEndMillis() > 0) {
			return getEndMillis() < curTime;
		}
		else {
			return getStartMillis() < curTime;
		}
	}

	public boolean isCurrent(final long curTime) {
		return !isInPast(curTime) && !isInFuture(curTime);
	}

	public boolean isInFuture(final long curTime) {
		return getStartMillis() > curTime;
	}

	public boolean hasServerNotification() {
		return IPTV.getNotifManager().getNotifs().searchByBroadcast(id) != null;
	}


	public static Broadcast getCurrentBroadcast(final List<Broadcast> broadcasts, final long curtime) {
		final int idx = indexOfCurrentBroadcast(broadcasts, curtime);
		return idx < 0 ? null : broadcasts.get(idx);
	}

	public String getDateId()
	{
		return TimeUtils.getDateText(getStartMillis());
	}

	/**
	 * The list must be sorted by start time. The method returns the first broadcast whose open
	 * interval strictly contains curTime; failing that, it returns the index before the first
	 * later start, which is -1 if the first one is later. If none start later, it returns the last
	 * index. With starts at 10:00, 11:00 and 12:00 and curTime exactly 11:00, the interval test
	 * fails and 12:00 > 11:00 returns 1.
	 */
	public static int indexOfCurrentBroadcast(final List<Broadcast> broadcasts, final long curTime)
	{
		if (broadcasts == null || broadcasts.isEmpty()) return -1;

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(curTime);

		for (int i = 0; i < broadcasts.size(); ++i) {
			final Broadcast bc = broadcasts.get(i);
			final long startMill = bc.getStartMillis();
			final long endMill = bc.getEndMillis();
			if (curTime > startMill && curTime < endMill) {
				return i;
			}
			if (startMill > curTime) return i - 1;
		}
		return broadcasts.size() - 1;
	}

	/**
	 * Returns the first match, and id must be non-null.
	 */
	public static Broadcast getBroadcastById(String id, List<Broadcast> list) {
		for(Broadcast bc : list) {
			if(id.equals(bc.id)) {
				return bc;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return getName().toString();
	}

	/**
	 * The literal "null" becomes empty. Entities written with a colon, such as "&amp:", become
	 * "&amp;" before HTML decoding.
	 */
	public static String processBroadcastName(String bname) {
		if("null".equals(bname))
			return "";

		Matcher m = REGEX_HTML.matcher(bname.trim());
		m.replaceAll(REGEX_REPLACE);
		bname = m.replaceAll(REGEX_REPLACE);

		bname = Utils.decodeHtml(bname).toString();
		return bname;
	}

	public boolean isVirtual()
	{
		return VIRTUAL_ID.equals(id);
	}

	/**
	 * Equality is by id only, and the other broadcast's id must be non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if(o == null)
			return false;
		else if(o instanceof Broadcast)
			return ((Broadcast)o).id.equals(id);

		return super.equals(o);
	}

	/**
	 * The millisecond difference is narrowed to int.
	 */
	public int getDuration()
	{
		return (int) (getEndMillis() - getStartMillis());
	}

	public int getDurationSec()
	{
		return getDuration() / 1000;
	}

	/**
	 * Returns -1 when time lies outside [start, end] or the slot has zero length. For example,
	 * start 0, end 3600000 and time 900000 give 25.
	 */
	public static int getPercent(long time, long startMillis, long endMillis) {
		return (startMillis > time || endMillis < time || startMillis == endMillis) ? -1 : (int)((time - startMillis) * 100 / (endMillis - startMillis));
	}

	public int getPercent(long time) {
		return getPercent(time, getStartMillis(), getEndMillis());
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * Setting the millis too makes the getters use them instead of reparsing.
	 */
	public void setStart(String start) {
		this.start = start;
		this.startMillis = TimeUtils.getCalendarFromTextDate(start, null).getTimeInMillis();
	}

	public void setEnd(long endMillis) {
		this.endMillis = endMillis;
	}
}
