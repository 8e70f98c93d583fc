/*
 * Wraps the NotificationChannel constructor, which exists only from API 26; showNotification calls
 * it only behind an O check.
 */
package app.core;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
