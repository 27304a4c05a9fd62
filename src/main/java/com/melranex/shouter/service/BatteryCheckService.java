/*
 * Started service that, for the power-connected action, reads the battery percentage and hands a
 * "battery" speech job to TtsService. Every start, whatever its action, ends with the service
 * stopping itself.
 */
package com.melranex.shouter.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.IBinder;

public class BatteryCheckService extends Service {
    public static final String ACTION_POWER_CONNECTED = "melranex.intent.action.POWER_CONNECTED";

    public static void start(Context context, String action) {
        startAction(context, action);
    }

    public static void startAction(Context context, String action) {
        context.startService(new Intent(context, BatteryCheckService.class).setAction(action));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action speaks nothing and only stops the service.
        if (intent != null && ACTION_POWER_CONNECTED.equals(intent.getAction())) {
            int level = ((BatteryManager) getSystemService(Context.BATTERY_SERVICE))
                    .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            TtsService.start(this, SpeechEngine.createJob("battery", String.valueOf(level)));
        }
        // stopSelf(startId) stops the service only if no later start has arrived since, so a newer
        // start still gets handled.
        stopSelf(startId);
        // If the process is killed, the service is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
