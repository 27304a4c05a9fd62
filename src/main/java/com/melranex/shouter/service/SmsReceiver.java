package com.melranex.shouter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Runs on the thread pool rather than AsyncTask's default serial executor, so messages
        // arriving together are not queued behind one another.
        new SmsAsyncTask(this, context, intent)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    final void speakMessage(Context context, String name, String body, String address) {
        // A missing sender name is passed on as an empty string, never null.
        Intent serviceIntent = TtsService
                .createIntent(context, "sms", (name == null ? "" : name));
        serviceIntent.putExtra("content", body);
        serviceIntent.putExtra("address", address);
        context.startService(serviceIntent);
    }
}
