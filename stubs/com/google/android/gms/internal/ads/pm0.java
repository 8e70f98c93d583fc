// Stand-in for the Google Mobile Ads internal default secondary provider, under the R8 name
// app/ads uses. Nothing is called on it.
package com.google.android.gms.internal.ads;

public class pm0 implements em0 {
}
