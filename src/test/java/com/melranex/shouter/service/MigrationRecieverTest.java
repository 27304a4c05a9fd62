/*
 * Robolectric tests for importing from the old edition. The screen sends a request broadcast, and
 * the test answers with a result broadcast carrying a preference map and table rows as strings.
 * The tests then check the preferences, one row per table, and whether the listener settings open.
 */
package com.melranex.shouter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.melranex.shouter.AppTest;
import com.melranex.shouter.database.Contracts;
import com.melranex.shouter.ui.ShouterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class MigrationRecieverTest extends AppTest {
    /**
     * The same map is sent and later compared, so tests add keys to it before importing.
     */
    private final HashMap<String, Object> prefs = new HashMap<>();
    private Intent syncDone;

    private static HashSet<String> rows(String... rows) {
        // A HashSet is serializable, so it can ride in the intent as an extra.
        return new HashSet<>(Arrays.asList(rows));
    }

    // Opens the screen and answers its request as the old edition does.
    private ShadowActivity importFromOldEdition() throws InterruptedException {
        ShouterActivity activity = Robolectric.buildActivity(ShouterActivity.class).setup().get();
        // The screen must have sent the request before it is answered.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "android.melranex.shouter.request".equals(i.getAction())));
        // A second local receiver lets the test see when the import has finished.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncDone = intent;
            }
        }, new IntentFilter("android.melranex.shouter.result.sync.done"));

        prefs.put("pk_enable_notification", true);
        app.sendBroadcast(new Intent("android.melranex.shouter.result").putExtra("prefs", prefs)
                .putExtra("db_apps", rows("{a:'com.example.app',b:1}", "{a:'com.example.broken'}"))
                .putExtra("db_silento", rows("{a:1,b:22}"))
                .putExtra("db_logs", rows("{a:'Hello',b:1000,c:0,d:'sms'}"))
                .putExtra("db_vrems", rows("{a:'Remind',b:1,c:1,d:2000}"))
                .putExtra("db_contact_meta", rows("{a:7,b:0,c:1,d:'Bo',e:'5551234'}")));
        // Polls up to 200 times at 25 ms, about five seconds, idling the main looper each time so
        // posted work and local broadcasts are delivered.
        for (int i = 0; i < 200 && syncDone == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(syncDone);
        // The result receiver must have called goAsync, so its work ran past onReceive.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("android.melranex.shouter.result")).stream()
                .anyMatch(r -> shadowOf(r).wentAsync()));
        return shadowOf(activity);
    }

    @Test
    public void importFillsPreferencesAndTablesThenAsksForListenerAccess() throws Exception {
        // An int, a long, a string and a float check that each preference type survives the
        // import.
        prefs.putAll(Map.of("count", 3, "since", 4L, "voice", "en", "rate", 1.5f));
        ShadowActivity screen = importFromOldEdition();

        // The whole stored map must equal what was sent, so the import writes no extra keys.
        assertEquals(prefs, PreferenceManager.getDefaultSharedPreferences(app).getAll());
        for (Uri table : new Uri[]{Contracts.ShoutsTable.URI, Contracts.SilentoTable.URI, Contracts.LogsTable.URI,
                Contracts.VremsTable.URI, Contracts.ContactMetaTable.URI}) {
            assertEquals(1, count(table));
        }
        // A fresh app has no listener access, so the screen opens the listener settings.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, screen.getNextStartedActivity().getAction());
    }

    @Test
    public void listenerSettingsStayClosedWhenAccessIsGranted() throws Exception {
        // Writing this component into the enabled listeners setting grants the app listener access
        // as the platform records it.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NLService.class).flattenToString());
        // With access granted, the import ends without opening any screen.
        assertNull(importFromOldEdition().getNextStartedActivity());
    }
}
