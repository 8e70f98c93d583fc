// Stand-in for Google Mobile Ads' internal settings-outcome store, under the R8 name app/ads uses:
// b(json) takes the recorded outcome as JSON.
package com.google.android.gms.internal.ads;

public interface gx2 {

    void b(String json);
}
