/*
 * Builds the client's IPTV state from one server JSON response and then answers questions about
 * channels, categories, rights and user preferences. parse uses Gson to fill the raw per-channel
 * string arrays from the first "iptvlist" entry. The prepare methods then turn those arrays, the
 * "loadmainmenu" strings and a pipe-separated settings string into channels, categories, cinemas,
 * subscriptions, rights maps and user data. Order matters: channels and cinemas must exist before
 * the parental-control pass looks them up, and the language list must be stored on IPTV before
 * settings reads sound tracks. Later callers read these lists, check rights through mRights and
 * mGlobSet, and convert clock values with the stored server time delta.
 */
package tenet.lib.tv;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tenet.lib.base.Err;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.JsonUtils;
import tenet.lib.base.utils.TimeUtils;
import tenet.lib.base.utils.Utils;
import tenet.lib.market.AppInfo;
import tenet.lib.tv.types.AudioTrack;
import tenet.lib.tv.types.BaseCategory;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.BroadcastMap;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.Cinema;
import tenet.lib.tv.types.CinemaBroadcast;
import tenet.lib.tv.types.CinemaBroadcastsMap;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmCategory;
import tenet.lib.tv.types.FilmInfo;
import tenet.lib.tv.types.FilmPos;
import tenet.lib.tv.types.FilmsList;
import tenet.lib.tv.types.IPTVInterfaces;
import tenet.lib.tv.types.IntMap;
import tenet.lib.tv.types.Lang;
import tenet.lib.tv.types.MusicianCategory;
import tenet.lib.tv.types.Nap;
import tenet.lib.tv.types.PageOrder;
import tenet.lib.tv.types.PlayerType;
import tenet.lib.tv.types.RadioCategory;
import tenet.lib.tv.types.Subscription;
import tenet.lib.tv.types.Track;
import tenet.lib.tv.types.TvCategory;
import tenet.lib.tv.types.UdpMode;
import tenet.lib.tv.types.UserMessage;
import tenet.lib.tv.types.json.RadioList;

/**
 * Gson sets the non-transient fields whose names match server keys, and skips transient fields by
 * default. Those are filled by the prepare methods that parse calls, or by later setters.
 */
public class IPTVData {

	/**
	 * These arrays are parallel: prepareAllChannels reads index i of each for channel i, and
	 * chnums sets the count. chnames, chisset, chips, chprogs, category0, recflag, recflag2 and
	 * trstandart are read without a length check, so they must be at least as long as chnums.
	 * chaspect, ch_record_day and BLOCK_PROG_FF are optional. android_images and
	 * android_ch_banners are length-checked but must not be null.
	 */
	private String[] trstandart;
	private String[] chnums;
	private String[] category0;
	private String[] chnames;
	private String[] chips;
	private String[] recflag;
	private String[] recflag2;
	private String[] chprogs;
	private String[] chaspect;
	private String[] chisset;
	private String[] ch_record_day;
	private String[] android_images;
	private String[] android_ch_banners;
	/**
	 * Indexed by Channel.position. Each entry is a comma-separated list of package ids that
	 * getChannelSubscriptions matches against Subscription.packId.
	 */
	private String[] filtersplaces;
	/**
	 * getLastUserProgs drops expired entries on every read. saveNap keeps the newest entry first.
	 */
	private ArrayList<Nap> lastuserprogs2;
	private String[] BLOCK_PROG_FF;
	/**
	 * Comma-split from settings field 83; getFilmServer picks one of these at random.
	 */
	private transient String[] mServers;

	/**
	 * Static, so every instance shares it. prepareSettings overwrites it from settings field 31,
	 * and setSimplifiedPortal also persists it.
	 */
	private static boolean mIsSimplifiedPortal = false;

	/**
	 * Packages are separated by "|;|" and each package's fields by "|:"; see prepareSubscriptions.
	 */
	private String allpackets;
	/**
	 * Stays null when settings field 89 is empty; isTestChannel handles that null.
	 */
	private String[] mTestChannelIds;

	public static final String[] LANGUAGES = { "ru", "ua", "en" };

	static final String INTERFACE = "interface";
	private static final String PLAYER_ID = "player_id";
	private static final String SHOW_TIMESHIFT_VIEW = "showTimeshift";
	private static final String SHOW_ALL_CHANNELS = "showallchannels";
	public static final String FILMSASPECT = "films_aspect";
	public static final String CINEMAASPECT = "cinema_aspect";
	private static final String USE_PADDINGS = "usePaddings";
	private static final String USE_INTERVAL_SEEKING = "useIntervalSeeking";
	public static final String SEARCH_CATEGORY_ID = "search";
	private static final String ID_CATEGORY_HD = "1020";
	/**
	 * getProgrammString replaces the spaced start marker before this bare one. "News |--|Live|--|"
	 * first becomes "News «Live|--|" and then "News «Live»". Swapping the two replacements would
	 * turn both markers into closing quotes.
	 */
	private static final String BRACKET_ITEM = "|--|";
	private static final String BRACKET_ITEM_START = " |--|";
	private Random mRandom;
	private transient Integer mCityId;
	/**
	 * Starts at the EXO server id and can be overwritten by a "player_id" record in user data.
	 * getPlayerType falls back to VIDEO_VIEW when no PlayerType has this id.
	 */
	private Integer mPlayerId = PlayerType.EXO.serverId;

	private transient String mBallance;
	private long mCanTryAt = 0;
	int mTryAfterSeconds;
	transient String mLogin;
	transient String mLS;
	private transient String mCity;
	private transient String mRemoteAddr;
	private transient boolean mCheckFilmSubscribe = false;
	private transient boolean isFilmsSubscribeBuyed = false;
	transient String mVlanid;
	private transient boolean mAllFree;
	transient String mTechId;
	transient boolean mParentalControl = true;
	transient String mTestPeriodExpired;
	private transient boolean mEployee;
	private transient String mConnType;
	transient String mTvalid;
	private transient String mSwIp;
	private transient String mSwPort;
	private transient String mUserTextType;
	private transient List<Subscription> mSubscriptions;
	private transient List<Channel> mChannels = new ArrayList<Channel>();
	transient List<TvCategory> mServerTvCategories = new ArrayList<TvCategory>();
	private transient List<TvCategory> mTvCategories = new ArrayList<TvCategory>();
	private transient List<FilmCategory> mFilmCategories = new ArrayList<FilmCategory>();
	private transient List<MusicianCategory> mKaraokeCategories = new ArrayList<MusicianCategory>();
	private transient List<RadioCategory> mRadioCategories = new ArrayList<RadioCategory>();
	private final ArrayList<FilmCategory> mServerFilmCategories = new ArrayList<FilmCategory>();
	private ArrayList<Lang> mTvLangs = new ArrayList<Lang>();

	/**
	 * Local clock minus server clock, in milliseconds; -1 means no server time has been set yet
	 * (isSetServerTime). getCurTime subtracts this delta from the local clock to get server time.
	 */
	private transient long mServerTimeDelta = -1;
	/**
	 * Filled from settings field 97. It starts as an empty array so canBlockChannel can loop
	 * before settings arrive.
	 */
	private transient String[] mCheckChannelIds = new String[0];

	/**
	 * getCurCalendar resets and returns this same object on every call, so callers all share one
	 * instance.
	 */
	private GregorianCalendar mCalendar = new GregorianCalendar();
	private transient volatile List<Broadcast> dates;
	/**
	 * Maps a parent film id to its episode list, stored by processFilms and copied back by
	 * setSerialSeries.
	 */
	private transient HashMap<String, List<Film>> mSerials = new HashMap<String, List<Film>>();
	transient List<String> mFavFilmsIds = new ArrayList<String>();
	private transient List<Cinema> mCinemas = new ArrayList<Cinema>();
	/**
	 * Key to integer flag. Filled from settings field 1 ("key:value;..."), from the camera ids in
	 * field 20 (each set to 1) and from setFreeCinema ("c_<id>"). glob reads a missing key as 0.
	 */
	private transient HashMap<String, Integer> mGlobSet = new HashMap<String, Integer>();
	/**
	 * Filled from settings field 17 ("key=value;..."). The can* checks compare entries against 1.
	 */
	private transient IntMap mRights = new IntMap();
	private transient HashMap<String, FilmInfo> mFilmDescriptions = new HashMap<String, FilmInfo>();
	transient String mBillips;
	transient String mUserId;
	private transient PageOrder mPageOrder = PageOrder.DATE_ADD_DESC;
	private transient boolean mPortalBlocked = false;
	/**
	 * The get*CategoryById methods check this first when its type and id match, so a category
	 * outside the stored lists can still be found by id.
	 */
	private transient BaseCategory mTempCategory;
	private transient CinemaBroadcastsMap mCinemaBroadcasts;
	private transient List<String> mCinemaNotificationIds;

