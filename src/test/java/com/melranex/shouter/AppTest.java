/*
 * Base for the Robolectric tests. It resets the app's singletons, waits for background work, and
 * reads the services, jobs, settings and table rows the app produces.
 */
package com.melranex.shouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melranex.shouter.database.AppDatabase;
import com.melranex.shouter.database.ShouterDatabase;
import com.melranex.shouter.service.BatteryCheckService;
import com.melranex.shouter.service.TtsService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Each test starts from a fresh database and settings, as a new install does.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void freshApp() {
        app = RuntimeEnvironment.getApplication();
        // The singletons would otherwise keep a helper from an earlier test; clearing them makes
        // the next getInstance build on this test's application.
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(ShouterDatabase.class, "instance", null);
    }

    // Waits for the background executor, then runs the main looper.
    protected static void drain() throws InterruptedException {
        // The executor runs tasks one at a time in submission order, so once this task runs, every
        // task queued before it has finished.
        CountDownLatch done = new CountDownLatch(1);
        BackgroundExecutor.execute(done::countDown);
        // The ten-second limit makes a stuck task fail the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Idling the main looper then runs whatever that background work posted to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The job of the TtsService start that is next, if one is.
    protected Bundle nextJob() {
        // Peeking first leaves a start of some other service in the queue instead of using it up.
        Intent intent = shadowOf(app).peekNextStartedService();
        if (intent == null || !intent.getComponent().getClassName().equals(TtsService.class.getName())) {
            return null;
        }
        // getNextStartedService removes the start, so the next call sees the one after it.
        return shadowOf(app).getNextStartedService().getBundleExtra("jobExtra");
    }

    // Runs the BatteryCheckService start that was asked for, with the battery at 80%, and returns its job.
    protected Bundle runBatteryCheck() {
        // The capacity is set before the service runs, so the job it builds has the name "80".
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        // This uses up the pending start and fails the test if it is not a BatteryCheckService
        // start.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BatteryCheckService.class.getName(), intent.getComponent().getClassName());
        // startId 1 matches this single start, so the service's stopSelf(1) takes effect.
        Robolectric.buildService(BatteryCheckService.class, intent).create().startCommand(0, 1);
        return nextJob();
    }

    protected void setting(String key, boolean on) {
        // commit writes synchronously, so the setting is visible to the very next read.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, on).commit();
    }

    protected static JobParameters params(int jobId) {
        // Only the job id is set; every other part of the parameters is empty.
        return new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null);
    }

    protected void insert(Uri table, String column, Object value, String column2, Object value2) {
        ContentValues values = new ContentValues();
        // Values are stored as their toString text; a null value would throw here.
        values.put(column, value.toString());
        values.put(column2, value2.toString());
        app.getContentResolver().insert(table, values);
    }

    protected int count(Uri table) {
        // Counts every row of the table through the provider and closes the cursor afterwards.
        try (Cursor cur = app.getContentResolver().query(table, null, null, null, null)) {
            return cur.getCount();
        }
    }
}
