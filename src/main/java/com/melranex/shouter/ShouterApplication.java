/*
 * Application that schedules the app's periodic job when the process starts, and lets other code
 * ask for that again through get().
 */
package com.melranex.shouter;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.melranex.shouter.service.AppJobService;

public class ShouterApplication extends Application {

    public static ShouterApplication get(Context context) {
        return (ShouterApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        refreshState(true);
    }

    /**
     * When force is false, a job with id 110 that is already pending is left in place and nothing
     * is scheduled again; force always hands the work to AppJobService.schedulePeriodicJob.
     */
    public void refreshState(boolean force) {
        if (!force) {
            for (JobInfo job : ((JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
                if (job.getId() == 110) return;
            }
        }
        AppJobService.schedulePeriodicJob(this);
    }
}
