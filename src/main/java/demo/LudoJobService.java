/*
 * Firebase JobDispatcher service whose job only writes a log line.
 */
package demo;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class LudoJobService extends JobService {
    private static final String TAG = "LudoJobService";

    @Override
    public boolean onStartJob(JobParameters job) {
        Log.d(TAG, "Performing long running task in scheduled job");
        // Returning false reports that no work is still running, so the job ends at once.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }

}
