// Stand-in for Google Mobile Ads' internal settings-fetch outcome, under the R8 name app/ads uses:
// V records whether the fetch succeeded, i() gives the record as JSON.
package com.google.android.gms.internal.ads;

public class tw2 {

    private boolean successful;

    public tw2 V(boolean successful) {
        this.successful = successful;
        return this;
    }

    public String i() {
        return "{\"isSuccessful\":" + successful + "}";
    }
}
