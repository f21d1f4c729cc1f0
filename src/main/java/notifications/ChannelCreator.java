/*
 * Registers a notification channel with the given NotificationManager through a direct
 * pass-through call.
 */
package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class ChannelCreator {

    public static void createNotificationChannel(NotificationManager notificationManager, NotificationChannel channel) {
        notificationManager.createNotificationChannel(channel);
    }
}
