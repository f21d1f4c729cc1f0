package im.crisp.client.internal.store;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.Storage;

/**
 * The sessions and push token, as the notification client reads them from {@link Storage}.
 */
public final class SessionStore {

    private final Storage storage;

    private SessionStore(@NonNull final Context context) {
        storage = Storage.getInstance(context);
    }

    @NonNull
    public static SessionStore getInstance(@NonNull final Context context) {
        return new SessionStore(context);
    }

    @Nullable
    public SessionJoinedEvent getJoinedSession(@Nullable final String websiteId) {
        // Any website, not only the current one; a null ID reads the "null"-suffixed key.
        return storage.getSessionJoinedEvent(websiteId);
    }

    @Nullable
    public String getCurrentWebsiteId() {
        return storage.getWebsiteId();
    }

    @Nullable
    public SessionJoinedEvent getCurrentSession() {
        return storage.getSessionJoinedEvent();
    }

    /**
     * @return true when the token differs from the stored one, which it then replaces
     */
    public boolean storePushToken(@Nullable final String token) {
        // Two nulls are equal, so clearing an absent token returns false and writes nothing.
        if (Objects.equals(token, storage.getPushToken())) {
            return false;
        }
        storage.setPushToken(token);
        return true;
    }
}
