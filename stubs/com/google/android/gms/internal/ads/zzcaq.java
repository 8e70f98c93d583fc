// Stand-in for Google Mobile Ads' internal click-tracking settings (zzcaq): whether clicks are
// tracked (m) and the tracking url templates (n).
package com.google.android.gms.internal.ads;

import java.util.List;

public final class zzcaq {

    public final boolean m;
    public final List<String> n;

    public zzcaq(boolean m, List<String> n) {
        this.m = m;
        this.n = n;
    }
}
