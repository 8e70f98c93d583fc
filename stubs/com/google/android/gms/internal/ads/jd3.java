// Stand-in for Google Mobile Ads' internal listenable future, under the R8 name app/ads uses.
package com.google.android.gms.internal.ads;

import java.util.concurrent.Future;

public interface jd3 extends Future<Object> {
}
