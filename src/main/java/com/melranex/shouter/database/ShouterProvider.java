/*
 * Content provider over the AppDatabase tables. Each operation takes its table name from the URI's
 * last path segment and passes the selection, arguments and values straight to SQLite, so any
 * table in the database can be reached.
 */
package com.melranex.shouter.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ShouterProvider extends ContentProvider {

    /**
     * The open helper caches its open database, so each call reuses one connection after the
     * first.
     */
    private SQLiteDatabase database() {
        return AppDatabase.getInstance(getContext()).getWritableDatabase();
    }

    @Override
    public boolean onCreate() {
        // The database is not opened here; the first operation opens it.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No grouping or having clause is offered; only a row filter and sort order.
        return database().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, so on failure the
        // returned URI ends in /-1.
        return ContentUris.withAppendedId(uri, database().insert(uri.getLastPathSegment(), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database().delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database().update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
