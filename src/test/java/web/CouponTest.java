/*
 * Tests the coupons tab, the coupon search screen, the main screen's geofence registration and the
 * notifications raised when a fence is entered. Before each test a backend is started with its
 * data edited to add a coupon 3 with 120 shop locations, and the device is logged in through the
 * Web helpers. The page helper reads the URL argument of the shown WebViewFragment, so the tests
 * can check which page a screen loads without rendering it. Web.geofencing records geofence calls
 * into a list the tests wait on, while notifications and started intents are read from
 * Robolectric's shadows.
 */
package web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solreto.services.GeofenceBroadcastReceiver;
import com.solreto.ui.*;
import com.vocediferrara.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.GeofenceManager;
import app.screens.CouponsFragment;
import backend.BackendServer;
import testsupport.Backend;
import testsupport.Wait;

/** Coupons tab, coupon search, coupon geofences and the coupon nearby notification. */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {

    /**
     * The Robolectric application, used for preferences, permissions, broadcasts and system
     * services.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void startAndLogIn() throws Exception {
        Web.device();
        // The copy of the coupon at index 1 gets id 3 and 120 locations. Their ids run from 100 to
        // 219 and their latitudes from 45.5 to 46.69 in steps of 0.01, all at longitude 12.0.
        server = Backend.startWith(data -> { // one more coupon with 120 shops far off: more shops than fences
            // deepCopy keeps the edits off the coupon being copied.
            JsonObject coupon = data.getAsJsonArray("coupons").get(1).getAsJsonObject().deepCopy();
            coupon.addProperty("id", 3);
            JsonArray locations = new JsonArray();
            for (int i = 0; i < 120; i++) {
                JsonObject location = new JsonObject();
                location.addProperty("id", 100 + i);
                location.addProperty("latitude", 45.5 + i * 0.01);
                location.addProperty("longitude", 12.0);
                locations.add(location);
            }
            coupon.add("locations", locations);
            data.getAsJsonArray("coupons").add(coupon);
        });
        Web.logIn(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Idles the main looper first so that pending fragment transactions are done. It then returns
     * the URL argument of the WebViewFragment in the container, or null when another fragment or
     * none is shown.
     */
    private static String page(AppCompatActivity host, int container) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = host.getSupportFragmentManager().findFragmentById(container);
        return page instanceof WebViewFragment ? page.requireArguments().getString("URL") : null;
    }

    @Test
    public void couponsTabShowsTheCouponsOrTheLoginNotice() throws Exception {
        String url = context.getString(R.string.service_host) + "/api/v4/web/coupons.html";
        CouponsFragment fragment = CouponsFragment.newInstance(url);
        AppCompatActivity host = Web.host(fragment);
        // The tab's URL gains app_key, token, device and locale as query parameters.
        assertTrue(page(host, R.id.container_coupons).matches(".*/api/v4/web/coupons\\.html\\?app_key=kiosk-local-key&token=\\w+&device=\\w+&locale=\\w+"));
        // The QR button starts the scanner activity.
        host.findViewById(R.id.fab_qr).performClick();
        assertEquals(ScannerActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // no location permission yet: the app explains and asks
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Request code 2 marks the location permission request, and the same code is handed back
        // below.
        assertEquals(2, shadowOf(host).getLastRequestedPermission().requestCode);
        // foreground location granted, background not: the banner asks for it
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // A location is handed in so that one is available once permission is granted.
        Web.handInLocation(context, new Location("test"));
        // The permission result is delivered by calling the fragment directly with code 2.
        fragment.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The banner shows because background location is still not granted.
        assertEquals(View.VISIBLE, host.findViewById(R.id.layout_geofencing).getVisibility());

        // Clearing the auth preferences logs the user out.
        context.getSharedPreferences("auth", 0).edit().clear().commit(); // logged out
        AppCompatActivity loggedOut = Web.host(CouponsFragment.newInstance(url));
        // Child 2 of the flipper is the login notice, and its action button opens the login
        // screen.
        assertEquals(2, ((ViewFlipper) loggedOut.findViewById(R.id.view_flipper)).getDisplayedChild());
        loggedOut.findViewById(R.id.button_action).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void couponSearchRunsOnceTheQueryIsLongEnough() {
        CouponSearchActivity search = Robolectric.buildActivity(CouponSearchActivity.class).setup().get();
        EditText field = search.findViewById(R.id.edit_text_search);
        // Appending one letter at a time fires a text change for each letter. Two letters load no
        // page, and the third one does.
        field.append("l"); // typed one letter at a time
        field.append("i");
        assertNull(page(search, R.id.container));
        field.append("b");
        // The query goes into the q parameter, ahead of the app key and the token.
        assertTrue(page(search, R.id.container).contains("/api/v4/web/coupon_filters.html?q=lib&app_key=kiosk-local-key&token="));
    }

    @Test
    public void mainScreenRegistersTheNearest99Geofences() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location("test");
        here.setLatitude(44.8372);
        here.setLongitude(11.6196);
        Web.handInLocation(context, here);
        // The list grows as geofencing calls happen: the string "removed" for a removal, then the
        // request that was added.
        List<Object> geofencing = Web.geofencing(context);

        // first launch: the tutorial opens over the screen once it has asked for the coupons
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // couponsCall is read by reflection to tell when the coupons request has been made.
        Field couponsCall = MainActivity.class.getDeclaredField("couponsCall");
        couponsCall.setAccessible(true);
        // Tasks run one at a time, at most 100, and stop as soon as the call exists. The screen is
        // then paused right after asking, as when the tutorial opens over it.
        for (int i = 0; i < 100 && couponsCall.get(main.get()) == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        main.pause();
        // The coupons answer arrives while the screen is paused and still leads to one removal,
        // then one request.
        Wait.until(() -> geofencing.size() == 2);
        assertEquals("removed", geofencing.get(0));
        List<Geofence> fences = ((GeofencingRequest) geofencing.get(1)).getGeofences();
        // Only 99 fences are registered, even though coupon 3 alone has 120 locations.
        assertEquals(99, fences.size());
        // Request ids have the form coupon/location, and the four nearest come first in order.
        // 3/100 is the nearest of the added shops because its latitude, 45.5, is the lowest of
        // them.
        String[] nearest = {"2/3", "1/1", "1/2", "3/100"};
        for (int i = 0; i < nearest.length; i++) {
            assertEquals(nearest[i], fences.get(i).getRequestId());
        }
    }

    /** Without the location permission the main screen still loads the coupons, and drops the old fences. */
    @Test
    public void mainScreenWithoutLocationPermissionStillLoadsTheCoupons() throws Exception {
        Web.handInLocation(context, new Location("test"));
        List<Object> geofencing = Web.geofencing(context);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Only the removal is recorded, since no fences are added without the permission.
        Wait.until(() -> geofencing.size() == 1);
        assertEquals("removed", geofencing.get(0));
    }

    /** Before Android 10 fine location is asked for too; before 12 the fences' broadcast stays mutable. */
    @Test
    public void olderAndroidAsksForFineLocationAndLeavesTheFenceIntentMutable() {
        // The real SDK level is saved so that the finally block can restore it for later tests.
        int sdk = Build.VERSION.SDK_INT;
        GeofenceManager manager = GeofenceManager.getInstance(context);
        // Level 28 is below Android 10, which is level 29, and below Android 12, which is level
        // 31.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            AppCompatActivity host = Web.host(CouponsFragment.newInstance(context.getString(R.string.service_host) + "/api/v4/web/coupons.html"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(Arrays.asList(shadowOf(host).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
            // The manager's cached pendingIntent is cleared so that getPendingIntent builds a new
            // one under the faked level.
            ReflectionHelpers.setField(manager, "pendingIntent", null);
            // With FLAG_IMMUTABLE unset, the fences' broadcast intent stays mutable.
            assertEquals(0, shadowOf(manager.getPendingIntent(context)).getFlags() & PendingIntent.FLAG_IMMUTABLE);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            // It is cleared again so that the intent built under level 28 does not carry over into
            // later tests.
            ReflectionHelpers.setField(manager, "pendingIntent", null);
        }
    }

    /** The broadcast the location service sends when the device enters these fences. */
    private Intent entered(String... ids) {
        // Each fence is written to a Parcel and marshalled to bytes, and the list of byte arrays
        // goes into the extra that carries the entered fences.
        ArrayList<byte[]> list = new ArrayList<>();
        for (String id : ids) {
            Parcel parcel = Parcel.obtain();
            ((Parcelable) GeofenceManager.getInstance(context).buildGeofence(id, 44.8, 11.6)).writeToParcel(parcel, 0);
            list.add(parcel.marshall());
            parcel.recycle();
        }
        // The intent is addressed explicitly to GeofenceBroadcastReceiver and carries an enter
        // transition.
        return new Intent(context, GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
    }

    @Test
    public void enteringAFenceNotifiesItsCouponOncePerTwoWeeks() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Notification ids follow the coupon part of each fence id, so 1/2 gives notification 1
        // and 2/3 gives notification 2.
        context.sendBroadcast(entered("1/2", "2/3")); // two new fences at once
        Wait.until(() -> shadowOf(manager).getNotification(1) != null && shadowOf(manager).getNotification(2) != null);
        // The last of the saved intents is the screen that opens: a web view of coupon 1 for
        // location 2.
        Intent[] opens = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntents();
        assertEquals(WebViewActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        assertTrue(opens[opens.length - 1].getStringExtra("URL").matches(".*/api/v4/web/coupons/1\\.html\\?app_key=.*&location_id=2"));

        // 1/2 was seen just now; 2/3 fifteen days ago, so it is pruned and notified again
        manager.cancelAll();
        // The stored time is in seconds, so now minus 15 × 86,400 = 1,296,000 s puts it beyond the
        // two-week window.
        context.getSharedPreferences("geofences", 0).edit().putLong("2/3", System.currentTimeMillis() / 1000 - 15 * 86400).commit();
        context.sendBroadcast(entered("1/2", "2/3"));
        Wait.until(() -> shadowOf(manager).getNotification(2) != null);
        // 1/2 was seen moments ago, so coupon 1 gets no new notification.
        assertNull(shadowOf(manager).getNotification(1));
        // After its new notification, 2/3 is recorded as registered again.
        assertFalse(GeofenceManager.isNotRegistered(context, "2/3"));

        // every fence already known: nothing to look up, and the broadcast still ends
        boolean[] ended = new boolean[1];
        // The final receiver of an ordered broadcast runs only after the geofence receiver has let
        // the broadcast finish.
        context.sendOrderedBroadcast(entered("1/2", "2/3"), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ended[0] = true;
            }
        }, null, 0, null, null);
        Wait.until(() -> ended[0]);
    }
}
