/*
 * Records an integer notification-channel version for each website, in a separate preferences file
 * whose keys are the website IDs themselves.
 */
package im.crisp.client.internal.store;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * The version of the notification channel created for each website.
 */
public final class ChannelStore {

    private static final String PREFERENCES = "crisp_sdk_channels";

    private final SharedPreferences preferences;

    private ChannelStore(@NonNull final Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @NonNull
    public static ChannelStore getInstance(@NonNull final Context context) {
        return new ChannelStore(context);
    }

    public int getChannelVersion(@NonNull final String websiteId) {
        // Returns 0 when no version has been recorded for that website.
        return preferences.getInt(websiteId, 0);
    }

    public void setChannelVersion(@NonNull final String websiteId, final int version) {
        preferences.edit().putInt(websiteId, version).apply();
    }
}
