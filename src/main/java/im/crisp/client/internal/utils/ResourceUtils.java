package im.crisp.client.internal.utils;

import android.content.Context;

import androidx.annotation.NonNull;

public final class ResourceUtils {

    /**
     * @return the id of the app's raw resource of that name, as text for an android.resource URI
     */
    @NonNull
    public static String getRawResourceId(@NonNull final Context context, @NonNull final String name) {
        // getIdentifier gives 0 when the app has no raw resource of that name, so this returns
        // "0".
        return String.valueOf(context.getResources().getIdentifier(name, "raw", context.getPackageName()));
    }
}
