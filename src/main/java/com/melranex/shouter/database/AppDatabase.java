/*
 * SQLite helper for the app's five tables, kept as one instance per process. Other code reaches
 * the tables through ShouterProvider, and its CleanupDao removes log rows older than thirty days.
 */
package com.melranex.shouter.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDatabase extends SQLiteOpenHelper {
    /**
     * Thirty days in milliseconds is 2,592,000,000, which is past the int range; the 30L keeps the
     * whole product in long arithmetic.
     */
    public static final long LOG_MAX_AGE = 30L * 24 * 60 * 60 * 1000;

    private static AppDatabase instance;

    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            // Holding the application context means the shared instance never keeps an activity
            // alive.
            instance = new AppDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private AppDatabase(Context context) {
        super(context, "shouter.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE shouts (_id INTEGER PRIMARY KEY, package TEXT, shout INTEGER)");
        db.execSQL("CREATE TABLE silento (_id INTEGER PRIMARY KEY, day INTEGER, hour INTEGER)");
        db.execSQL("CREATE TABLE logs (_id INTEGER PRIMARY KEY, shout TEXT, time INTEGER, repeated INTEGER, action TEXT, status INTEGER)");
        db.execSQL("CREATE TABLE vrems (_id INTEGER PRIMARY KEY, text TEXT, type INTEGER, en INTEGER, sttime INTEGER)");
        db.execSQL("CREATE TABLE contact_meta (_id INTEGER PRIMARY KEY, call_denied INTEGER, sms_denied INTEGER, nickname TEXT, numids TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public CleanupDao cleanupDao() {
        return new CleanupDao();
    }

    public class CleanupDao {
        public int cleanup() {
            // Rows with time strictly before now minus thirty days are deleted. A row 31 days old
            // goes, and one 29 days old stays. The return value is the number of rows removed.
            long oldest = System.currentTimeMillis() - LOG_MAX_AGE;
            return getWritableDatabase().delete("logs", "time < ?", new String[]{String.valueOf(oldest)});
        }
    }
}
