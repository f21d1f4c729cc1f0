/*
 * Keeps the SDK's identifiers and the last server events in the crisp_sdk preferences file. The
 * website, token and push-token IDs sit under fixed keys. The session:joined and settings data are
 * stored as JSON text under a prefix plus the current website ID, so changing the website ID
 * changes what those getters return. Writes use apply, which updates the in-memory values at once
 * and saves to disk in the background. Stored JSON that is missing or unreadable reads back as
 * null.
 */
package im.crisp.client.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

/**
 * What the SDK keeps across restarts, in one SharedPreferences file. The joined session and the
 * settings are kept per website; their getters answer for the current website.
 */
public final class Storage {

    private static final String PREFERENCES = "crisp_sdk";

    private static final String KEY_WEBSITE_ID = "website_id";

    private static final String KEY_TOKEN_ID = "token_id";

    private static final String KEY_PUSH_TOKEN = "push_token";

    /**
     * The prefix is joined with the website ID, for example "session_joined:abc". With no website
     * ID set, the key becomes "session_joined:null".
     */
    private static final String KEY_SESSION_JOINED = "session_joined:";

    private static final String KEY_SETTINGS = "settings:";

    private final SharedPreferences preferences;

    private Storage(@NonNull final Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Android keeps one SharedPreferences object per file, so every instance shares the same store.
     */
    @NonNull
    public static Storage getInstance(@NonNull final Context context) {
        return new Storage(context);
    }

    @Nullable
    public String getWebsiteId() {
        return preferences.getString(KEY_WEBSITE_ID, null);
    }

    public void setWebsiteId(@Nullable final String websiteId) {
        // On Android, putString with a null value removes the key, so passing null clears the
        // stored ID.
        preferences.edit().putString(KEY_WEBSITE_ID, websiteId).apply();
    }

    @Nullable
    public String getTokenId() {
        return preferences.getString(KEY_TOKEN_ID, null);
    }

    public void setTokenId(@Nullable final String tokenId) {
        preferences.edit().putString(KEY_TOKEN_ID, tokenId).apply();
    }

    @Nullable
    public String getPushToken() {
        return preferences.getString(KEY_PUSH_TOKEN, null);
    }

    public void setPushToken(@Nullable final String pushToken) {
        preferences.edit().putString(KEY_PUSH_TOKEN, pushToken).apply();
    }

    @Nullable
    public SessionJoinedEvent getSessionJoinedEvent() {
        // The website ID is read at each call, so the result follows the latest setWebsiteId.
        return getSessionJoinedEvent(getWebsiteId());
    }

    @Nullable
    public SessionJoinedEvent getSessionJoinedEvent(@Nullable final String websiteId) {
        final JSONObject data = read(KEY_SESSION_JOINED + websiteId);
        return data != null ? new SessionJoinedEvent(data) : null;
    }

    public void setSessionJoinedEvent(@NonNull final SessionJoinedEvent event) {
        // Only the data object is kept. The type is restored when getSessionJoinedEvent wraps the
        // data in a SessionJoinedEvent again.
        preferences.edit().putString(KEY_SESSION_JOINED + getWebsiteId(), event.getData().toString()).apply();
    }

    @Nullable
    public String getSessionKey() {
        // Null when the current website has no stored session. JoinSessionRequest then omits
        // session_key.
        final SessionJoinedEvent event = getSessionJoinedEvent();
        return event != null ? event.getSessionKey() : null;
    }

    @Nullable
    public SettingsEvent getSettings() {
        final JSONObject data = read(KEY_SETTINGS + getWebsiteId());
        return data != null ? new SettingsEvent(data) : null;
    }

    public void setSettings(@NonNull final SettingsEvent settings) {
        preferences.edit().putString(KEY_SETTINGS + getWebsiteId(), settings.getData().toString()).apply();
    }

    /**
     * Forgets the joined session of the current website.
     */
    public void clearSession() {
        // Only the joined session is removed. The settings and identifiers of the website stay.
        preferences.edit().remove(KEY_SESSION_JOINED + getWebsiteId()).apply();
    }

    @Nullable
    private JSONObject read(@NonNull final String key) {
        final String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (final JSONException e) {
            return null;
        }
    }
}
