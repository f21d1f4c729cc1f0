/*
 * Holds notification settings in public fields and in a template Notification, then build() copies
 * them into a platform Notification.Builder for the channel. The icon, timestamp, lights, sound
 * and defaults are read from the template. setLights and setSound write those template fields, and
 * setFlag edits the template's flag bits. After building, the template's flags are ORed onto the
 * result.
 */
package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

/**
 * Collects a notification's settings in its fields; {@link #build()} makes it on the channel.
 */
public final class NotificationBuilder {

    /**
     * 5 * 1024 gives a cap of 5120 characters, which limitLength applies.
     */
    private static final int MAX_LENGTH = 5 * 1024;

    public final Notification notification = new Notification();

    public CharSequence contentTitle;

    public CharSequence contentText;

    public boolean showWhen;

    public String category;

    public PendingIntent contentIntent;

    public int color;

    public int priority;

    public int visibility;

    private final Context context;

    private final String channelId;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /**
     * Null, or text of at most 5120 characters, is returned unchanged. Longer text is cut to its
     * first 5120 characters, so 6000 characters become 5120.
     */
    public static CharSequence limitLength(CharSequence text) {
        if (text != null && text.length() > MAX_LENGTH) {
            return text.subSequence(0, MAX_LENGTH);
        }
        return text;
    }

    public void setFlag(int flag, boolean on) {
        if (on) {
            notification.flags |= flag;
        } else {
            notification.flags &= ~flag;
        }
    }

    /**
     * FLAG_SHOW_LIGHTS is set only when both durations are non-zero. For example, (color, 500, 0)
     * stores all three values but clears the flag.
     */
    public void setLights(int argb, int onMs, int offMs) {
        notification.ledARGB = argb;
        notification.ledOnMS = onMs;
        notification.ledOffMS = offMs;
        setFlag(Notification.FLAG_SHOW_LIGHTS, onMs != 0 && offMs != 0);
    }

    public void setSound(Uri sound) {
        notification.sound = sound;
        notification.audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
    }

    @SuppressWarnings("deprecation")
    public Notification build() {
        final Notification built = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setWhen(notification.when)
                .setShowWhen(showWhen)
                .setCategory(category)
                .setContentIntent(contentIntent)
                .setColor(color)
                .setPriority(priority)
                .setVisibility(visibility)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setSound(notification.sound, notification.audioAttributes)
                .setDefaults(notification.defaults)
                .build();
        // The flags are ORed rather than assigned, so the bits the platform builder set itself are
        // kept alongside those chosen through setFlag.
        built.flags |= notification.flags;
        return built;
    }
}
