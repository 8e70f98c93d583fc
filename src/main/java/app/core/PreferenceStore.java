/*
 * Provides static getters and setters for the "preferences" SharedPreferences file, each fetching
 * the file anew. Every getter supplies a default used until the key is written. Every setter
 * commits with apply, so the new value can be read back at once while the disk write finishes in
 * the background. Each key must always be written with the type its getter reads, or that getter
 * throws ClassCastException.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.vocediferrara.R;

public abstract class PreferenceStore {

    public static boolean isCouponsNotificationsEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Defaults to true, so coupon notifications stay on until the user turns them off.
        return prefs.getBoolean("coupons_notifications", true);
    }

    public static int getDataConnectionType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Returns 2 until a value is stored.
        return prefs.getInt("data_connection_type", 2);
    }

    public static boolean isLocationEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Defaults to true until setLocationEnabled stores false.
        return prefs.getBoolean("location_enabled", true);
    }

    public static int getMagazineExpiry(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // When unset, the default is read from R.integer.automatic_download_default on each call.
        return prefs.getInt("magazine_expiry", context.getResources().getInteger(R.integer.automatic_download_default));
    }

    public static int getReaderView(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Returns 0 until setReaderView stores a value.
        return prefs.getInt("reader_view", 0);
    }

    public static boolean isMigrationDone(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Defaults to false until setMigrationDone runs.
        return prefs.getBoolean("migration", false);
    }

    public static boolean isTutorialShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Defaults to false until setTutorialShown runs.
        return prefs.getBoolean("tutorial", false);
    }

    public static void setCouponsNotifications(Context context, boolean isCouponsNotificationsEnabled) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("coupons_notifications", isCouponsNotificationsEnabled).apply();
    }

    public static void setDataConnectionType(Context context, int dataConnection) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        prefs.edit().putInt("data_connection_type", dataConnection).apply();
    }

    public static void setLocationEnabled(Context context, boolean isLocationEnabled) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("location_enabled", isLocationEnabled).apply();
    }

    public static void setMagazineExpiry(Context context, int expiryTime) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        prefs.edit().putInt("magazine_expiry", expiryTime).apply();
    }

    public static void setMigrationDone(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Only ever writes true; no method here clears the flag.
        prefs.edit().putBoolean("migration", true).apply();
    }

    public static void setReaderView(Context context, int view) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Stores any int unchecked; getReaderView returns it as stored.
        prefs.edit().putInt("reader_view", view).apply();
    }

    public static void setTutorialShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Like the migration flag, this one-way flag is never reset by this class.
        prefs.edit().putBoolean("tutorial", true).apply();
    }
}
