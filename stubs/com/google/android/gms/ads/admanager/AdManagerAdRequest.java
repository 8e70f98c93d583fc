// Stand-in for Google Mobile Ads' ad request (com.google.android.gms.ads.admanager.AdManagerAdRequest,
// not served here).
package com.google.android.gms.ads.admanager;

public final class AdManagerAdRequest {

    private AdManagerAdRequest() {
    }

    public static final class Builder {
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
