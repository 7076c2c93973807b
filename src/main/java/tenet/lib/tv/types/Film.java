/*
 * A film record with public metadata fields, a quality, a parental-control flag and a choice of
 * playback scheme. getScheme picks between two schemes from the device brand and the player type.
 * Several checks read the raw text fields: url marks timeshift and megogo films, and duration is
 * parsed as an integer for the serial check.
 */
package tenet.lib.tv.types;

import android.os.Build;
import android.text.TextUtils;

import tenet.lib.base.Interfaces;
import tenet.lib.base.types.BaseIdNamed;
import tenet.lib.tv.IPTV;

public class Film extends BaseIdNamed<Film> implements IPTVInterfaces.IParentalControl, Interfaces.Descripted {
	public enum Quality {HD, SD}

	public enum Scheme implements Interfaces.IdNamed {
		M3U8(0), MP4_CONTAINER(1), MP4(2);
		public final int val;
		Scheme(int val) {
			this.val = val;
		}
		@Override
		public CharSequence getName() {
			return this.name();
		}
		@Override
		public String getId() {
			// The id is the ordinal, which equals val for the three constants as declared.
			return String.valueOf(this.ordinal());
		}
	}

	private Quality quality = Quality.HD;
	private boolean searchResult = false;
	public String cinemaId, megogoId, parentFilmId;
	public String url, description, duration, country, year, imageUrl, trailer, bgimage, rating;
	public boolean parentControl, isMultilang = false;
	public static Scheme GLOBAL_SCHEME = Scheme.MP4_CONTAINER;

	public Film(){

	}

	/**
	 * Copies only the fields listed. description, trailer, rating, bgimage, isMultilang and the
	 * other fields not named here keep their defaults.
	 */
	public Film(Film from){
		setIdAndName(from.getId(), from.getName().toString());
		url = from.url;
		megogoId = from.megogoId;
		year = from.year;
		imageUrl = from.imageUrl;
		quality = from.quality;
		country = from.country;
		duration = from.duration;
		parentControl = from.parentControl;
		cinemaId = from.cinemaId;
		searchResult = from.searchResult;
		parentFilmId = from.parentFilmId;
	}

	@Override
	public String getServiceId() {
		return "1000";
	}

	@Override
	public boolean isParentalControl() {
		return parentControl;
	}

	@Override
	public void setParentalControl(boolean parentControl) {
		this.parentControl = parentControl;
	}

	@Override
	public CharSequence getDescription() {
		return description;
	}

	public static boolean isXiaomi(){
		// Build.BRAND is lowercased, so the brand matches in any letter case.
		return Build.BRAND.toLowerCase().equals("xiaomi");
	}

	public Scheme getScheme(){
		// The Xiaomi brand with the VIDEO_VIEW player gets MP4_CONTAINER; every other case gets
		// MP4. GLOBAL_SCHEME is not read here.
		if( isXiaomi() && IPTV.getData().getPlayerType()==PlayerType.VIDEO_VIEW ) return Scheme.MP4_CONTAINER;
		return Film.Scheme.MP4;
	}

	public boolean isHd(){
		return quality == Quality.HD;
	}

	public Quality getQuality(){
		return quality;
	}

	public void setQuality(Quality quality){
		this.quality = quality;
	}

	/**
	 * Year "2010" and country "X" give "2010, X". A missing year gives just "X", and when both are
	 * empty the result is "".
	 */
	public String getShortDesc(){
		StringBuilder builder = new StringBuilder();
		if(!TextUtils.isEmpty(year))
			builder.append(year);

		if(!TextUtils.isEmpty(country)) {
			if(builder.length() > 0) {
				builder.append(',');
				builder.append(' ');
			}
			builder.append(country);
		}
		return builder.toString();
	}

	public boolean isSerial(){
		// A film counts as a serial when it is not a search result and its url is exactly empty (a
		// null url does not match), or when its duration is 0, which includes a missing duration.
		return (!searchResult && "".equals(url)) || getDuration()==0;
	}

	public int getDuration(){
		// Integer.valueOf throws NumberFormatException when duration is not numeric.
		return TextUtils.isEmpty(duration) ? 0 : Integer.valueOf(duration);
	}

	public boolean isMegogo(){
		// True when megogoId has more than one character, or when url contains "_megogo".
		return (!TextUtils.isEmpty(megogoId) && megogoId.length()>1) || (url!=null && url.contains("_megogo"));
	}

	public boolean isTimeshift() {
		return !TextUtils.isEmpty(url) && url.endsWith("timeshift");
	}

	public boolean isSearchResult(){
		return searchResult;
	}

	public Film setSearchResult(boolean searchResult) {
		this.searchResult = searchResult;
		return this;
	}

	public String getTrailerUrl(){
		if(TextUtils.isEmpty(trailer)) return null;
		// The server and the trailer path are joined with no separator added, so the trailer text
		// must supply its own leading slash.
		return "http://"+IPTV.getData().getFilmServer()+trailer;
	}

	public Film setCinemaBroadcastId(String id) {
		this.cinemaId = id;
		return this;
	}
}
