/*
 * Builds and posts a push notification from a map of strings. The title falls back to app_name,
 * and item_id supplies the notification id. Optional parts are a tap intent with an optional
 * MainActivity back stack, a sound taken from R.raw, and an image loaded synchronously by Picasso
 * as both the large icon and the big picture. Posting uses channel "default", which is created on
 * API 26 and later if it is missing.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.TaskStackBuilder;

import com.solreto.ui.MainActivity;
import com.vocediferrara.R;

import java.util.Objects;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;

import com.squareup.picasso.Picasso;

public abstract class NotificationHelper {

    private static PendingIntent buildPendingIntent(Context context, int id, Intent intent, boolean backEnabled) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // With backEnabled, MainActivity sits beneath the target, so pressing Back from the target
        // returns to it.
        if (backEnabled) {
            Intent backIntent = MainActivity.createIntent(context);
            stackBuilder.addNextIntent(backIntent);
        }
        stackBuilder.addNextIntent(intent);
        // The two flags are distinct bits, so + gives the same value as |. CANCEL_CURRENT replaces
        // any earlier pending intent that used the same notification id.
        int flags = PendingIntent.FLAG_IMMUTABLE + PendingIntent.FLAG_CANCEL_CURRENT;
        return stackBuilder.getPendingIntent(id, flags);
    }

    /**
     * Falls back to R.raw.push when soundName is null or does not match an R.raw field. The
     * lookup error is printed, not thrown.
     */
    private static Uri getSoundUri(Context context, String soundName) {
        int resId = R.raw.push;
        if (soundName != null) {
            try {
                // getField looks up a public field by exact name. Example: "chime" with no
                // R.raw.chime throws NoSuchFieldException, and the default push sound stays.
                Field field = R.raw.class.getField(soundName);
                // For a static field the object argument to getInt is ignored.
                resId = field.getInt(field);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
    }

    private static void showNotification(Context context, int notificationId, Notification notification) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence channelName = context.getString(R.string.notifications_default);
                String channelId = "default";
                // The channel is created only once. Its light color and vibration apply only at
                // creation, because the system ignores later changes to an existing channel.
                NotificationChannel channel = manager.getNotificationChannel(channelId);
                if (channel == null) {
                    channel = NotificationChannelFactory.createChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setLightColor(context.getColor(R.color.primary));
                    channel.enableVibration(true);
                    manager.createNotificationChannel(channel);
                }
            }
            // Posting again with the same id replaces the notification shown under that id.
            manager.notify(notificationId, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showPushNotification(Context context, HashMap data, Intent intent, boolean backEnabled) {
        // A missing or empty title uses app_name. A key that is present but null throws
        // NullPointerException from requireNonNull.
        String title = data.containsKey("title")
            ? Objects.requireNonNull((String) data.get("title")).isEmpty()
                ? context.getString(R.string.app_name)
                : (String) data.get("title")
            : context.getString(R.string.app_name);

        // Example: "42" gives id 42, and text that is not a number throws NumberFormatException.
        // Without item_id every notification uses id 0 and replaces the previous one.
        int notificationId = data.containsKey("item_id")
            ? Integer.parseInt(Objects.requireNonNull((String) data.get("item_id")))
            : 0;

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, "default")
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText((CharSequence) data.get("message"))
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_DEFAULT)
                .setColor(androidx.core.content.ContextCompat.getColor(context, R.color.primary))
                .setDefaults(6);

        if (intent != null) {
            builder.setContentIntent(buildPendingIntent(context, notificationId, intent, backEnabled));
        }
        // A sound key with a null value also falls back to the default push sound.
        if (data.containsKey("sound")) {
            builder.setSound(getSoundUri(context, (String) data.get("sound")));
        }
        if (data.containsKey("image_url")) {
            try {
                // get() loads synchronously, so this method must run off the main thread.
                Bitmap bitmap = new Picasso.Builder(context).build()
                        .load((String) data.get("image_url"))
                        .get();
                builder.setLargeIcon(bitmap);
                androidx.core.app.NotificationCompat.BigPictureStyle style = new androidx.core.app.NotificationCompat.BigPictureStyle()
                        .setSummaryText((CharSequence) data.get("message"))
                        .bigPicture(bitmap);
                builder.setStyle(style);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Notification notification = builder.build();
        showNotification(context, notificationId, notification);
    }
}
