/*
 * Applies a sync result received as a broadcast. The preference map from the extras is written
 * into the default SharedPreferences. Five content-provider tables are each replaced with rows
 * parsed from sets of JSON strings. A local broadcast then reports completion, with two flags for
 * the UI. onReceive moves all of this onto a worker thread with goAsync, and requestSync only
 * sends the request action, which the handler itself ignores.
 */
package com.melranex.shouter.service;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.melranex.proshouter.R;
import com.melranex.shouter.AppUtils;
import com.melranex.shouter.database.Contracts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrationReciever extends BroadcastReceiver {

    /**
     * Sends the request action as an implicit broadcast. If this receiver also gets it,
     * handleSyncResult returns at once, so data only arrives later under the result action.
     */
    public static void requestSync(Context context) {
        Intent request = new Intent("android.melranex.shouter.request");
        context.sendBroadcast(request);
    }

    /**
     * Called on a worker thread from onReceive. Only the result action does any work, and every
     * other action returns without changes.
     */
    private static void handleSyncResult(String action, Context context, Intent intent) {
        if ("android.melranex.shouter.request".equals(action)) {
            return;
        }

        if ("android.melranex.shouter.result".equals(action)) {
            SharedPreferences.Editor shEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // The extra has to be a HashMap. Values that are not Boolean, Integer, Long, String or
            // Float are skipped, so other types never reach the preferences.
            HashMap<String, Object> prefs = (HashMap<String, Object>) intent.getSerializableExtra("prefs");

            for (Map.Entry<String, Object> entry : prefs.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Boolean) {
                    shEditor.putBoolean(entry.getKey(), (Boolean) value);
                } else if (value instanceof Integer) {
                    shEditor.putInt(entry.getKey(), (Integer) value);
                } else if (value instanceof Long) {
                    shEditor.putLong(entry.getKey(), (Long) value);
                } else if (value instanceof String) {
                    shEditor.putString(entry.getKey(), (String) value);
                } else if (value instanceof Float) {
                    shEditor.putFloat(entry.getKey(), (Float) value);
                }
            }

            // commit writes synchronously, which is acceptable here because this runs off the main
            // thread. The preferences are saved before any table is touched.
            shEditor.commit();

            /*
            Tables Processing
             */

            // Shouts Table

            try {
                // Each table block follows the same pattern: every set element is a JSON object
                // whose short keys a, b, c… map to column names. An element that fails to parse or
                // lacks a key read with get* is logged and dropped. A missing extra makes the size
                // call throw, which abandons only this table, before its delete runs.
                HashSet<String> shoutsTable = (HashSet<String>) intent.getSerializableExtra("db_apps");
                ArrayList<ContentValues> shouts = new ArrayList<>(shoutsTable.size());

                for (String shoutString : shoutsTable) {
                    try {
                        JSONObject obj = new JSONObject(shoutString);

                        ContentValues values = new ContentValues();
                        values.put("package", obj.getString("a"));
                        values.put("shout", obj.getInt("b"));

                        shouts.add(values);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A null selection deletes every row, so afterwards the table holds exactly the
                // parsed rows. An empty set therefore leaves the table empty.
                context.getContentResolver().delete(Contracts.ShoutsTable.URI, null, null);
                context.getContentResolver().bulkInsert(Contracts.ShoutsTable.URI, shouts.toArray(new ContentValues[shouts.size()]));
            } catch (Exception e) {
            }

            // Silento Table

            try {
                HashSet<String> silentoTable = (HashSet<String>) intent.getSerializableExtra("db_silento");
                ArrayList<ContentValues> silentos = new ArrayList<>(silentoTable.size());

                for (String silentoString : silentoTable) {
                    try {
                        JSONObject obj = new JSONObject(silentoString);

                        ContentValues values = new ContentValues();
                        values.put("day", obj.getInt("a"));
                        values.put("hour", obj.getInt("b"));

                        silentos.add(values);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                context.getContentResolver().delete(Contracts.SilentoTable.URI, null, null);
                context.getContentResolver().bulkInsert(Contracts.SilentoTable.URI, silentos.toArray(new ContentValues[silentos.size()]));
            } catch (Exception e) {
            }

            // Logs Table

            try {
                HashSet<String> logsTable = (HashSet<String>) intent.getSerializableExtra("db_logs");
                ArrayList<ContentValues> logs = new ArrayList<>(logsTable.size());

                for (String logString : logsTable) {
                    try {
                        JSONObject obj = new JSONObject(logString);

                        ContentValues values = new ContentValues();
                        values.put("shout", obj.getString("a"));
                        values.put("time", obj.getLong("b"));
                        values.put("repeated", obj.getInt("c"));
                        values.put("action", obj.getString("d"));
                        // Status is not read from the JSON: every imported log row gets 2.
                        values.put("status", 2);

                        logs.add(values);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                context.getContentResolver().delete(Contracts.LogsTable.URI, null, null);
                context.getContentResolver().bulkInsert(Contracts.LogsTable.URI, logs.toArray(new ContentValues[logs.size()]));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // VREMs Table

            try {
                HashSet<String> vremsTable = (HashSet<String>) intent.getSerializableExtra("db_vrems");
                ArrayList<ContentValues> vrems = new ArrayList<>(vremsTable.size());

                for (String vremString : vremsTable) {
                    try {
                        JSONObject obj = new JSONObject(vremString);

                        ContentValues values = new ContentValues();
                        values.put("text", obj.getString("a"));
                        values.put("type", obj.getInt("b"));
                        values.put("en", obj.getInt("c"));
                        values.put("sttime", obj.getLong("d"));

                        vrems.add(values);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                context.getContentResolver().delete(Contracts.VremsTable.URI, null, null);
                context.getContentResolver().bulkInsert(Contracts.VremsTable.URI, vrems.toArray(new ContentValues[vrems.size()]));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // ContactMeta Table

            try {
                HashSet<String> contactsMetaTable = (HashSet<String>) intent.getSerializableExtra("db_contact_meta");
                ArrayList<ContentValues> contactsMeta = new ArrayList<>(contactsMetaTable.size());

                for (String contactMetaString : contactsMetaTable) {
                    try {
                        JSONObject obj = new JSONObject(contactMetaString);

                        ContentValues values = new ContentValues();
                        // The row id is copied from the source, so imported contact rows keep
                        // their original _id values.
                        values.put("_id", obj.getLong("a"));
                        values.put("call_denied", obj.getInt("b"));
                        values.put("sms_denied", obj.getInt("c"));
                        // optString makes the nickname optional: a missing "d" stores an empty
                        // string rather than dropping the row, unlike the other keys here.
                        values.put("nickname", obj.optString("d"));
                        values.put("numids", obj.getString("e"));

                        contactsMeta.add(values);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                context.getContentResolver().delete(Contracts.ContactMetaTable.URI, null, null);
                context.getContentResolver().bulkInsert(Contracts.ContactMetaTable.URI, contactsMeta.toArray(new ContentValues[contactsMeta.size()]));
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent syncFinishedIntent = new Intent("android.melranex.shouter.result.sync.done");

            try {
                // getApplicationInfo throws NameNotFoundException when that package is not
                // installed, so extra_oldshpres is true only if it is present.
                context.getPackageManager().getApplicationInfo("com.melranex.shouter", 0);
                syncFinishedIntent.putExtra("extra_oldshpres", true);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                syncFinishedIntent.putExtra("extra_oldshpres", false);
            }

            // The flag is read from the received map, not from the preferences just written. A
            // missing or non-Boolean value counts as false.
            Object val = prefs.get(context.getString(R.string.pk_enable_notification));
            boolean notificationEnabled = val instanceof Boolean && (Boolean) val;
            // Permission is requested only when notifications are enabled and access is missing.
            // For example, enabled true and access false gives true, while enabled false always
            // gives false.
            boolean askNotificationPermission = notificationEnabled && !AppUtils.hasNotificationAccess(context);

            syncFinishedIntent.putExtra("extra_asknotper", askNotificationPermission);
            // Sent through LocalBroadcastManager, so only receivers registered with it in this
            // process see the completion.
            LocalBroadcastManager.getInstance(context).sendBroadcast(syncFinishedIntent);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        // goAsync keeps the broadcast pending after onReceive returns. Calling finish in the
        // finally block releases it even when handling throws.
        final PendingResult pendingResult = goAsync();
        new Thread(() -> {
            try {
                handleSyncResult(action, context, intent);
            } finally {
                pendingResult.finish();
            }
        }).start();
    }
}
