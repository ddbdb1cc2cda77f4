/*
 * Schedules, cancels and completes jobs that BackgroundService runs through JobScheduler. Each job
 * id is the hash of its identifier string, so the same identifier reaches the same job in all
 * three methods. The identifier is also stored in the job extras under "IDENTIFIER" so the service
 * can tell which work to do.
 */
package com.torvivex.fbsip;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;

public class BackgroundInterface {

    private final static String TAG = "BackgroundInterface";

    private Context m_context;

    public BackgroundInterface(Context context) {
        m_context = context;
    }

    public boolean scheduleBackgroundJob(String identifier, int secondsLater, boolean repeat) {
        // Different identifiers can hash to the same id. Scheduling again under an existing id
        // replaces that job.
        int id = identifier.hashCode();
        Log.d(TAG, "Schedule background job: " + identifier + " -> " + id);
        PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putString("IDENTIFIER", identifier);
        ComponentName componentName = new ComponentName(m_context, BackgroundService.class);
        // The job waits for the device to be idle and for any network, and it is kept across
        // reboots.
        JobInfo.Builder builder = new JobInfo.Builder(id, componentName)
                .setRequiresDeviceIdle(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(persistableBundle)
                .setPersisted(true);
        if (repeat)
        {
            // Seconds become milliseconds, e.g. 900 gives 900000; here this is the repeat period.
            builder.setPeriodic(secondsLater * 1000);
        }
        else
        {
            // For a one-shot job it is the minimum delay before the job runs.
            builder.setMinimumLatency(secondsLater * 1000);
        }
        JobInfo jobInfo = builder.build();
        JobScheduler scheduler = (JobScheduler) m_context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int scheduleResult = scheduler.schedule(jobInfo);
        if (scheduleResult == JobScheduler.RESULT_SUCCESS) {
            return true;
        }
        return false;
    }

    public boolean cancelBackgroundJob(String identifier) {
        int id = identifier.hashCode();
        Log.d(TAG, "Stop background job: " + identifier + " -> " + id);
        boolean toCancel = false;
        JobScheduler scheduler = (JobScheduler) m_context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Pending jobs are checked first, so the result tells whether anything was there to
        // cancel.
        for (JobInfo pendingJob: scheduler.getAllPendingJobs()) {
            if (pendingJob.getId() == id) {
                toCancel = true;
                break;
            }
        }
        if (toCancel)
        {
            scheduler.cancel(id);
            return true;
        }
        return false;
    }

    public void backgroundJobDone(String identifier) {
        int id = identifier.hashCode();
        Log.d(TAG, "Background job done: " + identifier + " -> " + id);
        // Only a started job that BackgroundService still tracks under this id is finished;
        // otherwise nothing happens.
        BackgroundService.backgroundJobDone(id);
    }
}
