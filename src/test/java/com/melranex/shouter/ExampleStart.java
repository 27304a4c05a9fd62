package com.melranex.shouter;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start (see README): Robolectric, standing in for Android, boots the application from the manifest
// and opens the launcher activity; this prints what the app then holds.
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        System.out.println("application: " + app.getClass().getName() + "\nactivity shown: " + shown.getClass().getName());
        for (JobInfo job : ((JobScheduler) app.getSystemService(Application.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            System.out.println("job scheduled: " + job.getId() + " every " + job.getIntervalMillis() + " ms");
        }
    }
}
