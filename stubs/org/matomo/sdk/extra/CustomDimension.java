// Stand-in for the Matomo Android SDK's org.matomo.sdk.extra.CustomDimension: custom dimension N
// travels as the query parameter dimensionN.
package org.matomo.sdk.extra;

import org.matomo.sdk.TrackMe;

public class CustomDimension {

    public static boolean setDimension(TrackMe trackMe, int dimensionId, String value) {
        trackMe.set("dimension" + dimensionId, value);
        return true;
    }
}
