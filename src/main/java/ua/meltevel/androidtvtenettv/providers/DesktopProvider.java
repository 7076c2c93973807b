package ua.meltevel.androidtvtenettv.providers;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.Interfaces;
import tenet.lib.base.MyLog;
import tenet.lib.base.utils.TimeUtils;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmCategory;
import tenet.lib.tv.types.FilmsList;
import tenet.lib.tv.types.TvCategory;

import ua.meltevel.androidtvtenettv.Analytics;
import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.GlobListeners;
import ua.meltevel.androidtvtenettv.MainScreenItem;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.activity.ReelMainActivity;
import ua.meltevel.androidtvtenettv.card_items.ChannelCardItem;
import ua.meltevel.androidtvtenettv.card_items.FilmCardItem;

/**
 * Singleton that receives film page results and favourite-change events; obtain it through get()
 * so the favourite listener is registered.
 */
public class DesktopProvider implements IPTV.OnFilmsLoaded, GlobListeners.OnChannelFavChanged
{
	/**
	 * Points at the system TV provider's preview program table and is the target of the single-row
	 * insert in saveProgramm.
	 */
	private static final Uri PREVIEW_PROGRAMS_CONTENT_URI = Uri.parse("content://android.media.tv/preview_program");
	
	/**
	 * Query parameter names shared by builtIntentUri, createFilmFromUri and the start handlers;
	 * FROM_SEARCH appears only on URIs built for search results.
	 */
	public static final String
			NAME = "name",
			ID = "id",
			DURATION = "duration",
			IMAGE_URL = "imageUrl",
			URL = "url",
			CHANNEL_ID = "channelId",

	FROM_SEARCH = "issearch";
	
	private static String
			TENET = "tenet",
			HOST = "ua.meltevel.androidtvtenettv/item/";
	
	/**
	 * Parses to scheme tenet, authority ua.meltevel.androidtvtenettv and path /item/, so the last
	 * path segment of every built URI is the item type.
	 */
	private static Uri BASE_URI = Uri.parse(TENET + "://" + HOST);
	
	/**
	 * Item types written as the final path segment and matched in processStartIntent.
	 */
	static String
			CHANNEL = "channel",
			FILM = "film";
	
	/**
	 * DESKTOP_CHANNEL is the path type of ChannelDesc URIs; the other two are the ChannelDesc ids,
	 * also compared against a channel's stored app-link URI.
	 */
	private static String
			DESKTOP_CHANNEL = "desktop_channel",
			DESK_CHANNEL_FAV_TV_CHANNELS = "favtvchannels",
			DESK_CHANNEL_NEW_FILMS = "newfilms";
	
	private static DesktopProvider INST;
	
	/**
	 * The listener is registered only when the instance is first created, so it is never added
	 * twice.
	 */
	public static DesktopProvider get()
	{
		if (INST == null)
		{
			INST = new DesktopProvider();
			App.listeners().channelFavChange.registerListener(INST);
		}
		return INST;
	}
	
	/**
	 * Last favourites task started, kept so that a newer refresh can cancel it.
	 */
	private TaskFavChannels mTaskFavChannels;
	
	private void loadFavChannels()
	{
		// Preview channels exist only from API 26 (O), so older devices skip the refresh.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		
		// Cancelling a task still waiting on the serial executor leaves only the newest refresh
		// queued; doInBackground never checks for cancellation, so a running task may still
		// finish.
		if (mTaskFavChannels != null)
			mTaskFavChannels.cancel(true);
		
		mTaskFavChannels = new TaskFavChannels();
		mTaskFavChannels.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}
	
