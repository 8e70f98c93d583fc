package web;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solreto.models.ApiWrapper;
import com.solreto.models.AuthToken;
import com.solreto.models.Login;
import com.solreto.network.AuthApi;
import com.solreto.network.RestClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import app.core.AuthSession;
import app.core.GeofenceManager;
import app.core.LocationHelper;
import backend.BackendServer;

/** What the web, news and coupon tests share: the backend, a login, a host for a tab. */
final class Web {

    private Web() {}

    static BackendServer start() throws IOException {
        device();
        return BackendServer.start(8765);
    }

    /** What a device has and the JVM has not: the HTTP agent and the Android id. */
    private static void device() {
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
    }

    /** Starts the backend on a copy of its data changed by edit. */
    static BackendServer start(Consumer<JsonObject> edit) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(data);
        File file = File.createTempFile("backend", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("backend.data", file.getPath());
        device();
        try {
            return BackendServer.start(8765);
        } finally {
            System.clearProperty("backend.data");
        }
    }

    /** Logs the backend's user in as LoginActivity does and keeps the token. */
    static void logIn(Context context) throws IOException {
        AuthToken token = RestClient.createService(AuthApi.class)
                .createAuthToken(new ApiWrapper(new Login("giulia.rossi@example.org", "segreta1")))
                .execute().body();
        AuthSession.saveAuthToken(context, token);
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

    private static void setClient(Object owner, String field, Class<?> type, java.lang.reflect.InvocationHandler answer)
            throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, answer));
    }

    /** The device's last known location becomes this one. */
    static void handInLocation(Context context, Location location) throws ReflectiveOperationException {
        setClient(LocationHelper.getInstance(context), "locationClient", FusedLocationProviderClient.class,
                (proxy, method, args) -> Tasks.forResult(location));
    }

    /** What the app asks of the geofencing service from now on: "removed", or the request added. */
    static List<Object> geofencing(Context context) throws ReflectiveOperationException {
        List<Object> calls = new ArrayList<>();
        setClient(GeofenceManager.getInstance(context), "geofencingClient", GeofencingClient.class, (proxy, method, args) -> {
            calls.add(method.getName().equals("addGeofences") ? (GeofencingRequest) args[0] : "removed");
            return Tasks.forResult(null);
        });
        return calls;
    }
}
