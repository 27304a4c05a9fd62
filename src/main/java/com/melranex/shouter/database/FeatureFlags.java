package com.melranex.shouter.database;

import android.os.Build;

public class FeatureFlags {
    // The USB notification is told by its channel, which exists from Android 8.0 (API 26).
    public static final boolean batteryCheckEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
}
