/*
 * Runs a sync when the scheduler starts the job, ending the job on callback and asking
 * rescheduling if stopped.
 */
package eg.factory.income;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class SyncJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        FactorySync.get(this).kick(true, () -> jobFinished(params, false));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) { return true; }
}