	public static final String RADIUS_FILMS_SUBSCRIBE = "video";
	private transient boolean mTestUser;
	public transient AudioTrack mAudioTrackFilter;
	private AppInfo mBoxInfo;
	private boolean mCanUseMulticast = false;
	private transient AppInfo mAppInfo;
	public transient int migrationNum = 1;
	transient JSONObject mUserData;
	private UdpMode mUdpMode = UdpMode.AUTO;
	private transient String mNewYearVideo;
	private transient boolean mUsePaddings = true;
	private transient boolean mAutocloseTimer = false;
    /**
     * Keyed by the "sortTv" and "sortFilm" user-data entries. prepareUserData gives them the
     * parsed user data, and parse and refreshCategories apply them to the working category lists.
     */
    private final UpCategories mTvUpCategories = new UpCategories(TV_CAT_UP);
    private final UpCategories mFilmUpCategories = new UpCategories(FILM_CAT_UP);
    private transient int mTimeshiftSeconds = 300;
	public String mp4mode = "";
	public List<Cinema.CinemaMenuItem> cinemaMenuItems = new ArrayList<Cinema.CinemaMenuItem>();

	private static final String PROMO_USER_LS = "112679";
	@Deprecated
	private static final String USER_DATA_REPLACEMENT = "x-=x=-x";
	/**
	 * Matches "mydata:" followed by a brace-delimited text that contains no inner closing brace,
	 * then "]"; group 1 is the braced text.
	 */
	private static Pattern REG_USER_DATA = Pattern.compile("mydata:(\\{[^\\}]*\\})]");
	private static final String TV_CAT_UP = "sortTv";
	private static final String FILM_CAT_UP = "sortFilm";
    transient String mTenetNetwork;
    transient String mTenetNet = "0";
    private boolean mShowAllChannels = true;
    private transient boolean mTimeshiftSubscription = true;
    private static final String SHOW_CAT_PREFIX = "show_cat_";
    /**
     * Static, so broadcast maps survive across instances until clearBroadcasts is called. Keys are
     * channel ids.
     */
    private static transient HashMap<String, BroadcastMap> mChannelsBroadcasts = new HashMap<String, BroadcastMap>();
    private List<FilmPos> mFilmPositions = new ArrayList<FilmPos>();
	/**
	 * Static; prepareSettings sets it from settings field 70.
	 */
	static transient String mLang = "ua";
	public List<AudioTrack> mAudioTracks = new ArrayList<AudioTrack>();
	private transient boolean useCinemaBufferisationTimeout = false;

	/**
	 * A JSON array of objects, each with an "id" array and a "text", from settings field 99; read
	 * by getClosedChannelText.
	 */
	private JSONArray mClosedChannels;



	/**
	 * Entry point that turns the whole server response into an IPTVData. The keys "iptvlist",
	 * "loadmainmenu", "settings" and "favoritefilms" must be present, because get/getJSONArray
	 * throw JSONException for a missing key. Only the first element of each list is used. Any
	 * exception from the prepare steps propagates to the caller.
	 */
	public static IPTVData parse(String string) throws Exception {
        JSONObject jsonRoot = new JSONObject(string);
        Long serverTimeDelta = null;
        String time = jsonRoot.optString("time");
        if (!TextUtils.isEmpty(time)) {
            // "time" is in seconds. With time "1000" and a local clock of 1,003,000 ms, the delta
            // is 3000, and getCurTime later returns the local time minus 3000.
            long serverTime = Long.parseLong(time) * 1000L;
            serverTimeDelta = System.currentTimeMillis() - serverTime;

        }
        JSONArray iptvData = jsonRoot.getJSONArray("iptvlist");
        JSONArray menuData = jsonRoot.getJSONArray("loadmainmenu");

        JSONObject obj = iptvData.getJSONObject(0);

        IPTVData data = new Gson().fromJson(obj.toString(), IPTVData.class);
        if (serverTimeDelta != null) {
            data.setServerTimeDelta(serverTimeDelta);
        }

        JSONObject menuObj = menuData.getJSONObject(0);
        // Menu keys "2", "1", "3", "4" and "8" hold the category strings that are passed below to
        // the TV, film, cinema, karaoke and radio preparers.
        JSONArray channelCategories = menuObj.optJSONArray("2");

        // A settings value that is not an array becomes "". prepareSettings then fails on its
        // unchecked field indexes, so parse throws.
        Object settingsObj = jsonRoot.get("settings");
        String settings;
        if (settingsObj instanceof JSONArray) {
            settings = ((JSONArray)settingsObj).getString(0);
        } else {
            settings = "";
        }


         JSONArray langList = jsonRoot.optJSONArray("lang_list");
        if (langList != null) {
            // Stored on the IPTV singleton before prepareSettings, which reads it in
            // prepareSoundTracks.
            IPTV.get().mLangList = langList.optJSONObject(0);
        }

        // Channels come first, because prepareTvCategories and the parental-control pass inside
        // prepareSettings look them up in mChannels. Cinemas are also prepared before
        // prepareSettings for the same reason.
        data.prepareAllChannels();
		data.prepareSubscriptions();
        data.prepareTvCategories(channelCategories, obj);
        data.prepareFilmCategories(menuObj.optJSONArray("1"));
        data.prepareCinemas(menuObj.optJSONArray("3"));
        data.prepareKaraokeCategories(menuObj.optJSONArray("4"));
        data.prepareRadioCategories(menuObj.optJSONArray("8"));
        data.prepareTvAudio(obj.optString("allpids"), obj.optString("allsaps"));
         JSONArray radioList = jsonRoot.optJSONArray("radiolist");
        // The radio list must contain exactly one object. Otherwise the categories just built from
        // menu key "8" are discarded.
        if (radioList != null && radioList.length() == 1) {
            data.prepareRadioList(radioList.getJSONObject(0));
        } else {
            MyLog.log("Bad radio list!");
            data.mRadioCategories.clear();
        }
        data.prepareFavFilms(jsonRoot.getJSONArray("favoritefilms"));
        data.prepareSettings(settings);
        // mCity comes from settings field 79. Only when that is empty or "0" is the name looked up
        // in the "places" object by mCityId; getJSONObject throws if "places" is then missing.
        if (TextUtils.isEmpty(data.mCity) || "0".equals(data.mCity)) {
            data.preparePlaces(obj.getJSONObject("places"));
        }
        // Applied last, so the user's ordering works on the fully built category lists.
        data.mTvUpCategories.applyCategories(data.mTvCategories);
        data.mFilmUpCategories.applyCategories(data.mFilmCategories);
        return data;

    }

    /**
     * allsaps holds ";"-separated language entries, each split on ":" into id and name by Lang.
     * Each allpids entry is parsed against those languages by Track.fromString, and the result is
     * only logged here. When either string is empty, any earlier languages are kept.
     */
    private void prepareTvAudio(String allpids, String allsaps) {
		if (TextUtils.isEmpty(allpids) || TextUtils.isEmpty(allsaps)) {
			return;
		}
		mTvLangs.clear();

		String[] langs = allsaps.split(";");
		String[] pids = allpids.split(";");
		for (String lang : langs) {
			Lang l = new Lang().setIdAndNameStr(lang, ":");
			mTvLangs.add(l);
		}
		for (String pid : pids) {
			Track track = Track.fromString(pid, mTvLangs, this);
			if (track != null) {
				MyLog.log(track.toString());
			}
		}
	}

