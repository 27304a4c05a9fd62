/*
 * Drives a TextToSpeech instance for a run of speech jobs. Jobs enqueued before the engine
 * finishes starting wait in a list and are spoken in order once it is ready. Each spoken job
 * raises a counter, each finished or failed utterance lowers it, and the callback fires when it
 * returns to zero. release shuts the engine down.
 */
package com.melranex.shouter.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import com.melranex.proshouter.R;
import com.melranex.shouter.util.Callback;

import java.util.ArrayList;
import java.util.List;

// Speaks each job as one sentence, in order; the callback runs once the last is done.
public class SpeechEngine implements TextToSpeech.OnInitListener {
    private final Context context;
    private final Callback<Void> callback;
    private final TextToSpeech tts;
    /**
     * Jobs enqueued before onInit succeeded; emptied once they are handed to the engine.
     */
    private final List<Bundle> waiting = new ArrayList<>();
    private boolean ready;
    /**
     * Raised before use, so utterance ids run job1, job2, and so on, never repeating within this
     * engine.
     */
    private int utterances;
    /**
     * Utterances spoken but not yet done or failed; it is changed only under this object's lock.
     */
    private int unfinished;

    public static Bundle createJob(String type, String name) {
        Bundle job = new Bundle();
        job.putString("type", type);
        job.putString("name", name);
        return job;
    }

    public SpeechEngine(Context context, Callback<Void> callback) {
        this.context = context;
        this.callback = callback;
        this.tts = new TextToSpeech(context, this);
        this.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                finished();
            }

            @Override
            public void onError(String utteranceId) {
                // An error counts as finished too, so one failed utterance cannot stop the
                // callback from firing.
                finished();
            }
        });
    }

    @Override
    public synchronized void onInit(int status) {
        // On failure the callback runs once at once, and the waiting jobs are never spoken.
        if (status != TextToSpeech.SUCCESS) {
            callback.onResult(null);
            return;
        }
        ready = true;
        // Synchronized with enqueue, so a job cannot slip in between setting ready and flushing
        // the list, and the order is kept.
        for (Bundle job : waiting) {
            speak(job);
        }
        waiting.clear();
    }

    public synchronized void enqueue(Bundle job) {
        if (ready) {
            speak(job);
        } else {
            waiting.add(job);
        }
    }

    public void release() {
        tts.shutdown();
    }

    private synchronized void finished() {
        // With two jobs, the count goes 2, 1, 0 and the callback fires after the second. A job
        // enqueued after that starts a new round and fires the callback again.
        if (--unfinished == 0) {
            callback.onResult(null);
        }
    }

    private void speak(Bundle job) {
        unfinished++;
        // QUEUE_ADD puts the sentence behind any speech already playing instead of cutting it off.
        tts.speak(sentence(job), TextToSpeech.QUEUE_ADD, null, "job" + (++utterances));
    }

    private String sentence(Bundle job) {
        String name = job.getString("name");
        // An empty or missing name falls back to the address that PhoneStatReceiver adds for
        // calls.
        if (TextUtils.isEmpty(name)) {
            name = job.getString("address");
        }
        String type = job.getString("type");
        // The type must not be null. Any type other than sms, call or battery uses the
        // notification sentence.
        int sentence = type.equals("sms") ? R.string.say_sms : type.equals("call") ? R.string.say_call
                : type.equals("battery") ? R.string.say_battery : R.string.say_notification;
        if (sentence == R.string.say_notification) {
            // For notifications the name holds a package name, which is replaced by the app's
            // label.
            name = appLabel(name);
        }
        String text = context.getString(sentence, name);
        String content = job.getString("content");
        // Content is added after a period. A formatted text "X" with content "Hi" becomes "X. Hi";
        // with no content only the text is spoken.
        return TextUtils.isEmpty(content) ? text : text + ". " + content;
    }

    private String appLabel(String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed is spoken by its package name.
            return packageName;
        }
    }
}
