/*
 * Defines the table and column names shared with the data source, and creates the one history
 * table when the database file is first created. When the version number rises, the table is
 * dropped and rebuilt, so all stored history and bookmarks are lost.
 */
package com.galvevia.browser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SearchHistorySQLiteHelper extends SQLiteOpenHelper {

	  public static final String TABLE_SEARCH_HISTORY = "search_history";
	  public static final String COLUMN_ID = "_id";
	  public static final String COLUMN_URL = "url";
	  public static final String COLUMN_TITLE = "title";
	  public static final String COLUMN_DATE = "date";
	  public static final String COLUMN_HITS = "hits";
	  public static final String COLUMN_IS_HISTORY = "ishistory";
	  public static final String COLUMN_IS_BOOKMARK = "isbookmark";
	  
	  public static final String DATABASE_NAME = "search_history.db";
	  /**
	   * Raising this number runs onUpgrade on devices that already have the database, which
	   * deletes all rows.
	   */
	  public static final int DATABASE_VERSION = 6;

	  // Database creation SQL statement
	  private static final String DATABASE_CREATE = "create table " 
	      + TABLE_SEARCH_HISTORY + "(" + COLUMN_ID + " integer primary key autoincrement, "
		  + COLUMN_IS_BOOKMARK + " integer, " + COLUMN_IS_HISTORY + " integer, " + COLUMN_HITS + " integer, " + COLUMN_DATE + " date, " + COLUMN_TITLE + " text, "
	      + COLUMN_URL + " text not null" + ");";

	  public SearchHistorySQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		  super(context, name, factory, version);
	  }

	  @Override
	  public void onCreate(SQLiteDatabase database) {
		  database.execSQL(DATABASE_CREATE);
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // The table is dropped first because onCreate runs a plain create table, which would fail
	    // if the table were still there.
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH_HISTORY);
	    onCreate(db);
	  }
}
