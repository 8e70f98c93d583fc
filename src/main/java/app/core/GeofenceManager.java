/*
 * Registers circular geofences that fire on entry through the Play Services GeofencingClient.
 * Transitions are delivered through a cached broadcast PendingIntent to GeofenceBroadcastReceiver.
 * Static helpers keep a "geofences" SharedPreferences file that maps each geofence key to the
 * epoch second at which markRegistered stamped it. removeExpired drops stamps older than 14 days.
 * Those helpers touch only the preferences, never the geofences held by the client.
 */
package app.core;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.solreto.services.GeofenceBroadcastReceiver;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.List;
import java.util.Map;

public class GeofenceManager {

    private final GeofencingClient geofencingClient;
    private PendingIntent pendingIntent;
    /**
     * Created lazily by getInstance, so only the first caller's context is passed to
     * LocationServices.
     */
    private static GeofenceManager instance;

    private GeofenceManager(Context context) {
        this.geofencingClient = LocationServices.getGeofencingClient(context);
    }

    private static boolean isOlderThanTwoWeeks(long timestamp) {
        // The timestamp is in epoch seconds, and 1209600 seconds is 14 days. The test is strict: a
        // stamp exactly 1209600 seconds old is kept, and one 1209601 seconds old is expired.
        return (System.currentTimeMillis() / 1000 - timestamp) > 1209600;
    }

    private GeofencingRequest buildRequest(List geofenceList) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER, a fence that already contains the device fires as soon as it
        // is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    public PendingIntent getPendingIntent(Context context) {
        // After the first call the cached intent is returned, and later context arguments are
        // ignored.
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 a mutability flag must be given explicitly. A mutable intent lets
            // location services add the geofence event extras when they send the broadcast.
            flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, flags);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before API 31 a pending intent without FLAG_IMMUTABLE is mutable.
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, flags);
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, flags);
        }
        return pendingIntent;
    }

    public static GeofenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceManager(context);
        }
        return instance;
    }

    private static void logSuccess(Void unused) {
        Log.d("GEOFENCE", "addGeoFence: success");
    }

    private static void logError(Exception exception) {
        Log.e("GEOFENCE", "addGeoFence: ", exception);
    }

    public static void removeExpired(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("geofences", Context.MODE_PRIVATE);
        Map<String, ?> all = prefs.getAll();
        // Every stored key is checked.
        for (Map.Entry entry : all.entrySet()) {
            long timestamp = prefs.getLong((String) entry.getKey(), 0L);
            // A stored value of 0 is never treated as expired.
            if (timestamp != 0) {
                boolean expired = isOlderThanTwoWeeks(timestamp);
                if (expired) {
                    prefs.edit().remove((String) entry.getKey()).apply();
                }
            }
        }
    }

    public static boolean isNotRegistered(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("geofences", Context.MODE_PRIVATE);
        // Only presence is tested, so a key with an old stamp counts as registered until
        // removeExpired deletes it.
        return !prefs.contains(key);
    }

    public static void markRegistered(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("geofences", Context.MODE_PRIVATE);
        // Seconds, not milliseconds, to match the arithmetic in isOlderThanTwoWeeks.
        prefs.edit().putLong(key, System.currentTimeMillis() / 1000).apply();
    }

    public void addGeofences(Context context, List geofences) {
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        // Without fine location permission nothing is requested and nothing is logged.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // No location permission granted
            return;
        }
        GeofencingRequest request = buildRequest(geofences);
        PendingIntent pendingIntent = getPendingIntent(context);
        // The outcome arrives asynchronously and is only logged under the tag GEOFENCE.
        geofencingClient.addGeofences(request, pendingIntent)
                .addOnSuccessListener(result -> logSuccess(result))
                .addOnFailureListener(error -> logError(error));
    }

    public Geofence buildGeofence(String key, double latitude, double longitude) {
        Geofence.Builder builder = new Geofence.Builder();
        // The key becomes the request id that identifies this fence in transition events.
        builder.setRequestId(key);
        // The radius is 200 meters around the given point.
        builder.setCircularRegion(latitude, longitude, 200.0f);
        builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER);
        return builder.build();
    }

    public void removeGeofences(PendingIntent pendingIntent) {
        // Removes every geofence registered with this PendingIntent.
        geofencingClient.removeGeofences(pendingIntent);
    }
}
