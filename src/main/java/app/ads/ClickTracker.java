/*
 * Decides whether ad clicks are tracked and reports each click. A report goes either to the mh0
 * delegate or, when there is none, to the fallback URL templates. isReadyToShow holds showing back
 * while tracking is on until markReady has been called.
 */
package app.ads;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import adutil.AdUtils;

import com.google.android.gms.internal.ads.mh0;
import com.google.android.gms.internal.ads.zzcaq;

import java.util.Collections;
import java.util.List;

public final class ClickTracker {

    private final Context context;
    private final mh0 delegate;
    private final zzcaq fallbackConfig;
    private boolean ready;

    private boolean isEnabled() {
        // Java reads this as (delegate != null && delegate.zza().r) || fallbackConfig.m, so
        // fallbackConfig.m alone enables tracking even when a delegate exists.
        return delegate != null && delegate.zza().r || fallbackConfig.m;
    }

    public final void markReady() {
        this.ready = true;
    }

    public final void reportClick(String url) {
        if (!isEnabled()) {
            return;
        }
        String safeUrl = url == null ? "" : url;
        // When a delegate is present it takes every report, and the templates are skipped.
        if (delegate != null) {
            delegate.a(safeUrl, null, 3);
            return;
        }
        if (!fallbackConfig.m || fallbackConfig.n == null) {
            return;
        }
        for (String trackingUrl : fallbackConfig.n) {
            if (!TextUtils.isEmpty(trackingUrl)) {
                String encodedUrl = Uri.encode(safeUrl);
                // Example: url "a b" encodes to "a%20b", so the template "t?u={NAVIGATION_URL}"
                // becomes "t?u=a%20b".
                String preparedUrl = trackingUrl.replace("{NAVIGATION_URL}", encodedUrl);
                AdsRuntime.getUtilities();
                AdUtils.pingUrl(context, "", preparedUrl);
            }
        }
    }

    public ClickTracker(Context context, mh0 delegate, zzcaq fallbackConfig) {
        this.context = context;
        this.delegate = delegate;
        // A null config is replaced by one with the flag off and an empty list, so later reads of
        // fallbackConfig never meet null.
        this.fallbackConfig = fallbackConfig == null ? new zzcaq(false, Collections.emptyList()) : fallbackConfig;
    }

    public final boolean isReadyToShow() {
        // When tracking is disabled this is always true; when it is enabled it stays false until
        // markReady runs.
        return !isEnabled() || ready;
    }
}
