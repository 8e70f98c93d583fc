// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.Lifetime (not served here).
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int UNTIL_NEXT_BOOT = 1;

    private Lifetime() {
    }
}
