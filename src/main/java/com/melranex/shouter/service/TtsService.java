/*
 * Speaks queued jobs in a service. start builds an intent carrying the job bundle, and
 * onStartCommand queues it on the SpeechEngine created in onCreate. The engine's completion
 * callback stops the service, and onDestroy releases the engine. From Oreo on, the service is
 * started as a foreground service and posts its notification in onCreate.
 */
package com.melranex.shouter.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.melranex.proshouter.R;
import com.melranex.shouter.ui.ShouterActivity;

public class TtsService extends Service {

    private static final boolean isOreoOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    public static Intent createIntent(Context context, Bundle job) {
        Intent intent = new Intent(context, TtsService.class);
        intent.putExtra("jobExtra", job);
        return intent;
    }

    private String createChannel(NotificationManager notificationManager){
        String channelId = "shout";
        String channelName = "Shouter Speaking Service";
        // The channel is built with high importance, but it is lowered to none before being
        // registered, so it is registered at importance none.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    private void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, ShouterActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final String CHANNEL_ID = createChannel(notificationManager);
        final int NOTIFICATION_ID = 432423;

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.speaking))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory("service")
                .build();

        // A service started with startForegroundService must call startForeground soon after
        // starting. That is why onCreate does this on Oreo and later, before any job is handled.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void onSpeechFinished(Object ignored){
        // Called by the engine when it reports it has finished speaking, and ends the service.
        stopSelf();
    }

    SpeechEngine speaker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.speaker = new SpeechEngine(this, this::onSpeechFinished);

        if(isOreoOrLater) {
            startForegroundNotification();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command adds one job to the same engine while the service stays alive.
        // START_NOT_STICKY means the system does not restart the service if it is killed.
        this.speaker.enqueue(intent.getBundleExtra("jobExtra"));

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.speaker.release();
    }

    public static void start(Context context, Bundle job) {
        final Intent intent = createIntent(context, job);
        // Must match onCreate: on Oreo and later the foreground start pairs with its
        // startForeground call.
        if (isOreoOrLater) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
