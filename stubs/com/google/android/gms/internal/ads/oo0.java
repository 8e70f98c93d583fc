// Stand-in for a Google Mobile Ads internal provider, under the R8 name app/ads uses
// (AdServiceBundle's primary provider). Nothing is called on it.
package com.google.android.gms.internal.ads;

public class oo0 {
}
