/*
 * Screen that, when created, asks MigrationReciever for a sync and listens for the local sync-done
 * broadcast. If the result asks for it, the screen opens the notification listener settings.
 */
package com.melranex.shouter.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.melranex.shouter.service.MigrationReciever;

public class ShouterActivity extends Activity {
    private final BroadcastReceiver syncDone = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A result without the extra counts as false and opens nothing.
            if (intent.getBooleanExtra("extra_asknotper", false)) {
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before the sync is requested, so a result that comes back
        // quickly is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncDone,
                new IntentFilter("android.melranex.shouter.result.sync.done"));
        MigrationReciever.requestSync(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here matches the registration in onCreate, so no broadcast reaches a
        // destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncDone);
        super.onDestroy();
    }
}
