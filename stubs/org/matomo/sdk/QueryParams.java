// Stand-in for the Matomo Android SDK's org.matomo.sdk.QueryParams: the parameter names of the
// Matomo HTTP tracking API.
package org.matomo.sdk;

public enum QueryParams {
    SITE_ID("idsite"),
    RECORD("rec"),
    API_VERSION("apiv"),
    ACTION_NAME("action_name"),
    URL_PATH("url"),
    EVENT_CATEGORY("e_c"),
    EVENT_ACTION("e_a"),
    SEND_IMAGE("send_image");

    private final String value;

    QueryParams(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
