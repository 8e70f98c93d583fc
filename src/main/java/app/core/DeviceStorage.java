/*
 * Keeps one Device as Gson JSON under the key "device" in the "device" preferences file;
 * loadDevice returns a new Device when nothing is stored, so callers use hasDevice to tell the two
 * cases apart.
 */
package app.core;

import android.content.Context;

import com.solreto.models.Device;
import com.google.gson.Gson;

public abstract class DeviceStorage {

    public static Device loadDevice(Context context) {
        String json = context.getSharedPreferences("device", Context.MODE_PRIVATE).getString("device", null);
        return json != null ? new Gson().fromJson(json, Device.class) : new Device();
    }

    public static boolean hasDevice(Context context) {
        return context.getSharedPreferences("device", Context.MODE_PRIVATE).contains("device");
    }

    public static void saveDevice(Context context, Device device) {
        String json = new Gson().toJson(device);
        context.getSharedPreferences("device", Context.MODE_PRIVATE).edit().putString("device", json).apply();
    }
}
