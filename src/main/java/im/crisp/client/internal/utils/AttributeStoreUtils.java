/*
 * Checks and empties a Gson JsonObject. clear removes the keys through the live key-set view, so
 * every holder of that object sees it emptied.
 */
package im.crisp.client.internal.utils;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

public final class AttributeStoreUtils {

    public static boolean isEmpty(@NonNull final JsonObject store) {
        return store.size() == 0;
    }

    public static void clear(@NonNull final JsonObject store) {
        store.keySet().clear();
    }
}
