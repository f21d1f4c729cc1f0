/*
 * Stand-in for a notification channel helper of flutter_local_notifications, which no registry
 * here serves: makes the channel, and r, z and C each turn on one plain option of it.
 */
package com.dexterous.flutterlocalnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class a_2 {

    public static NotificationChannel f(String id, CharSequence name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void r(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void z(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void C(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }
}
