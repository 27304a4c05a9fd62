/*
 * Single holder of the default shared preferences. It hands out AppSettings views for the
 * notification, sms and call kinds, all backed by the same preferences.
 */
package com.melranex.shouter.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ShouterDatabase {
    private static ShouterDatabase instance;

    private final SharedPreferences prefs;

    public static synchronized ShouterDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to whichever component
            // asked first.
            instance = new ShouterDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private ShouterDatabase(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A new view on each call; it reads the preferences live, so changes show on the next read.
     */
    public AppSettings getNotificationSettings() {
        return new AppSettings(prefs, "notification");
    }

    public AppSettings getSmsSettings() {
        return new AppSettings(prefs, "sms");
    }

    public AppSettings getCallSettings() {
        return new AppSettings(prefs, "call");
    }
}
