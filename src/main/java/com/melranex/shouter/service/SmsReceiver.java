/*
 * Each received broadcast is handed, with this receiver and its context, to an SmsAsyncTask;
 * speakMessage packs a sender name, body and address into an "sms" speech job and starts
 * TtsService with it.
 */
package com.melranex.shouter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The thread pool executor lets tasks run in parallel off the main thread, not queued on
        // AsyncTask's serial default.
        new SmsAsyncTask(this, context, intent)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    final void speakMessage(Context context, String name, String body, String address) {
        // A null name becomes an empty string.
        Bundle job = SpeechEngine.createJob("sms", (name == null ? "" : name));
        job.putString("content", body);
        job.putString("address", address);
        context.startService(TtsService.createIntent(context, job));
    }
}
