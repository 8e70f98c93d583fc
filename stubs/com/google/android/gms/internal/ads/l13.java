// Stand-in for Google Mobile Ads' internal event listener, under the R8 name app/ads uses: an event
// with the currentTimeMillis timestamp it started at, with or without extra info.
package com.google.android.gms.internal.ads;

public interface l13 {

    void a(int eventType, long timestamp, String info);

    void b(int eventType, long timestamp);
}