	private void preparePlaces(JSONObject config) throws JSONException {
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String cityId = keys.next();
            // Keys go through Integer.decode, so a non-numeric key throws NumberFormatException.
            // When mCityId is null no key matches and mCity is left unchanged.
            if (Integer.decode(cityId).equals(mCityId)) {
                mCity = config.getString(cityId);
                break;
            }
        }
    }

	public String getCity() {
		return mCity;
	}

	/**
	 * Any failure while reading the radio JSON empties the category list rather than leaving it
	 * half-filled.
	 */
	private void prepareRadioList(JSONObject radioList) {
		try {
			RadioList radioData = RadioList.fromJson(radioList);
			radioData.processCategories(mRadioCategories);
		} catch (Throwable e) {
			mRadioCategories.clear();
		}
        // Iterates backwards so that removing an index does not skip the next element. Empty
        // categories are dropped unless they are the favourites category.
        for (int i = mRadioCategories.size() - 1; i >= 0; i--) {
            RadioCategory category = mRadioCategories.get(i);
            if (category.isEmpty() && !category.isFavourite()) {
                mRadioCategories.remove(i);
            }
        }
    }

    /**
     * Each entry is "id::name[::...]". A name is required, since props[1] would throw otherwise,
     * and a sixth field, when present, is the subscription. Cinemas are appended without clearing
     * the list first.
     */
    private void prepareCinemas(JSONArray infoArray) throws Exception {
        if (infoArray == null) {
			return;
		}

        for (int i = 0; i < infoArray.length(); i++) {
            String data = infoArray.getString(i);
            String[] props = data.split("::");
            Cinema cinema = new Cinema().setIdAndName(props[0], props[1]);
            if (props.length > 5) {
                cinema.setSubscription(props[5]);
            }
            mCinemas.add(cinema);
		}
	}
	
	public boolean useCinemaBufferisationTimeout(){
		return this.useCinemaBufferisationTimeout;
	}

	/**
	 * "1" enables the timeout and any other integer disables it. A non-numeric value is logged and
	 * the flag keeps its previous value.
	 */
	private void prepareCinemaBufferisation(String property) {
		try{
			this.useCinemaBufferisationTimeout=(Integer.parseInt(property) == 1);
		}catch(Throwable e){
			MyLog.e("Faile to parse cinemaBuffersitaion parameter" );
			MyLog.err(e);
		}
	}

    /**
     * A null array keeps the current list. Otherwise the list is rebuilt, and prepareRadioList
     * later fills and prunes it.
     */
    private void prepareRadioCategories(JSONArray categoriesArray) throws Exception{
        if (categoriesArray == null) {
            return;
        }
        mRadioCategories.clear();

        for (int i = 0; i < categoriesArray.length(); i++) {
            String categoryItem = categoriesArray.getString(i);
            RadioCategory radioEntry = new RadioCategory().setIdAndName(categoryItem);
            mRadioCategories.add(radioEntry);
		}
	}

	/**
	 * Builds a problem-report JSON string from the message, account, device and network details.
	 * Keys from extra are copied last, so they override any of the fields set above. Every "&" in
	 * the result is replaced with "-=|=-". Any exception is logged and "{}" is returned.
	 */
	String createTextLog(UserMessage.Msg msg, JSONObject extra) {

		try {
			JSONObject json = new JSONObject();
			json.put("problem_info1", msg == null ? "" : msg.msg);
			json.put("problem_info2", "");
			json.put("problem_info3", "");
			json.put("login", getLogin());
			json.put("ls", getLS());
			json.put("mac", IPTV.get().mMacAddr);
			json.put("remote_ip", IPTV.get().mIpAddress);
			if (msg != null) {
				json.put("portal_sect", IPTV.getAppDelegate().getRazdelName(msg.type));
				json.put("portal_sect_id", msg.type.pageId);
			}
			// This put is replaced by the later "stb_type" put, because JSONObject.put overwrites
			// an existing key.
			json.put("stb_type", IPTV.getAppDelegate().getAgent());
			json.put("sw_ip", getSwIp());
			json.put("sw_port", getSwPort());
			json.put("stb_model", Build.MODEL);
			json.put("stb_model_a", Build.MODEL);
			json.put("stb_firmware", Build.DISPLAY);
			json.put("stb_firmware_a", Build.DISPLAY);
			json.put("stb_type", "AndroidTV");

			json.put("conn_type", mConnType);
	        json.put("city", getCity());
	        json.put("sid", IPTV.get().getSessionId());
	        json.put("vlanid", mVlanid);
			
			
			if (extra != null) {
				Iterator<String> it = extra.keys();
				while (it.hasNext()) {
					String key = it.next();
					json.put(key, extra.get(key));
				}
			}

			String str = json.toString();
			str = str.replace("&", "-=|=-");
			return str;

		} catch (Throwable e) {
			MyLog.err(e);
		}

		return "{}";
	}


	/**
	 * Requires at least one server film category, a tech id of 1, 11, 21 or 41, and rights entry 1
	 * equal to 1.
	 */
	public boolean canShowFilms() {
		return mServerFilmCategories != null
				&& !mServerFilmCategories.isEmpty()
				&& ("1".equals(mTechId) || "11".equals(mTechId)
						|| "21".equals(mTechId) || "41".equals(mTechId))
				&& mRights.get(1) == 1;
	}
	
	public boolean canShowSubscriptions() {
		// Requires the test-period flag "0" and no phone trial. It then also requires one fixed
		// login, rights entry 14 equal to 1, or rights entry 12 not equal to 1.
		return  "0".equals(mTestPeriodExpired) && !IPTV.get().isPhoneTry() && ("user-zs8758".equals(getLogin()) || mRights.get(14) == 1 || mRights.get(12) != 1);
	}

	public boolean canUnsubscribe() {
		return mRights.get(63) != 1;
	}

	public boolean isSimplifiedPortal() {
		return mIsSimplifiedPortal;
	}

	/**
	 * Changes the static flag shared by all instances and saves it as "1" or "0" under INTERFACE.
	 */
	public void setSimplifiedPortal(boolean portal) {
		mIsSimplifiedPortal = portal;
		IPTV.get().saveData(INTERFACE, mIsSimplifiedPortal ? "1" : "0");
	}

	public boolean canShowRadio() {
		return mRights.get(8) == 1;
	}
	
	/**
	 * Needs at least one cinema, and rights entries 3, 20 and 21 must all be 1.
	 */
	public boolean canShowCinema() {
		return mCinemas != null && !mCinemas.isEmpty() && mRights.get(3) == 1 && mRights.get(21) == 1 && mRights.get(20) == 1;
	}

	/**
	 * Settings field 8 is a ";"-separated list. "2_" entries refer to channels and "3_" entries to
	 * cinemas, and any other prefix is ignored. "2_15:0;3_7:1" marks channel 15 for parental
	 * control and leaves cinema 7 untouched.
	 */
	private void prepareParentalControl(String regionsData) {
		String[] props = regionsData.split(";");
		for (String prop : props) {
			if (TextUtils.isEmpty(prop)) {
				continue;
			}
			if (prop.startsWith("2_")) {
				prepareParentalControl(prop.substring(2), mChannels, true);
			} else if (prop.startsWith("3_")) {
				prepareParentalControl(prop.substring(2), mCinemas, false);
			}
		}
		System.out.println();
	}

	String getRemoteAddr() {
		return mRemoteAddr;
	}
	
	
	 
	/**
	 * regionsData is "id:flag". Flag "1" leaves the item alone, and any other value marks the
	 * matching item. An entry without ":" throws ArrayIndexOutOfBoundsException.
	 */
	private void prepareParentalControl(String regionsData, List<? extends IPTVInterfaces.IParentalControl> list, boolean checkVisible) {
		String[] cinemaProps = regionsData.split(":");
		if ("1".equals(cinemaProps[1])) {
			return;
		} else {
			IPTVInterfaces.IParentalControl control = Utils.itemById(cinemaProps[0], list, checkVisible);
			if (control != null) {
				control.setParentalControl(true);
			}
		}
	}

	/**
	 * data is a "]"-separated list of "key:value" records followed by an optional "mydata:{...}]"
	 * JSON block. Null yields empty user data. mUsePaddings is reset first, so it defaults to true
	 * when no record is present.
	 */
	private void prepareUserData(String data) throws JSONException {
		mUsePaddings = true;
		if (data == null) {
			mUserData = new JSONObject();
			return;
		}
        String[] dataArray = data.split("]");
        for (String str : dataArray) {
        	if (str.startsWith(PLAYER_ID)) {
        		String[] array = str.split(":");
    			if (array.length == 2 && TextUtils.isDigitsOnly(array[1])) {
    				mPlayerId = Integer.decode(array[1]);
    			}
        	} else if (str.startsWith(SHOW_ALL_CHANNELS)) {
        		 String[] array = str.split(":");
        		 mShowAllChannels = array.length != 2 || "0".equals(array[1]);
        	} else if (str.startsWith(USE_PADDINGS)) {
        		String[] array = str.split(":");
       		 	// Paddings stay on unless the value is exactly "0".
       		 	mUsePaddings = array.length != 2 || !"0".equals(array[1]);
        	}
        }
        String jsonStr = data.trim();
        Matcher matcher = REG_USER_DATA.matcher(jsonStr);
        if (matcher.find()) {
        	if (matcher.groupCount() >= 1) {
        		String json =  matcher.group(1);
        		json += "}";
        		JSONObject userData = new JSONObject(json);
        		// The sort entries are passed through JsonUtils.castArrayToString before
        		// UpCategories reads them.
        		if (userData.has(FILM_CAT_UP)) {
        			JsonUtils.castArrayToString(userData, FILM_CAT_UP);
        		}
        		if (userData.has(TV_CAT_UP)) {
        			JsonUtils.castArrayToString(userData, TV_CAT_UP);
        		}
        		mUserData = userData;
        	} else {
        		mUserData = new JSONObject();
        	}
        } else {
        	mUserData = new JSONObject();
        }
		// Both ordering helpers get the same JSONObject, including the empty one used when no
		// "mydata" block is found.
		mTvUpCategories.setUserData(mUserData);
		mFilmUpCategories.setUserData(mUserData);
      }

	public void setUsePaddings(boolean show) {
		mUsePaddings = show;
		IPTV.get().saveData(USE_PADDINGS, mUsePaddings ? "1" : "0");
	}
	
	
	public boolean isUsePaddings() {
		return mUsePaddings;
	}
	/**
	 * Splits on "|" with limit -1 so trailing empty fields are kept and field positions stay
	 * fixed; "a||b|" gives four fields. Fields above 85 are length-checked and optional. Lower
	 * indexes such as 46, 63, 72 and 83 are read directly, so a shorter string throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void prepareSettings(String settings) throws JSONException  {
		String[] sets = settings.split("\\|", -1);
		if (sets.length > 97) {
			mCheckChannelIds  = sets[97].split(",");
		}
		if (sets.length > 88) {
			prepareApkInfo(sets[88]);
		}
		if (sets.length > 91) {
			prepareBoxInfo(sets[91]);
		}
		if (sets.length > 89) {
			prepareTestChannels(sets[89]);
		}
		prepareMenuItems((sets.length > 100) ? sets[100] : "");
		if (sets.length > 102) {
			mp4mode = sets[102];
		}	
		if (sets.length > 99) {
			prepareClosedChannels(sets[99]);
		}
		if (sets.length > 92) {
			mNewYearVideo = sets[92];
		}
		String migrationNum = sets[46];
		if (!TextUtils.isEmpty(migrationNum) && TextUtils.isDigitsOnly(migrationNum)) {
			this.migrationNum = Integer.parseInt(migrationNum);
		}
		mAutocloseTimer = "1".equals(sets[33]);
		mIsSimplifiedPortal = "1".equals(sets[31]);
		prepareParentalControl(sets[8]);
		String rights = sets[17];
		mUserId = sets[32];
		// Each rights pair must contain "=", otherwise pair[1] throws. "1=1;8=0" stores entry 1 as
		// 1 and entry 8 as 0.
		String[] rightsArray = rights.split(";");
		for (String str : rightsArray) {
			String[] pair = str.split("=");
			mRights.put(pair[0], pair[1]);
		}
        if (sets.length > 90) {
            mCanUseMulticast = "0".equals(sets[90]);
        }
        mTestUser = !"0".equals(sets[56]);
        if (sets.length > 86) {
            prepareFilmPositions(sets[86]);
        }
        if (sets.length > 87) {
            String sessionInterval = sets[87];
            if (!TextUtils.isEmpty(sessionInterval)) {
                IPTV.get().setSessionInterval(Integer.parseInt(sessionInterval));
            }
        }

        prepareUserData(sets[63]);
        // Each entry must be "key:integer"; Integer.parseInt throws on anything else.
        String[] globChannels = sets[1].split(";");
		for (String set : globChannels) {
			String[] parameter = set.split(":");
			mGlobSet.put(parameter[0], Integer.parseInt(parameter[1]));
		}
        prepareUdpMode(sets[19]);
        String camids = sets[20];
		// "0" or an empty field means there are no camera channels. Otherwise each listed id is
		// flagged 1 in mGlobSet.
		if (!"0".equals(camids) && !TextUtils.isEmpty(camids)) {
			String[] camChannels = camids.split(",");
			for (String channel : camChannels) {
				mGlobSet.put(channel, 1);
			}
		}
		mServers = sets[83].split(",");
		mParentalControl = "1".equals(sets[0]);
		mRemoteAddr = sets[36];
		mAllFree = "1".equals(sets[16]);
		mEployee = "1".equals(sets[5]);
		mPortalBlocked = "1".equals(sets[10]);
		mLS = sets[60];
		mLogin = sets[64];
		// On phones an empty login falls back to the device MAC address.
		if (IPTV.get().isPhone() && TextUtils.isEmpty(mLogin)) {
			mLogin = IPTV.get().mMacAddr;
		}
		mVlanid = sets[72];
		mTvalid = sets[26];
		mBillips = sets[71];
		mTenetNetwork = sets[43];
		// billing address in the form "ip/port"
		String[] units = mBillips.split("/");
		mSwIp = units.length == 2 && !"NOT_FOUND".equals(units[0]) ? units[0] : "0.0.0.0";
		mSwPort = units.length == 2 ?  units[1] : "";
		mTenetNet = sets[43];
		mLang = sets[70];
		mConnType = sets[81];
		mUserTextType = sets[28];
		mTechId = sets[65];
		mTestPeriodExpired = sets[52];
		mCheckFilmSubscribe = "1".equals(sets[59]);
		mCity = sets[79];
        String cityId = sets[13];
        if (sets.length > 101) {
            prepareSoundTracks(sets[101],  IPTV.get().mLangList);
        }
		// Parsed after the sound tracks, and before parse calls preparePlaces, which compares
		// against it.
		if (!TextUtils.isEmpty(cityId)) {
			mCityId = Integer.decode(cityId);
		}
		if (sets.length > 105) {
			prepareCinemaBufferisation(sets[105]);
		}
		MyLog.log("Login:" + mLogin + " LS:" + mLS + " Blocked: " + mPortalBlocked);
		MyLog.log("showFilms:" + canShowFilms() + " showRadio:" + canShowRadio() + " showCinema:" + canShowCinema() + " showSubscribes:" + canShowSubscriptions());
	}
    /**
     * Takes comma-separated language ids. Only ids present as keys in langList become AudioTrack
     * entries, named by their langList value. langList must be non-null whenever soundTracks is
     * non-empty.
     */
    private void prepareSoundTracks(String soundTracks, JSONObject langList) throws JSONException {
        if (TextUtils.isEmpty(soundTracks)) {
            return;
        }
        if (!mAudioTracks.isEmpty()) {
            mAudioTracks.clear();
        }
        String[] tracks = soundTracks.split(",");
        for (String track : tracks) {
            if (langList.has(track)) {
                String langStr = langList.getString(track);
                mAudioTracks.add(new AudioTrack(track, langStr));
            }
        }
    }

    /**
     * Gson builds a list of cinema menu items from the JSON array. An empty field keeps the
     * current list.
     */
    private void prepareMenuItems(String json) {
		if (TextUtils.isEmpty(json)) {
			return;
		}
		cinemaMenuItems = (List<Cinema.CinemaMenuItem>) new Gson().fromJson(json, TypeToken.getParameterized(ArrayList.class, Cinema.CinemaMenuItem.class).getType());
	}

	/**
	 * Invalid JSON is logged and mClosedChannels keeps its previous value.
	 */
	private void prepareClosedChannels(String string) {
		try {
			mClosedChannels = new JSONArray(string);
		} catch(Throwable e) {
			MyLog.err(e);
		}
	}

	private void prepareUdpMode(String string) {
		mUdpMode = UdpMode.AUTO;
	    // Only a single digit is considered. "2" selects the UdpMode whose val is 2, while "12" or
	    // a digit with no matching mode leaves AUTO.
	    if (!TextUtils.isEmpty(string) && TextUtils.isDigitsOnly(string) && string.length() == 1) {
	      int mode = Integer.decode(string);
	      UdpMode[] modes = UdpMode.values();
	      for(UdpMode m : modes) {
	        if (mode == m.val) {
	          mUdpMode = m;
	          break;
	        }
	      }
	    }
	}

	private void prepareTestChannels(String channels) {
		if (!TextUtils.isEmpty(channels)) {
			mTestChannelIds = channels.split(",");
		}
	}

	private void prepareApkInfo(String set) {
		mAppInfo = new Gson().fromJson(set, AppInfo.class);
	}

	private void prepareBoxInfo(String set) {
		mBoxInfo = new  Gson().fromJson(set, AppInfo.class);
	}

	/**
	 * Records are ";"-separated, and each one is parsed by the FilmPos string constructor; empty
	 * records are skipped.
	 */
	private void prepareFilmPositions(String string) {
		mFilmPositions.clear();
		if (TextUtils.isEmpty(string)) {
			return;
		}
		for(String p : string.split(";")) {
			if (!p.isEmpty()) {
				mFilmPositions.add(new FilmPos(p));
			}
		}
	}

	public FilmPos getFilmPos(String id) {
		return Utils.itemById(id, mFilmPositions);
	}

	/**
	 * Returns the first stored position whose id the film contains. saveFilmStop keeps the most
	 * recently saved position first.
	 */
	public FilmPos getFilmPos(FilmInfo film) {
		for(FilmPos pos : mFilmPositions) {
			if (film.containFilm(pos.id)) {
				return pos;
			}
		}
		 return null;
	}

	public boolean canUseMulticast() {
		return mCanUseMulticast;
	}

    /**
     * Promo accounts never qualify; others need tech id 1, 11 or 21.
     */
    public boolean canDeleteOrMoveDevice() {
        return !isPromoUser() && ("1".equals(mTechId) || "21".equals(mTechId) || "11".equals(mTechId));
    }

	/**
	 * Writes the same "c_<id>" flag that isFreeCinema reads.
	 */
	public void setFreeCinema(Cinema cinema) {
		mGlobSet.put("c_" + cinema.getId(), 1);
	}

	private int glob(String key) {
		Integer value =  mGlobSet.get(key);
		return value == null ? 0 : value;
	}

	/**
	 * Any one condition is enough: the all-free or employee flag, a cinema with no subscription, a
	 * "c_<id>" flag of 1, or a glob "228" flag of 1.
	 */
	public boolean isFreeCinema( Cinema cinema) {
		return mAllFree || mEployee
				|| TextUtils.isEmpty(cinema.getSubscription())
				|| glob("c_" + cinema.getId()) == 1 || glob("228") == 1;
	}

    String getSwIp() {
        return mSwIp;
    }

    String getSwPort() {
        return mSwPort;
    }

	public String getLang() {
		return mLang;
	}

	public boolean isFilmLocked(Film film) {
        return IPTV.get().getPrefs().isFilmLocked(film);
    }

	/**
	 * Expects the first element to be an array of film ids; anything else is ignored. Ids are
	 * appended without clearing the list.
	 */
	private void prepareFavFilms(JSONArray parent) throws JSONException {
		if (parent == null || parent.length() < 1) {
			return;
		}
		Object obj = parent.get(0);
		if (!(obj instanceof JSONArray)) {
			return;
		}
		JSONArray ids = (JSONArray) obj;
		for (int i = 0; i < ids.length(); i++) {


			mFavFilmsIds.add(ids.getString(i));
		}

	}

	/**
	 * Adds the delta and so reverses getCurTime. Unlike getCurTime, it expects IPTV.getData() to
	 * be non-null.
	 */
	public static long getServerTime(long curTime) {
	    return curTime + IPTV.getData().mServerTimeDelta;
    }

	/**
	 * Without data it returns the local clock. While the delta is still -1, the result is the
	 * local clock plus 1 ms.
	 */
	public static long getCurTime() {
        if (IPTV.getData() == null) {
            return System.currentTimeMillis();
        }
        return System.currentTimeMillis() - IPTV.getData().mServerTimeDelta;
    }

	/**
	 * Returns the shared mCalendar, reset to the current server time on each call; a fresh
	 * calendar is used only when no data exists.
	 */
	public static Calendar getCurCalendar() {
        if (IPTV.getData() == null) {
            return new GregorianCalendar();
        }
        IPTV.getData().mCalendar.setTimeInMillis(getCurTime());
        return IPTV.getData().mCalendar;
    }
	

	public TvCategory getTvCategoryById(String id) {
		if (mTempCategory instanceof TvCategory && mTempCategory.getId().equals(id)) {
			return (TvCategory) mTempCategory;
		}
		for (TvCategory category : mTvCategories) {
			if (category.id.equals(id)) {
				return category;
			}
		}
		return null;
	}
	public void setTimeshiftSubscription(boolean subscription) {
		mTimeshiftSubscription = subscription;
	}

	/**
	 * True when the channel id is listed in settings field 97.
	 */
	public boolean canBlockChannel(Channel channel) {
		for (String id: mCheckChannelIds) {
			if (id.equals(channel.channelId)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Requires rights entry 11 equal to 1, and rights entry 12 not 1 unless entry 14 or 17 is 1.
	 * Rights entry 58 must not be 1 and glob flag "11" must not be 1, and employee and all-free
	 * users are excluded.
	 */
	public boolean canBuyTimeshift() {
		return mRights.get(11) == 1 && (mRights.get(12) != 1 || mRights.get(14) == 1 || mRights.get(17) == 1)
				&& mRights.get(58) != 1 && glob("11") != 1 && !isEployee() && !isAllFree();
	}
	
	/**
	 * True when every timeshift channel was already recorded as covered in prepareAllChannels, or
	 * when buying timeshift is not possible at all.
	 */
	public boolean hasTimeshiftSubscription() {
		return mTimeshiftSubscription || !canBuyTimeshift();
	}

	 private void prepareSubscriptions()
	  {
	    this.mSubscriptions = new ArrayList();
	    if (TextUtils.isEmpty(this.allpackets)) {
	      return;
	    }
	    // Every package needs at least seven "|:"-separated fields, or items[6] throws.
	    // "1|:Base|:10,11|:d|:r|:5|:1" gives id 1, name Base and packId "10,11".
	    String[] packs = this.allpackets.split("\\|;\\|");
	    MyLog.log(new StringBuilder().append("PACKAGES: ").append(packs.length).toString());
	    for (String pack : packs)
	    {
	      String[] items = pack.split("\\|:");
	      Subscription subscription = new Subscription();
	      subscription.id = items[0];
	      subscription.name = items[1];
	      subscription.packId = items[2];
	      subscription.description = items[3];
	      subscription.radius = items[4];
	      subscription.price = items[5];
	      subscription.isMain = items[6];
	      MyLog.log(subscription.toString());
	      this.mSubscriptions.add(subscription);
	    }
	  }
	/**
	 * "a" is the id that prepareFilmCategories puts first in the list.
	 */
	public static String getDefaultFilmCategory() {
		return "a";
	}
	/**
	 * The glob "101" flag counts only when the film-subscription check (settings field 59) is off.
	 */
	public boolean hasFilmsSubscription() {
		return isAllFree() || isEployee() || isFilmsSubscribeBuyed || (!mCheckFilmSubscribe && glob("101") == 1);
	}
	
	/**
	 * For each package id listed for the channel, adds every subscription whose comma-separated
	 * packId contains it. A subscription whose packId covers two of the channel's ids is added
	 * twice.
	 */
	public ArrayList<Subscription> getChannelSubscriptions(Channel channel) {
	      String[] packagesIds = filtersplaces[channel.position].split(",");
	      ArrayList<Subscription> packages = new ArrayList();
	      for (String packageId : packagesIds) {
	        for (Subscription subscription : this.mSubscriptions) {
	          String[] sub = subscription.packId.split(",");
	          for (String s : sub) {
	            if (packageId.equals(s)) {
	              packages.add(subscription);
	            }
	          }
	        }
	      }
	      return packages;
	}
	
	   public List<Subscription> getTimeShiftSubscriptions()
	  {
	    List<Subscription> packages =new ArrayList();
	    for (Subscription sub : this.mSubscriptions) {
	      if ("timeshifting".equals(sub.radius)) {
	        packages.add(sub);
	      }
	    }
	    return packages;
	  }

	/**
	 * Builds mChannels from the parallel arrays. mTimeshiftSubscription starts true and becomes
	 * false at the first channel that has timeshift (recflag2 "1") but whose recflag is not "1". A
	 * chisset value of "0" marks a channel locked. channel.position keeps the array index that
	 * getChannelSubscriptions uses.
	 */
	private void prepareAllChannels() {
		mTimeshiftSubscription = true;
		Channel channel;
		int size = chnums.length;
		mChannels.clear();
		for (int i = 0; i < size; i++) {
			channel = new Channel();
			channel.chnum = chnums[i];
			channel.name = chnames[i];
			channel.isLocked = "0".equals(chisset[i]);
			channel.ip = chips[i];
			channel.program = getProgrammString(chprogs[i]);
            if (chaspect != null && chaspect.length > i) {
				try {
					channel.chaspect = Integer.decode(chaspect[i]);
				} catch (Throwable e) {
					e.printStackTrace();
				}
            }

			channel.channelId = category0[i];

			String timeShift = recflag2[i];
			String timeShift2 = recflag[i];
			channel.hasTimeShifting = "1".equals(timeShift) ;
			if (mTimeshiftSubscription && channel.hasTimeShifting && !"1".equals(timeShift2)) {
				mTimeshiftSubscription = false;
			}
			channel.setQuality(trstandart[i]);
			if (ch_record_day != null && ch_record_day.length > i) {
				String day = ch_record_day[i];
				// Digit strings become the day count, and null or non-digit values give 1 day.
				channel.cacheDays = day  != null && TextUtils.isDigitsOnly(day) ? Integer.parseInt(day) : 1;
			}
			channel.position = i;
			if (BLOCK_PROG_FF != null && BLOCK_PROG_FF.length > i) {
				channel.blockFF = "1".equals(BLOCK_PROG_FF[i]);
			}

			if (android_images.length > i) {
				channel.img = android_images[i];
			}
			if (android_ch_banners.length > i) {
				channel.banner = android_ch_banners[i];
			}
			mChannels.add(channel);
			// Called after all the fields above are set, so the id is built from complete data.
			channel.makeId();
		}
	}


	/**
	 * Channels not found in mChannels are skipped. Membership in the category with id "1020" is
	 * what sets isHd.
	 */
	private void setCatChannels(TvCategory category, JSONArray ids) throws JSONException {
		if (ids == null) {
			return;
		}
		for (int i = 0; i < ids.length(); i++) {
			Channel channel = searchChannel(ids.getString(i), category);
			if (channel != null) {
				category.items.add(channel);
				if (ID_CATEGORY_HD.equals(category.id)) {
				    channel.isHd = true;
                }
			}
		}

	}

	// Prefers a channel with this id whose number is not yet in the category.
	private Channel searchChannel(String id, TvCategory category) {
		// If all channels with this id share chnum values already in the category, the last such
		// channel is returned. The category then gets a duplicate rather than losing the entry.
		Channel found = null;
		search:
		for (Channel channel : mChannels) {
			if (id.equals(channel.channelId)) {
				for (Channel added : category.items) {
					if (id.equals(added.channelId) && added.chnum.equals(channel.chnum)) {
						found = channel;
						continue search;
					}
				}
				return channel;
			}
		}
		return found;
	}
	

	/**
	 * Trims the text and turns the bracket markers into « and » quotes; null or empty is returned
	 * unchanged.
	 */
	private static String getProgrammString(String programm) {
		if (TextUtils.isEmpty(programm)) {
			return programm;
		}
		return programm.trim().replace(BRACKET_ITEM_START, " «").replace(BRACKET_ITEM, "»");
	}

	/**
	 * Entries must be "id::name", and others are skipped. Category "a" shares mChannels itself
	 * rather than a copy and is placed first. Other categories take their ids from the
	 * "category<id>" array of the base object. The working list mTvCategories is then rebuilt from
	 * the server list.
	 */
	private void prepareTvCategories(JSONArray categories, JSONObject base) throws JSONException {
		if (categories == null) {
			return;
		}
		for (int i = 0; i < categories.length(); i++) {
			String categoryItem = categories.getString(i);
			if (categoryItem != null) {
				String[] items = categoryItem.split("::");
				if (items.length == 2) {
					String id = items[0];
					JSONArray channelIds = base.optJSONArray("category" + id);
					TvCategory tvCategory = new TvCategory();
					tvCategory.name = items[1];
					tvCategory.id = id;
					if ("a".equals(id)) {
						tvCategory.items = mChannels;
						mServerTvCategories.add(0, tvCategory);
					} else {
						setCatChannels(tvCategory, channelIds);
						mServerTvCategories.add(tvCategory);

					}
				}
			}
		}
		mTvCategories.clear();
		mTvCategories.addAll(mServerTvCategories);
	}

	private void prepareKaraokeCategories(JSONArray categories) throws JSONException {
		mKaraokeCategories.clear();
		if (categories == null) {
			return;
		}

		for (int i = 0; i < categories.length(); i++) {
			String categoryItem = categories.getString(i);
			MusicianCategory category = new MusicianCategory().setIdAndName(categoryItem);
			mKaraokeCategories.add(category);
		}
	}
	
	/**
	 * Same "id::name" format as TV categories. Id "s" is skipped and "a" is placed first.
	 * mFilmCategories becomes a separate copy, so the user's reordering does not change
	 * mServerFilmCategories.
	 */
	private void prepareFilmCategories(JSONArray categories) throws JSONException {
	    mServerFilmCategories.clear();
	    if (categories == null) {
	      return;
	    }
	    for (int i = 0; i < categories.length(); i++) {
	      String categoryItem = categories.getString(i);
	      if (categoryItem != null) {
	        String[] items = categoryItem.split("::");
	        if (items.length == 2) {
	          String id = items[0];
	          if (!"s".equals(id))
	          {
	            FilmCategory category = new FilmCategory().setIdAndName(id, items[1]);
	            if ("a".equals(id))
	            {
	              mServerFilmCategories.add(0, category);
	            }
	            else
	            {
	              mServerFilmCategories.add(category);
	            }
	          }
	        }
	      }
	    }
	    this.mFilmCategories = new ArrayList(this.mServerFilmCategories);
	}

	/**
	 * Returns the first channel with this id; channelId must not be null.
	 */
	public Channel getChannelById(String channelId) {
		for (Channel channel : mChannels) {
			if (channelId.equals(channel.channelId)) {
				return channel;
			}
		}
		return null;
	}

	public TvCategory getFavCategory() {
		List<TvCategory> categories = getTvCategories();
		for (TvCategory category : categories) {
			if (category.isFavourite()) {
				return category;
			}
		}
		return null;
	}

	/**
	 * Position in the favourite-film id list, or -1 when absent.
	 */
	public int getFavFilmIndex(Film film) {
		int index = 0;
		for (String favId : mFavFilmsIds) {
				if (favId.equals(film.id)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * A null list gives -1; id must not be null, because it is the receiver of equals.
	 */
	public static int getFilmIndexById(List<Film> films, String id) {
		if (films == null) {
			return -1;
		}
		int index = 0;
		for (Film film : films) {
			if (id.equals(film.getId())) {
				return index;
			}
			index++;
		}
		return -1;
	}

	public boolean isFavouriteFilm(Film film) {
		return getFavFilmIndex(film) >= 0;
	}

	/**
	 * Compares channel ids against the items of the first favourite TV category.
	 */
	public boolean isFavouriteChannel(Channel channel) {
		TvCategory category = getFavCategory();
		if (category == null) {
			return false;
		}
		for (Channel favChannel : category.items) {
			if (favChannel.channelId.equals(channel.channelId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the live list that category "a" also shares, so changes show up in both.
	 */
	public List<Channel> getAllChannels() {
		return mChannels;
	}

	public List<TvCategory> getTvCategories() {
		return mTvCategories;
	}


	public List<TvCategory> getCustomTvCategories() {
		List<TvCategory> customCategories = new ArrayList<TvCategory>();
		for (TvCategory category: getTvCategories()) {
			if (category.isCustomCategory()) {
				customCategories.add(category);
			}
		}
		return customCategories;
	}



	public List<Broadcast> getDates() {
		return dates;
	}

	public void setDates(List<Broadcast> day) {
		this.dates = day;
	}


	private void setServerTimeDelta(long timeDelta) {
		mServerTimeDelta = timeDelta;
		MyLog.log("Server time delta: " + mServerTimeDelta);
	}


	/**
	 * Delta is the local clock minus the given server time.
	 */
	public void setServerTime(Calendar time) {
		setServerTimeDelta(System.currentTimeMillis() - time.getTimeInMillis());
	}
	
	public static String getServerTodayDay() {
		return TimeUtils.getDayText(getCurCalendar(), null).toString();
	}


	public static void clearBroadcasts() {
		mChannelsBroadcasts.clear();
	}

	/**
	 * Creates and stores an empty map on first access for a channel id, so later calls return the
	 * same map.
	 */
	public static BroadcastMap getBroadcasts(Channel channel) {
		BroadcastMap broadcasts = mChannelsBroadcasts.get(channel.channelId);
		if (broadcasts == null) {
			broadcasts = new BroadcastMap();
			mChannelsBroadcasts.put(channel.channelId, broadcasts);
		}
		return broadcasts;
	}

	 public List<FilmCategory> getFilmCategories()
	  {
	    return this.mFilmCategories;
	  }
	
	public FilmCategory getFilmCategoryById(String id) {
		if (mTempCategory instanceof FilmCategory && mTempCategory.getId().equals(id)) {
			return (FilmCategory) mTempCategory;
		}
		return Utils.itemById(id, getFilmCategories());
	}


	public RadioCategory getRadioCategoryById(String id) {
		if (mTempCategory instanceof RadioCategory && mTempCategory.getId().equals(id)) {
			return (RadioCategory) mTempCategory;
		}
		return Utils.itemById(id, getRadioCategories());
	}


	public static String getDefaultRadioCategory() {
		return "0";
	}

	public List<MusicianCategory> getKaraokeCategories() {
		return mKaraokeCategories;
	}

	public void setTempCategory(BaseCategory category) {
		mTempCategory = category;
	}



	/**
	 * Caches a series only when loading succeeded and the list has a parent film.
	 */
	void processFilms(FilmsList list) {
		if (list.lastError == Err.OK && list.parentFilm != null) {
			mSerials.put(list.parentFilm.id, list.items);
		}
	}

	/**
	 * Replaces the list's items with the cached episodes. Returns false, leaving the list
	 * untouched, when there is no parent or nothing is cached.
	 */
	boolean setSerialSeries(FilmsList list) {
		if (list.parentFilm == null) {
			return false;
		}
		List<Film> items = mSerials.get(list.parentFilm.id);
		if (items == null) {
			return false;
		}
		list.items.clear();
		list.items.addAll(items);
		return true;
	}



	public void setFilmInfo(String id, FilmInfo info) {
		mFilmDescriptions.put(id, info);
	}

	public FilmInfo getFilmInfo(String id) {
		return mFilmDescriptions.get(id);
	}

	public String getLogin() {
		return mLogin;
	}

	public String getLS() {
		return mLS;
	}

	public RadioCategory getFavRadioCategory() {
		return getRadioCategoryById("f");
	}


	public List<RadioCategory> getRadioCategories() {
		return mRadioCategories;
	}


	/**
	 * True for the promo account number, except for two specific logins.
	 */
	public boolean isPromoUser() {
		return PROMO_USER_LS.equals(mLS)
				&& !"user-zs8758".equals(mLogin) && !"user-19316".equals(mLogin);
	}

	public boolean isPortalBlocked() {
		return mPortalBlocked;
	}

	public List<Cinema> getCinemas() {
		return mCinemas;
	}

	public List<Cinema> getFreeCinemas() {
		List<Cinema> freeList = new ArrayList<Cinema>();
		for (Cinema cinema : getCinemas()) {
			if (isFreeCinema(cinema)) {
				freeList.add(cinema);
			}
		}
		return freeList;
	}


	public void setCinemaBroadcasts(CinemaBroadcastsMap cinemaBroadcasts) {
		mCinemaBroadcasts = cinemaBroadcasts;
	}

	public boolean hasCinemaBroadcasts() {
		return mCinemaBroadcasts != null;
	}

	public CinemaBroadcastsMap getCinemaBroadcasts() {
		return mCinemaBroadcasts;
	}

	/**
	 * getCinemaBroadcasts must be non-null here. An empty cinema id maps to null.
	 */
	public Cinema getCinema(CinemaBroadcast broadcast) {
		String id = getCinemaBroadcasts().getCinemaIdFromBroadcast(broadcast.getId());
		return TextUtils.isEmpty(id) ? null : Utils.itemById(id, getCinemas());
	}

	public CinemaBroadcast getCinemaBroadcast(Cinema cinema) {
		if (mCinemaBroadcasts == null || mCinemaBroadcasts.isEmpty()) {
			return null;
		}
		// Looks up the broadcast running at the current server-adjusted time.
		return mCinemaBroadcasts.getBroadcastByTime(cinema, getCurTime());
	}


	public BaseCategory getTempCategory() {
		return mTempCategory;
	}

	public boolean hasCinemaNotification(CinemaBroadcast broadcast) {
		return hasCinemaNotification(broadcast.getId());
	}

	private boolean hasCinemaNotification(String broadcastId) {
		if (mCinemaNotificationIds == null || mCinemaNotificationIds.isEmpty()) {
			return false;
		}
		return mCinemaNotificationIds.contains(broadcastId);
	}

	/**
	 * Created on first access so callers can add ids to the returned list directly.
	 */
	public List<String> getCinemaNotificationIds() {
		if (mCinemaNotificationIds == null) {
			mCinemaNotificationIds = new ArrayList<String>();
		}
		return mCinemaNotificationIds;
	}

	public void setCinemaNotifications(List<String> ids) {
		mCinemaNotificationIds = ids;
	}

	boolean isEployee() {
		return mEployee;
	}

	public boolean isLifeCell() {
		return "lifecell".equals(mUserTextType);
	}

	private boolean isAllFree() {
		return mAllFree;
	}

	public PageOrder getFilmsOrder() {
		return mPageOrder;
	}

	public void setFilmsOrder(PageOrder order) {
		mPageOrder = order;
	}

	public void setFilmsAudioTrackFilter(AudioTrack filter) {
		mAudioTrackFilter = filter;
	}

	public String getBallance() {
		return mBallance;
	}

	public String getNewYearVideo() {
		return mNewYearVideo;
	}

	void setBallance(String ballance) {
		this.mBallance = ballance;

	}

	public void setFilmsSubscribeBuyed(boolean buyed) {
		this.isFilmsSubscribeBuyed = buyed;
	}

	String getStrUserData() {
		return mUserData.toString();
	}

    boolean isShowInCategoryDefined(String id) {
        return !TextUtils.isEmpty(IPTV.get().getUserString(SHOW_CAT_PREFIX + id, null));
    }
	
	/**
	 * The stored value is inverted: "0" means show. With nothing stored, tech id 11 with category
	 * "475" defaults to hidden ("1"), and every other combination defaults to shown.
	 */
	public boolean getShowInCategory(String id) {
		String defaultValue = ("11".equals(mTechId) && "475".equals(id)) ? "1" : "0";
		return "0".equals(IPTV.get().getUserString(SHOW_CAT_PREFIX + id, defaultValue));
	}

	/**
	 * Writes "0" for show and "1" for hide, matching the read in getShowInCategory.
	 */
	void setShowInCat(boolean show, String id) {
		IPTV.get().setUserString(SHOW_CAT_PREFIX + id, show ? "0" : "1");
	}

	public boolean isSetServerTime() {
		return mServerTimeDelta != -1;
	}

	public PlayerType getPlayerType() {
		PlayerType[] playerTypes = PlayerType.values();
		for (PlayerType p : playerTypes) {
			if (p.serverId == mPlayerId) {
				return p;
			}
		}
		return PlayerType.VIDEO_VIEW;
	}



	public void setPlayerType(PlayerType type) {
		mPlayerId = type.serverId;
		IPTV.get().saveData(PLAYER_ID, String.valueOf(mPlayerId));
	}

	/**
	 * mServers comes from settings; splitting always yields at least one element, so nextInt gets
	 * a positive bound once settings are parsed.
	 */
	public String getFilmServer() {
		if (mRandom == null) {
			mRandom = new Random();
		}
		int index = mRandom.nextInt(mServers.length);
		return mServers[index];
	}

	
	/**
	 * Missing or empty values default to 3, and other values go through Integer.decode.
	 */
	public int getAspect(String key) {
		String aspect = mUserData.optString(key);
		return TextUtils.isEmpty(aspect) ? 3 : Integer.decode(aspect);
	}

	public boolean hasChannelNaps(String channelId) {
	      for (Nap nap : getLastUserProgs()) {
	        if (channelId.equals(nap.CH_ID)) {
	          return true;
	        }
	      }
	      return false;
	}
	
    /**
     * Lazily creates the list and removes expired naps on every call, iterating backwards so
     * removals do not skip elements.
     */
    public ArrayList<Nap> getLastUserProgs()
  {
    if (this.lastuserprogs2 == null) {
      this.lastuserprogs2 = new ArrayList();
    }
    for (int i = this.lastuserprogs2.size() - 1; i >= 0; i--) {
      if (((Nap)this.lastuserprogs2.get(i)).isExpired()) {
        this.lastuserprogs2.remove(i);
      }
    }
    return this.lastuserprogs2;
  }
    
    /**
     * Removes only the newest existing entry with the same NAPNAME and CH_ID, then puts the new
     * nap at the front.
     */
    public void saveNap(Nap nap) {
      List<Nap> napList = getLastUserProgs();
      for (int i = napList.size() - 1; i >= 0; i--) {
        Nap parent = (Nap)napList.get(i);
        if ((nap.NAPNAME.equals(parent.NAPNAME)) && (nap.CH_ID.equals(parent.CH_ID)))
        {
          napList.remove(i);
          break;
        }
      }
      napList.add(0, nap);
    }

    public boolean isTestUser() {
        return mTestUser;
    }

	/**
	 * Appends the random key from preferences to the stored value.
	 */
	public String getTvalId() {
		return mTvalid + IPTV.get().getPrefs().getRandkey();
	}

	public UdpMode getUdpMode() {
		return mUdpMode;
	}

	public AppInfo getBoxInfo() {
		return mBoxInfo;
	}

	public AppInfo getAppInfo() {
		return mAppInfo;
	}


	public boolean isTestChannel(Channel channel) {
		if (channel != null && mTestChannelIds != null) {
			for (String id : mTestChannelIds) {
				if (channel.getId().equals(id)) {
					return true;
				}
			}
		}
		return false;
	}

	public void setUdpMode(UdpMode mode) {
		mUdpMode = mode;
		IPTV.get().saveUdpMode(mode);
	}

	/**
	 * An existing position gets the new seconds and moves to the front; otherwise a new one is
	 * created at the front.
	 */
	public void saveFilmStop(String id, int time) {
		int index = Utils.indexById(id, mFilmPositions);
		FilmPos pos = index >= 0 ? mFilmPositions.remove(index) : new FilmPos(id, time);
		if (index >= 0) {
			pos.setSec(time);
		}
		mFilmPositions.add(0, pos);
	}

	public boolean isAutocloseTimer() {
		return mAutocloseTimer;
	}

	void setAutocloseTimer(boolean mAutocloseTimer) {
		this.mAutocloseTimer = mAutocloseTimer;
	}

	public UpCategories getTvUpCategories() {
		return mTvUpCategories;
	}

	public UpCategories getFilmUpCategories() {
		return mFilmUpCategories;
	}

	 public UpCategories getUpCategories(boolean isTV)
	  {
	    return isTV ? getTvUpCategories() : getFilmUpCategories();
	  }
	
	 public boolean isUseIntervalSeeking()
	  {
	    return (this.mUserData != null) && ("1".equals(this.mUserData.optString("useIntervalSeeking")));
	  }
	
	 public void setUseIntervalSeeking(boolean value)
	  {
	    IPTV.get().setUserString("useIntervalSeeking", value ? "1" : "0");
	  }
	 
	 public int getTimeShiftSeconds()
	  {
	    return this.mTimeshiftSeconds;
	  }
	 
	 public void setTimeShiftSeconds(int seconds)
	  {
	    this.mTimeshiftSeconds = seconds;
	  }
	/**
	 * Rebuilds the chosen working list from the server list and reapplies the user's ordering,
	 * undoing any local changes to it.
	 */
	public void refreshCategories(boolean tv) {
		if (tv) {
		    this.mTvCategories.clear();
	        this.mTvCategories.addAll(mServerTvCategories);
			mTvUpCategories.applyCategories(mTvCategories);
        } else {
		    this.mFilmCategories.clear();
	        this.mFilmCategories.addAll(mServerFilmCategories);
	        mFilmUpCategories.applyCategories(mFilmCategories);
        }
	}

    public void setShowAllChannels(boolean show) {
        mShowAllChannels = show;
        // Saves "0" for true, matching the inverted read in prepareUserData.
        IPTV.get().saveData(SHOW_ALL_CHANNELS, mShowAllChannels ? "0" : "1");
    }

	/**
	 * channelId must be numeric, because Integer.decode throws otherwise. The scan stops at the
	 * first entry without an "id" array or text, so later entries are never checked. With
	 * [{"id":[5,7],"text":"T"}], channel "7" gets "T".
	 */
	public String getClosedChannelText(Channel channel) {
		if (mClosedChannels == null) {
			return null;
		}
		int id = Integer.decode(channel.channelId);

		for (int n = 0; n < mClosedChannels.length(); n++) {
			JSONObject item = mClosedChannels.optJSONObject(n);
			JSONArray ids = item == null ? null : item.optJSONArray("id");
			String text = item == null ? null : item.optString("text");
			if (item == null || ids == null || TextUtils.isEmpty(text)) {
				break;
			}
			for (int i = 0; i < ids.length(); i++) {
				int info = ids.optInt(i, 0);
				if (info == id) {
					return text;
				}
			}
		}

		return null;
	}

	public boolean showAllChannels() {
		return mShowAllChannels;
	}
}