	/**
	 * Called when IPTV data is ready: it refreshes favourites and, when films may be shown,
	 * requests one page of up to 40 films from category "n", whose result arrives in onPageLoaded.
	 */
	public void onIPTVDataLoaded()
	{
		try
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
			
			loadFavChannels();
			
			
			if (IPTV.getData().canShowFilms())
			{
				FilmsList filmsLoadTask = new FilmsList(this);
				filmsLoadTask.categoryId = "n";
				filmsLoadTask.singleTask = true;
				filmsLoadTask.pageSize = 40;
				filmsLoadTask.loadNextPage();
			}
		}
		catch (Throwable e)
		{
			// Failures are only logged, so the caller's data-load flow carries on.
			MyLog.err(e);
		}
	}
	
	/**
	 * Rebuilds the favourites row: it resolves the channel, deletes the old programs, then inserts
	 * one square-poster program per favourite channel in list order.
	 */
	static class TaskFavChannels extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... voids)
		{
			long channelId = DesktopProvider.get().createOrGetChannel(ChannelDesc.FAV_TV_CHANNELS);
			
			MyLog.log("Desktop channel " + ChannelDesc.FAV_TV_CHANNELS.getTitle() + " id=" + channelId);
			
			// createOrGetChannel gives 0 when channel insertion failed, and then there is nothing
			// to write into.
			if (channelId < 1) return null;
			
			TvCategory tvCategory = IPTV.getData().getFavCategory();
			
			// Clearing comes before the empty check, so removing the last favourite also empties
			// the row.
			DesktopProvider.clearChannelPrograms(channelId);
			
			if (tvCategory.isEmpty()) return null;
			
			ContentValues[] contentValues = new ContentValues[tvCategory.items.size()];
			for (int i = 0; i < tvCategory.items.size(); i++)
			{
				Channel ch = tvCategory.items.get(i);
				contentValues[i] = DesktopProvider.createTvChannelPreviewProgram(channelId, ch).toContentValues();
			}
			
			MyLog.log("Fav channels added:" + DesktopProvider.saveProgramms(contentValues));
			return null;
		}
	}
	
	/**
	 * Same rebuild pattern for the films row, fed by the page handed over from onPageLoaded.
	 */
	static class TaskNewFilms extends AsyncTask<Void, Void, Void>
	{
		private final FilmsList filmList;
		
		TaskNewFilms(FilmsList filmList)
		{
			this.filmList = filmList;
		}
		
		@Override
		protected Void doInBackground(Void... voids)
		{
			long channelId = DesktopProvider.get().createOrGetChannel(ChannelDesc.NEW_FILMS);
			
			MyLog.log("Desktop channel " + ChannelDesc.NEW_FILMS.getTitle() + " id=" + channelId);
			
			if (channelId < 1) return null;
			
			// Asks the system to show this row; the favourites task makes no such request.
			TvContractCompat.requestChannelBrowsable(App.get(), channelId);
			
			DesktopProvider.clearChannelPrograms(channelId);
			
			ContentValues[] contentValues = new ContentValues[filmList.items.size()];
			for (int i = 0; i < filmList.items.size(); i++)
			{
				Film film = filmList.items.get(i);
				contentValues[i] = DesktopProvider.createFilmPreviewProgram(channelId, film).toContentValues();
			}
			
			MyLog.log("Saved programms:" + DesktopProvider.saveProgramms(contentValues));
			return null;
		}
	}
	
	@Override
	public void onPageLoaded(FilmsList filmsList)
	{
		// Only a non-empty page without error replaces the films row, so a failed load leaves the
		// previous programs in place.
		if (!filmsList.isEmpty() && filmsList.lastError.isOk())
			new TaskNewFilms(filmsList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Resolves the system channel id from two caches: the preference keyed by the channel URI
	 * string and the IPTV user string keyed by getKey(), e.g. CHANNEL_NEW_FILMS. With pref 12 and
	 * no IPTV value, 12 is copied to IPTV. With no pref and IPTV 12, 12 is adopted only if a logo
	 * can be written to it, otherwise the key is cleared. With neither, a new channel is created
	 * and its id is stored in both.
	 */
	private long createOrGetChannel(ChannelDesc channelDesc)
	{
		Uri channelUri = channelDesc.getUri();
		long channelId = App.prefs().getDesktopChannelId(channelUri.toString());
		// The default "0" means an unset key reads as no id.
		long iptvId = Long.decode(IPTV.get().getUserString(channelDesc.getKey(), "0"));
		if (iptvId < 1 && channelId > 0) IPTV.get().setUserString(channelDesc.getKey(), String.valueOf(channelId));
		
		if (channelId < 1 && iptvId > 0)
		{
			// On failure the key is cleared and channelId stays below 1, so the next block creates
			// a new channel in this same call; an adopted id is not written back to preferences.
			if (DesktopProvider.writeChannelLogo(App.get(), iptvId, channelDesc.getIconId()))
				channelId = iptvId;
			else
				IPTV.get().setUserString(channelDesc.getKey(), null);
		}
		
		if (channelId < 1)
		{
			// If insertion fails, 0 is stored in both caches, which still reads as no id, so the
			// next call tries again.
			channelId = DesktopProvider.createDesktopChannel(channelUri, channelDesc.getTitle(), channelDesc.getIconId());
			App.prefs().setDesktopChannelId(channelUri.toString(), channelId);
			IPTV.get().setUserString(channelDesc.getKey(), String.valueOf(channelId));
		}
		return channelId;
	}
	
	private static Uri.Builder tenetUri()
	{
		return BASE_URI.buildUpon();
	}
	
	public static boolean isSearchUri(Uri intentUri)
	{
		// Missing parameter means false; builtIntentUri writes "1" when the flag is set.
		return intentUri.getBooleanQueryParameter(FROM_SEARCH, false);
	}
	
	public static Analytics.Search getUriSearch(Uri intentUri)
	{
		return DesktopProvider.isSearchUri(intentUri) ? Analytics.Search.GLOBAL_SEARCH : Analytics.Search.DESKTOP_ITEM;
	}
	
	public static Uri builtIntentUri(long channelId, Interfaces.IdNamed item, boolean fromSearch)
	{
		String type = CHANNEL;
		String imageUrl = null;
		String urlDuration = null;
		String url = null;
		if (item instanceof Film)
		{
			type = FILM;
			Film f = (Film) item;
			imageUrl = f.imageUrl;
			urlDuration = "" + f.getDuration();
			url = f.url;
		}
		else if (item instanceof ChannelDesc)
		{
			type = DESKTOP_CHANNEL;
		}
		else if (item instanceof Channel)
		{
			imageUrl = ((Channel) item).getImageUrl();
		}
		
		Uri.Builder builder = tenetUri().appendPath(type)
				.appendQueryParameter(ID, item.getId())
				.appendQueryParameter(NAME, getItemTitle(item))
				.appendQueryParameter(CHANNEL_ID, String.valueOf(channelId));
		
		if (fromSearch)
			builder.appendQueryParameter(FROM_SEARCH, "1");
		
		if (!TextUtils.isEmpty(imageUrl))
			builder.appendQueryParameter(IMAGE_URL, imageUrl);
		
		if (!TextUtils.isEmpty(urlDuration))
			builder.appendQueryParameter(DURATION, urlDuration);
		
		if (!TextUtils.isEmpty(url))
			builder.appendQueryParameter(URL, url);
		
		return builder.build();
	}
	
	private static String getItemTitle(Interfaces.IdNamed item)
	{
		// Channels use their name with number, the same text the search rows show.
		if (item instanceof Channel)
			return ((Channel) item).getNameWithNumber();
		else
			return item.getName().toString();
	}
	
	/**
	 * Shared program fields: content id and internal provider id are both the item id, and the
	 * intent URI never carries the search flag, so home-screen clicks count as desktop items.
	 */
	private static PreviewProgram.Builder createPreview(long channelId, Interfaces.IdNamed item)
	{
		PreviewProgram.Builder builder = new PreviewProgram.Builder()
				.setChannelId(channelId)
				.setTitle(getItemTitle(item))
				.setContentId(item.getId())
				.setSearchable(true)
				.setInternalProviderId(item.getId())
				.setAvailability(TvContractCompat.PreviewProgramColumns.AVAILABILITY_AVAILABLE)
				.setType(TvContractCompat.PreviewProgramColumns.TYPE_CLIP)
				.setIntentUri(builtIntentUri(channelId, item, false));
		
		return builder;
	}
	
	static int saveProgramms(ContentValues[] contentValues)
	{
		// Returns how many rows the provider inserted; the tasks only log it.
		return App.get().getContentResolver().bulkInsert(TvContractCompat.PreviewPrograms.CONTENT_URI, contentValues);
	}
	
	static Uri saveProgramm(PreviewProgram program)
	{
		Uri programUri = App.get().getContentResolver().insert(PREVIEW_PROGRAMS_CONTENT_URI, program.toContentValues());
		
		// Returns null or Uri.EMPTY on failure after logging, so callers must check the result.
		if (programUri == null || programUri.equals(Uri.EMPTY))
			MyLog.log("Insert program failed!");
		return programUri;
	}
	
	private static PreviewProgram createTvChannelPreviewProgram(long channelId, Channel channel)
	{
		return createPreview(channelId, channel)
				.setPosterArtUri(Uri.parse(channel.getImageUrl()))
				.setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_1_1)
				.build();
	}
	
	/**
	 * The description is hours and minutes from TimeUtils when the duration is positive, otherwise
	 * the serial label, so a duration of 0 shows as a serial.
	 */
	private static PreviewProgram createFilmPreviewProgram(long channelId, Film film)
	{
		int min = film.getDuration();
		String desc;
		if (min > 0)
			desc = TimeUtils.getHourMinute(min);
		else
			desc = App.str(R.string.film_serial);
		
		return createPreview(channelId, film)
				.setPosterArtUri(Uri.parse(film.imageUrl))
				.setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_MOVIE_POSTER)
				.setAuthor(film.getShortDesc())
				.setDescription(desc)
				.build();
	}
	
	/**
	 * Inserts a preview-type channel under ReelMainActivity's input id, with the ChannelDesc URI
	 * as both app link and internal provider id; getChannelUri later reads that app link back.
	 * Returns the parsed row id, or 0 when the insert throws or yields no URI.
	 */
	private static long createDesktopChannel(Uri channelUri, String channelTitle, int logoResId)
	{
		ComponentName name = new ComponentName(App.get(), ReelMainActivity.class.getName());
		String ci = TvContractCompat.buildInputId(name);
		androidx.tvprovider.media.tv.Channel channel = new androidx.tvprovider.media.tv.Channel.Builder()
				.setType(TvContractCompat.Channels.TYPE_PREVIEW)
				.setInputId(ci)
				.setDisplayName(channelTitle)
				.setAppLinkIntentUri(channelUri)
				.setInternalProviderId(channelUri.toString())
				.build();
		
		ContentValues contentValues = channel.toContentValues();
		Uri channelUriId = null;
		try
		{
			channelUriId = App.get().getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI, contentValues);
		}
		catch (Throwable e)
		{
			MyLog.err(e);
		}
		
		if (channelUriId == null || channelUriId.equals(Uri.EMPTY))
		{
			MyLog.e("Insert channel failed");
			return 0;
		}
		else
		{
			long channelId = ContentUris.parseId(channelUriId);
			// A failed logo write is ignored here, and the id is returned anyway.
			DesktopProvider.writeChannelLogo(App.get(), channelId, logoResId);
			
			return channelId;
		}
	}
	
	private static boolean writeChannelLogo(Context context, long channelId, int logoResId)
	{
		Bitmap logo = BitmapFactory.decodeResource(context.getResources(), logoResId);
		
		return ChannelLogoUtils.storeChannelLogo(context, channelId, logo);
	}
	
	/**
	 * The two home-screen rows: path is the item id in their URIs, and getKey() names the IPTV
	 * user string that caches the system channel id.
	 */
	enum ChannelDesc implements Interfaces.IdNamed
	{
		FAV_TV_CHANNELS(DESK_CHANNEL_FAV_TV_CHANNELS,
				R.string.desktop_channel_fav,
				R.mipmap.ic_launcher),
		
		NEW_FILMS(DESK_CHANNEL_NEW_FILMS,
				R.string.desktop_channel_new_films,
				R.mipmap.ic_launcher);
		
		private String path;
		private int iconId;
		private String title;
		
		ChannelDesc(String path, int titleResId, int logoResId)
		{
			this.path = path;
			// The title string is read once when the enum is initialised and is not refreshed
			// later.
			this.title = App.str(titleResId);
			this.iconId = logoResId;
		}
		
		public String getKey()
		{
			return "CHANNEL_" + name();
		}
		
		public String getTitle()
		{
			return title;
		}
		
		@Override
		public String getId()
		{
			return path;
		}
		
		@Override
		public CharSequence getName()
		{
			return getTitle();
		}
		
		public String getPath()
		{
			return path;
		}
		
		public int getIconId()
		{
			return iconId;
		}
		
		public Uri getUri()
		{
			return DesktopProvider.builtIntentUri(0, this, false);
		}
	}
	
	/**
	 * Marks URIs that belong to no home-screen row, such as search results.
	 */
	static final long NO_CHANNEL = -1;
	
	/**
	 * Deletes every preview program of the channel; returns false only when the resolver call
	 * throws.
	 */
	static boolean clearChannelPrograms(long channelId)
	{
		try
		{
			Uri progUri = TvContractCompat.buildPreviewProgramsUriForChannel(channelId);
			MyLog.log("Deleted " + App.get().getContentResolver().delete(progUri, null, null) + " items from channel " + channelId);
			
			return true;
		}
		catch (Throwable e)
		{
			MyLog.err(e);
		}
		return false;
	}
	
	static TvInputManager getTvManager()
	{
		return (TvInputManager) App.get().getSystemService(Context.TV_INPUT_SERVICE);
	}
	
	/**
	 * Rebuilds a minimal Film, flagged as a search result, from the parameters builtIntentUri
	 * wrote; any missing parameter stays null.
	 */
	static private Film createFilmFromUri(Uri uri)
	{
		Film film = new Film().setIdAndName(uri.getQueryParameter(ID), uri.getQueryParameter(NAME)).setSearchResult(true);
		film.imageUrl = uri.getQueryParameter(IMAGE_URL);
		film.duration = uri.getQueryParameter(DURATION);
		film.url = uri.getQueryParameter(URL);
		return film;
	}
	
	/**
	 * Rebuilds the row's films in cursor order from each program's stored intent URI; errors are
	 * logged, and whatever was collected so far is returned, possibly an empty list.
	 */
	List<Film> getFilmsList(long channelId)
	{
		List<Film> items = new ArrayList<>();
		try
		{
			Uri progUri = TvContractCompat.buildPreviewProgramsUriForChannel(channelId);
			Cursor cursor = App.get().getContentResolver().query(progUri, null, null, null, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					int intentUriIndex = cursor.getColumnIndex(TvContractCompat.PreviewProgramColumns.COLUMN_INTENT_URI);
					
					do
					{
						Uri intentUri = Uri.parse(cursor.getString(intentUriIndex));
						items.add(createFilmFromUri(intentUri));
					}
					while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		catch (Throwable e)
		{
			MyLog.err(e);
		}
		return items;
	}
	
	/**
	 * Wraps the row's films in a temporary category so the opened card has its row neighbours; a
	 * film not found there, e.g. a search result with channelId -1, is rebuilt from the URI and
	 * put first.
	 */
	private void startFilm(Uri intentUri, FragmentActivity from)
	{
		if (IPTV.getData() == null) return;
		
		FilmCategory cat = new FilmCategory().setIdAndName("serial", "serial");
		
		long channelId = Long.parseLong(intentUri.getQueryParameter(CHANNEL_ID));
		cat.items = getFilmsList(channelId);
		
		String filmId = intentUri.getQueryParameter(ID);
		Film film = Utils.itemById(filmId, cat.items);
		
		if (film == null)
		{
			film = createFilmFromUri(intentUri);
			cat.items.add(0, film);
		}
		
		FilmCardItem item = new FilmCardItem(film, cat);
		
		// The object returned by eventSearchItemClicked is clicked at once with the activity to
		// open the item.
		Analytics.eventSearchItemClicked(item, getUriSearch(intentUri), null).onClick(from);
	}
	
	public void processStartIntent(FragmentActivity from, Intent intent, boolean isGlobalSearch)
	{
		if (Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			if (intent.getData() != null)
			{
				Uri intentUri = intent.getData();
				if (!TENET.equals(intentUri.getScheme())) return;
				
				List<String> segs = intentUri.getPathSegments();
				String type = segs.get(segs.size() - 1);
				
				if (FILM.equals(type))
				{
					if (!isGlobalSearch)
						startFilm(intentUri, from);
				}
				else if (CHANNEL.equals(type))
				{
					if (!isGlobalSearch)
						startChannel(intentUri, from);
				}
				else if (DESKTOP_CHANNEL.equals(type))
					startDesktopChannel(intentUri, from, isGlobalSearch);
			}
		}
	}
	
	/**
	 * Reads the app-link URI stored on the system channel row; gives null when the row or value is
	 * missing or the query throws.
	 */
	private static Uri getChannelUri(long channelId)
	{
		Uri uri = null;
		
		try
		{
			Uri channelUri = TvContractCompat.buildChannelUri(channelId);
			
			Cursor cursor = App.get().getContentResolver().query(channelUri, null, null, null, null);
			if (cursor != null)
			{
				String uriStr = null;
				if (cursor.moveToFirst())
				{
					int intentUriIndex = cursor.getColumnIndex(TvContractCompat.Channels.COLUMN_APP_LINK_INTENT_URI);
					uriStr = cursor.getString(intentUriIndex);
				}
				cursor.close();
				
				if (!TextUtils.isEmpty(uriStr)) uri = Uri.parse(uriStr);
			}
		}
		catch (Throwable e)
		{
			MyLog.err(e);
		}
		
		return uri;
	}
	
	private static TvCategory getChannelTvCategory(long channelId)
	{
		Uri channelUri = getChannelUri(channelId);
		
		if (channelUri == null) return null;
		
		// Only the favourites row maps to a category; for any other row null is returned and
		// startChannel falls back.
		if (DESK_CHANNEL_FAV_TV_CHANNELS.equals(channelUri.getQueryParameter(ID)))
			return IPTV.getData().getFavCategory();
		else
			return null;
	}
	
	private void startChannel(Uri intentUri, FragmentActivity from)
	{
		if (IPTV.getData() == null) return;
		
		long channelId = Long.parseLong(intentUri.getQueryParameter(CHANNEL_ID));
		String itemId = intentUri.getQueryParameter(ID);
		
		// Search results carry NO_CHANNEL and skip the provider lookup.
		TvCategory cat = channelId != NO_CHANNEL ? getChannelTvCategory(channelId) : null;
		
		// When the row's category does not hold the channel, category "a" is searched instead.
		if (cat == null || cat.getItemById(itemId) == null) cat = IPTV.getData().getTvCategoryById("a");
		
		Channel channel = cat.getItemById(itemId);
		
		if (channel != null)
			Analytics.eventSearchItemClicked(new ChannelCardItem(channel, cat), getUriSearch(intentUri), null).onClick(from);
	}
	
	/**
	 * Only stores which main screen and category to show next and launches nothing; both branches
	 * need isGlobalSearch to be true.
	 */
	private void startDesktopChannel(Uri intentUri, FragmentActivity from, boolean isGlobalSearch)
	{
		String itemId = intentUri.getQueryParameter(ID);
		if (ChannelDesc.NEW_FILMS.getId().equals(itemId) && isGlobalSearch)
		{
			App.prefs().setMainScreen(MainScreenItem.FILMS);
			App.prefs().setLastFilmCategory("n");
		}
		else if (ChannelDesc.FAV_TV_CHANNELS.getId().equals(itemId) && isGlobalSearch)
		{
			App.prefs().setMainScreen(MainScreenItem.CHANNELS);
			App.prefs().setLastTvCategory(IPTV.getData().getFavCategory());
		}
	}
	
	@Override
	public void onChannelFavouriteChanged(Channel channel, boolean isFavourite)
	{
		// A favourite added or removed rebuilds the whole favourites row.
		loadFavChannels();
	}
}
