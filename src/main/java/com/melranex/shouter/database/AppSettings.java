package com.melranex.shouter.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Telephony;

// One kind's settings, under the keys pk_enable_<kind> and pk_read_<kind>; a setting not stored is on.
public class AppSettings {
    private final SharedPreferences prefs;
    private final String kind;

    AppSettings(SharedPreferences prefs, String kind) {
        this.prefs = prefs;
        this.kind = kind;
    }

    public static String getDefaultSmsPackage(Context context) {
        return Telephony.Sms.getDefaultSmsPackage(context);
    }

    public boolean isEnabled() {
        return prefs.getBoolean("pk_enable_" + kind, true);
    }

    public boolean isReadContentEnabled() {
        return prefs.getBoolean("pk_read_" + kind, true);
    }
}
