// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.RetryStrategy: how long a job
// that asked for a reschedule waits before it runs again.
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    /** Waits 30 s before the first retry, doubling each time up to an hour. */
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(30, 3600);

    private final int initialBackoffSeconds;
    private final int maximumBackoffSeconds;

    RetryStrategy(int initialBackoffSeconds, int maximumBackoffSeconds) {
        this.initialBackoffSeconds = initialBackoffSeconds;
        this.maximumBackoffSeconds = maximumBackoffSeconds;
    }

    /** Seconds to wait before the given retry (1 for the first). */
    int backoffSeconds(int retry) {
        long seconds = (long) initialBackoffSeconds << Math.min(retry - 1, 20);
        return (int) Math.min(seconds, maximumBackoffSeconds);
    }
}
