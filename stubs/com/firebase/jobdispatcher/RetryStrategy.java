// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.RetryStrategy: how long a job
// that asked for a reschedule waits before it runs again.
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final int RETRY_POLICY_EXPONENTIAL = 1;
    public static final int RETRY_POLICY_LINEAR = 2;

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(RETRY_POLICY_EXPONENTIAL, 30, 3600);
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy(RETRY_POLICY_LINEAR, 30, 3600);

    private final int policy;
    private final int initialBackoffSeconds;
    private final int maximumBackoffSeconds;

    RetryStrategy(int policy, int initialBackoffSeconds, int maximumBackoffSeconds) {
        this.policy = policy;
        this.initialBackoffSeconds = initialBackoffSeconds;
        this.maximumBackoffSeconds = maximumBackoffSeconds;
    }

    /** Seconds to wait before the given retry (1 for the first). */
    int backoffSeconds(int retry) {
        long seconds = policy == RETRY_POLICY_EXPONENTIAL
                ? (long) initialBackoffSeconds << Math.min(retry - 1, 20)
                : (long) initialBackoffSeconds * retry;
        return (int) Math.min(seconds, maximumBackoffSeconds);
    }
}
