package web;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.tasks.Tasks;
import com.solreto.models.ApiWrapper;
import com.solreto.models.Login;
import com.solreto.network.AuthApi;
import com.solreto.network.RestClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.core.AuthSession;
import app.core.GeofenceManager;
import app.core.LocationHelper;
import backend.BackendServer;

/** What the web, news, coupon and push tests share: the backend, a login, a host for a tab. */
final class Web {

    private Web() {}

    /** What a device has and Robolectric has not: an Android id. */
    static void device() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
    }

    static BackendServer start() throws Exception {
        device();
        return BackendServer.start(8765);
    }

    /** Logs the backend's user in as LoginActivity does and keeps the token. */
    static void logIn(Context context) throws Exception {
        AuthSession.saveAuthToken(context, RestClient.createService(AuthApi.class)
                .createAuthToken(new ApiWrapper(new Login("giulia.rossi@example.org", "segreta1"))).execute().body());
    }

    /** A tab fragment shown in an activity as MainActivity shows it. */
    static AppCompatActivity host(Fragment fragment) {
        device();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // Play services' location service is the device's: the tests hand in what it would answer.

    private static void setClient(Object owner, String field, Class<?> type, InvocationHandler answer) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, answer));
    }

    /** The device's last known location becomes this one; without the permission the client refuses. */
    static void handInLocation(Context context, Location location) throws Exception {
        setClient(LocationHelper.getInstance(context), "locationClient", FusedLocationProviderClient.class, (proxy, method, args) -> {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Client must have ACCESS_FINE_LOCATION permission");
            }
            return Tasks.forResult(location);
        });
    }

    /** What the app asks of the geofencing service from now on: "removed", or the request added. */
    static List<Object> geofencing(Context context) throws Exception {
        List<Object> calls = new ArrayList<>();
        setClient(GeofenceManager.getInstance(context), "geofencingClient", GeofencingClient.class, (proxy, method, args) -> {
            calls.add(method.getName().equals("addGeofences") ? args[0] : "removed");
            return Tasks.forResult(null);
        });
        return calls;
    }
}
