package com.torvivex.fbsip;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class BackgroundService extends JobService {

    private static final String TAG = "BackgroundService";

    private static BackgroundService s_instance = null;
    /**
     * Holds the parameters of started jobs, keyed by job id, until backgroundJobDone finishes
     * them or the system stops the job. If the same id starts again meanwhile, the first
     * parameters are kept.
     */
    private static Map<Integer, JobParameters> s_jobParams = new HashMap<>();

    @Override
    public void onNetworkChanged(JobParameters params) {
        Log.d(TAG, "Network changed");
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "Background job started");
        s_instance = this;
        if (!s_jobParams.containsKey(params.getJobId()))
        {
            s_jobParams.put(params.getJobId(), params);
        }
        String identifier = params.getExtras().getString("IDENTIFIER", "");
        try
        {
            Log.d(TAG, "Background perform job: " + identifier);
            performBackgroundJob(identifier);
        }
        catch (Exception ex)
        {
            Log.d(TAG, "Background perform job throwed!");
        }
        // Returning true keeps the job running after this method returns, until backgroundJobDone
        // calls jobFinished. Exceptions from the native work are only logged.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "Background job cancelled");
        // The stopped run is over, so a retry stores its own parameters.
        s_jobParams.remove(params.getJobId());
        // true asks JobScheduler to retry a job the system stopped.
        return true;
    }

    public void finishBackgroundJob(JobParameters params) {
        Log.d(TAG, "Background job completed.");
        // false: the work is done. A periodic job still runs again at its next period.
        jobFinished(params, false);
        Log.d(TAG, "Background jobFinished called!");
    }

    /**
     * An unknown id is ignored. Removing the entry makes a second call a no-op.
     */
    public static void backgroundJobDone(int id) {
        if (s_jobParams.containsKey(id)) {
            s_instance.finishBackgroundJob(s_jobParams.get(id));
            s_jobParams.remove(id);
        }
    }

    public native void performBackgroundJob(String identifier);
}
