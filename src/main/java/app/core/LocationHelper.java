/*
 * Wraps the fused location client in a lazily created singleton and adds location helpers.
 * refreshLocation starts an asynchronous last-location fetch but returns the value cached by an
 * earlier fetch. As a result, appendLocation adds no coordinates until one fetch has completed.
 * getLocationTask instead hands the caller a Task, which fails when permission is missing.
 */
package app.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LocationHelper {

    private final FusedLocationProviderClient locationClient;

    private Location lastLocation;
    private static LocationHelper instance;

    private LocationHelper(Context context) {
        this.locationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    /**
     * The provider names are only labels. distanceTo returns the distance in meters.
     */
    public static float distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        Location location1 = new Location("point A");
        location1.setLatitude(lat1);
        location1.setLongitude(lon1);
        Location location2 = new Location("point B");
        location2.setLatitude(lat2);
        location2.setLongitude(lon2);
        return location1.distanceTo(location2);
    }

    public static LocationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationHelper(context);
        }
        return instance;
    }

    public Task getLocationTask(Context context) {
        // Without the permission the task fails, and callers take their failure path.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new SecurityException("No location permission"));
        }
        // The task can succeed with a null Location when no last location is known.
        return locationClient.getLastLocation();
    }

    public void requestLocation(Context context) {
        refreshLocation(context);
    }

    private Location refreshLocation(Context context) {
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // No location permission granted
            return lastLocation;
        }

        // The listener stores the result, which may be null, some time after this method has
        // returned.
        locationClient.getLastLocation().addOnSuccessListener(location -> setLastLocation(location));
        // Example: on the very first call lastLocation is still null, so appendLocation returns
        // the url unchanged.
        return lastLocation;
    }

    private void setLastLocation(Location location) {
        lastLocation = location;
    }

    public static String appendLocation(Context context, String url) {
        LocationHelper helper = getInstance(context);
        Location location = helper.refreshLocation(context);
        return appendLocationParams(url, location);
    }

    public static String appendLocationParams(String url, Location location) {
        // A null url gives null, and a null location leaves the url as it was.
        if (url == null) {
            return null;
        }
        if (location == null) {
            return url;
        }
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("latitude", String.valueOf(location.getLatitude()));
        // Example: "x?id=5" with latitude 1.5 and longitude 2.25 becomes
        // "x?id=5&latitude=1.5&longitude=2.25".
        builder.appendQueryParameter("longitude", String.valueOf(location.getLongitude()));
        Uri result = builder.build();
        return result.toString();
    }
}
