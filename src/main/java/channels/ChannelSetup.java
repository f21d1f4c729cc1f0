package channels;

import android.app.NotificationChannel;

/**
 * The chat channel's own settings: a short vibration and a badge.
 */
public final class ChannelSetup {

    private static long[] vibrationPattern;

    /**
     * Call before configure, which otherwise hands the channel a null pattern; later calls keep
     * the first array.
     */
    public static void prepare() {
        if (vibrationPattern == null) {
            vibrationPattern = new long[]{0, 250, 250, 250};
        }
    }

    public static void configure(NotificationChannel channel) {
        channel.setVibrationPattern(vibrationPattern);
        channel.setShowBadge(true);
    }
}
