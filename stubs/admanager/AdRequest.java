// Stand-in for Google Mobile Ads' ad request (com.google.android.gms.ads.admanager.AdManagerAdRequest,
// not served here).
package admanager;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
