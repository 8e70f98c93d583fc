/*
 * Handles the result of a settings fetch, given as a JSONObject. On success it stores
 * appSettingsJson in the shared app settings. In every case that reaches the end, it then records
 * the outcome on fetchResult and passes fetchResult.i() to settingsStore.
 */
package app.ads;

import com.google.android.gms.internal.ads.ad3;
import com.google.android.gms.internal.ads.gc3;
import com.google.android.gms.internal.ads.gx2;
import com.google.android.gms.internal.ads.jd3;
import com.google.android.gms.internal.ads.tw2;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsCallback implements gc3 {

    public final gx2 settingsStore;
    public final tw2 fetchResult;

    public SettingsCallback(gx2 settingsStore, tw2 fetchResult) {
        this.settingsStore = settingsStore;
        this.fetchResult = fetchResult;
    }

    @Override
    public final jd3 a(Object result) throws JSONException {
        // Any result that is not a JSONObject fails this cast with ClassCastException.
        JSONObject json = (JSONObject) result;
        // A missing or non-boolean isSuccessful counts as false, so the stored settings stay
        // unchanged.
        boolean isSuccessful = json.optBoolean("isSuccessful", false);
        if (isSuccessful) {
            String appSettingsJson = json.getString("appSettingsJson");
            AdsRuntime.getSharedState().getAppSettings().setAppSettingsJson(appSettingsJson);
        }
        fetchResult.V(isSuccessful);
        this.settingsStore.b(fetchResult.i());
        return ad3.i(null);
    }
}
