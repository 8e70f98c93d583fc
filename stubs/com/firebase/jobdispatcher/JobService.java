// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.JobService: GooglePlayDriver makes
// one for each run of a job, attaches the context and calls onStartJob on the main thread.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    private Context driverContext;
    private int retry;

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /** needsReschedule runs the job again after its retry strategy's backoff. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        GooglePlayDriver.finished(driverContext, (Job) job, needsReschedule, retry);
    }

    final void start(Context context, Job job, int retry) {
        this.driverContext = context;
        this.retry = retry;
        attachBaseContext(context);
        if (!onStartJob(job)) {
            GooglePlayDriver.finished(context, job, false, retry);
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
