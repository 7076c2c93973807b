/*
 * Turns a server reply for a film into its playback data: the URL, the start second, and optional
 * language choices. fromData splits the reply, builds the URL, and then either sets up timeshift
 * info or adjusts the start parameter and session. It returns null when the reply is too short or
 * the URL is empty.
 */
package tenet.lib.tv.types;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import tenet.lib.base.utils.NetUtils;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;

public class FilmData {
	public ArrayList<Lang> arLangs;
	public String curLangId;
	public String url = "";
	public int startSecond = 0;
	public Film.Scheme scheme = Film.Scheme.MP4;
	public TimeshiftFilmInfo tsInfo;
	public long startMsAfterLoad = -1;

	public boolean fromTimeShift(){
		return tsInfo!=null;
	}

	public boolean isMultilang(){
		return arLangs!=null && !arLangs.isEmpty();
	}

	public Lang getCurLang(){
		return isMultilang() ? Utils.itemById(curLangId, arLangs) : null;
	}

	public static FilmData fromData(Film film, String data, boolean forXiaomi){
		// Fields are split on "|----|". Field 0 is the URL, 1 the start second, 3 the current
		// language id and 4 the language list; field 2 is not read.
		String[] params = data.split("\\|----\\|");
		if(params.length < 2) return null;

		FilmData result = new FilmData();

		final String filmUrl = params[0];
		if (TextUtils.isEmpty(filmUrl)) return null;

		final StringBuilder url = new StringBuilder();

		// parseInt throws NumberFormatException when the start second is not numeric.
		result.startSecond = Integer.parseInt(params[1]);

		boolean sourceFromMmData = !filmUrl.startsWith("http://") && !filmUrl.startsWith("https://");
		if(sourceFromMmData) {
			url.append("http://").append(params[0]);
		} else url.append(params[0]);

		if (params.length >= 5){
			result.parseLangs(params[3], params[4]);
		}

		if(film.isTimeshift()){
			result.tsInfo = new TimeshiftFilmInfo();
			result.tsInfo.setUrl(url.toString());
			// For timeshift films the playback URL comes from tsInfo at offset 0.
			result.url = result.tsInfo.getUrl(0);
		} else {

			Uri uri = Uri.parse(url.toString());

			if (sourceFromMmData) {
				// When forXiaomi is set, the start parameter is forced to 0 instead of
				// startSecond.
				uri = NetUtils.replaceUriParam(uri, "start", forXiaomi ? "0" : String.valueOf(result.startSecond));
			}

			// Megogo URLs are kept as they are; all others pass through IPTV.checkSid.
			if (film.isMegogo()) result.url = uri.toString();
			else result.url = IPTV.checkSid(uri.toString());
		}

		return result;
	}

	private void parseLangs(String cur, String data){
		String[] langs = data.split(";");
		// At least two ";"-separated entries are needed: "a:A;b:B" gives two languages, while a
		// single entry leaves arLangs null and isMultilang false. Entries with no ":" are skipped.
		if(langs.length<2) return;

		arLangs = new ArrayList<>();
		for(String langss : langs){
			String[] langsss = langss.split(":");
			if(langsss.length>1) arLangs.add(new Lang().setIdAndName(langsss[0], langsss[1]));
		}
		curLangId = cur;
	}

}
