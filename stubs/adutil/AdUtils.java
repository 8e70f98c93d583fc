// Stand-in for Google Mobile Ads' internal utilities (not served here): pingUrl sends a GET to a
// tracking url off the main thread and ignores the answer.
package adutil;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

public final class AdUtils {

    public static void pingUrl(Context context, String userAgent, String url) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (userAgent != null && !userAgent.isEmpty()) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception e) {
                // a failed ping is dropped, as a tracking ping is
            }
        }).start();
    }
}
