package ua.meltevel.androidtvtenettv.providers;

import android.app.SearchManager;
import android.content.ContentProvider;

/** The base {@link android.content.ContentProvider} implementation for the search functionality. */
public abstract class BaseSearchProvider extends ContentProvider
{
	/** The key that stores the URI of an item. */
	public static final String KEY_URI = SearchManager.SUGGEST_COLUMN_INTENT_DATA;
	/** The key that stores the ID of an item. */
	public static final String KEY_ID = SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID;
	/** The key that stores the action of an item. */
	public static final String KEY_ACTION = SearchManager.SUGGEST_COLUMN_INTENT_ACTION;
	/** The key that stores the name of an item. */
	public static final String KEY_NAME = SearchManager.SUGGEST_COLUMN_TEXT_1;
	/** The key that stores the description of an item. */
	public static final String KEY_DESCRIPTION = SearchManager.SUGGEST_COLUMN_TEXT_2;
	/** The key that stores the rating style(type) of an item. */
	public static final String KEY_RATING_STYLE = SearchManager.SUGGEST_COLUMN_RATING_STYLE;
	/** The key that stores the rating score of an item. */
	public static final String KEY_RATING_SCORE = SearchManager.SUGGEST_COLUMN_RATING_SCORE;
	/** The key that stores the production year of an item. */
	public static final String KEY_PRODUCTION_YEAR = SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR;
	/** The key that stores the Video height of an item. */
	public static final String KEY_VIDEO_HEIGHT = SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT;
	/** The key that stores the Video width of an item. */
	public static final String KEY_VIDEO_WIDTH = SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH;
	/** The key that stores the audio channel config of an item. */
	public static final String KEY_AUDIO_CHANNEL_CONFIG = SearchManager.SUGGEST_COLUMN_AUDIO_CHANNEL_CONFIG;
	/** The key that stores the purchase price of an item. */
	public static final String KEY_PURCHASE_PRICE = SearchManager.SUGGEST_COLUMN_PURCHASE_PRICE;
	/** The key that stores the rental price of an item. */
	public static final String KEY_RENTAL_PRICE = SearchManager.SUGGEST_COLUMN_RENTAL_PRICE;
	/** The key that stores the ICON url of an item. */
	public static final String KEY_ICON = SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE;
	/** The key that stores the duration of an item. */
	public static final String KEY_DURATION = SearchManager.SUGGEST_COLUMN_DURATION;
	/** The key that stores the content type of an item. */
	public static final String KEY_DATA_TYPE = SearchManager.SUGGEST_COLUMN_CONTENT_TYPE;
	/** The key that stores the isLive info of an item. */
	public static final String KEY_IS_LIVE = SearchManager.SUGGEST_COLUMN_IS_LIVE;
}
