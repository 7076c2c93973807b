/*
 * Central singleton client for an IPTV backend. Each operation fills a query template by replacing
 * its bracketed tokens, passes it through makeUrl to add the device identity and session
 * parameters, then starts an async loader (StringLoader, GsonTask or a task class). The loader's
 * callback turns the short response codes into Err values or parsed objects for the caller's
 * listener. init must run before get(), getData() or any static helper, because they all read
 * INST. State shared across calls includes the loaded IPTVData, the session ids persisted through
 * IPTVPrefs, and in-flight task references that a newer request cancels and onTaskEnd clears.
 * Being a Handler, it also queues debounced user-data saves and periodic restarts of the trial
 * login.
 */
package tenet.lib.tv;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tenet.lib.JsonLogger;
import tenet.lib.base.ConnManager;
import tenet.lib.base.Err;
import tenet.lib.base.GsonTask;
import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.base.StringLoader;
import tenet.lib.base.TenetApp;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.NetUtils;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.tasks.BroadcastListTask2;
import tenet.lib.tv.tasks.CinemaBroadcastsTask;
import tenet.lib.tv.tasks.DataLoadTask;
import tenet.lib.tv.tasks.FilmInfoTask;
import tenet.lib.tv.tasks.FilmUrlTask;
import tenet.lib.tv.tasks.NotifTask;
import tenet.lib.tv.tasks.PagedListTask;
import tenet.lib.tv.tasks.SearchTask;
import tenet.lib.tv.tasks.SubscribeTask;
import tenet.lib.tv.tasks.TestSpeedTask;
import tenet.lib.tv.types.BaseCategory;
import tenet.lib.tv.types.Broadcast;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.ChannelBlock;
import tenet.lib.tv.types.Cinema;
import tenet.lib.tv.types.CinemaBroadcast;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmCategory;
import tenet.lib.tv.types.FilmData;
import tenet.lib.tv.types.FilmInfo;
import tenet.lib.tv.types.FilmsList;
import tenet.lib.tv.types.IPTVInterfaces;
import tenet.lib.tv.types.LsDevice;
import tenet.lib.tv.types.Marquee;
import tenet.lib.tv.types.Musician;
import tenet.lib.tv.types.MusicianList;
import tenet.lib.tv.types.Nap;
import tenet.lib.tv.types.Notif;
import tenet.lib.tv.types.NotifList;
import tenet.lib.tv.types.OnPageLoad;
import tenet.lib.tv.types.PagedList;
import tenet.lib.tv.types.Radio;
import tenet.lib.tv.types.SearchMap;
import tenet.lib.tv.types.SearchType;
import tenet.lib.tv.types.Song;
import tenet.lib.tv.types.SongsList;
import tenet.lib.tv.types.State;
import tenet.lib.tv.types.Subscription;
import tenet.lib.tv.types.TimeshiftFilmInfo;
import tenet.lib.tv.types.TvCategory;
import tenet.lib.tv.types.UdpMode;
import tenet.lib.tv.types.UrlResult;
import tenet.lib.tv.types.UserMessage;
import tenet.lib.tv.types.VideoQuality;
import tenet.lib.tv.types.json.AuthResult;
import tenet.lib.tv.types.json.SmsAuthResult;

import ua.meltevel.androidtvtenettv.App;

/**
 * Extends Handler so that delayed MSG_SAVE_DATA and MSG_RESTART_AUTH_TRY messages come back to
 * handleMessage on the Looper of the thread that built the instance through init.
 */
public class IPTV extends Handler{
	/**
	 * Compared against mAgent in getLoadDataUrl; when it matches, the extra package2 parameter is
	 * appended to the start URL.
	 */
	public static final String AGENT_INEXT = "AndroidTV_inext";
	public static final String PKG_TENET_TV_BOX_INEXT = "tv.tenet.box.inext";
	public static final String PKG_TENET_TV_BOX = "tv.tenet.box";
	/**
	 * Both debug overrides are null, so TextUtils.isEmpty makes initFromDelegate skip them even in
	 * debug builds and use the real MAC and IP sources.
	 */
	private static final String DEBUG_MAC = null;
	private static final String DEBUG_IP = null;
	/**
	 * What codes for handleMessage: MSG_SAVE_DATA flushes user data after the debounce, and
	 * MSG_RESTART_AUTH_TRY repeats the trial login.
	 */
	private static final int MSG_SAVE_DATA = 1;
	private static final int MSG_RESTART_AUTH_TRY = 2;
	/**
	 * Query templates hold bracketed tokens that String.replace fills; any token left unreplaced
	 * stays in the URL literally. makeUrl appends each template directly to mBaseUrl, so templates
	 * starting with '&' are joined verbatim.
	 */
	private static final String URL_ENABLE_PACKET = "page=pinkodeask&ismain=[ISMAIN]&packid=[PACKET_ID]&valflag=[VALFLAG]&radiusname=[PACKET_RADIUS]&pincode=[PINCODE]";
	private static final String URL_CHECKCHANNEL = "page=add_tval_place&start=[START]&user_id=[USER_ID]&tval_id=[TVAL_ID]&ch_id=[ID]&globaltecnology=[TECH_ID]&sotrudnik=[EMPLOYEE]";
	private static final String URL_MIGRATE_ADD = "&page=avtoregister&login=[LOGIN]&passw=[PASSWORD]&activemac=[MAC]&modelver=[STB]&svoemesto=4&regflag=1";
	private static final String URL_DOMNET_LIST = "page=getdomnetlist&devtype=json";
	private static final String URL_CHANNEL_USAGE = "page=updateprograms&currentpage=0";
	private static final String URL_ADD_RADIO_TO_FAV = "page=addfuturedradio&radioid=[RADIO_ID]";
	/**
	 * Image URL templates are absolute and are filled directly rather than through makeUrl, so
	 * they carry no device or session parameters.
	 */
	private static final String URL_MUSICIAN_IMAGE = "http://portal.example/inner2/style_media.example/images/karaoke-img/[ID].jpg";
	private static final String URL_READ_SERV_MSGS = "page=readmessages&messids=[IDS]";
	private static final String URL_MP4_SEEK = "page=newgetvodhashurl&lastlink=[FILM_NAME]&second=[SECOND]";
	private static final String URL_KARAOKE_MUSICIAN_LIST = "page=sing&parentid=[CATEGORY]&pagenum=[PAGENUM]&keyword=[KEYWORD]&order=[ORDERNUM]&desc=[ORDERDESC]&moreparam=[WHERE]&firstvizov=2&interval=[PAGESIZE]&pravoobladatelid=1&canplayhls=1&hotelid=0";
	private static final String URL_CHANGE_LANG = "page=saveuserdata&langds=[LANG]";
	private static final String URL_UNREGISTER_MAC = "page=unregistermac";
	private static final String URL_EXIT = "page=exit";
	public static final String COMP_AGENT = "comp";
	/**
	 * Used as the base URL in loadBannerUrl instead of mBaseUrl; makeUrl still adds the identity
	 * parameters to it.
	 */
	private static String URL_STATIC = "http://stats.example/stat.php";
	private static final String URL_GET_FILM_URL = "page=geturl&filmid=[FILM_ID]&nosave=[NOSAVE]&mp4mode=[MP4]&httpflag=1&vodhttptype=m3u8";
	private static final String URL_GET_FILMS = "page=film&parentid=[CATEGORY]&pagenum=[PAGENUM]&keyword=[KEYWORD]&order=[ORDERNUM]&desc=[ORDERDESC]&moreparam=[WHERE]&firstvizov=2&interval=[PAGESIZE]&pravoobladatelid=1&canplayhls=1&hotelid=0&devtype=json";
	private static final String URL_GET_SERIAL_SUBS = "page=filmsubs&parentid=[FILM_ID]&devtype=json";
	private static final String URL_PC_AUTH = "&page=newpcavtorization&loginphone=[LOGIN]&passw=[PASSWORD]";
	private static final String URL_REGISTER_CUR_LS = "page=create11techline&modelver=AndroidTV&login=[LOGIN]&passw=[PASSWORD]";
	private static final String URL_AUTH = "&page=avtoregister&login=[LOGIN]&passw=[PASSWORD]&userakciakode=[PROMOCODE]";
	private static String URL_SAVE_ASPECT = "page=saveaspect&chennid=[ID]&newmode=[ASPECT]";
	private static String URL_SAVE_TIMESHIFT = "page=addnewzapnap&gototime=[TIME]&savezapis=1&canalid=[CHANNEL]&playprogname=[NAME]";
	private static final String URL_LOAD_PROGS_BY_DATE = "page=updateallprogs&date=[DATE]&chid=[CHANNEL_ID]";
	private static final String URL_SERVER_TIME = "page=updateprogs";
	private static final String URL_CHANGE_PIN = "page=chengepassword&pin1=[OLDPINCODE]&pin2=[PINCODE]";
	private static final String URL_GET_SONG_URL = "page=geturl&songid=[SONG_ID]&vodhttptype=m3u8";
	private static final String URL_BROADCAST_NOTIFICATIONS = "page=napominaniya";
	private static final String URL_ACTIVATION_CODE = "page=getpromo";
	private static final String URL_DEV_MANAGER = "page=managedevice&usr_login=[LOGIN]";
	private static final String URL_DEVICE_DEL = "&page=delstb&activemac=[MAC]&password=[PASSWORD]&globallogin=[LOGIN]";
	private static final String URL_DEVICE_MOVE = "&page=avtoregister&login=[LOGIN]&passw=[PASSWORD]&activemac=[MAC]&modelver=[STB]&regflag=1";
	private static final String URL_RADIO_IMAGE = "http://portal.example/inner2/style_media.example/images/radio-logo/[ID].png";
	private static final String URL_CINEMA_IMAGE = "http://portal.example/inner2/style_media.example/images/cinema-img/[ID].jpg";
	private static final String URL_REGISTER = "page=newavtoregister&telephone=[PHONE]&email=[EMAIL]&cityid=2&modelver=AndroidTV&stbtype=AndroidTV&akciacode=[PROMO]";
	private static final String URL_TEST_IMAGE = "http://media.example/iptv/all11/testping1.png?rand=[RAND]";
	private static final String URL_DEL_DEVICE = "page=delustroistvo&pincode=[PINCODE]&globallogin=[LOGIN]";
	private static final String URL_FILM_PARENTAL_CONTROL = "page=addfilmtoparent&filmid=[ID]&actionflag=[CLOSE]";
	private static final String URL_SET_PARENTAL_CONTROL = "serialnum=0&page=chengeclosed&pincode=[PIN]&newclosed=[CLOSE]&uslugatype=[SERVICE]&usluid=[CHID]";
	private static final String URL_PARENTAL_CONTROL = "page=chengeparent&pincode=[PIN]&parentcontrol=[ENABLE]";
	private static final String URL_FILM_DESCRIPTION = "page=fulldescr&film_id=[FILM_ID]&tval_tenet_network=[TENET_NET]&sotrudnik=[SOTRUDNIK]&showrecomended=1&resulttype=json";
	private static final String URL_CLEAR_REMOTE_CACHE = "page=clearcash";
	private static final String URL_ADD_DEL_NOTIFICATION = "page=addelfutrec&addelfut=[PROGRAM_ID]&arg_delete=[DELETE]&flagg=[GLOBAL]";
	private static final String URL_ADD_DEL_CINEMA_NOTIFICATION = "page=addelfutrec2&addelfut=[ID]&arg_delete=[DELETE]&flagg=[GLOBAL]";
	private static final String URL_ADD_FILM_TO_FAV = "page=addfilmtofavorites&filmid=[FILM_ID]";
	private static final String URL_DEL_FILM_FROM_FAV = "page=delfilmtofavorites&filmid=[FILM_ID]";
	private static final String URL_SAVE_INTERFACE = "page=changeinterfase&pincode=0000&parentcontrol=[VAL]";
	private static final String URL_CHECK_MY_KEY = "page=getmykey";
	private static final String URL_AUTOOFFMODE = "page=updateautooff&newlevel=[LEVEL]";
	private static final String URL_TIMESHIFT_LINK = "page=shifttempplay2&mountkey=1&newshema=1&newlink=1&newchip=[CHANNEL_IP]&jsonreturn=1";
	private static final String URL_SONGS_LIST = "page=pesn&parentid=[CATEGORY]&pagenum=[PAGENUM]&keyword=[KEYWORD]&order=[ORDERNUM]&desc=[ORDERDESC]&moreparam=[WHERE]&firstvizov=2&interval=[PAGESIZE]&pravoobladatelid=1&canplayhls=1&hotelid=0";
	private static final String URL_ADD_TV_CATEGORY = "page=editmycategory&categoryid=[CAT_ID]&newmycatname=[NAME]";
	private static final String URL_ADD_DEL_CHANNEL_FAV = "page=addfuturedchanel&chanelid=[CHANNEL_ID]";
	private static final String URL_DEL_CATEGORY = "page=delmycategory&delcategoryid=[CAT_ID]";
	private static final String ADD_CHANNEL_CATEGORY = "page=myaddfuturedchanel&chanelid=[ID]&mycategoryid=[CAT_ID]";
	private static final String URL_CHECK_EMAIL = "page=isavailemail&email=[EMAIL]";
	private static final String URL_PAYMENT = "page=cardpopln&isnewsertificate=1";
	/**
	 * Absolute URL filled field by field in sendFilmStop; it does not go through makeUrl, so no
	 * sid or api_version is added.
	 */
	private static final String URL_SEND_FILM_STOP = "http://stats.example/stat.php?page=stopfilm&macaddr=[MAC]&thispage=1&tvalid=[TVALID]&lasttime=[STOPSEC]&lastfilmid=[FILM_ID]&film_name=[FILM_NAME]&stb_model=&globallogin=[LOGIN]&billips=[BILLIPS]&vlanid=[VLANID]&nowls=[LS]";
	private static final String URL_TEXT_LINE = "page=getmarque&globaltecnology=[TECHNOLOGY]&nowuserid=[USER_ID]&globallogin=[LOGIN]&tval_tenet_network=[TENET_NETWORK]";
	private static final String URL_SAVE_UDP_MODE = "page=savehttpudp&tv_changehttpudp=[MODE]";
	private static final String URL_FILMS_SHOW_CAT = "page=saveuserdata&[SHOW_CAT]";
	private static final String URL_SEARCH = "page=multisearch&currentpage=[PAGE]&multikeyword=[QUERY]&devtype=json&allfilmsinfo=1";
	private static final String URL_SUBSCRIBE_IMAGE = "http://media.example/iptv/pics/subscribes/[ID].jpg";
	private static final String URL_CHECK_PIN = "page=askforpin&pincode=[PINCODE]";
	private static final String URL_CINEMA = "page=getcinemahash&kinozalid=[ID]&devtype=json";
	private static final String URL_SAVE_USER_DATA = "page=saveuserdata&mydata=[VAL]";
	private static final String URL_SEND_PASSWORD_BY_EMAIL = "page=sendemail&regemail=[EMAIL]";
	private static final String URL_SAVE_DATA = "page=saveuserdata&[KEY]=[VAL]";
	private static final String URL_USERPACKETS = "page=showuserpackets&devtype=json";
	private static final String URL_ACTIVATE_CODE = "page=registerpromo&modelver=[AGENT]&promo_code=[CODE]";
	private static final String URL_BALANCE = "page=uskportaldostup";
	private static final String URL_CHANNEL_PROGS = "page=iptvlist&pagenom=[DATE]&chenelid=[CHANNEL_ID]";
	private static final String URL_CHANNEL_VIDEO = "page=gettemptvlink&newchip=[CHANNEL_IP]&newlink=1&jsonreturn=1";
	private static final String URL_AUTH_MOVE = "&page=avtoregister&login=[LOGIN]&passw=[PASSWORD]&regflag=0";
	private static final String URL_UPD_PROGS = "page=updateprograms&devtype=json";
	private static final String URL_USER_CATEGORIES = "page=showusercategorys";
	private static final String URL_CHANNEL_IMAGE = "http://media.example/iptv/pics/png/t[ID].png";
	private static final String URL_CHANNEL_BANNER = "http://media.example/iptv/pics/banner/[ID].jpg";
	private static final String URL_USER_MESSAGE = "page=report&chen=[ID]&ernum=[NUM]&currentsecond=[CURSECOND]&status=1&textlog=[TEXTLOG]&sw_ip=[SW_IP]&sw_port=[SW_PORT]";
	/**
	 * Start-up data request: getLoadDataUrl fills a random cache-buster, the encoded OS version
	 * and the build number.
	 */
	private static final String URL_IPTV = "page=getallinstart&os_version=[VER]&devtype=json&stbtype=comp&random=[RANDOM]&buildNumber=[BUILD_NUM]";
	private static final String URL_AUTH_TRY = "page=tenettemplogin";
	private static final String URL_AUTH_TRY_PHONE = "page=tryfree";
	private static final String URL_AUTH_TRY_PHONE_END = "page=tryfreeend";
	/**
	 * Sentinel stored in mMacAddr while a timed phone trial is active; getAuthResultError sets it
	 * and isPhoneTry checks it.
	 */
	public static final String MAC_PHONE_TRY = "nullpacked";
	public static final String API_VERSION = "2";
	public static final String PHONE_AGENT = "phone";
	/**
	 * The 62 alphanumeric characters from which generateSession picks each of the 32 session
	 * characters.
	 */
	private static final String SESS_CHARS = "123" +
			"456" +
			"7890abcd" +
			"efghijkl" +
			"mnopqrst" +
			"uvwxyzAB" +
			"CDEFGHIJ" +
			"KLMNOPQR" +
			"STUVWXYZ";

