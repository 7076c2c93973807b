/*
 * Turns recognised voice text into search input. processVoiceResults first tries whole-phrase
 * replacements, matched ignoring case, which write the mapped text through SearchInterface. If
 * none matches, it tries keyword-prefix rules. These act only when the interface reports the FILMS
 * search type, and they set both the remaining text and a FilmsSearchWhere field. getReplacement
 * reads the same phrase table without side effects. A single instance, created on the first call
 * to get(), is shared by all callers.
 */
package ua.meltevel.androidtvtenettv;

import android.text.TextUtils;

import tenet.lib.base.utils.Utils;
import tenet.lib.tv.types.FilmsSearchWhere;
import tenet.lib.tv.types.SearchType;

public class VoiceEngine
{
	/**
	 * Created on the first call to get() and reused afterwards.
	 */
	private static VoiceEngine INST;
	
	/**
	 * Matching compares whole strings, so "TV1000 Action" and "TV1000" never shadow each other.
	 * For example, "tv1000" equals "TV1000" ignoring case and becomes "TV 1000".
	 */
	private StrReplacement[] mStrReplacements = new StrReplacement[]{
		new StrReplacement("Один плюс один", "1+1"),
		new StrReplacement("Два плюс два", "2+2"),
		new StrReplacement("2 + 2", "2+2"),
		new StrReplacement("Пятый канал", "5 канал"),
		new StrReplacement("Первый автомобильный", "1-й автомобильный"),
		new StrReplacement("Первый городской", "1-й городской"),
		new StrReplacement("Провайдер", "Provider"),
		new StrReplacement("TV1000 Action", "TV 1000 Action"),
		new StrReplacement("TV1000", "TV 1000"),
		new StrReplacement("News Ван", "News One"),
		new StrReplacement("Плюс плюс", "ПлюсПлюс"),
		new StrReplacement("Тиджи", "TiJi"),
	};
	
	/**
	 * Each entry maps one FilmsSearchWhere field to one or more spellings of its spoken keyword.
	 * Entries and spellings are tried in array order.
	 */
	private WhereReplacement[] mWhereReplacements = new WhereReplacement[]{
		new WhereReplacement(FilmsSearchWhere.ACTOR, "Актер", "Актёр"),
		new WhereReplacement(FilmsSearchWhere.REGISER, "Режиссер", "Режиссёр"),
		new WhereReplacement(FilmsSearchWhere.YEAR, "Год"),
		new WhereReplacement(FilmsSearchWhere.NAME, "Название"),
		new WhereReplacement(FilmsSearchWhere.COUNTRY, "Страна"),
	};
	
	
	
	private VoiceEngine(){}
	
	public static VoiceEngine get(){
		if(INST == null)
			INST = new VoiceEngine();
		return INST;
	}
	
	/**
	 * Stops at the first checker that accepts the text, so later checkers are not consulted and
	 * cannot overwrite what it set.
	 */
	private <T extends SearchTextChecker> boolean processCheckers(T[] checkers, String text, SearchType searchType,
		SearchInterface searchInterface)
	{
		for(T item : checkers){
			if(item.checkSearchText(text, searchInterface))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the mapped text of the first entry whose phrase equals the input ignoring case,
	 * otherwise the input unchanged. For example, "пятый канал" gives "5 канал". A null input
	 * matches nothing and comes back as null.
	 */
	public String getReplacement(String text)
	{
		for(StrReplacement item : mStrReplacements){
			String txt1 = item.getReplacement(text);
			if(txt1 != null)
				return txt1;
		}
		return text;
	}
	
	public boolean processVoiceResults(String text, SearchType searchType,
		SearchInterface searchInterface)
	{
		// Null or empty text is rejected before any checker can touch searchInterface.
		if(TextUtils.isEmpty(text))
			return false;
		
		// Exact phrases run first, so a phrase in the table is never split as a keyword prefix.
		if(processCheckers(mStrReplacements, text, searchType, searchInterface))
			return true;
		
		return processCheckers(mWhereReplacements, text, searchType, searchInterface);
	}
	
	/**
	 * Implemented by the search screen: checkers read its current search type and write their
	 * results back through it.
	 */
	public interface SearchInterface
	{
		SearchType getSearchType();
		
		void setSearchText(String text);
		
		void setFilmsSearchWhere(FilmsSearchWhere where);
	}
	
	interface SearchTextChecker
	{
		boolean checkSearchText(String text, SearchInterface searchInterface);
		
	}
	
	private static class StrReplacement implements SearchTextChecker
	{
		private final String from;
		private final String to;
		
		StrReplacement(String from, String to)
		{
			this.from = from;
			this.to = to;
		}
		
		/**
		 * Null means no match, which lets getReplacement move on to the next entry.
		 */
		public String getReplacement(String text){
			if(from.equalsIgnoreCase(text))
				return to;
			return null;
		}
		
		@Override
		public boolean checkSearchText(String text, SearchInterface searchInterface)
		{
			if(from.equalsIgnoreCase(text)){
				searchInterface.setSearchText(to);
				return true;
			}
			return false;
		}
	}
	
	static class WhereReplacement implements SearchTextChecker
	{
		String[] starts;
		private final FilmsSearchWhere where;
		
		WhereReplacement(FilmsSearchWhere where, String... starts)
		{
			this.starts = starts;
			this.where = where;
		}
		
		@Override
		public boolean checkSearchText(String text, SearchInterface searchInterface)
		{
			if(searchInterface.getSearchType() != SearchType.FILMS)
				return false;
			
			for(String start : starts){
				// The appended space requires the keyword to be a separate word. For example, "Год
				// 1999" matches "Год": the substring after the keyword is " 1999", trimmed to
				// "1999". That becomes the search text, with YEAR as the field.
				if(Utils.startsWithNoCase(text, start + " ")){
					String rest = text.substring(start.length()).trim();
					// A keyword followed only by spaces leaves an empty rest. That spelling is
					// then skipped and matching continues.
					if(!rest.isEmpty()) {
						searchInterface.setSearchText(rest);
						searchInterface.setFilmsSearchWhere(where);
						return true;
					}
				}
			}
			return false;
		}
	}
}
