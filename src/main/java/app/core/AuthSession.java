/*
 * Manages the sign-in token and a device id kept in the "auth" preferences file, and appends both
 * with the app key to request URLs. getToken reads the stored token and, when there is none, moves
 * it once from a legacy preferences file and then clears that file. saveAuthToken and clearToken
 * write the token, and isLoggedIn reads the login flag that both the move and saveAuthToken set.
 * The device id is an MD5 hex of the Android ID, computed on first use and then cached.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.solreto.models.AuthToken;
import com.solreto.models.User;
import com.vocediferrara.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public abstract class AuthSession {

    public static String buildUrl(Context context, String url) {
        return buildUrlWithLocale(context, url, false);
    }

    /**
     * A null URL gives null. Otherwise app_key, token and device are appended after any existing
     * query, and locale comes last when asked for, so a URL with query x=1 and an English default
     * locale gains &app_key=...&token=...&device=...&locale=en in that order.
     */
    public static String buildUrlWithLocale(Context context, String url, boolean withLocale) {
        if (url == null) {
            return null;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon().appendQueryParameter("app_key", context.getString(R.string.app_key)).appendQueryParameter("token", getToken(context)).appendQueryParameter("device", getDeviceUuid(context));
        if (withLocale) {
            builder.appendQueryParameter("locale", Locale.getDefault().getLanguage());
        }
        return builder.build().toString();
    }

    private static String hashAndroidId(Context context) {
        return md5(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * The user is built from first_name, last_name and email even when those are absent; only an
     * empty or missing token makes the result null.
     */
    public static AuthToken parseAuthToken(String url) {
        Uri uri = Uri.parse(url);
        String token = uri.getQueryParameter("token");
        User user = new User(uri.getQueryParameter("first_name"), uri.getQueryParameter("last_name"), uri.getQueryParameter("email"));
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        return new AuthToken(token, user);
    }

    /**
     * The first call hashes the Android ID and stores it under device_uuid, so later calls return
     * the same value without hashing again.
     */
    private static String getDeviceUuid(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
        String deviceUuid = sharedPreferences.getString("device_uuid", null);
        if (deviceUuid != null) {
            return deviceUuid;
        }
        String hashedId = hashAndroidId(context);
        sharedPreferences.edit().putString("device_uuid", hashedId).apply();
        return hashedId;
    }

    public static String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // Migrate the token from the legacy preferences file
            SharedPreferences legacyPrefs = context.getSharedPreferences("Dolomiten • Zett", Context.MODE_PRIVATE);
            // The legacy file counts only when it holds at least one entry; with none, getToken
            // returns null and stores nothing.
            if (legacyPrefs != null && legacyPrefs.getAll().size() > 0) {
                SharedPreferences.Editor editor = prefs.edit();
                token = legacyPrefs.getString("authtoken", null);
                if (token != null) {
                    editor.putBoolean("login_status", true);
                } else {
                    // A legacy file without a token still gives a token derived from the device,
                    // but the user is marked as logged out.
                    token = hashAndroidId(context);
                    editor.putBoolean("login_status", false);
                }
                editor.putString("token", token).apply();
                // Clearing the legacy file lets this move run at most once, since the next call
                // finds either a token in "auth" or an empty legacy file.
                legacyPrefs.edit().clear().apply();
            }
        }
        return token;
    }

    public static boolean isLoggedIn(Context context) {
        return context.getSharedPreferences("auth", Context.MODE_PRIVATE).getBoolean("login_status", false);
    }

    private static String md5(String text) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(text.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 255 turns the signed byte into 0..255, so byte -1 gives "ff" and
                // byte 10 gives "a", which is padded to "0a"; the 16 digest bytes give 32 hex
                // characters.
                StringBuilder hex = new StringBuilder(Integer.toHexString(b & 255));
                while (hex.length() < 2) {
                    hex.insert(0, "0");
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void clearToken(Context context) {
        context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().remove("token").apply();
    }

    /**
     * The login flag is true only when the token carries a user; the token string replaces any
     * stored one.
     */
    public static void saveAuthToken(Context context, AuthToken authToken) {
        context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putString("token", authToken.getToken()).putBoolean("login_status", authToken.getUser() != null).apply();
    }
}
