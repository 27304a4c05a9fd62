/*
 * Robolectric tests for AppJobService. They cover the periodic job scheduled at application start,
 * log cleanup that keeps recent rows, the power job that speaks the battery level, and the
 * disabled switch that stops scheduling and running.
 */
package com.melranex.shouter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;

import com.melranex.shouter.AppConfig;
import com.melranex.shouter.AppTest;
import com.melranex.shouter.ShouterApplication;
import com.melranex.shouter.database.Contracts;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppJobServiceTest extends AppTest {
    /**
     * One day is 86,400,000 ms.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * onStartJob returning true means the work goes on in the background. drain lets that work
     * finish, and the service must then have reported the job finished.
     */
    private AppJobService startJob(int jobId) throws Exception {
        AppJobService service = Robolectric.buildService(AppJobService.class).create().get();
        assertTrue(service.onStartJob(params(jobId)));
        drain();
        assertTrue(shadowOf(service).getIsJobFinished());
        return service;
    }

    @Test
    public void startedApplicationSchedulesDailyUpkeepThatRuns() throws Exception {
        // The job is pending because Robolectric created the application, whose onCreate forces
        // scheduling.
        JobInfo daily = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(110);
        assertTrue(daily.isPeriodic() && daily.isPersisted() && daily.isRequireCharging());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, daily.getNetworkType());

        // A time of 0 is far older than thirty days, so the daily job must remove the row.
        insert(Contracts.LogsTable.URI, "shout", "Hello", "time", 0);
        // After a successful run, no reschedule is requested.
        assertFalse(shadowOf(startJob(110)).getIsRescheduleNeeded());
        assertEquals(0, count(Contracts.LogsTable.URI));
    }

    @Test
    public void cleanupJobDeletesOnlyOldLogs() throws Exception {
        long now = System.currentTimeMillis();
        // Rows at 31 days old, 29 days old and now: only the first is past the thirty-day limit,
        // which leaves two.
        for (long time : new long[]{now - 31 * DAY, now - 29 * DAY, now}) {
            insert(Contracts.LogsTable.URI, "shout", "Hello", "time", time);
        }
        startJob(AppJobService.CLEANUP_JOB_ID);
        assertEquals(2, count(Contracts.LogsTable.URI));
    }

    @Test
    public void powerJobSpeaksBatteryLevelAndOtherActionNothing() throws Exception {
        startJob(AppJobService.POWER_JOB_ID);
        // The power job asks for a BatteryCheckService start, and runBatteryCheck runs it with the
        // battery at 80%.
        Bundle job = runBatteryCheck();
        assertEquals("battery", job.getString("type"));
        assertEquals("80", job.getString("name"));
        BatteryCheckService.startAction(app, "melranex.intent.action.OTHER");
        // Any other action leaves no TtsService start, so no job comes back.
        assertNull(runBatteryCheck());
    }

    @Test
    public void disabledAppSchedulesAndRunsNothing() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The flag is static, so the finally block sets it back and later tests are not affected.
        AppConfig.disabled = true;
        try {
            // Clearing the job the application start scheduled means the check sees only what
            // refreshState does now.
            scheduler.cancelAll();
            ShouterApplication.get(app).refreshState(true);
            assertNull(scheduler.getPendingJob(110));
            // false from onStartJob means no background work is left for the job.
            assertFalse(Robolectric.buildService(AppJobService.class).create().get().onStartJob(params(110)));
        } finally {
            AppConfig.disabled = false;
        }
    }
}
