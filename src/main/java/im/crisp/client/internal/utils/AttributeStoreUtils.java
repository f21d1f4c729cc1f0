package im.crisp.client.internal.utils;

import androidx.annotation.NonNull;

import values.AttributeStore;

public final class AttributeStoreUtils {

    public static boolean isEmpty(@NonNull final AttributeStore store) {
        return store.entries.isEmpty();
    }

    public static void clear(@NonNull final AttributeStore store) {
        store.entries.clear();
    }
}
