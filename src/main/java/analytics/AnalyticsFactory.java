/*
 * Chooses the analytics backend at runtime from two string resources and returns it behind the
 * AnalyticsTracker interface, so callers never see which backend is active.
 */
package analytics;

import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.vocediferrara.R;

/**
 *  Creates the tracker for the configured analytics backend: Matomo when configured, Firebase otherwise
 */
public abstract class AnalyticsFactory {

    public static AnalyticsTracker create(Context context) {
        String matomoId = context.getString(R.string.matomo_id);
        String matomoUrl = context.getString(R.string.matomo_url);

        // Both resources must be non-empty; if either one is empty, the code falls back to
        // Firebase.
        if (!matomoId.isEmpty() && !matomoUrl.isEmpty()) {
            Log.d("ANALYTICS", "Matomo implementation");
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            // Firebase collection is switched off so that only Matomo records events.
            // Integer.parseInt throws NumberFormatException if the id resource is not a plain
            // integer.
            firebaseAnalytics.setAnalyticsCollectionEnabled(false);
            return MatomoTracker.create(context, matomoUrl, Integer.parseInt(matomoId));
        }
        Log.d("ANALYTICS", "Firebase implementation");
        return FirebaseTracker.create(context);
    }
}
