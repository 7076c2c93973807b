package ua.meltevel.androidtvtenettv.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;

import tenet.lib.base.Err;
import tenet.lib.base.MyLog;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmsList;
import tenet.lib.tv.types.FilmsSearchWhere;
import tenet.lib.tv.types.SearchMap;
import tenet.lib.tv.types.SearchResult;
import tenet.lib.tv.types.SearchType;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.VoiceEngine;

/**
 * Search provider
 */
public class TenetSearchProvider extends BaseSearchProvider
{
	/**
	 * Column order must match the Object arrays built in putChannelToSearch and putFilmToSearch.
	 */
	private static final String[] COLUMNS =
			{
					KEY_NAME,
					KEY_DESCRIPTION,
					KEY_ICON,
					KEY_IS_LIVE,
					KEY_URI,
					KEY_DURATION,
			};
	
	public TenetSearchProvider()
	{
	}
	
	@Override
	public boolean onCreate()
	{
		return true;
	}
	
	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs)
	{
		return 0;
	}
	
	@Override
	public String getType(final Uri uri)
	{
		return null;
	}
	
	@Override
	public Uri insert(final Uri uri, final ContentValues values)
	{
		return null;
	}
	
	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
	{
		return 0;
	}
	
	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder)
	{
		// Without a term there is no cursor to return.
		if (selectionArgs == null || selectionArgs.length < 1) return null;
		
		String query = selectionArgs[0];
		// The literal term "dummy" returns null without searching.
		if ("dummy".equals(query)) return null;
		query = VoiceEngine.get().getReplacement(query);
		MyLog.log("Channel search query:" + query);
		
		SearchMap res = IPTV.get().loadSearchMapSync(query, SearchType.FULL);
		
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		
		int count = 0;
		
		// Channel rows come first, then film rows, each in the search map's order.
		for (SearchResult res1 : (List<SearchResult>) (List) res.get(SearchResult.Type.CHANNEL))
		{
			putChannelToSearch(cursor, res1.getChannel());
			count++;
		}
		
		for (SearchResult res1 : (List<SearchResult>) (List) res.get(SearchResult.Type.FILM))
		{
			putFilmToSearch(cursor, res1.getFilm());
			count++;
		}
		
		// The second search over all film fields runs only when both lists were empty; it asks for
		// the first page of 30, and on error the cursor stays empty.
		if (count == 0)
		{
			// если ничего не нашли, ищем по всем полям
			
			FilmsList filmList = new FilmsList(null);
			filmList.pageNum = 0;
			filmList.pageSize = 30;
			filmList.keyword = query;
			filmList.setFilmsSearchWhere(FilmsSearchWhere.ALL_FIELDS);
			if (IPTV.get().loadSearchFilmsSync(filmList) == Err.OK)
			{
				for (Film film : filmList.items)
					putFilmToSearch(cursor, film);
			}
		}
		return cursor;
	}
	
	static void putChannelToSearch(MatrixCursor cursor, Channel channel)
	{
		// Channels are flagged live and have no duration.
		Uri uri = DesktopProvider.builtIntentUri(DesktopProvider.NO_CHANNEL, channel, true);
		
		cursor.addRow(new Object[]
				{
						channel.getNameWithNumber(),
						App.str(R.string.tvChannel),
						channel.getImageUrl(),
						true,
						uri.toString(),
						null,
				});
		
	}
	
	static void putFilmToSearch(MatrixCursor cursor, Film film)
	{
		Uri uri = DesktopProvider.builtIntentUri(DesktopProvider.NO_CHANNEL, film, true);
		
		// Serials get no duration; for other films getDuration() is multiplied by 1000, e.g. 90
		// becomes 90000.
		Integer duration = film.isSerial() ? null : film.getDuration() * 1000;
		
		cursor.addRow(new Object[]
				{
						film.name,
						App.str(film.isSerial() ? R.string.film_serial : R.string.film),
						film.imageUrl,
						false,
						uri.toString(),
						duration
				});
	}
}