	/**
	 * Supplies the cache-busting value for the speed-test image URL.
	 */
	private final Random mRandom = new Random();
	/**
	 * Set by init and read by every static helper; those helpers throw NullPointerException if
	 * init was not called first.
	 */
	private static IPTV INST;
	/**
	 * Server-issued session token; makeUrl appends it as session_id only when it is non-empty. The
	 * phone flows overwrite it from server answers.
	 */
	private String mPhpSessionId;
	/**
	 * Client-generated sid sent with every request; getSessionId rotates it once SESSION_INTERVAL
	 * has passed since the previous use.
	 */
	private String mSessionId = "";
	/**
	 * Time of the most recent getSessionId call; it is persisted with the sid so the sliding
	 * expiry survives restarts.
	 */
	private long mSessionTime = 0;
	/**
	 * Inactivity window after which getSessionId generates a new sid; setSessionInterval can
	 * override it in minutes.
	 */
	private static long SESSION_INTERVAL = TimeUnit.HOURS.toMillis(24);
	private static long DATE_RELOAD_INTERVAL = TimeUnit.HOURS.toMillis(6);
	public static long PIN_UNLOCK_TIMEOUT = TimeUnit.HOURS.toMillis(1);

	/**
	 * Mirrors the parental-control flag from loaded data or from the last
	 * setParentalControl(boolean, ...) call, so static code can read it without IPTVData.
	 */
	public static boolean hasParentalControl = true;
	public static String PRELOGIN_WRONG_FORMAT = "wrong_format";
	public static String PRELOGIN_SMS_SEND = "sms_send";
	public static String PRELOGIN_PHONE_NOT_FOUND = "phone_not_found";
	public static String PRELOGIN_NOT_EXIST = "not_exist";
	public static String PRELOGIN_TOO_MANY_REQUESTS = "mnogo_zaprosov";
	public static String PRELOGIN_OTHER_TECH = "other_tech";

	/**
	 * Tasks kept so that a newer request of the same kind can cancel the one in flight; onTaskEnd
	 * nulls each field when its task reports completion.
	 */
	private SearchTask mSearchTask;

	private AsyncTask mShiftTask, mVideoUrlTask;
	private BroadcastListTask2 mBroadcastTask;
	private FilmInfoTask mFilmInfoTask;
	private PagedListTask mFilmsTask, mSongsTask, mMusicianTask;
	private StringLoader mSongUrlTask;
	/**
	 * Static because makeUrl is static; initFromDelegate sets it from the app delegate.
	 */
	private static String mBaseUrl;
	/**
	 * Device identity appended unencoded to every makeUrl request. For phone agents, mMacAddr
	 * holds the login instead of a hardware address.
	 */
	String mMacAddr, mIpAddress;
	private String mSerial, mAgent;
	private IPTVData mData;
	/**
	 * Per-IP caches of resolved live and timeshift stream URLs; loadData clears them so a data
	 * reload forces fresh lookups.
	 */
	public IPTVCache cache = new IPTVCache();
	/**
	 * Receives the result of the current loadData exactly once; setIPTVData clears it after
	 * calling it.
	 */
	private OnDataLoaded mDataLoadCompleteListener;
	private IPTVPrefs mPrefs;
	private VideoQuality mQuality = VideoQuality.HIGH;
	/**
	 * Time of the last successful data load; sendError reports the seconds elapsed since then.
	 */
	private long mDateDataLoad = 0;
	/**
	 * True from loadData until setIPTVData; it lets setDataListenerIfLoad attach to a load already
	 * running.
	 */
	private boolean mDataLoadNow = false;
	private static boolean IS_OUR_NETWORK = false;
	private IPTVAppDelegate mAppDelegate;
	private JsonLogger mJsonLogger;
	private final IPTVManager mNotifManager;
	/**
	 * Earliest wall-clock time at which another phone login attempt is allowed; getAuthResultError
	 * sets it from a negative seconds value.
	 */
	private long mCanTryAt = 0;

