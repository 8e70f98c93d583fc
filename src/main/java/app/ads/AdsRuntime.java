package app.ads;

import adutil.AdUtils;

/**
 * The process-wide ads state: the utilities and the shared state holding the app settings that
 * the last settings fetch gave.
 */
public final class AdsRuntime {

    private static final AdUtils utilities = new AdUtils();
    private static final SharedState sharedState = new SharedState();

    private AdsRuntime() {
    }

    public static AdUtils getUtilities() {
        return utilities;
    }

    public static SharedState getSharedState() {
        return sharedState;
    }

    public static final class SharedState {
        private final AppSettings appSettings = new AppSettings();

        public AppSettings getAppSettings() {
            return appSettings;
        }
    }

    public static final class AppSettings {
        private volatile String appSettingsJson;

        /** Keeps the app settings JSON, replacing the earlier one. */
        public void setAppSettingsJson(String appSettingsJson) {
            this.appSettingsJson = appSettingsJson;
        }

        public String getAppSettingsJson() {
            return appSettingsJson;
        }
    }
}
