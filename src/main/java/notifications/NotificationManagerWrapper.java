/*
 * Fetches the NotificationManager system service once in the constructor and forwards the enabled
 * check and notify to it. Because notify is keyed by tag and id, posting with a repeated pair
 * replaces the earlier notification.
 */
package notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerWrapper {

    public final NotificationManager notificationManager;

    public NotificationManagerWrapper(Context context) {
        notificationManager = context.getSystemService(NotificationManager.class);
    }

    public boolean areNotificationsEnabled() {
        return notificationManager.areNotificationsEnabled();
    }

    public void notify(String tag, int id, Notification notification) {
        notificationManager.notify(tag, id, notification);
    }
}
