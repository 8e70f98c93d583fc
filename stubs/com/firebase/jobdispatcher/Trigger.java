// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.Trigger and its execution window
// (JobTrigger.ExecutionWindowTrigger in the library).
package com.firebase.jobdispatcher;

public final class Trigger {

    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    /** A job with this trigger runs between windowStart and windowEnd seconds from now. */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("Window start can't be less than 0 or greater than window end");
        }
        return new Trigger(windowStart, windowEnd);
    }
}
