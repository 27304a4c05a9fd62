package com.melranex.shouter.database;

import android.net.Uri;

// The tables of AppDatabase as ShouterProvider serves them: a URI's last segment names its table.
public final class Contracts {
    /**
     * The content resolver routes these URIs only if the provider is registered under this same
     * authority.
     */
    public static final String AUTHORITY = "com.melranex.proshouter.provider";

    private static Uri uri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    public static final class ShoutsTable {
        public static final Uri URI = uri("shouts");
    }

    public static final class SilentoTable {
        public static final Uri URI = uri("silento");
    }

    public static final class LogsTable {
        public static final Uri URI = uri("logs");
    }

    public static final class VremsTable {
        public static final Uri URI = uri("vrems");
    }

    public static final class ContactMetaTable {
        public static final Uri URI = uri("contact_meta");
    }
}
