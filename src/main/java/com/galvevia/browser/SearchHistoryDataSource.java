/*
 * Stores browsing history and bookmarks in one SQLite table. Each row holds a URL, title, visit
 * count, timestamp text and two 0/1 flags marking it as history, bookmark or both. open() must be
 * called before any other method, because every query goes through the database field it sets, and
 * close() releases it through the helper. Recording a visit looks the URL up first and then either
 * inserts a row with one hit or updates the found row. Deleting history or a bookmark clears just
 * that flag when a row has both flags, and deletes the row when it has only that one. Most list
 * readers turn cursor rows into SearchHistory objects through cursorToSearchHistory, skip
 * placeholder titles without counting them, and cap the result; caught exceptions are printed, and
 * the method returns whatever it had collected.
 */
package com.galvevia.browser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SearchHistoryDataSource {

	private SQLiteDatabase database;
	private SearchHistorySQLiteHelper dbHelper;
	/**
	 * The order here fixes the positional indices read in cursorToSearchHistory (0 id through 6
	 * history flag), so a change of order must be made there too.
	 */
	private String[] allColumns = { SearchHistorySQLiteHelper.COLUMN_ID, SearchHistorySQLiteHelper.COLUMN_TITLE, SearchHistorySQLiteHelper.COLUMN_URL, SearchHistorySQLiteHelper.COLUMN_HITS, SearchHistorySQLiteHelper.COLUMN_DATE, SearchHistorySQLiteHelper.COLUMN_IS_BOOKMARK, SearchHistorySQLiteHelper.COLUMN_IS_HISTORY  };

	public SearchHistoryDataSource(Context context) {
		// The helper receives the shared name and version constants, so raising DATABASE_VERSION
		// makes the helper drop and recreate the table on the next open.
		dbHelper = new SearchHistorySQLiteHelper(context, SearchHistorySQLiteHelper.DATABASE_NAME, null, SearchHistorySQLiteHelper.DATABASE_VERSION);
	}

	/**
	 * Without this call database stays null; the methods below then hit a NullPointerException,
	 * which their catch blocks print.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	public void close() {
		dbHelper.close();
	}

	/**
	 * Dates are written as "yyyy-MM-dd HH:mm:ss" text, so plain string comparison in the
	 * date-range readers sorts them in time order.
	 */
	public void createSearchHistory(String title, String url, boolean isbookmark, boolean ishistory) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		SearchHistory hist;
		int hits = 0;
		int bookmark = 0, history = 0;
		int isb = 0, ish = 0;
		
		// urlExists returns the first row with this exact URL, or null, in which case hits stays 0
		// and the insert branch runs.
		hist = urlExists(url);
		if (hist != null) {
			hits = (int) hist.getHits();
			bookmark = (int) hist.getBookmark();
			history = (int) hist.getHistory();
		}
		
		if (hits == 0) {
			ContentValues values = new ContentValues();
			values.put(SearchHistorySQLiteHelper.COLUMN_TITLE, title);
			values.put(SearchHistorySQLiteHelper.COLUMN_URL, url);
			// A new row starts at one hit; the boolean flags are bound by Android as 1 or 0, which
			// is what the flag checks elsewhere compare against.
			values.put(SearchHistorySQLiteHelper.COLUMN_HITS, 1);
			values.put(SearchHistorySQLiteHelper.COLUMN_DATE, format.format(date));
			values.put(SearchHistorySQLiteHelper.COLUMN_IS_BOOKMARK, isbookmark);
			values.put(SearchHistorySQLiteHelper.COLUMN_IS_HISTORY, ishistory);
			try {
				database.insert(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}			
		} else {
			// Example: stored row with hits 3, bookmark 1, history 0, called with isbookmark false
			// and ishistory true, is written back with hits 4, bookmark 1, history 1. Flags can
			// only be turned on here, while title and date are replaced by this call's values.
			hits ++;
			isb = ish = 0;
			if (bookmark == 1 || isbookmark == true) {
				isb = 1;
			}
			if (history == 1 || ishistory == true) {
				ish = 1;
			}
			ContentValues values = new ContentValues();
			values.put(SearchHistorySQLiteHelper.COLUMN_TITLE, title);
			values.put(SearchHistorySQLiteHelper.COLUMN_URL, url);
			values.put(SearchHistorySQLiteHelper.COLUMN_HITS, hits);
			values.put(SearchHistorySQLiteHelper.COLUMN_DATE, format.format(date));
			values.put(SearchHistorySQLiteHelper.COLUMN_IS_BOOKMARK, isb);
			values.put(SearchHistorySQLiteHelper.COLUMN_IS_HISTORY, ish);
			try {
				// The update is keyed on the found row's id; the URL written is the same one that
				// was matched.
				database.update(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, values, SearchHistorySQLiteHelper.COLUMN_ID + "='" + hist.getId() + "'", null);
			} catch (Exception e) {
				e.printStackTrace();
			}						
		}
	}

	/**
	 * Inserts unconditionally with caller-supplied values and no URL lookup, so it can add a
	 * second row for a URL already stored. date must be epoch milliseconds; it is reformatted into
	 * the shared text layout, and a non-numeric value throws NumberFormatException before the try
	 * block, reaching the caller.
	 */
	public void createSearchHistory(String title, String url, Integer isb, Integer ish, String date, int hits) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ContentValues values = new ContentValues();
		values.put(SearchHistorySQLiteHelper.COLUMN_TITLE, title);
		values.put(SearchHistorySQLiteHelper.COLUMN_URL, url);
		values.put(SearchHistorySQLiteHelper.COLUMN_HITS, hits);
		values.put(SearchHistorySQLiteHelper.COLUMN_DATE, format.format(Long.parseLong(date)));
		values.put(SearchHistorySQLiteHelper.COLUMN_IS_BOOKMARK, isb);
		values.put(SearchHistorySQLiteHelper.COLUMN_IS_HISTORY, ish);
		try {
			database.insert(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the row by id whatever its flags are, unlike deleteHistory(long), which keeps
	 * bookmarked rows.
	 */
	public void deleteHistory(SearchHistory hist) {
		long id = hist.getId();
		try {
			database.delete(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, SearchHistorySQLiteHelper.COLUMN_ID + " = " + id, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rows that are history only are deleted; rows that are both history and bookmark are
	 * rewritten as bookmark only. A missing id, or a row whose history flag is not 1, is left
	 * unchanged.
	 */
	public void deleteHistory(long id) {
		SearchHistory item;
		
		try {
			item = getHistoryItem(id);
			if (item != null && item.getHistory() == 1 && item.getBookmark() == 0) {
				database.delete(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, SearchHistorySQLiteHelper.COLUMN_ID + " = " + id, null);				
			} else if (item != null && item.getHistory() == 1 && item.getBookmark() == 1) {
				ContentValues values = new ContentValues();
				values.put(SearchHistorySQLiteHelper.COLUMN_TITLE, item.getTitle());
				values.put(SearchHistorySQLiteHelper.COLUMN_URL, item.getUrl());
				values.put(SearchHistorySQLiteHelper.COLUMN_HITS, item.getHits());
				// Title, URL, hits and date are copied back as read, so the only change is to the
				// two flags.
				values.put(SearchHistorySQLiteHelper.COLUMN_DATE, item.getDate());
				values.put(SearchHistorySQLiteHelper.COLUMN_IS_BOOKMARK, 1);
				values.put(SearchHistorySQLiteHelper.COLUMN_IS_HISTORY, 0);
				try {
					database.update(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, values, SearchHistorySQLiteHelper.COLUMN_ID + "='" + id + "'", null);
				} catch (Exception e) {
					e.printStackTrace();
				}								
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as deleteHistory(long) with the flags swapped: bookmark-only rows are deleted, rows
	 * with both flags keep only history, and all other rows are left as they are.
	 */
	public void deleteBookmark(long id) {
		SearchHistory item;
		
		try {
			item = getHistoryItem(id);
			if (item != null && item.getHistory() == 0 && item.getBookmark() == 1) {
				database.delete(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, SearchHistorySQLiteHelper.COLUMN_ID + " = " + id, null);				
			} else if (item != null && item.getHistory() == 1 && item.getBookmark() == 1) {
				ContentValues values = new ContentValues();
				values.put(SearchHistorySQLiteHelper.COLUMN_TITLE, item.getTitle());
				values.put(SearchHistorySQLiteHelper.COLUMN_URL, item.getUrl());
				values.put(SearchHistorySQLiteHelper.COLUMN_HITS, item.getHits());
				values.put(SearchHistorySQLiteHelper.COLUMN_DATE, item.getDate());
				values.put(SearchHistorySQLiteHelper.COLUMN_IS_BOOKMARK, 0);
				values.put(SearchHistorySQLiteHelper.COLUMN_IS_HISTORY, 1);
				try {
					database.update(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, values, SearchHistorySQLiteHelper.COLUMN_ID + "='" + id + "'", null);
				} catch (Exception e) {
					e.printStackTrace();
				}								
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * First pass removes every row whose bookmark flag is 0, so rows that survive with history 1
	 * are bookmarks too.
	 */
	public void deleteAllHistory() {
		Cursor cursor;
		SearchHistory hist;
		
		try {
			database.delete(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, SearchHistorySQLiteHelper.COLUMN_IS_BOOKMARK + " = 0", null);
			// for the records where COLUMN_IS_BOOKMARK == 1 AND COLUMN_IS_HISTORY == 1, only reset COLUMN_IS_HISTORY becomes 0
			cursor = database.query(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, allColumns, SearchHistorySQLiteHelper.COLUMN_IS_HISTORY + " = 1", null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				hist = cursorToSearchHistory(cursor);
				// For these rows deleteHistory(long) takes its bookmark-and-history branch and
				// only clears the history flag, keeping the bookmark.
				deleteHistory(hist.getId());
		    	cursor.moveToNext();
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns all history-flagged rows with no cap, no title filter and no ORDER BY, so the order
	 * is whatever SQLite returns.
	 */
	public List<SearchHistory> getAllHistory() {
		List<SearchHistory> searchHistorys = new ArrayList<SearchHistory>();
		Cursor cursor;
		SearchHistory hist;
		
		try {
			cursor = database.query(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, allColumns, SearchHistorySQLiteHelper.COLUMN_IS_HISTORY + " = 1", null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
		    	hist = cursorToSearchHistory(cursor);
		    	searchHistorys.add(hist);
		    	cursor.moveToNext();
		    }
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return searchHistorys;
	}

	public List<SearchHistory> searchByKeywords(String str) {
		List<SearchHistory> searchHistorys = new ArrayList<SearchHistory>();
		Cursor cursor;
		SearchHistory hist;
		
		try {
			// str is bound to four LIKE patterns: title starting with str, a word in the title
			// starting with str, and str right after a dot or slash in the URL. Example: "news"
			// matches the title "Daily news" through "% news%" and a URL containing "/news"
			// through "%/news%". SQLite's LIKE ignores ASCII case by default, and the newest rows
			// come first.
			cursor = database.query(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, allColumns, SearchHistorySQLiteHelper.COLUMN_TITLE + " LIKE ? OR " + SearchHistorySQLiteHelper.COLUMN_TITLE + " LIKE ? OR " + SearchHistorySQLiteHelper.COLUMN_URL + " LIKE ? OR " + SearchHistorySQLiteHelper.COLUMN_URL + " LIKE ? ", new String[] { str + "%", "% " + str + "%", "%." + str + "%", "%/" + str + "%" }, null, null, SearchHistorySQLiteHelper.COLUMN_DATE+" DESC");
		    cursor.moveToFirst();
		    // Only the two most recent matches are returned, even when more rows match.
		    for (int i = 0; !cursor.isAfterLast() && i < 2; i ++) {
		    	hist = cursorToSearchHistory(cursor);
		    	searchHistorys.add(hist);
		    	cursor.moveToNext();
		    }
		    cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return searchHistorys;
	}

	/**
	 * Returns up to 8 history rows ordered by visit count, highest first.
	 */
	public List<SearchHistory> mostVisited() {
		List<SearchHistory> searchHistorys = new ArrayList<SearchHistory>();
		Cursor cursor;
		SearchHistory hist;
		
		try {
			cursor = database.query(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, allColumns, SearchHistorySQLiteHelper.COLUMN_IS_HISTORY + " = 1 ", null, null, null, SearchHistorySQLiteHelper.COLUMN_HITS+" DESC");
		    cursor.moveToFirst();
		    for (int i = 0; !cursor.isAfterLast() && i < 8; i ++) {
		    	hist = cursorToSearchHistory(cursor);
		    	// Titles containing either placeholder text are skipped, and i-- cancels the
		    	// loop's increment so skipped rows do not count toward the cap of 8.
		    	if (!hist.getTitle().contains("New Tab") && !hist.getTitle().contains("Webpage not available")) {
		    		searchHistorys.add(hist);
		    	} else {
		    		i --;
		    	}
		    	cursor.moveToNext();
		    }
		    cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return searchHistorys;
	}

	public List<SearchHistory> getHistory() {
		List<SearchHistory> searchHistorys = new ArrayList<SearchHistory>();
		Cursor cursor;
		SearchHistory hist;
		
		try {
			// No flag filter here, so bookmark-only rows also appear among the 20 most recent
			// entries.
			cursor = database.query(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, allColumns, null, null, null, null, SearchHistorySQLiteHelper.COLUMN_DATE+" DESC");
		    cursor.moveToFirst();
		    for (int i = 0; !cursor.isAfterLast() && i < 20; i ++) {
		    	hist = cursorToSearchHistory(cursor);
		    	if (!hist.getTitle().contains("New Tab") && !hist.getTitle().contains("Webpage not available")) {
		    		searchHistorys.add(hist);
		    	} else {
		    		i --;
		    	}
		    	cursor.moveToNext();
		    }
		    cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return searchHistorys;
	}

	public List<SearchHistory> getTodayHistory() {
		List<SearchHistory> searchHistorys = new ArrayList<SearchHistory>();
		Cursor cursor;
		SearchHistory hist;
		
		try {
			// Subtracting a calendar day gives the same clock time yesterday rather than midnight;
			// at 09:30 the cutoff is 09:30 the previous day.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -1);
			Date date = cal.getTime();		
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String compareDate = format.format(date);
			cursor = database.query(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, allColumns, SearchHistorySQLiteHelper.COLUMN_IS_HISTORY + " = 1 AND " + SearchHistorySQLiteHelper.COLUMN_DATE + " > '" + compareDate + "'", null, null, null, SearchHistorySQLiteHelper.COLUMN_DATE+" DESC");
		    cursor.moveToFirst();
		    for (int i = 0; !cursor.isAfterLast() && i < 200; i ++) {
		    	hist = cursorToSearchHistory(cursor);
		    	if (!hist.getTitle().contains("New Tab") && !hist.getTitle().contains("Webpage not available")) {
		    		searchHistorys.add(hist);
		    	} else {
		    		i --;
		    	}
		    	cursor.moveToNext();
		    }
		    cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return searchHistorys;
	}

	/**
	 * Covers dates at or before now minus 1 day and later than now minus 8 days, joining
	 * getTodayHistory's "later than now minus 1 day" with no overlap.
	 */
	public List<SearchHistory> get7DaysHistory() {
		List<SearchHistory> searchHistorys = new ArrayList<SearchHistory>();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -1);
		Date date1 = cal.getTime();		
		cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -8);
		Date date2 = cal.getTime();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String compareDate1 = format.format(date1);
		String compareDate2 = format.format(date2);

		try {
			String condition = SearchHistorySQLiteHelper.COLUMN_IS_HISTORY + " = 1 AND " + SearchHistorySQLiteHelper.COLUMN_DATE + " <= '" + compareDate1 + "' AND " + SearchHistorySQLiteHelper.COLUMN_DATE + " > '" + compareDate2 + "'";
			Cursor cursor = database.query(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, allColumns, condition, null, null, null, SearchHistorySQLiteHelper.COLUMN_DATE + " DESC");
			cursor.moveToFirst();
			for (int i = 0; !cursor.isAfterLast() && i < 200; i ++) {
				SearchHistory hist = cursorToSearchHistory(cursor);
		    	if (!hist.getTitle().contains("New Tab") && !hist.getTitle().contains("Webpage not available")) {
		    		searchHistorys.add(hist);
		    	} else {
		    		i --;
		    	}				
				cursor.moveToNext();
			}
			cursor.close();			
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		return searchHistorys;
	}

	public List<SearchHistory> getOlderHistory() {
		List<SearchHistory> searchHistorys = new ArrayList<SearchHistory>();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -8);
		Date date = cal.getTime();		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The cutoff matches get7DaysHistory's lower bound, and this query takes rows at or before
		// it, so the three date readers do not overlap.
		String compareDate = format.format(date);
		
		try {
			String condition = SearchHistorySQLiteHelper.COLUMN_IS_HISTORY + " = 1 AND " + SearchHistorySQLiteHelper.COLUMN_DATE + " <= '" + compareDate + "'";
			Cursor cursor = database.query(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, allColumns, condition, null, null, null, SearchHistorySQLiteHelper.COLUMN_DATE + " DESC");
			cursor.moveToFirst();
			for (int i = 0; !cursor.isAfterLast() && i < 300; i ++) {
				SearchHistory hist = cursorToSearchHistory(cursor);
		    	if (!hist.getTitle().contains("New Tab") && !hist.getTitle().contains("Webpage not available")) {
		    		searchHistorys.add(hist);
		    	} else {
		    		i --;
		    	}				
				cursor.moveToNext();
			}
			cursor.close();			
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		return searchHistorys;
	}

	/**
	 * "title" orders by title then visits, "time" by newest first then visits, and any other value
	 * by visits then date. A null sort throws inside the try, so an empty list is returned.
	 */
	public List<SearchHistory> getBookmark(String sort) {
		List<SearchHistory> searchHistorys = new ArrayList<SearchHistory>();
		Cursor cursor;
		SearchHistory hist;
		try {
			if (sort.equals("title")) {
				cursor = database.query(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, allColumns, SearchHistorySQLiteHelper.COLUMN_IS_BOOKMARK + " = 1 ", null, null, null, SearchHistorySQLiteHelper.COLUMN_TITLE+" ASC, " + SearchHistorySQLiteHelper.COLUMN_HITS+" DESC");			
			} else if (sort.equals("time")) {
				cursor = database.query(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, allColumns, SearchHistorySQLiteHelper.COLUMN_IS_BOOKMARK + " = 1 ", null, null, null, SearchHistorySQLiteHelper.COLUMN_DATE+" DESC, " + SearchHistorySQLiteHelper.COLUMN_HITS+" DESC");		
			} else { // default visits
				cursor = database.query(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, allColumns, SearchHistorySQLiteHelper.COLUMN_IS_BOOKMARK + " = 1 ", null, null, null, SearchHistorySQLiteHelper.COLUMN_HITS+" DESC, " + SearchHistorySQLiteHelper.COLUMN_DATE+" DESC");						
			}
			cursor.moveToFirst();
			// Up to 100 non-placeholder bookmarks are returned; skipped rows do not count toward
			// the cap.
			for (int i = 0; !cursor.isAfterLast() && i < 100; i ++) {
		    	hist = cursorToSearchHistory(cursor);
		    	if (!hist.getTitle().contains("New Tab") && !hist.getTitle().contains("Webpage not available")) {
		    		searchHistorys.add(hist);
		    	} else {
		    		i --;
		    	}
		    	cursor.moveToNext();
		    }
		    cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return searchHistorys;
	}

	private SearchHistory urlExists(String url) {
		Cursor cursor;
		SearchHistory hist;
		SearchHistory ret = null;
		
		try {
			// The URL is bound as a parameter for an exact match; if several rows share it, only
			// the first row of the cursor is used.
			cursor = database.query(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, allColumns, SearchHistorySQLiteHelper.COLUMN_URL + " = ?", new String[] { url }, null, null, null);
		    if (cursor.getCount() == 0) {
		    	ret = null;
		    } else {
		    	Log.v("ZK", "url count = " + cursor.getCount());
		    	cursor.moveToFirst();
		    	hist = cursorToSearchHistory(cursor);
		    	ret = hist;
		    }
		    cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * Looks the row up by primary key and returns null when there is none or when the query fails.
	 */
	private SearchHistory getHistoryItem(long id) {
		Cursor cursor;
		SearchHistory hist;
		SearchHistory ret = null;
		try {
			cursor = database.query(SearchHistorySQLiteHelper.TABLE_SEARCH_HISTORY, allColumns, SearchHistorySQLiteHelper.COLUMN_ID + " = '" + id + "'", null, null, null, null);
		    if (cursor.getCount() == 0) {
		    	ret = null;	
		    } else {
		    	cursor.moveToFirst();
		    	hist = cursorToSearchHistory(cursor);
		    	ret = hist;
		    }
		    cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Columns are read by position, which holds only while allColumns keeps its order.
	 */
	private SearchHistory cursorToSearchHistory(Cursor cursor) {
		SearchHistory hist = new SearchHistory();
		hist.setId(cursor.getLong(0));
		hist.setTitle(cursor.getString(1));
		hist.setUrl(cursor.getString(2));
		hist.setHits(cursor.getLong(3));
		hist.setDate(cursor.getString(4));
		hist.setBookmark(cursor.getLong(5));
		hist.setHistory(cursor.getLong(6));
		return hist;
	}
}
