/*
 * Drives the app's job scheduling through BackgroundInterface and JobScheduler, and plays the
 * system's part by building JobParameters and running BackgroundService. The periodic test follows
 * one job through start, system stop, restart and finish. The one-off test checks latency and
 * cancelling.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import com.torvivex.fbsip.BackgroundInterface;
import com.torvivex.fbsip.BackgroundService;

import launch.Launch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class BackgroundTest extends AppTest
{
    /** The system's parameters for one run of the scheduled job. */
    private static JobParameters params(JobInfo job)
    {
        // JobParameters is built through its non-public constructor, with the argument types
        // listed in the platform's order. Only the job id and extras come from the job; the rest
        // are null, 0 or false. If the platform's signature differs, callConstructor fails.
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null),
                ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()),
                ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, null),
                ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null),
                ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
    }

    /** The system's start of the scheduled job. */
    private static BackgroundService runJob(JobInfo job)
    {
        // setupService creates the service and runs onCreate, as the system would before starting
        // a job.
        BackgroundService service = Robolectric.setupService(BackgroundService.class);
        // onStartJob must return true, meaning the work goes on after the call returns, until
        // backgroundJobDone.
        assertTrue(service.onStartJob(params(job)));
        return service;
    }

    @Test
    public void scheduledJobRunsNativeWorkUntilItIsDone() throws Exception
    {
        start();
        BackgroundInterface background = Launch.s_background;
        JobScheduler scheduler = m_app.getSystemService(JobScheduler.class);

        assertTrue(background.scheduleBackgroundJob("sync", 900, true));
        // The job id is the name's hashCode, so a job is looked up and cancelled by its name
        // alone.
        JobInfo job = scheduler.getPendingJob("sync".hashCode());
        // The interval is given in seconds and stored in milliseconds: 900 s gives 900000 ms.
        assertEquals(900000, job.getIntervalMillis());
        assertTrue(job.isPersisted());

        BackgroundService service = runJob(job);
        assertTrue(called("performBackgroundJob(sync)"));
        assertFalse(shadowOf(service).getIsJobFinished());

        // The system stops the run and starts the job again later.
        assertTrue(service.onStopJob(params(job)));
        // Done after the system stopped the run must not finish that stopped run.
        background.backgroundJobDone("sync");
        assertFalse(shadowOf(service).getIsJobFinished());
        service = runJob(job);

        // Done for the current run finishes it without asking to reschedule.
        background.backgroundJobDone("sync");
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }

    @Test
    public void oneOffJobWaitsAndCancelsOnlyWhenPending() throws Exception
    {
        start();
        BackgroundInterface background = Launch.s_background;
        JobScheduler scheduler = m_app.getSystemService(JobScheduler.class);

        assertTrue(background.scheduleBackgroundJob("once", 60, false));
        // For a one-off job the seconds become a minimum latency: 60 s gives 60000 ms.
        assertEquals(60000, scheduler.getPendingJob("once".hashCode()).getMinLatencyMillis());
        assertFalse(scheduler.getPendingJob("once".hashCode()).isPeriodic());

        assertTrue(background.cancelBackgroundJob("once"));
        assertNull(scheduler.getPendingJob("once".hashCode()));
        // A second cancel returns false, since no job of that name is pending any more.
        assertFalse(background.cancelBackgroundJob("once"));
        // Done for a name that was never scheduled must not throw.
        background.backgroundJobDone("unknown");
    }
}
