/*
 * Passes through to NotificationManager.getActiveNotifications and returns the notifications the
 * system currently shows for this app.
 */
package notifications;

import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

public final class ActiveNotificationsHelper {

    public static StatusBarNotification[] getActiveNotifications(NotificationManager notificationManager) {
        return notificationManager.getActiveNotifications();
    }
}
