/*
 * Runs the daily log cleanup on the background thread and reports true, or false if the cleanup
 * threw a RuntimeException. The callback runs on that background thread.
 */
package com.melranex.shouter.tasks;

import android.content.Context;

import com.melranex.shouter.BackgroundExecutor;
import com.melranex.shouter.database.AppDatabase;
import com.melranex.shouter.util.Callback;

public class DailyTaskRunner {

    public static void run(Context context, Callback<Boolean> callback) {
        BackgroundExecutor.execute(() -> {
            boolean result = true;
            try {
                AppDatabase.getInstance(context).cleanupDao().cleanup();
            } catch (RuntimeException e) {
                e.printStackTrace();
                result = false;
            }
            callback.onResult(result);
        });
    }
}
