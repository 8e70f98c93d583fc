// Stand-in for a Google Mobile Ads internal provider type, under the R8 name app/ads uses
// (AdServiceBundle's secondary provider). Nothing is called on it.
package com.google.android.gms.internal.ads;

public interface em0 {
}