	/**
	 * Prefs are created first because initFromDelegate reads the stored MAC from them; the saved
	 * session values are then restored so requests keep the previous sid.
	 */
	private IPTV(IPTVAppDelegate appDelegate){
		TenetApp.isDebug();
		mPrefs = new IPTVPrefs(TenetApp.getApp().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE));
		initFromDelegate(appDelegate);
		mPhpSessionId = mPrefs.getPhpSessionId();
		mSessionId = mPrefs.getSessionId();
		mSessionTime = mPrefs.getSessionTime();
		mNotifManager = new IPTVManager(mPrefs);
		ConnManager.init(TenetApp.getApp());
	}

	/**
	 * Each call replaces the singleton, so static helpers always use the latest instance and
	 * earlier instances keep their own state.
	 */
	public static IPTV init(IPTVAppDelegate appDelegate){
		INST = new IPTV(appDelegate);
		return INST;
	}

	/**
	 * Chooses the MAC in priority order: the debug override, then the phone login for phone
	 * agents, then the MAC stored in prefs. The IP address and pseudo serial are recomputed on
	 * every call.
	 */
	public void initFromDelegate(IPTVAppDelegate appDelegate){
		mAgent = appDelegate.getAgent();
		mJsonLogger = JsonLogger.create(mAgent);
		mBaseUrl = appDelegate.getBaseUrl();
		boolean debug = TenetApp.isDebug();
		mAppDelegate = appDelegate;
		if (debug && !TextUtils.isEmpty(DEBUG_MAC)) setMacAddr(DEBUG_MAC);
		else if (isPhone()) setMacAddr(appDelegate.getPhoneLogin());
		else setMacAddr(mPrefs.getMac());
		if (debug && !TextUtils.isEmpty(DEBUG_IP)) mIpAddress = DEBUG_IP;
		else mIpAddress = NetUtils.getIPAddress(true);
		mSerial = NetUtils.getPseudoID();
		MyLog.log("Mac addr "+mMacAddr+" ip "+mIpAddress+" serial "+mSerial);
	}

	/**
	 * Phone mode changes URL choice, response parsing and MAC handling throughout the auth
	 * methods.
	 */
	public boolean isPhone(){
		return PHONE_AGENT.equals(mAgent);
	}

	public static IPTV get(){
		return INST;
	}

	/**
	 * Reloads broadcasts for every channel at once: channel id "0" with the server's current day.
	 */
	void reloadBroadcasts() {
		String url = makeUrl(URL_LOAD_PROGS_BY_DATE).replace("[CHANNEL_ID]", "0").replace("[DATE]", IPTVData.getServerTodayDay());
		DataLoadTask.startLoadBroadcasts(url, true);
	}

	/**
	 * Returns true and replaces the pending listener only while a loadData is running. On false
	 * the caller must start its own load.
	 */
	public boolean setDataListenerIfLoad(OnDataLoaded listener){
		if (mDataLoadNow) {
			mDataLoadCompleteListener = listener;
			return true;
		}
		return false;
	}

	/**
	 * Forces a brand-new sid whatever its age and persists it. Auth and logout call this first, so
	 * their requests never reuse a previous account's sid.
	 */
	private void resetSession(){
		mSessionId = generateSession();
		mSessionTime = System.currentTimeMillis();
		mPrefs.saveSession(mSessionId, mSessionTime);
	}

	/**
	 * Calls getSessionId so the session is rotated or refreshed before the clear-cache request is
	 * built.
	 */
	public void cleanRemoteCache(StringLoader.OnStringDataLoaded listener){
		getSessionId();
		String url = makeUrl(URL_CLEAR_REMOTE_CACHE);
		MyLog.log("Cleaning remote cache, "+url);
		StringLoader.start(url, listener);
	}

	/**
	 * Clears broadcasts and URL caches and stops the broadcast timer before loading, so no stale
	 * data survives the reload. setIPTVData later clears mDataLoadNow, restarts the timer and
	 * notifies the listener.
	 */
	public void loadData(OnDataLoaded listener){
		IPTVData.clearBroadcasts();
		cache.clear();
		mNotifManager.startBroadcastUpdateTimer(false);
		mDataLoadCompleteListener = listener;
		mDataLoadNow = true;
		String url = getLoadDataUrl();
		String updUrl = makeUrl(URL_SERVER_TIME);

		MyLog.log("Load IPTV data :"+url);

		JSONObject params = new JSONObject();
		try {
			params.put("startUrl", url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Passes the start URL, the server-time URL and a broadcasts-by-date URL for channel 0.
		// That last one still contains [DATE], which is left for the load task to fill.
		DataLoadTask.startLoadData(url, updUrl, makeUrl(URL_LOAD_PROGS_BY_DATE).replace("[CHANNEL_ID]", "0"));
	}

	/**
	 * Builds the start-up URL with a random value in [0, 200000000) against caching, the
	 * URL-encoded "Android <release>" string and build number 302.
	 */
	public static String getLoadDataUrl(){
		// build number reported to the server
		String result = makeUrl(URL_IPTV)
				.replace("[RANDOM]", String.valueOf(new Random().nextInt(200000000)))
				.replace("[VER]", NetUtils.enc("Android "+ Build.VERSION.RELEASE))
				.replace("[BUILD_NUM]", String.valueOf(302));
		// Appends the app package when a delegate exists; the INST check below lets this work even
		// before the singleton is assigned.
		if (getAppDelegate() != null) {
			result+="&package="+getAppDelegate().getAppPackage();
		}
		if (INST != null && AGENT_INEXT.equals(INST.mAgent)) result+="&package2="+PKG_TENET_TV_BOX_INEXT;
		return result;
	}

	/**
	 * Ignored when no data has been loaded yet, so the notification manager never works on empty
	 * channels.
	 */
	public void onBroadcastsReloaded(Err err){
		if (getData() == null) return;
		mNotifManager.onBroadacastsReloaded();
	}

	/**
	 * Completes a loadData. The listener is called once and dropped, and the user-auth flag is
	 * stored from err, which must be non-null. Only on success are parental control synced, the
	 * load time recorded, the broadcast timer restarted and notifications fetched.
	 */
	public void setIPTVData(Err err, IPTVData data, Throwable error, boolean callListener){
		mDataLoadNow = false;
		mData = data;
		if (callListener && mDataLoadCompleteListener != null) {
			mDataLoadCompleteListener.onDataLoaded(err, error);
			mDataLoadCompleteListener = null;
		}
		getPrefs().setUserAuth(err.isOk());
		if (err.isOk() && getData() != null) {
			hasParentalControl = mData.mParentalControl;
			mDateDataLoad = System.currentTimeMillis();
			mNotifManager.startBroadcastUpdateTimer(true);
			loadBroadcastNotifications(mNotifManager.getOnNotifLoaded());
		}
	}

	/**
	 * Matches by reference to clear whichever tracked task finished. The films task first passes
	 * its list to processFilms; while no data is loaded, mFilmsTask stays set, so isFilmsLoadNow
	 * keeps returning true.
	 */
	public void onTaskEnd(AsyncTask task){
		if (task == mShiftTask) mShiftTask = null;
		else if (task == mBroadcastTask) mBroadcastTask = null;
		else if (task == mFilmInfoTask) mFilmInfoTask = null;
		else if (task == mSongUrlTask) mSongUrlTask = null;
		else if (task == mVideoUrlTask) mVideoUrlTask = null;
		else if (task == mSongsTask) mSongsTask = null;
		else if (task == mMusicianTask) mMusicianTask = null;
		else if (task == mFilmsTask && getData() != null) {
			PagedList list = mFilmsTask.getList();
			if (list instanceof FilmsList) getData().processFilms((FilmsList) list);
			mFilmsTask = null;
		}
	}

	/**
	 * Reads through get(), so it throws before init and returns null until the first setIPTVData.
	 */
	public static IPTVData getData(){
		return get().mData;
	}

	private static String getChannelIp(String ip, VideoQuality quality){
		int p = ip.indexOf(':');
		if (p > 0) ip = ip.substring(0, p);
		if (quality.getIpDelta() == 0) return ip;
		String[] parts = ip.split("\\.");
		if (parts.length != 4) return ip;
		// Integer.valueOf throws NumberFormatException if the second part is not numeric.
		parts[1] = String.valueOf(Integer.valueOf(parts[1]) + quality.getIpDelta());
		StringBuilder result = new StringBuilder();
		for (String part : parts) {
			if (result.length() > 0) result.append('.');
			result.append(part);
		}
		return result.toString();
	}

	/**
	 * Returns the search map directly instead of through a listener, so the request's duration is
	 * spent in the caller.
	 */
	public SearchMap loadSearchMapSync(String query, SearchType searchType) {
		String url = makeUrl(URL_SEARCH).replace("[QUERY]", NetUtils.enc(query)).replace("[PAGE]", searchType.getPage());
		MyLog.log("SearchType: "+query+" url:"+url);
		return SearchTask.getSearchMap(url, searchType, query);
	}

	/**
	 * The parsed category list goes to the listener; with a null listener the response is
	 * discarded.
	 */
	public void loadDomnetList(final Listeners.OnValueChanged<List<TvCategory>> listener) {
		String url = makeUrl(URL_DOMNET_LIST);
		MyLog.log("Load domnet list: "+url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String response) {
				if (listener == null) return;
				listener.onValueChanged(Channel.parseChannelsPreview(response));
			}
		});
	}

	/**
	 * SONGS_AND_MUSICIANS gets a null URL and SearchTask handles that type itself. Any previous
	 * search is cancelled so results never arrive out of order.
	 */
	public void loadSearch(String query, SearchType searchType, OnSearchLoaded listener) {
		MyLog.log("Search: "+query + " type: " + searchType.name());
		String url = null;
		if (searchType != SearchType.SONGS_AND_MUSICIANS) {
			url = makeUrl(URL_SEARCH).replace("[QUERY]", NetUtils.enc(query)).replace("[PAGE]", searchType.getPage());
			MyLog.log("Search url:"+url);
		}
		if (mSearchTask != null) mSearchTask.cancel(true);
		mSearchTask = SearchTask.start(url, searchType, query, listener);
	}

	/**
	 * Service "1000" uses the film endpoint, where "1" means closed. Other services use the
	 * generic endpoint, where "2" means closed and "1" means open, and which requires the PIN.
	 */
	public void setParentalControl(IPTVInterfaces.IParentalControl control, String pin, StringLoader.OnStringDataLoaded listener){
		String url;
		if ("1000".equals(control.getServiceId())){
			url = makeUrl(URL_FILM_PARENTAL_CONTROL).replace("[ID]", control.getId()).replace("[CLOSE]", !control.isParentalControl() ? "0" : "1");
		} else {
			url = makeUrl(URL_SET_PARENTAL_CONTROL).replace("[SERVICE]", control.getServiceId()).replace("[CLOSE]", control.isParentalControl() ? "2" : "1").replace("[PIN]", pin).replace("[CHID]", control.getId());
		}
		MyLog.log("Change parental control: ch:"+control.getName());
		StringLoader.start(url, listener);
	}

	/**
	 * Cancels the previous live-URL request. A channel whose ip is already an http URL is returned
	 * immediately with a sid added, and the method then returns null because no task was started.
	 */
	public AsyncTask loadChannelVideoUrl(final Channel channel, OnVideoUrlLoaded listener, VideoQuality quality){
		if (mVideoUrlTask != null) mVideoUrlTask.cancel(true);
		MyLog.log("Load channel: "+channel.name+" num:"+channel.chnum + " quality:"+quality.name());
		if (channel.ip.startsWith("http")) {
			if (listener != null) listener.onVideoUrlLoaded(checkSid(channel.ip));
			return null;
		}
		return mVideoUrlTask = loadVideoUrlByIp(getChannelIp(channel.ip, quality), listener);
	}

	/**
	 * A cache hit calls the listener synchronously and returns null. Only non-empty results are
	 * cached, so a failed lookup is retried on the next call.
	 */
	public AsyncTask loadVideoUrlByIp(final String ip, final OnVideoUrlLoaded listener){
		String url = cache.channelUrls.get(ip);
		if (url != null) {
			MyLog.log("Use cached url");
			listener.onVideoUrlLoaded(url);
			return null;
		}
		url = makeUrl(URL_CHANNEL_VIDEO).replace("[CHANNEL_IP]", NetUtils.enc(ip));
		MyLog.log("Load video url: "+url);
		return mVideoUrlTask = GsonTask.start(url, UrlResult.class, new Interfaces.OnLoad<UrlResult>() {
			@Override
			public void onLoad(UrlResult data, Throwable error) {
				if (listener == null) return;
				String result = data == null ? null : data.url;
				if (!TextUtils.isEmpty(result)) {
					cache.channelUrls.put(ip, result);
				}
				listener.onVideoUrlLoaded(result);
			}
		});
	}

	/**
	 * The DELETE flag is the inverse of add, and GLOBAL "1" applies the change to all matching
	 * broadcasts. The result goes to the notification manager's change listener.
	 */
	public void addOrDelBroadcastNotification(Broadcast broadcast, Channel channel, boolean add, boolean all){
		String url = makeUrl(URL_ADD_DEL_NOTIFICATION).replace("[PROGRAM_ID]", broadcast.id).replace("[DELETE]", add ? "0"  : "1").replace("[GLOBAL]", all ? "1" : "0");
		MyLog.log((add?"Add ":"Delete ")+"broadcast notification "+url);
		new StringLoader(url, getNotifManager().getNotifChangeListener()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Updates the local cinema notification id list before the request, so the UI reflects the
	 * change even if the server call fails.
	 */
	public void addOrDelCinemaNotification(String id, boolean add, boolean all){
		String url = makeUrl(URL_ADD_DEL_CINEMA_NOTIFICATION).replace("[ID]", id).replace("[DELETE]", add ? "0"  : "1").replace("[GLOBAL]", all ? "1" : "0");
		MyLog.log((add?"Add ":"Delete ")+"broadcast notification "+url);
		List<String> mNotifications = getData().getCinemaNotificationIds();
		if (add) mNotifications.add(id);
		else {
			int p = mNotifications.indexOf(id);
			if (p >= 0) mNotifications.remove(p);
		}
		StringLoader.start(url, getNotifManager().getNotifChangeListener());
	}

	/**
	 * Updates the local favourite id list first, then sends the add or delete request; the
	 * response is only logged.
	 */
	public void addOrDelFavouriteFilm(boolean add, Film item){
		String url = add ? makeUrl(URL_ADD_FILM_TO_FAV) : makeUrl(URL_DEL_FILM_FROM_FAV);
		url = url.replace("[FILM_ID]", item.id);
		if (add) getData().mFavFilmsIds.add(item.id);
		else {
			int p = getData().getFavFilmIndex(item);
			if (p >= 0) getData().mFavFilmsIds.remove(p);
		}
		MyLog.log((add?"Add ":"Delete ")+"fav film "+url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String response) {
				MyLog.log(response);
			}
		});
	}

	/**
	 * The same URL is sent whether the radio is being added or removed; add is computed from the
	 * favourite category only for the log line.
	 */
	public void addOrDelFavRadio(final Radio radio, StringLoader.OnStringDataLoaded listener) {
		String url = makeUrl(URL_ADD_RADIO_TO_FAV).replace("[RADIO_ID]", radio.getId());
		boolean add = getData().getFavRadioCategory().getItemById(radio.id) == null;
		MyLog.log((add ? "Add" : "Del")+" fav radio: "+url);
		StringLoader.start(url, listener);
	}

	/**
	 * Toggles based on the current local favourite state and updates the favourite category
	 * immediately. The request runs on the thread pool, so it does not queue behind serial
	 * AsyncTasks.
	 */
	public void addOrDelFavouriteChannel(final Channel item, StringLoader.OnStringDataLoaded listener){
		String url = makeUrl(URL_ADD_DEL_CHANNEL_FAV).replace("[CHANNEL_ID]", item.channelId);
		MyLog.log("Fav add or delete: "+url);
		final boolean add = !getData().isFavouriteChannel(item);
		TvCategory favCategory = getData().getFavCategory();
		if (!add) {
			favCategory.items.remove(favCategory.getItemIndex(item));
		} else favCategory.items.add(item);
		new StringLoader(url, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Convenience overload that uses MEDIUM quality.
	 */
	public AsyncTask loadTimeShiftUrl(Channel ch, OnVideoUrlLoaded listener){
		return loadTimeShiftUrl(ch, listener, VideoQuality.MEDIUM);
	}

	/**
	 * Works like the live URL lookup but with its own per-IP cache and task slot. The IP is
	 * adjusted for quality before both the cache lookup and the request.
	 */
	public AsyncTask loadTimeShiftUrl(Channel ch, final OnVideoUrlLoaded listener, final VideoQuality quality){
		if (mShiftTask != null) mShiftTask.cancel(true);
		final String ip = getChannelIp(ch.ip, quality);
		String url = cache.timeshiftUrls.get(ip);
		if (!TextUtils.isEmpty(url)) {
			listener.onVideoUrlLoaded(url);
			return null;
		}
		final String loadUrl = makeUrl(URL_TIMESHIFT_LINK).replace("[CHANNEL_IP]", NetUtils.enc(ip));
		MyLog.log("Load timeshift: "+ch.name+" quality:"+quality.name() + " ip: "+ip + " origIp: "+ch.ip +" loadUrl:"+loadUrl);
		return mShiftTask = GsonTask.start(loadUrl, UrlResult.class, new Interfaces.OnLoad<UrlResult>() {
			@Override
			public void onLoad(UrlResult data, Throwable error) {
				String url = data == null ? null : data.url;
				if (!TextUtils.isEmpty(url)) cache.timeshiftUrls.put(ip, url);
				if (listener != null) listener.onVideoUrlLoaded(url);
			}
		});
	}

	public void loadAllPrograms(StringLoader.OnStringDataLoaded listener){
		String url = makeUrl(URL_UPD_PROGS);
		MyLog.log("Load all progs: "+url);
		new StringLoader(url, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Joins ids with commas, so ["5","7"] becomes "5,7". A null or empty list sends nothing.
	 */
	public void setServerIdsRead(List<String> ids){
		if (ids == null || ids.isEmpty()) return;
		StringBuilder idsStr = new StringBuilder();
		for (String id : ids) {
			if (idsStr.length() > 0) idsStr.append(',');
			idsStr.append(id);
		}
		final String url = makeUrl(URL_READ_SERV_MSGS).replace("[IDS]", idsStr.toString());
		MyLog.log("Read messages: "+url);
		StringLoader.start(url, null);
	}

	/**
	 * The random query value defeats caching, so each test downloads the image again.
	 */
	public void testSpeed(final Listeners.OnValueChanged<Double> listener){
		String url = URL_TEST_IMAGE.replace("[RAND]", String.valueOf(mRandom.nextInt()));
		MyLog.log("Test speed: "+url);
		TestSpeedTask.start(url, listener);
	}

	/**
	 * Answers from the channel's per-day cache when present. Otherwise it cancels only a
	 * still-running previous load and starts a new one for this day.
	 */
	public void loadBroadcasts(Channel ch, OnBroadcastListLoaded listener, String day){
		List<Broadcast> list = ch.getBroadcasts().get(day);
		if (list != null) {
			if (listener != null) listener.onChannelProgramLoaded(ch, list, day);
			return;
		}
		String url = makeUrl(URL_CHANNEL_PROGS).replace("[CHANNEL_ID]", ch.channelId).replace("[DATE]", NetUtils.enc(day));
		MyLog.log("Load programm for "+ch.name+" url:"+url);
		if (mBroadcastTask != null && mBroadcastTask.getStatus() == AsyncTask.Status.RUNNING) {
			mBroadcastTask.cancel(true);
		}
		mBroadcastTask = BroadcastListTask2.start(url, day, ch, listener);
	}

	public void loadBroadcastNotifications(OnNotifLoaded listener){
		String url = makeUrl(URL_BROADCAST_NOTIFICATIONS);
		MyLog.log("Broadcast notifications: "+url);
		NotifTask.start(url, listener);
	}

	/**
	 * Static accessor; it throws if init has not been called.
	 */
	public static String getAgent(){
		return INST.mAgent;
	}

	/**
	 * Every server request goes through here, so every request also refreshes the sliding sid
	 * timestamp through getSessionId.
	 */
	private static String makeUrl(String params){
		return makeUrl(params, mBaseUrl);
	}

	private static String makeUrl(String params, String baseUrl){
		StringBuilder result = new StringBuilder(baseUrl+params);
		if (result.indexOf("?") >= 0) result.append('&');
		else result.append('?');
		result.append("macaddr=").append(INST.mMacAddr);
		result.append("&agent=").append(INST.mAgent);
		result.append("&serialnum=").append(INST.mSerial);
		result.append("&ipadress=").append(INST.mIpAddress);
		result.append("&sid=").append(INST.getSessionId());
		result.append("&api_version=").append(API_VERSION);
		if (!TextUtils.isEmpty(get().mPhpSessionId)){
			result.append("&session_id=").append(get().mPhpSessionId);
		}
		return result.toString();
	}

	/**
	 * Reports a playback error to the stats log. The content id joins page id, module id and
	 * seconds since load, e.g. "p_12_30". Requires loaded data and a non-null module.
	 */
	public void sendError(String error, UserMessage.Type errType, Interfaces.IdNamed module, String fileUrl, int duration){
		IPTVData data = getData();
		long time = (System.currentTimeMillis() - mDateDataLoad)/1000;
		String contId = errType.pageId + "_"+module.getId() + "_"+time;
		// The ":1234" port suffix is stripped from channel multicast addresses before reporting.
		String chip = module instanceof Channel ? ((Channel) module).ip.replace(":1234", "") : "";
		String contName = module == null || module.getName() == null ? "" : module.getName().toString();
		String url = "http://stats.example/syslog.php?" +
				"MAC="+mMacAddr + "&" +
				"nowls="+NetUtils.enc(data.getLS()) + "&" +
				"sid="+getSessionId() + "&" +
				"countsecondsfromstart="+time + "&" +
				"ertype=2&" +
				"where="+NetUtils.enc(errType.getWhere())+"&" +
				"ip="+mIpAddress+"&" +
				"stb_model="+NetUtils.enc(Build.MODEL)+"&" +
				"message="+NetUtils.enc(error)+"&" +
				"billips="+NetUtils.enc(data.mBillips)+"&" +
				"chip="+NetUtils.enc(chip)+"&" +
				"content_id="+NetUtils.enc(contId)+"&" +
				"globallogin="+NetUtils.enc(data.getLogin())+"&" +
				"softwareversion="+NetUtils.enc(TenetApp.getVersion()) + "&" +
				"contname="+NetUtils.enc(contName) + "&" +
				"zarouterom="+(data.canUseMulticast() ? "0" : "1") + "&" +
				"fileurl="+NetUtils.enc(fileUrl);
		MyLog.log("Send error log: "+url);
		StringLoader.start(url, null);
	}

	/**
	 * nosave is "0" for serial episodes and "1" otherwise. A non-empty lang is appended as
	 * setlangi to select the audio track.
	 */
	public FilmUrlTask loadFilmUrl(Film film, boolean user, boolean isSerial, String lang, Interfaces.OnLoad<FilmData> listener){
		String url = makeUrl(URL_GET_FILM_URL).replace("[FILM_ID]", film.id).replace("[MP4]", String.valueOf(film.getScheme().val)).replace("[NOSAVE]", isSerial ? "0" : "1");
		if (!TextUtils.isEmpty(lang)) {
			url+="&setlangi="+lang;
		}
		MyLog.log("Get film url: "+url);
		return FilmUrlTask.start(film, url, user, listener);
	}

	public StringLoader loadFilmTrailerUrl(String trailerId, StringLoader.OnStringDataLoaded listener){
		// Tokens are filled before makeUrl, and mp4mode is taken from loaded data, so a trailer
		// starts at second 0.
		String url = makeUrl(URL_MP4_SEEK.replace("[SECOND]", String.valueOf(0)).replace("[FILM_NAME]", trailerId)+"&mp4mode="+getData().mp4mode);
		MyLog.log("Get trailer url: "+url);
		return StringLoader.start(url, listener);
	}

	/**
	 * Cancels a running song URL request so that only the latest selection calls the listener
	 * back.
	 */
	public void loadSongUrl(Song song, final OnVideoUrlLoaded listener){
		if (mSongUrlTask != null && mSongUrlTask.getStatus() == AsyncTask.Status.RUNNING) {
			mSongUrlTask.cancel(true);
		}
		String url = makeUrl(URL_GET_SONG_URL).replace("[SONG_ID]", song.getId());
		MyLog.log("Get song url: "+url);
		mSongUrlTask = StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String response) {
				String url = null;
				if (response != null) {
					url = response.split("\\|----\\|")[0].replace(".ts", ".m3u8");
					if (!url.startsWith("http:") && !url.startsWith("https:")) url = "http://" + url;
				}
				listener.onVideoUrlLoaded(checkSid(url));
			}
		});
	}

	/**
	 * Phone agents confirm the code on a dedicated endpoint. Other agents send it as both password
	 * and kode to the registration endpoint, and sendSmsError interprets either answer.
	 */
	public void loadAuthBySmsCode(String smsCode, String phone, final Listeners.OnValueChanged<String> listener){
		String url;
		if (isPhone()) url = makeUrl("page=phone_kode_enter&kode="+NetUtils.enc(smsCode)+"&phone="+NetUtils.enc(phone));
		else url = makeUrl("page=avtoregister&modelver="+mAgent+"&login="+NetUtils.enc(phone)+"&passw="+NetUtils.enc(smsCode)+"&kode="+NetUtils.enc(smsCode));
		MyLog.log("Load auth by sms: "+url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String answer) {
				Err err = sendSmsError(answer);
				if (listener != null) listener.onValueChanged(getAppDelegate().getErrorText(err));
			}
		});
	}

	/**
	 * A fresh sid is generated before activation. An empty answer is a load error, "2" is an
	 * invalid code, and "3" or "4" mean the device limit; anything else counts as success.
	 */
	public void loadAuthByCode(final String code, final OnAuthCompleted listener){
		resetSession();
		String url = makeUrl(URL_ACTIVATE_CODE).replace("[AGENT]", mAgent).replace("[CODE]", code);
		MyLog.log("Activate code: "+url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String answer) {
				Err error = Err.OK;
				if (TextUtils.isEmpty(answer)) error = Err.ERR_DATA_LOAD;
				else if ("2".equals(answer)) error = Err.ERR_REG_CODE_NOT_VALID;
				else if ("3".equals(answer) || "4".equals(answer)) error = Err.ERR_DEVICES_MAX_COUNT;
				if (listener != null) listener.onAuthCompleted(error, mAppDelegate.getErrorText(error));
			}
		});
	}

	/**
	 * Answer "6" is specific to move/delete (negative balance); everything else uses the shared
	 * auth code table.
	 */
	void sendMoveDelError(String answer, OnAuthCompleted listener) {
		if (listener == null) return;
		Err err = Err.OK;
		if ("6".equals(answer)) err = Err.ERR_DELETE_WITH_NEGATIVE_BALLANCE;
		else err = getAuthErr(answer);
		listener.onAuthCompleted(err, mAppDelegate.getErrorText(err));
	}

	/**
	 * Re-registers another device's MAC under the given login; the answer is mapped by
	 * sendMoveDelError.
	 */
	public void moveDevice(String login, String passw, LsDevice ls, final OnAuthCompleted listener) {
		String url = makeUrl(URL_DEVICE_MOVE).replace("[LOGIN]", NetUtils.enc(login)).replace("[PASSWORD]", NetUtils.enc(passw)).replace("[MAC]", NetUtils.enc(ls.TVAL_MAC_ADDR)).replace("[STB]", NetUtils.enc(ls.STB_NAME));
		MyLog.log("Move device");
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String answer) {
				sendMoveDelError(answer, listener);
			}
		});
	}

	/**
	 * Uses the loaded account login, so data must already be loaded.
	 */
	public void deleteDevice(String password, LsDevice ls, final OnAuthCompleted listener) {
		String utl = makeUrl(URL_DEVICE_DEL).replace("[LOGIN]", NetUtils.enc(getData().mLogin)).replace("[PASSWORD]", NetUtils.enc(password)).replace("[MAC]", NetUtils.enc(ls.TVAL_MAC_ADDR));
		MyLog.log("Move device");
		StringLoader.start(utl, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String answer) {
				sendMoveDelError(answer, listener);
			}
		});
	}

	/**
	 * Cancels any pending trial restart and resets the sid. Phone agents also clear the MAC so the
	 * login request carries no previous identity. Only URL_AUTH contains [PROMOCODE]; on the other
	 * templates that replace has no effect.
	 */
	public void loadAuth(boolean onlyLogin, String login, String password, String promoCode, final OnAuthCompleted listener){
		removeMessages(MSG_RESTART_AUTH_TRY);
		resetSession();
		if (isPhone()) setMacAddr("");
		String url = makeUrl(onlyLogin ? URL_AUTH_MOVE : isPhone() ? URL_PC_AUTH : URL_AUTH).replace("[LOGIN]", NetUtils.enc(login)).replace("[PASSWORD]", NetUtils.enc(password)).replace("[PROMOCODE]", NetUtils.enc(promoCode));
		MyLog.log("Load "+(onlyLogin ? "move auth" : "auth"));
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String answer) {
				Err err = getAuthErr(answer);
				String errorText = getAppDelegate().getErrorText(err);
				MyLog.log("Auth completed. answer:"+answer + " err:"+err+" errorText:"+errorText);
				// The listener is called without a null check, so callers must pass one.
				listener.onAuthCompleted(err, errorText);
			}
		});
	}

	public void loadSendPasswordByEmail(String email, final OnAuthCompleted listener){
		String url = makeUrl(URL_SEND_PASSWORD_BY_EMAIL).replace("[EMAIL]", NetUtils.enc(email));
		MyLog.log("Restore password "+url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String answer) {
				// Any non-empty answer counts as success.
				Err err = TextUtils.isEmpty(answer) ? Err.ERR_DATA_LOAD : Err.OK;
				listener.onAuthCompleted(err, getAppDelegate().getErrorText(err));
			}
		});
	}
	public void loadAllDevices(Interfaces.OnLoad<List<LsDevice>> listener) {
		// Lists devices for the loaded account's login and parses them into LsDevice objects.
		String url = makeUrl(URL_DEV_MANAGER).replace("[LOGIN]", NetUtils.enc(getData().mLogin));
		MyLog.log("Load devices: "+url);
		GsonTask.startList(url, LsDevice.class, listener);
	}
	public void loadMigration(String login, String password, final OnAuthCompleted listener){
		// The agent and MAC are inserted unencoded, unlike the login and password.
		String url = makeUrl(URL_MIGRATE_ADD).replace("[LOGIN]", NetUtils.enc(login)).replace("[PASSWORD]", NetUtils.enc(password)).
				replace("[STB]", mAgent).replace("[MAC]", mMacAddr);
		MyLog.log("Load migrate add");
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String answer) {
				if (listener != null) {
					Err err = getAuthErr(answer);
					listener.onAuthCompleted(err, mAppDelegate.getErrorText(err));
				}
			}
		});
	}

	/**
	 * Fire-and-forget; the response is only logged.
	 */
	public void loadChannelsUsage(){
		String url = makeUrl(URL_CHANNEL_USAGE);
		MyLog.log("Channel usage: "+url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String response) {
				MyLog.log(response);
			}
		});
	}

	/**
	 * "0" means the email is free; any other non-empty answer means it is taken, and an empty
	 * answer is a load error.
	 */
	public void loadCheckEmail(final String email, final OnAuthCompleted listener) {
		String url = makeUrl(URL_CHECK_EMAIL).replace("[EMAIL]", NetUtils.enc(email));
		MyLog.log("Check email: "+url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String answer) {
				Err err = Err.ERR_DATA_LOAD;
				if (!TextUtils.isEmpty(answer)) {
					if ("0".equals(answer)) err = Err.OK;
					else err = Err.ERR_ACCOUNT_ALREADY_USED;
				}
				listener.onAuthCompleted(err, getAppDelegate().getErrorText(err));
			}
		});
	}

	/**
	 * Resets the sid before the request. A non-null answer marks the user logged out, and phone
	 * agents also lose their MAC and stored server session. The listener receives the raw answer
	 * in every case.
	 */
	public void loadLogout(final StringLoader.OnStringDataLoaded listener){
		resetSession();
		String url = makeUrl(isPhone() ? URL_EXIT : URL_UNREGISTER_MAC);
		MyLog.log("Unregister mac:"+url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String answer) {
				if (answer != null) {
					getPrefs().setUserAuth(false);
					if (isPhone()) {
						setMacAddr("");
						getPrefs().setPhpSessionId("");
					}
				}
				listener.onStringDataLoaded(answer);
			}
		});
	}

	/**
	 * Outside phone-trial mode, the runnable runs at once with no request. In trial mode it runs
	 * after the end-trial answer, whatever that answer is.
	 */
	public void loadAuthTryEnd(final Runnable runnable) {
		if (!isPhoneTry()) {
			if (runnable != null) runnable.run();
			return;
		}
		String url = makeUrl(URL_AUTH_TRY_PHONE_END);
		MyLog.log("End auth try: "+url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String response) {
				if (runnable != null) runnable.run();
			}
		});
	}

	/**
	 * The phone endpoint returns JSON; getAuthErr may turn it into trial mode and schedule the
	 * next restart.
	 */
	public void loadAuthTry(final OnAuthCompleted listener){
		String url = makeUrl(isPhone() ? URL_AUTH_TRY_PHONE : URL_AUTH_TRY);
		MyLog.log("Load auth try: "+url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String answer) {
				Err err = Err.OK;
				err = getAuthErr(answer);
				if (listener != null) listener.onAuthCompleted(err, getAppDelegate().getErrorText(err));
			}
		});
	}

	/**
	 * The cinema and film aspect settings are stored as user-data strings; any other id is treated
	 * as a channel and saved through the per-channel endpoint.
	 */
	public void saveAspect(int mode, String id){
		if ("cinema_aspect".equals(id) || "films_aspect".equals(id)) setUserString(id, String.valueOf(mode));
		else {
			String url = makeUrl(URL_SAVE_ASPECT).replace("[ID]", id).replace("[ASPECT]", String.valueOf(mode));
			Channel ch = getData().getChannelById(id);
			MyLog.log("Save channel aspect: "+(ch != null ? ch.toString() : id)+" url:"+url);
			StringLoader.start(url, null);
		}
	}

	/**
	 * The URL is built and the previous info task cancelled first. Only user requests may be
	 * answered synchronously from cached info, which also refills search-result films. Background
	 * requests always go to the network.
	 */
	public void loadFilmInfo(Film film, OnFilmInfoLoaded listener, boolean userRequest){
		String url = makeUrl(URL_FILM_DESCRIPTION).replace("[TENET_NET]", getData().mTenetNet).replace("[SOTRUDNIK]", getData().isEployee() ? "1" : "0").replace("[FILM_ID]", film.id);
		MyLog.log("Load film info: "+film.name + " url:"+url);

		if (mFilmInfoTask != null) mFilmInfoTask.cancel(true);

		if (userRequest){
			FilmInfo info = getData().getFilmInfo(film.getId());
			if (info != null) {
				if (film.isSearchResult()) info.fillFilm(film);
				listener.onFilmInfoLoaded(film, info);
				return;
			}
		}

		mFilmInfoTask = FilmInfoTask.start(url, film, listener, userRequest);
	}

	/**
	 * When setSerialSeries reports a new change, the list callback fires at once from local data.
	 * Otherwise the episode list is loaded through the tracked films task.
	 */
	public void loadSerialInfo(Film film, FilmsList list){
		list.parentFilm = film;
		list.imageUrl = getItemImageUrl(film);
		boolean newChange = getData().setSerialSeries(list);
		if (newChange) list.callback.onPageLoaded(list);
		else {
			String url = makeUrl(URL_GET_SERIAL_SUBS).replace("[FILM_ID]", film.id);
			MyLog.log("Load serial: "+url);
			mFilmsTask = PagedListTask.start(url, list);
		}
	}

	/**
	 * Loads the page into the list and returns the outcome as an Err, with no listener involved.
	 */
	public Err loadSearchFilmsSync(FilmsList list) {
		return PagedListTask.loadPagedList(getPagedListUrl(list), list);
	}

	/**
	 * Picks the template by list type and throws for any other type. The desc flag is inverted: a
	 * descending order sends "0" and an ascending one sends "1". An active audio-track filter is
	 * appended as lang.
	 */
	public static String getPagedListUrl(PagedList list){
		String baseUrl = null;
		if (list instanceof FilmsList) baseUrl = URL_GET_FILMS;
		else if (list instanceof MusicianList) baseUrl = URL_KARAOKE_MUSICIAN_LIST;
		else if (list instanceof SongsList) baseUrl = URL_SONGS_LIST;
		else throw new IllegalStateException("Can't make url for type: " + list.getClass().getSimpleName());
		String url = makeUrl(baseUrl).replace("[PAGENUM]", String.valueOf(list.pageNum)).
				replace("[PAGESIZE]", String.valueOf(list.pageSize)).
				replace("[ORDERNUM]", String.valueOf(list.order.getOrder())).
				replace("[ORDERDESC]", String.valueOf(list.order.isDesc() ? 0 : 1)).
				replace("[CATEGORY]", list.categoryId).
				replace("[KEYWORD]", NetUtils.enc(list.keyword)).
				replace("[WHERE]", list.getFilmsSearchWhere().getWhere());
		if (getData().mAudioTrackFilter != null) url+="&lang="+getData().mAudioTrackFilter.getId();
		return url;
	}

	/**
	 * singleTask lists run alongside other loads and are not tracked, so they neither cancel nor
	 * get cancelled by the main films load.
	 */
	public void loadFilms(FilmsList list){
		if (!list.singleTask && mFilmsTask != null) mFilmsTask.cancel(true);
		String url = getPagedListUrl(list);
		FilmCategory cat;
		String catName = !TextUtils.isEmpty(list.categoryId) && (cat = getData().getFilmCategoryById(list.categoryId)) != null ? cat.getName().toString() : "";
		MyLog.log("Load films keyword:"+list.keyword+" cat:"+catName+" url:"+url);
		PagedListTask task = PagedListTask.start(url, list);
		if (!list.singleTask) mFilmsTask = task;
	}

	public void loadMusicians(MusicianList list){
		if (!list.singleTask && mMusicianTask != null) mMusicianTask.cancel(true);
		String url = getPagedListUrl(list);
		MyLog.log("Load musicians "+url);
		PagedListTask task = PagedListTask.start(url, list);
		if (!list.singleTask) mMusicianTask = task;
	}

	/**
	 * Adds the current sid only when the URL has no "&sid=" yet. Empty or null URLs are returned
	 * as they are.
	 */
	public static String checkSid(String url) {
		if (!TextUtils.isEmpty(url) && !url.contains("&sid=")) {
			return NetUtils.replaceUrlParam(url, "sid", INST.getSessionId());
		}
		return url;
	}

	public AsyncTask loadCinemaUrl(Cinema cinema, final OnVideoUrlLoaded listener){
		String url = makeUrl(URL_CINEMA).replace("[ID]", cinema.getId());
		MyLog.log("Load cinema url: "+url);
		return StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String response) {
				if (response != null && !response.startsWith("http:") && !response.startsWith("https:")){
					response = "http://"+response;
				}
				MyLog.log("Cinema url:"+response);
				listener.onVideoUrlLoaded(checkSid(response));
			}
		});
	}

	/**
	 * True while a tracked, non-singleTask songs load has not reported completion through
	 * onTaskEnd.
	 */
	public boolean isSongsLoadNow() {
		return mSongsTask != null;
	}

	public boolean isFilmsLoadNow() {
		return mFilmsTask != null;
	}

	/**
	 * Uses the same program-update endpoint as loadAllPrograms but parses it with the cinema
	 * broadcast task.
	 */
	public void loadCinemaBroadcasts(final OnCinemaBroadcastsLoaded listener) {
		String url = makeUrl(URL_UPD_PROGS);
		MyLog.log("Load cinema broadcasts:"+url);
		CinemaBroadcastsTask.start(url, listener);
	}

	public void loadPaymentUrl(StringLoader.OnStringDataLoaded listener){
		String url = makeUrl(URL_PAYMENT);
		MyLog.log("Payment "+url);
		StringLoader.start(url, listener);
	}

	/**
	 * The balance is the third field of a "-|-" separated answer, e.g. "a-|-b-|-12.50" gives
	 * "12.50". The listener gets the stored balance even when parsing fails, and is skipped when
	 * no data is loaded.
	 */
	public void loadBallance(final StringLoader.OnStringDataLoaded listener){
		String url = makeUrl(URL_BALANCE);
		MyLog.log("Load ballance "+url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String response) {
				if (getData() == null) return;
				if (!TextUtils.isEmpty(response)){
					String[] parts = response.split("-\\|-");
					if (parts.length > 2){
						String ballance = parts[2];
						getData().setBallance(ballance);
					}
				}
				listener.onStringDataLoaded(getData().getBallance());
			}
		});
	}

	public static boolean isOurNetwork(){
		return IS_OUR_NETWORK;
	}

	public static void setOurNetwork(boolean ourNetwork) {
		IS_OUR_NETWORK = ourNetwork;
	}

	/**
	 * Updates the local flag immediately; the server response is ignored.
	 */
	public void setAutocloseTimer(boolean set){
		String url = makeUrl(URL_AUTOOFFMODE).replace("[LEVEL]", set ? "1" : "0");
		getData().setAutocloseTimer(set);
		MyLog.log("set autoclose:"+url);
		StringLoader.start(url, null);
	}
	/**
	 * Blocking: NetUtils.loadUrl returns the body directly, so this must not run on the UI thread.
	 * Unless reload is set, an already loaded list short-circuits. Parse errors propagate to the
	 * caller.
	 */
	public boolean loadLangListSync(String langCode, boolean reload) throws Throwable {
		if (!reload && mLangList != null) return true;
		String url = makeUrl("page=getlanguage&devtype=json&langds="+NetUtils.enc(langCode));
		MyLog.log("Lang list: "+url);
		parseLangs(NetUtils.loadUrl(url));
		return mLangList != null;
	}
	/**
	 * Keeps only the first object of "lang_list" as the key-to-text map read by str(); a missing
	 * array surfaces as an exception to the caller.
	 */
	private void parseLangs(String json) throws Throwable{
		JSONObject object = new JSONObject(json);
		JSONArray list = object.optJSONArray("lang_list");
		mLangList = list.optJSONObject(0);
	}

	/**
	 * Tries JSON first. On status "ok", phone agents store the server session and use the returned
	 * login as MAC; "wrong_code" maps to a bad code. Plain answers "-1", "-2" and "1" are mapped
	 * afterwards, and anything else is a load error.
	 */
	Err sendSmsError(String answer) {
		Err error = Err.ERR_DATA_LOAD;
		if (answer != null && answer.startsWith("{")) {
			try {
				SmsAuthResult result = new Gson().fromJson(answer, SmsAuthResult.class);
				if ("ok".equals(result.status)) {
					if (isPhone()) {
						mPrefs.setPhpSessionId(result.session_id);
						App.prefs().setLogin(result.login);
						setMacAddr(result.login);
					}
					return Err.OK;
				}
				if ("wrong_code".equals(result.result)) return Err.ERR_BAD_SMS_CODE;
			} catch (Throwable e) {
				MyLog.err(e);
			}
		}
		if ("-1".equals(answer)) error = Err.ERR_BAD_SMS_CODE;
		else if ("-2".equals(answer)) error = Err.ERR_MAX_SMS_RETRIES;
		else if ("1".equals(answer)) error = Err.OK;
		return error;
	}


	/**
	 * The returned session_id is kept in memory only, unlike sendSmsError, which also persists it.
	 */
	public void registerBySmsCodePhone(String phone, String pincode, String code, final Listeners.OnValueChanged<State> listener){
		String url = makeUrl("page=new_ls_pctv_phone&passw="+NetUtils.enc(pincode)+"&kode="+ NetUtils.enc(code) + "&phone="+NetUtils.enc(phone));
		MyLog.log("Phone registration");
		GsonTask.start(url, State.class, new Interfaces.OnLoad<State>() {
			@Override
			public void onLoad(State data, Throwable error) {
				MyLog.log("Data loaded:"+new Gson().toJson(data));
				if (data != null && !TextUtils.isEmpty(data.session_id)) mPhpSessionId = data.session_id;
				if (listener != null) listener.onValueChanged(data);
			}
		});
	}

	/**
	 * On success in phone mode, the phone number becomes both the MAC and the stored login.
	 */
	public void registerBySmsCode(String phone, String code, final Listeners.OnValueChanged<String> listener){
		String url = makeUrl("page=newavtoregister&modelver=AndroidTV&stbtype=AndroidTV&telephone="+NetUtils.enc(phone)+"&email=&cityid=2&akciacode=&kode="+ NetUtils.enc(code));
		MyLog.log("Register: "+ url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String answer) {
				Err error = sendSmsError(answer);
				if (error.isOk()&&isPhone()) {
					setMacAddr(phone);
					App.prefs().setLogin(phone);
				}
				if (listener != null) listener.onValueChanged(getAppDelegate().getErrorText(error));
			}
		});
	}

	/**
	 * Requests an SMS even if the phone already exists; any session_id in the reply replaces the
	 * in-memory server session.
	 */
	public void sendPhoneSms(String phone, final Listeners.OnValueChanged<State> listener){
		String url = makeUrl("page=sendsms&send_if_exist=1&telephone="+NetUtils.enc(phone) + "&no_send_other_tech=0");
		MyLog.log("Send phone SMS: "+ url);
		GsonTask.start(url, State.class, new Interfaces.OnLoad<State>() {
			@Override
			public void onLoad(State data, Throwable error) {
				MyLog.log("Data loaded:"+new Gson().toJson(data));
				if (data != null && !TextUtils.isEmpty(data.session_id)) mPhpSessionId = data.session_id;
				if (listener != null) listener.onValueChanged(data);
			}
		});
	}
	/**
	 * A leading '+' is dropped before encoding, so "+380..." is sent as "380...".
	 */
	public void prelogin(String phone, final Listeners.OnValueChanged<State> listener){
		if (phone.startsWith("+")) phone = phone.substring(1);
		String url = makeUrl("page=prelogin&loginphone="+NetUtils.enc(phone));
		MyLog.log("Prelogin: "+ url);
		GsonTask.start(url, State.class, new Interfaces.OnLoad<State>() {
			@Override
			public void onLoad(State data, Throwable error) {
				MyLog.log("Data loaded:"+new Gson().toJson(data));
				if (data != null && !TextUtils.isEmpty(data.session_id)) mPhpSessionId = data.session_id;
				if (listener != null) listener.onValueChanged(data);
			}
		});
	}

	/**
	 * Only the answer "1" is a success.
	 */
	public void loadRegister(String email, String phone, String promocode, final OnAuthCompleted listener){
		String url = makeUrl(URL_REGISTER).replace("[EMAIL]", NetUtils.enc(email)).replace("[PHONE]", NetUtils.enc(phone)).replace("[PROMO]", NetUtils.enc(promocode));
		MyLog.log("Register "+url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String answer) {
				MyLog.log("Data:"+answer);
				Err err = Err.ERR_DATA_LOAD;
				if (!TextUtils.isEmpty(answer)) {
					if ("1".equals(answer)) err = Err.OK;
					else err = Err.ERR_DATA_LOAD;
				}
				listener.onAuthCompleted(err, getAppDelegate().getErrorText(err));
			}
		});
	}

	/**
	 * Works like loadFilms: a non-singleTask songs load cancels the previous one and becomes the
	 * tracked songs task.
	 */
	public void loadSongs(SongsList list) {
		if (!list.singleTask && mSongsTask != null) mSongsTask.cancel(true);
		String url = getPagedListUrl(list);
		MyLog.log("Load songs: "+url);
		PagedListTask task =  PagedListTask.start(url, list);
		if (!list.singleTask) mSongsTask = task;
	}

	/**
	 * Asks for a stream link positioned at the given second of an already known film link.
	 */
	public void loadFilmSeekUrl(Film film, String link, int second, StringLoader.OnStringDataLoaded listener){
		String url = makeUrl(URL_MP4_SEEK).replace("[FILM_NAME]", link).replace("[SECOND]", String.valueOf(second));
		MyLog.log("Load film seeking: "+url);
		StringLoader.start(url, listener);
	}

	/**
	 * The report carries switch ip/port and a text log built from the loaded data; a non-empty
	 * "url" in userData is added as playerurl.
	 */
	public void sendUserMessage(UserMessage.Msg reason, String contId, final int currentSecond, JSONObject userData) {
		String url = makeUrl(URL_USER_MESSAGE).replace("[ID]", contId).
				replace("[NUM]", String.valueOf(reason.msgNumber)).
				replace("[CURSECOND]", String.valueOf(currentSecond)).
				replace("[SW_IP]", getData().getSwIp()).replace("[SW_PORT]", getData().getSwPort()).
				replace("[TEXTLOG]", NetUtils.enc(getData().createTextLog(reason, userData)));
		if (userData != null) {
			String playerUrl = userData.optString("url");
			if (!TextUtils.isEmpty(playerUrl)) url+="&playerurl="+NetUtils.enc(playerUrl);
		}
		MyLog.log("Send report: "+url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String response) {
				MyLog.log("Log sended:"+response);
			}
		});
	}

	public String getRemoteIp(){
		return getData().getRemoteAddr();
	}

	/**
	 * Removes the category locally and refreshes the UI before the server call, then refreshes the
	 * server category cache after the response.
	 */
	public void deleteCustomCategory(TvCategory cat){
		List<TvCategory> categories = getData().mServerTvCategories;
		int p = Utils.indexById(cat.getId(), categories);
		if (p < 0) return;
		categories.remove(p);
		String url = makeUrl(URL_DEL_CATEGORY).replace("[CAT_ID]", cat.getIdWithoutPrefix());
		MyLog.log("Delete cat: "+cat.name + " url: "+url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String response) {
				updateCategoriesCache();
			}
		});
		getData().refreshCategories(true);
	}

	/**
	 * Saves the recording locally first. The start time is formatted in the device's default time
	 * zone with US digits, e.g. "2020-01-31 18:00:00" style.
	 */
	public void saveTimeshift(Broadcast p, Channel channel, int num){
		Date startTime = new Date(p.getStartMillis());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String start = format.format(startTime);
		getData().saveNap(new Nap(p, channel, num));
		String url = makeUrl(URL_SAVE_TIMESHIFT).replace("[TIME]", NetUtils.enc(start)).replace("[CHANNEL]", channel.channelId).replace("[NAME]", NetUtils.enc(p.getName().toString()));
		MyLog.log("Save timeshift: "+url);
		StringLoader.start(url, null);
	}

	public void resetSortCategories(boolean filmCategories) {
		getData().getUpCategories(filmCategories).reset();
		getData().refreshCategories(filmCategories);
	}

	public void resetAudioTrackFilter() {
		getData().mAudioTrackFilter = null;
	}

	/**
	 * Inserts the new category right after the last custom or favourite one, or at 0 if none.
	 * Example: such a category at index 2 puts the new one at 3.
	 */
	public TvCategory addCustomCategory(String name){
		List<TvCategory> categories = getData().mServerTvCategories;
		int pos = 0;
		for (int i = categories.size()-1; i >= 0; i--) {
			TvCategory cat = categories.get(i);
			if (cat.isCustomCategory() || cat.isFavourite()){
				pos = i + 1;
				break;
			}
		}
		// Temporary id from epoch seconds; it is replaced by "m_" plus the server's answer once
		// the request returns a non-empty id.
		String tempId = "m_" + System.currentTimeMillis() / 1000;
		final TvCategory cat = new TvCategory().setIdAndName(tempId, name);
		categories.add(pos, cat);
		String url = makeUrl(URL_ADD_TV_CATEGORY).replace("[CAT_ID]", "0").replace("[NAME]", NetUtils.enc(name));
		MyLog.log("Add cat: "+name+" url: "+url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String response) {
				if (!TextUtils.isEmpty(response)) cat.id = "m_" + response;
				updateCategoriesCache();
			}
		});
		getData().refreshCategories(true);
		return cat;
	}
	/**
	 * The response is ignored; the request itself refreshes the server's cached user categories.
	 */
	private void updateCategoriesCache() {
		String url = makeUrl(URL_USER_CATEGORIES);
		StringLoader.start(url, null);
	}

	/**
	 * Renames locally right away, then refreshes the server category cache after the request
	 * returns.
	 */
	public void renameCustomCategory(TvCategory cat, String newName){
		String url = makeUrl( URL_ADD_TV_CATEGORY).replace("[CAT_ID]", cat.getIdWithoutPrefix()).replace("[NAME]", NetUtils.enc(newName));
		MyLog.log("Rename category "+cat.name+" to "+newName +" url: "+url);
		cat.name = newName;
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String response) {
				updateCategoriesCache();
			}
		});
	}

	/**
	 * Applies to every instance because the interval is static; it only affects later getSessionId
	 * calls.
	 */
	void setSessionInterval(int minutes){
		SESSION_INTERVAL = TimeUnit.MINUTES.toMillis(minutes);
	}

	/**
	 * Skipped when no data has been loaded, because the technology, network, login and user id all
	 * come from it.
	 */
	public void loadMarquee(Interfaces.OnLoad<Marquee> listener){
		if (getData() == null) return;
		String url = makeUrl(URL_TEXT_LINE).replace("[TECHNOLOGY]", getData().mTechId).replace("[TENET_NETWORK]", getData().mTenetNetwork).replace("[LOGIN]", getData().getLogin()).replace("[USER_ID]", getData().mUserId);
		MyLog.log("Load marquee: "+url);
		GsonTask.start(url, Marquee.class, listener);
	}

	public void setMacAddr(String macAddr) {
		mMacAddr = macAddr;
	}

	/**
	 * URL_STATIC has no query, but the params start with '?', so makeUrl sees one and joins the
	 * identity parameters with '&'.
	 */
	public void loadBannerUrl(StringLoader.OnStringDataLoaded listener) {
		String url = makeUrl("?page=getreclama&showysertype=1&actualformat=1280&tvalid="+getData().mTvalid, URL_STATIC);
		MyLog.log("Load banner: "+url);
		StringLoader.start(url, listener);
	}

	public void loadActivationCode(StringLoader.OnStringDataLoaded listener){
		String url = makeUrl(URL_ACTIVATION_CODE);
		MyLog.log("Get activation code: "+url);
		StringLoader.start(url, listener);
	}

	public void saveUdpMode(UdpMode udpMode) {
		String url = makeUrl(URL_SAVE_UDP_MODE).replace("[MODE]", String.valueOf(udpMode.val));
		MyLog.log("Save udp mode: "+url);
		StringLoader.start(url, null);
	}

	/**
	 * Reorders the sorted category set, refreshes the UI, and saves user data immediately instead
	 * of through the debounced saveUserDataAsync.
	 */
	public void moveCategory(BaseCategory category, boolean up){
		boolean isTvCat = category instanceof TvCategory;
		UpCategories upCats = getData().getUpCategories(isTvCat);
		IPTVData data = getData();
		upCats.moveCategory(category.getId(), isTvCat ? data.getTvCategories() : data.getFilmCategories(), up);
		getData().refreshCategories(isTvCat);
		saveUserData();
	}

	public boolean isPhoneTry(){
		return MAC_PHONE_TRY.equals(mMacAddr);
	}

	public void loadCheckIsSetLogin(StringLoader.OnStringDataLoaded listener){
		String url = makeUrl(URL_CHECK_MY_KEY);
		MyLog.log("Check my key: "+url);
		StringLoader.start(url, listener);
	}

	/**
	 * Empty is a load error, "0" means the period expired, and "2" is the generic days-left
	 * message. Otherwise "x|N" with digit N, e.g. "1|5", gives a days-left message with 5 filled
	 * in; any other answer is OK.
	 */
	public void remindMigrationLater(final OnAuthCompleted listener){
		String url = makeUrl("page=pozje");
		MyLog.log("Remind later: "+url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String response) {
				String errStr = "";
				Err err = Err.OK;
				if (TextUtils.isEmpty(response)) err = Err.ERR_DATA_LOAD;
				else if ("0".equals(response)) {
					err = Err.ERR_PERIOD_EXPIRED;
					errStr = IPTV.str("uje14_dne_isteklo");
				} else if ("2".equals(response)) {
					err = Err.ERR_SOME_DAYS_LEFT;
					errStr = IPTV.str("u_vas_est_14_dney");
				} else {
					String[] parts = response.split("\\|");
					if (parts.length < 2 || !TextUtils.isDigitsOnly(parts[1])) err = Err.OK;
					else {
						err = Err.ERR_SOME_DAYS_LEFT;
						errStr = IPTV.str("u_vas_est_n_dney").replace("{days}", parts[1]);
					}
				}
				// Server-specific texts take priority; the delegate's text for err is used only
				// when none was set.
				if (errStr.isEmpty()) errStr = mAppDelegate.getErrorText(err);
				if (listener != null) listener.onAuthCompleted(err, errStr);
			}
		});
	}

	public long getCanTryAt() {
		return mCanTryAt;
	}

	/**
	 * A negative seconds value for a phone agent blocks retries: -90 sets mCanTryAt to now plus
	 * 90000 ms. In trial mode, 0 ends the trial. A positive value starts trial mode and schedules
	 * a restart in 30 s; otherwise result codes decide.
	 */
	private Err getAuthResultError(AuthResult result){
		if (isPhone() && result.seconds < 0) {
			mCanTryAt = System.currentTimeMillis() + (0 - result.seconds)*1000L;
			return Err.ERR_TRY_LATER;
		}
		if (isPhoneTry()) {
			if (result.seconds <= 0) {
				if (result.seconds < 0) {
					mCanTryAt = System.currentTimeMillis() + (0-result.seconds)*1000L;
					return Err.ERR_TRY_LATER;
				}
				// A trial that has run out (seconds 0) notifies the end-of-auth listeners but
				// still reports OK.
				getNotifManager().listenersEndAuth.notifyRun();
				return Err.OK;
			}
		}
		if (result.seconds > 0) {
			setMacAddr(MAC_PHONE_TRY);
			mPhpSessionId = result.session_id;
			mPrefs.setPhpSessionId(result.session_id);
			removeMessages(MSG_RESTART_AUTH_TRY);
			sendEmptyMessageDelayed(MSG_RESTART_AUTH_TRY, 30 * 1000);
			return Err.OK;
		}
		switch (result.result){
			case 12:
				return Err.ERR_LOGIN_NOT_FOUND;
			case 15:
				return Err.ERR_NO_TENET_NETWORK;
			// A full login stores the server session, login and randkey, and makes the login the
			// MAC for later requests.
			case 1: {
				mPhpSessionId = result.session_id;
				App.prefs().setLogin(result.login);
				setMacAddr(result.login);
				mPrefs.setPhpSessionId(result.session_id);
				mPrefs.setRandkey(result.randkey);
				return Err.OK;
			}
			default:
				return Err.ERR_DATA_LOAD;
		}
	}

	/**
	 * Null is a load error. Phone agents try the JSON form first, and if that fails to parse, the
	 * answer is read as an integer code. Non-numeric answers become -1, which ends as
	 * ERR_BAD_MAC_ADDR when the MAC is empty and ERR_NO_AUTH otherwise.
	 */
	private Err getAuthErr(String answer){
		if (answer == null) return Err.ERR_DATA_LOAD;
		if (isPhone()) {
			try {
				AuthResult result = new Gson().fromJson(answer, AuthResult.class);
				if (result != null) return getAuthResultError(result);
			} catch (Throwable e) {
				MyLog.err(e);
			}
		}
		int val = -1;
		try {
			val = Integer.valueOf(answer);
		} catch (Throwable e){
			MyLog.e("Bad auth answer:"+answer);
		}
		return val == 1 ? Err.OK :
				val == 2 ? Err.ERR_ACCOUNT_BLOCKED :
				val == 3 ? Err.ERR_ACCOUNT_ALREADY_USED :
				val == 4 ? Err.ERR_DEVICES_MAX_COUNT :
				val == 8 ? Err.ERR_LOGIN_NOT_FOUND :
				val == 10? Err.ERR_NOT_AVALIABLE :
				val == 11? Err.ERR_REPLACE_NOT_AVALIABLE :
				val == 13? Err.ERR_DEVICE_ARENDED :
				val == 14? Err.ERR_DEVICE_IN_USE :
				val == 15? Err.ERR_TV_FOR_LEGAL_PERSON :
				TextUtils.isEmpty(mMacAddr) ? Err.ERR_BAD_MAC_ADDR : Err.ERR_NO_AUTH;
	}

	public String getIpAddr(){
		return mIpAddress;
	}

	/**
	 * Phone agents report the MAC stored in prefs, since mMacAddr holds their login or the trial
	 * sentinel.
	 */
	public String getMacAddr(){
		return isPhone() ? mPrefs.getMac() : mMacAddr;
	}

	public static String getLang(){
		return IPTVData.mLang;
	}

	/**
	 * Builds a label such as "Model LS mac", leaving out the parts that are empty, for the JSON
	 * logger.
	 */
	public String getLogUser(){
		String user = Build.MODEL;
		if (getData() != null && !TextUtils.isEmpty(getData().getLS())) user += " " + getData().getLS();
		if (!TextUtils.isEmpty(get().mMacAddr)) user += " "+get().mMacAddr;
		user = user.trim();
		return user;
	}

	/**
	 * Each call refreshes the logger's user label from the current data and MAC.
	 */
	public static JsonLogger jsonLogger(){
		return INST.mJsonLogger.user(INST.getLogUser()).date(null);
	}

	public static IPTVManager getNotifManager(){
		return INST.mNotifManager;
	}

	public static IPTVAppDelegate getAppDelegate(){
		return INST.mAppDelegate;
	}
	
	/**
	 * Saves the stop position locally, then reports it. Only the film name is URL-encoded; the
	 * other values are inserted as they are and require loaded data.
	 */
	public void sendFilmStop(final Film film, final int secondsProgress){
		final IPTVData data = getData();
		String url = URL_SEND_FILM_STOP.replace("[MAC]", mMacAddr).
				replace("[TVALID]", data.mTvalid).
				replace("[STOPSEC]", String.valueOf(secondsProgress)).
				replace("[FILM_ID]", film.id).
				replace("[FILM_NAME]", NetUtils.enc(film.name.toString())).
				replace("[LOGIN]", data.mLogin).
				replace("[BILLIPS]", data.mBillips).
				replace("[VLANID]", data.mVlanid).
				replace("[LS]", data.mLS);
		MyLog.log("Send film position:"+url);
		getData().saveFilmStop(film.getId(), secondsProgress);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String response) {
				MyLog.log(response);
			}
		});
	}
	
	/**
	 * "1" accepts the PIN, any other non-empty answer rejects it, and empty is a load error.
	 */
	public void checkPinCode(String pinCode, final OnAuthCompleted listener){
		String url = makeUrl(URL_CHECK_PIN).replace("[PINCODE]", pinCode);
		MyLog.log("Check pin code");
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String response) {
				Err err = Err.ERR_DATA_LOAD;
				if (!TextUtils.isEmpty(response)){
					err = "1".equals(response) ? Err.OK : Err.ERR_BAD_PIN_CODE;
				}
				if (listener != null) listener.onAuthCompleted(err, getAppDelegate().getErrorText(err));
			}
		});
	}
	
	/**
	 * On a correct PIN the film is recorded as unlocked in prefs before the caller's listener
	 * runs.
	 */
	public void checkFilmPinCode(final Film film, String pinCode, final OnAuthCompleted listener){
		checkPinCode(pinCode, new OnAuthCompleted() {
			@Override
			public void onAuthCompleted(Err err, String errText) {
				if (err.isOk()) getPrefs().addUnlockedFilm(film);
				if (listener != null) listener.onAuthCompleted(err, errText);
			}
		});
	}

	public void setFilmUnlocked(Film film){
		getPrefs().addUnlockedFilm(film);
	}

	/**
	 * Applies the visibility change locally for any id, but only the two ids "475" and "555" have
	 * server keys; others are logged and not sent. onlyCategory sends "0", otherwise "1".
	 */
	public void setShowFilmInCat(String id, boolean onlyCategory){
		getData().setShowInCat(onlyCategory, id);
		FilmCategory cat = getData().getFilmCategoryById(id);
		String catKey;
		if ("475".equals(id)) catKey = "showmegogo";
		else if ("555".equals(id)) catKey = "showtimeshiftfilms";
		else catKey = "";
		if (TextUtils.isEmpty(catKey)) MyLog.log("UNKNOWN CATEGORY: "+id);
		else {
			String paramCat = catKey+"="+(onlyCategory ? "0" : "1");
			String url = makeUrl(URL_FILMS_SHOW_CAT).replace("[SHOW_CAT]", paramCat);
			MyLog.log("Change film cat="+cat+" onlyCategory="+onlyCategory+" url: "+url);
			StringLoader.start(url, null);
		}
	}

	public void setFilmPersistLocked(Film film, boolean lock){
		mPrefs.addPersistentLockFilm(film, lock);
	}

	/**
	 * Local flags change before the request, so they stay changed even if the server rejects the
	 * PIN. The listener gets OK only for "1", and its error text is null.
	 */
	public void setParentalControl(boolean enable, String pinCode, final OnAuthCompleted listener){
		String url = makeUrl(URL_PARENTAL_CONTROL).replace("[PIN]", pinCode).
				replace("[ENABLE]", enable ? "1" : "0");
		MyLog.log("Change parental control");
		getData().mParentalControl = enable;
		hasParentalControl = enable;
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String response) {
				if (listener==null) return;
				Err err = Err.ERR_DATA_LOAD;
				listener.onAuthCompleted("1".equals(response) ? Err.OK : err, null);
			}
		});
	}

	/**
	 * Toggles membership by id: a channel already in the category is removed, otherwise added.
	 * Local state changes before the request.
	 */
	public void addOrDelChannelToCategory(Channel ch, TvCategory cat){
		boolean del = cat.getItemById(ch.getId()) != null;
		if (!del) cat.items.add(ch);
		else cat.items.remove(ch);
		String url = makeUrl(ADD_CHANNEL_CATEGORY).replace("[ID]", ch.channelId).replace("[CAT_ID]", cat.getId());
		MyLog.log("Add channel "+ch.getName()+" to cat "+cat.getName()+" url: "+url);
		StringLoader.start(url, null);
	}

	/**
	 * Empty is a load error, "1" succeeds, and anything else is a wrong old PIN.
	 */
	public void changePinCode(String oldPinCode, String newPinCode, final OnAuthCompleted listener){
		String url = makeUrl(URL_CHANGE_PIN).replace("[PINCODE]", newPinCode).replace("[OLDPINCODE]", oldPinCode);
		MyLog.log("Change pin code");
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String response) {
				Err error = Err.OK;
				if (TextUtils.isEmpty(response)) error = Err.ERR_DATA_LOAD;
				else if ("1".equals(response)) error = Err.OK;
				else error = Err.ERR_BAD_PIN_CODE;
				listener.onAuthCompleted(error, getAppDelegate().getErrorText(error));
			}
		});
	}

	/**
	 * "1" succeeds, "0" means not authorised, "2" maps to ERR_REPLACE, and anything else is a load
	 * error.
	 */
	public void create11TechLine(String login, String password, final OnAuthCompleted listener){
		String url = makeUrl(URL_REGISTER_CUR_LS).replace("[LOGIN]", NetUtils.enc(login)).replace("[PASSWORD]", NetUtils.enc(password));
		MyLog.log("Create 11 techline");
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String answer) {
				Err error = Err.ERR_DATA_LOAD;
				if ("1".equals(answer)) error = Err.OK;
				else if ("0".equals(answer)) error = Err.ERR_NO_AUTH;
				else if ("2".equals(answer)) error = Err.ERR_REPLACE;
				if (listener != null) listener.onAuthCompleted(error, mAppDelegate.getErrorText(error));
			}
		});
	}

	public void loadSubscribeList(OnSubscribesLoaded listener) {
		String url = makeUrl(URL_USERPACKETS);
		MyLog.log("Load user packets:"+url);
		SubscribeTask.start(url, listener);
	}

	IPTVPrefs getPrefs() {
		return mPrefs;
	}

	/**
	 * The listener always receives OK regardless of the answer, which is only logged.
	 */
	public void loadLangChange(String lang, final OnAuthCompleted listener) {
		String url = makeUrl(URL_CHANGE_LANG).replace("[LANG]", lang);
		MyLog.log("Change lang:"+lang);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String answer) {
				MyLog.log(answer);
				listener.onAuthCompleted(Err.OK, getAppDelegate().getErrorText(Err.OK));
			}
		});
	}

	/**
	 * A non-empty answer is parsed as a ChannelBlock; only block == 1 yields the blocking text,
	 * otherwise the listener gets null.
	 */
	public void checkChannel(boolean start, String channelId, final Listeners.OnValueChanged<String> listener) {
		IPTVData data = getData();
		String url = makeUrl(URL_CHECKCHANNEL).
				replace("[START]", String.valueOf(start ? 1 : 0)).
				replace("[USER_ID]", data.mUserId).
				replace("[TVAL_ID]", data.getTvalId()).
				replace("[ID]", channelId).
				replace("[TECH_ID]", getData().mTechId).
				replace("[EMPLOYEE]", data.isEployee() ? "1" : "0");
		MyLog.log("Check url start="+start+" url: "+url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String answer) {
				if (listener == null) return;
				String errorText = null;
				if (!TextUtils.isEmpty(answer)){
					ChannelBlock block = new Gson().fromJson(answer, ChannelBlock.class);
					if (block.block == 1) errorText = block.text;
				}
				listener.onValueChanged(errorText);
			}
		});
	}

	/**
	 * Action on a subscription package. Its flag is sent as valflag, and the server echoes the
	 * same flag back on success.
	 */
	public enum SubscribeAction{
		SUBSCRIBE,
		UNSUBSCRIBE,
		RESUBSCRIBE;

		public String getValFlag(){
			switch (this){
				case RESUBSCRIBE: return "3";
				case UNSUBSCRIBE: return "2";
				default: return "1";
			}
		}

		public boolean isEnableAction(){
			return this == SUBSCRIBE || this == RESUBSCRIBE;
		}

		/**
		 * Disabled packages can be subscribed. Those running to the end of the month can be
		 * resubscribed, and unsubscribe needs both the account and the package to allow it; null
		 * means no action applies.
		 */
		public static SubscribeAction forSubscription(Subscription subscription){
			if (!subscription.isEnabled()) return SUBSCRIBE;
			if (subscription.isToEndOfMonth()) return RESUBSCRIBE;
			else if (getData().canUnsubscribe() && subscription.canUnsubscribe()) return UNSUBSCRIBE;
			else return null;

		}
	}

	/**
	 * An echo of the action's flag is success, "0" is a wrong PIN, and other answers become a
	 * subscribe or unsubscribe error depending on the action.
	 */
	public void loadSubscribeAction(SubscribeAction action, Subscription subscription, String pincode, final OnAuthCompleted listener) {
		String url = makeUrl(URL_ENABLE_PACKET).
				replace("[ISMAIN]", subscription.isMain).
				replace("[PACKET_ID]", subscription.id).
				replace("[VALFLAG]", action.getValFlag()).
				replace("[PACKET_RADIUS]", subscription.radius).
				replace("[PINCODE]", pincode);
		MyLog.log("Enable subscription");
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String answer) {
				Err error = Err.OK;
				if (TextUtils.isEmpty(answer)) error = Err.ERR_DATA_LOAD;
				else if (action.getValFlag().equals(answer)) error = Err.OK;
				else if ("0".equals(answer)) error = Err.ERR_BAD_PIN_CODE;
				else error = action.isEnableAction() ? Err.ERR_CANT_SUBSCRIBE : Err.ERR_CANT_UNSUBSCRIBE;
				listener.onAuthCompleted(error, getAppDelegate().getErrorText(error));
			}
		});
	}

	/**
	 * Resolves an image URL by item type in a fixed order. Notifications recurse into their item,
	 * and films fall back to the parent serial's cached info. Unknown types, and cinema broadcasts
	 * without a matching cinema, return null.
	 */
	public static String getItemImageUrl(Interfaces.IdNamed item) {
		if (item instanceof Channel) return getUrlChannelImage((Channel) item);
		if (item instanceof Notif) return getItemImageUrl(((Notif) item).getItem());
		if (item instanceof Song) return getUrlMusicianImage(((Song) item).getMusician());
		if (item instanceof Radio) return getUrlRadioImage((Radio) item);
		if (item instanceof Subscription) {
			Subscription sub = (Subscription) item;
			Cinema cinema = sub.getCinema(getData().getCinemas());
			// A subscription linked to a cinema shows the cinema image; otherwise it uses the
			// subscription picture by id.
			return cinema != null ? getItemImageUrl(cinema) : URL_SUBSCRIBE_IMAGE.replace("[ID]", sub.getId());
		}
		if (item instanceof Film) {
			Film film = (Film) item;
			String url = film.imageUrl;
			if (url == null && !TextUtils.isEmpty(film.parentFilmId)) {
				FilmInfo info = getData().getFilmInfo(film.parentFilmId);
				if (info != null) url = info.imgurl;
			}
			return url;
		}
		if (item instanceof Cinema) return getUrlCinemaImage((Cinema) item);
		if (item instanceof CinemaBroadcast) {
			Cinema cinema = getData().getCinema((CinemaBroadcast) item);
			if (cinema != null) return getUrlCinemaImage(cinema);
		}
		return null;
	}

	public static String getUrlRadioImage(Radio radio) {
		return URL_RADIO_IMAGE.replace("[ID]", radio.getId());
	}

	/**
	 * A server-provided image URL wins over the id-based template.
	 */
	public static String getUrlChannelImage(Channel channel){
		if (!TextUtils.isEmpty(channel.img)) return channel.img;
		return URL_CHANNEL_IMAGE.replace("[ID]", channel.channelId);
	}

	public static String getUrlMusicianImage(Musician musician){
		if (musician == null) return null;
		return URL_MUSICIAN_IMAGE.replace("[ID]", musician.getId());
	}

	/**
	 * Id "00" selects the generic musician image.
	 */
	public static String getUrlMusicianPlaceholder(){
		return URL_MUSICIAN_IMAGE.replace("[ID]", "00");
	}

	public static String getUrlCinemaImage(String id){
		return URL_CINEMA_IMAGE.replace("[ID]", id);
	}

	public static String getUrlCinemaImage(Cinema cinema){
		return getUrlCinemaImage(cinema.getId());
	}

	/**
	 * Reads from the loaded user-data JSON; it throws when no data is loaded.
	 */
	public String getUserString(String key, String defVal){
		return getData().mUserData.optString(key, defVal);
	}

	/**
	 * Debounces saves: calls within one second of each other collapse into a single saveUserData
	 * one second after the last.
	 */
	void saveUserDataAsync(){
		removeMessages(MSG_SAVE_DATA);
		sendEmptyMessageDelayed(MSG_SAVE_DATA, 1000);
	}

	/**
	 * A null value removes the key. Every change schedules the debounced save rather than sending
	 * at once.
	 */
	public void setUserString(String key, String value){
		try {
			if (value == null) getData().mUserData.remove(key);
			else getData().mUserData.putOpt(key, value);
			saveUserDataAsync();
		} catch (JSONException e) {
			MyLog.err(e);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == MSG_SAVE_DATA) saveUserData();
		else if (msg.what == MSG_RESTART_AUTH_TRY) restartAuthTry();
	}

	/**
	 * Repeats the trial login. A successful answer with positive seconds schedules the next
	 * restart inside getAuthResultError; a failure notifies the end-of-auth listeners.
	 */
	private void restartAuthTry() {
		loadAuthTry(new OnAuthCompleted() {
			@Override
			public void onAuthCompleted(Err error, String errorText) {
				if (error.isOk()) return;
				getNotifManager().listenersEndAuth.notifyRun();
			}
		});
	}

	/**
	 * The "interface" key has its own endpoint; every other key is saved as a generic key=value
	 * pair.
	 */
	public void saveData(String key, String value){
		String url = "interface".equals(key) ? makeUrl(URL_SAVE_INTERFACE).replace("[VAL]", NetUtils.enc(value)) :
				makeUrl(URL_SAVE_DATA).replace("[KEY]", NetUtils.enc(key)).replace("[VAL]", NetUtils.enc(value));
		MyLog.log("Save data: "+url);
		StringLoader.start(url, null);
	}

	/**
	 * Sends the whole user-data string, URL-encoded, in one request.
	 */
	private void saveUserData(){
		String val = NetUtils.enc(getData().getStrUserData());
		String url = makeUrl(URL_SAVE_USER_DATA).replace("[VAL]", val);
		MyLog.log("Save user data: "+url);
		StringLoader.start(url, null);
	}

	/**
	 * Registers the push token against getMacAddr(), so phone agents use the stored MAC; the
	 * answer is ignored.
	 */
	public void savePushToken(String token) {
		String url = "http://push.example/backend/api/ios-set-user?login="+ NetUtils.enc(getMacAddr())+"&token="+token+"&app=ua.meltevel.androidtvtenettv";
		MyLog.log("Save push token "+url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String answer) {

			}
		});
	}

	/**
	 * Returns null instead of an empty string when no marquee text is available.
	 */
	public String getTextLine() {
		Marquee marquee = mNotifManager.mMarquee;
		if (marquee != null && !TextUtils.isEmpty(marquee.message)) return marquee.message;
		return null;
	}

	public Marquee getMarquee(){
		return mNotifManager.mMarquee;
	}

	/**
	 * Sliding expiry: the sid is kept as long as calls come within SESSION_INTERVAL of each other,
	 * since every call moves mSessionTime forward. Example: with 24 h, a call 25 h after the
	 * previous one gets a new sid. Each call also writes to prefs.
	 */
	public String getSessionId() {
		long now = System.currentTimeMillis();
		if (TextUtils.isEmpty(mSessionId) || now - mSessionTime >= SESSION_INTERVAL){
			mSessionId = generateSession();
		}
		mSessionTime = now;
		mPrefs.saveSession(mSessionId, now);
		return mSessionId;
	}

	/**
	 * The listener receives true only for the exact answer "ok".
	 */
	public void checkSmsCode(String phone, String code, final Listeners.OnValueChanged<Boolean> listener) {
		String url = makeUrl("page=proverka_sms&telephone="+NetUtils.enc(phone) + "&pincode="+NetUtils.enc(code));
		MyLog.log("Check code: "+url);
		StringLoader.start(url, new StringLoader.OnStringDataLoaded() {
			@Override
			public void onStringDataLoaded(String answer) {
				listener.onValueChanged("ok".equals(answer));
			}
		});
	}

	public interface OnDataLoaded{
		void onDataLoaded(Err error, Throwable mErrorMessage);
	}

	public interface OnVideoUrlLoaded {
		void onVideoUrlLoaded(String url);
	}

	/**
	 * Language strings loaded by loadLangListSync; it stays null until that succeeds.
	 */
	JSONObject mLangList;

	/**
	 * Returns "" until languages are loaded. A key present with an empty value returns the key
	 * itself; otherwise the HTML is decoded and newlines become spaces.
	 */
	public static String str(String key){
		if (get().mLangList == null) return "";
		String result = get().mLangList.optString(key);
		if (TextUtils.isEmpty(result) && get().mLangList.has(key)) return key;
		return Utils.decodeHtml(result).toString().replace('\n', ' ');
	}

	/**
	 * A server-provided banner wins over the id-based template; a null channel gives null.
	 */
	public static String getChannelBanner(Channel channel) {
		if (channel == null) return null;
		if (!TextUtils.isEmpty(channel.banner)) return channel.banner;
		return URL_CHANNEL_BANNER.replace("[ID]", channel.channelId);
	}

	/**
	 * 32 characters drawn from SESS_CHARS with SecureRandom, so sids are unpredictable.
	 */
	private static String generateSession(){
		Random rand = new SecureRandom();
		char[] result = new char[32];
		for (int i = 0; i < 32; i++) {
			int p = rand.nextInt(SESS_CHARS.length());
			result[i] = SESS_CHARS.charAt(p);
		}
		return String.valueOf(result);
	}

	/**
	 * Called with the channel, its programs and the day they belong to, matching the per-day cache
	 * key.
	 */
	public interface OnBroadcastListLoaded{
		void onChannelProgramLoaded(Channel channel, List<Broadcast> progList, String day);
	}

	/**
	 * Shared callback for auth, PIN and account operations: an Err plus the delegate's display
	 * text, which some callers pass as null.
	 */
	public interface OnAuthCompleted{
		void onAuthCompleted(Err error, String errorText);
	}

	public interface OnSubscribesLoaded{
		void onSubscribesLoaded(List<Subscription> subscriptions);
	}

	public interface OnFilmInfoLoaded{
		void onFilmInfoLoaded(Film film, FilmInfo info);
	}

	public interface OnNotifLoaded{
		void onNotifsLoaded(NotifList list);
	}

	public interface OnCinemaBroadcastsLoaded{
		void onCinemaBroadcastsLoaded(Err error);
	}

	public interface OnFilmUrlLoaded{
		void onFilmUrlLoaded(String url, int startPos, TimeshiftFilmInfo info);
	}

	public interface OnSearchLoaded {
		void onSearchLoaded(SearchMap mSearchMap);
	}

	public interface OnMusicianLoaded extends OnPageLoad<Musician, MusicianList>{}
	public interface OnSongsLoaded extends OnPageLoad<Song, SongsList>{}
	public interface OnFilmsLoaded extends OnPageLoad<Film, FilmsList>{}
}
