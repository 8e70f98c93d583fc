// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.GooglePlayDriver (not served
// here): it runs the scheduled jobs itself. A job's service is made when its trigger window opens,
// on the main thread; a job asking for a reschedule runs again after its retry backoff. Pending jobs
// are kept by tag for the whole process, as the system scheduler keeps them for the device.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class GooglePlayDriver {

    private static final Map<String, Job> pending = new HashMap<>();

    private final Context context;

    public GooglePlayDriver(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /** A job whose tag is pending replaces it only if it has replaceCurrent set. */
    int schedule(Job job) {
        synchronized (pending) {
            if (!job.replaceCurrent && pending.containsKey(job.getTag())) {
                return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
            }
            pending.put(job.getTag(), job);
        }
        run(context, job, job.trigger.windowStart * 1000L, 0);
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }

    private static void run(Context context, Job job, long delayMillis, int retry) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            synchronized (pending) {
                if (pending.get(job.getTag()) != job) {
                    return;
                }
            }
            JobService service;
            try {
                service = (JobService) Class.forName(job.getService()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't create " + job.getService(), e);
            }
            service.start(context, job, retry);
        }, delayMillis);
    }

    static void finished(Context context, Job job, boolean needsReschedule, int retry) {
        if (needsReschedule) {
            run(context, job, job.retryStrategy.backoffSeconds(retry + 1) * 1000L, retry + 1);
        } else {
            synchronized (pending) {
                pending.remove(job.getTag(), job);
            }
        }
    }
}
