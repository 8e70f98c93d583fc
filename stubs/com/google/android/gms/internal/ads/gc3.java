// Stand-in for Google Mobile Ads' internal async function, under the R8 name app/ads uses: it turns
// a result into a future.
package com.google.android.gms.internal.ads;

public interface gc3 {

    jd3 a(Object result) throws Exception;
}
