/*
 * Returns a new Android ad-services measurement DeletionRequest builder with every option left at
 * the builder's defaults.
 */
package app.measurement;

import android.adservices.measurement.DeletionRequest;

public abstract class DeletionRequestFactory {

    public static DeletionRequest.Builder newBuilder() {
        return new DeletionRequest.Builder();
    }

}
