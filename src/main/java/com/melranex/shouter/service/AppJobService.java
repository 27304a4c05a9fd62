/*
 * Runs the app's background work through Android's JobScheduler. schedulePeriodicJob registers a
 * persisted daily job with id 110. onStartJob dispatches on the job id: 100 cleans the database on
 * BackgroundExecutor, 201 starts BatteryCheckService, and 110 runs DailyTaskRunner. The daily job
 * reports completion through DailyTaskRunner's callback, and the other two call jobFinished
 * directly. AppConfig.disabled stops both scheduling and running.
 */
package com.melranex.shouter.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.melranex.shouter.AppConfig;
import com.melranex.shouter.BackgroundExecutor;
import com.melranex.shouter.tasks.DailyTaskRunner;
import com.melranex.shouter.database.AppDatabase;

public class AppJobService extends JobService {
    public static int CLEANUP_JOB_ID = 100;
    public static int POWER_JOB_ID = 201;

    public static void schedulePeriodicJob(Context context) {
        if (AppConfig.disabled) return;
            ComponentName jobService = new ComponentName(context, AppJobService.class);
        // Id 110 is the literal that onStartJob matches to route this job to DailyTaskRunner, and
        // scheduling again with the same id replaces the earlier job.
        JobInfo.Builder jobinfo = new JobInfo.Builder(110,jobService);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The period of 86400000 ms is 24 hours, and the 21600000 ms flex lets the job run
            // anywhere in the last 6 hours of each period.
            jobinfo.setPeriodic(86400000L, 21600000L);
        } else {
            jobinfo.setPeriodic(86400000L);
        }
        jobinfo.setPersisted(true);
        jobinfo.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        jobinfo.setRequiresCharging(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            jobinfo.setRequiresBatteryNotLow(true);
        }

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.schedule(jobinfo.build());
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (AppConfig.disabled) return false;
        int jobId = jobParameters.getJobId();

        if (jobId == CLEANUP_JOB_ID) {
            // Returning true tells the system the work continues off the main thread, and
            // cleanupDatabase ends it with jobFinished.
            BackgroundExecutor.execute(() -> cleanupDatabase(jobParameters));
            return true;
        }

        if (jobId == POWER_JOB_ID) {
            BatteryCheckService.start(this, "melranex.intent.action.POWER_CONNECTED");
            jobFinished(jobParameters, false);
            return true;
        }

        if (jobId == 110) {
            // finishJob receives the task's result once DailyTaskRunner reports back.
            DailyTaskRunner.run(this, result -> finishJob(jobParameters, result));
            return true;
        }

        // Unknown ids report that there is no work to do.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means a job interrupted by the system is not rescheduled.
        return false;
    }

    private void finishJob(JobParameters params, boolean result) {
        // Ask for a reschedule when the task did not succeed.
        jobFinished(params, !result);
    }

    /**
     * Runs on BackgroundExecutor and finishes without asking for a retry.
     */
    private void cleanupDatabase(JobParameters jobParameters) {
        AppDatabase database = AppDatabase.getInstance(this);
        database.cleanupDao().cleanup();
        jobFinished(jobParameters, false);
    }

}
