// Stand-in for Google Mobile Ads' internal futures helper, under the R8 name app/ads uses:
// i(value) is a future already done with the value.
package com.google.android.gms.internal.ads;

import java.util.concurrent.CompletableFuture;

public final class ad3 {

    public static jd3 i(Object value) {
        Done future = new Done();
        future.complete(value);
        return future;
    }

    private static final class Done extends CompletableFuture<Object> implements jd3 {
    }
}
