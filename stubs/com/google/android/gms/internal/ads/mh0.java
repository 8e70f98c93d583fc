// Stand-in for Google Mobile Ads' internal click delegate, under the R8 name app/ads uses: zza()
// gives its settings (r: clicks are tracked), a(url, params, source) takes a click.
package com.google.android.gms.internal.ads;

import java.util.Map;

public interface mh0 {

    Settings zza();

    void a(String url, Map<String, String> params, int source);

    final class Settings {
        public boolean r;
    }
}
