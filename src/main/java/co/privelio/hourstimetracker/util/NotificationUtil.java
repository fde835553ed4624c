/*
 * Builds and posts the app's notifications, all on one high-importance channel that each builder
 * method registers first, so that on API 26 and up every post targets a channel that exists.
 * showNotificationWidget posts an ongoing notification drawn from caller-supplied RemoteViews
 * under a fixed id, so repeated calls replace the same entry, and clearNotificationWidget cancels
 * that id. getHeadlessNotification only returns a notification for the caller to post.
 * showLaunchAppNotification posts one that opens MainActivity when tapped.
 */
package co.privelio.hourstimetracker.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import co.privelio.hourstimetracker.MainActivity;
import co.privelio.hourstimetracker.R;

public class NotificationUtil {
    public static final long REMINDER_DEFAULT_DELAY = 86400000; // 1 day
    public static final int HEADLESS_NOTIFICATION_ID = 1600;
    public static final int LAUNCH_APP_NOTIFICATION_ID = 1601;
    public static final int PUNCHIN_REMINDER_NOTIFICATION_ID = 1898;
    public static final int NIGHTLY_ORGANIZE_REMINDER_NOTIFICATION_ID = 1899;
    public static final int TIMER_WIDGET_NOTIFICATION_ID = 1900;

    public static final String NOTIFICATION_BUNDLE_KEY = "the-notif-obj";
    public static final String NOTIFICATION_ID_KEY = "the-notif-id";


    public static final String NOTIFICATION_CHANNEL_ID = "tsq-chan-reminders";
    public static final String NOTIFICATION_WIDGET_CHANNEL_ID = "timer-widget";

    /**
     * Callers invoke this before every post; creating a channel whose id already exists only
     * updates its name and description, so repeated calls add no duplicate channels.
     */
    public static void createNotificationWidgetChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Notification Widget";
            String description = "Running Timer Widget";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_WIDGET_CHANNEL_ID, name, importance);
            // A null sound makes the channel silent, so notifications on it play no sound even at
            // high importance.
            channel.setSound(null, null);

            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // If the service lookup returns null, the channel is simply not registered.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public static void clearNotificationWidget(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the timer notification is removed; notifications posted under other ids stay.
        notificationManager.cancel(TIMER_WIDGET_NOTIFICATION_ID);
    }

    /**
     * The timer notification is reposted after every timer action. setOnlyAlertOnce turns reposts
     * under the same id into silent updates, and setOngoing keeps the user from swiping it away
     * while a timer runs.
     */
    public static void showNotificationWidget(Context context, RemoteViews remoteViews) {
        createNotificationWidgetChannel(context);
        Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_WIDGET_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContent(remoteViews)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(TIMER_WIDGET_NOTIFICATION_ID, notification);
    }

    /**
     * The notification is built but not posted, so the caller chooses its id. setAutoCancel lets a
     * tap dismiss it.
     */
    public static Notification getHeadlessNotification(Context context) {
        createNotificationWidgetChannel(context);
        return new NotificationCompat.Builder(context, NOTIFICATION_WIDGET_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.rn_communication_notification_message))
                .setAutoCancel(true)
                .build();
    }

    public static void showLaunchAppNotification(Context context) {
        createNotificationWidgetChannel(context);

        Intent intent = new Intent(context, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already on top of the stack instead of opening a second
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent is kept
        // and its extras are replaced.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_WIDGET_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.details_error))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build();

        // On API 26 and up the channel's settings decide sound and vibration, so these default
        // flags only take effect below that level.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(LAUNCH_APP_NOTIFICATION_ID, notification);

    }
}
