// Stand-in for the system browser's history and bookmarks provider (Browser.BOOKMARKS_URI,
// authority "browser"), which a device has and Robolectric doesn't. It keeps the rows its caller
// inserts in an in-memory SQLite table and answers queries with their projection, selection and
// order; nothing here updates or deletes. Register it with Robolectric.setupContentProvider(BrowserHistoryProvider.class, "browser").
package com.galvevia.browser.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class BrowserHistoryProvider extends ContentProvider {
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("create table bookmarks (_id integer primary key autoincrement, title text, url text, "
                + "date integer, visits integer, favicon blob, bookmark integer)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, database.insert("bookmarks", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query("bookmarks", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
