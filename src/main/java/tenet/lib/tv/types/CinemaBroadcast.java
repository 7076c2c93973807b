/*
 * One schedule row of a cinema channel, holding start and end times in millis and a film id, where
 * the ids "r" and "d" mark rows that are not films. Time checks compare these millis against a
 * time the caller passes in, usually IPTVData.getCurTime(). getFilm turns a film row into a Film
 * that points back to this row. getNameWithFuture adds a grey, smaller relative-time line only for
 * rows that have not started yet.
 */
package tenet.lib.tv.types;

import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import java.util.Calendar;

import tenet.lib.base.types.BaseIdNamed;
import tenet.lib.base.utils.TimeUtils;
import tenet.lib.tv.IPTVData;

import ua.meltevel.androidtvtenettv.card_items.CinemaItem;

public class CinemaBroadcast extends BaseIdNamed<CinemaBroadcast> {
	private long startMillis, endMillis;
	private String filmId, ip;
	
	public final CinemaBroadcast setFilmId(String filmId) {
		this.filmId = filmId;
		return this;
	}
	
	public final CinemaBroadcast setIp(String ip) {
		this.ip = ip;
		return this;
	}
	
	public String getFilmId() {
		return filmId;
	}
	
	public Film getFilm() {
		if(isDate() || isReklama())
			return null;
		// A new Film is built on every call, flagged as a search result, and this row's id is
		// stored in its cinemaId field.
		return new Film().setIdAndName(filmId, name).setSearchResult(true).setCinemaBroadcastId(getId());
	}
	
	public long getStartMillis() {
		// Goes through a Calendar built from startMillis and back to millis.
		return getStartCalendar().getTimeInMillis();
	}
	
	public Calendar getStartCalendar() {
		return TimeUtils.calendar(startMillis);
	}
	
	public static long getTimeMillis(String date, String time) {
		// Date and time are joined with ":" so that the whole text is split on ":" by the parser,
		// e.g. date "a" and time "b" become "a:b".
		return TimeUtils.getCalendarFromTextDate(date + ":" + time, ":", null).getTimeInMillis();
	}
	
	public CinemaBroadcast setStart(long startMillis) {
		this.startMillis = startMillis;
		return this;
	}
	
	public CinemaBroadcast setEnd(long endMillis) {
		this.endMillis = endMillis;
		return this;
	}
	
	public boolean isReklama() {
		return "r".equals(filmId);
	}
	
	public boolean isDate() {
		return "d".equals(filmId);
	}
	
	public boolean isFilm() {
		return !isDate() && !isReklama();
	}
	
	public CharSequence getNameWithFuture() {
		// Rows whose start is not later than the current time get the bare name with no second
		// line.
		if(!isInFuture(IPTVData.getCurTime())) return name;

		SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

		stringBuilder.append(name);
		stringBuilder.append('\n');

		// Marks where the relative-time text begins, so both spans cover only that text; for the
		// name "Film" it is 5 (four letters plus the newline).
		int start = stringBuilder.length();
		stringBuilder.append(CinemaItem.getRelativeTime(this));
		stringBuilder.setSpan(new ForegroundColorSpan(0xffcccccc), start, stringBuilder.length(), 0);
		stringBuilder.setSpan(new RelativeSizeSpan(0.8f), start, stringBuilder.length(), 0);

		return stringBuilder;
	}
	
	public boolean isForTime(long triggerTime) {
		// Both bounds are inclusive, so a time equal to endMillis still matches this row.
		return startMillis <= triggerTime && endMillis >= triggerTime;
	}
	
	@Override
	public String toString() {
		return super.toString();
	}

	public boolean isInFuture(long triggerTime) {
		return getStartMillis() > triggerTime;
	}
	
	public int getPercent(long triggerTime) {
		return Broadcast.getPercent(triggerTime, startMillis, endMillis);
	}
	
	public String getTimeText() {
		return TimeUtils.getTimeText(getStartCalendar(), false, null).toString();
	}
}
