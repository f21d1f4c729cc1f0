package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import im.crisp.client.internal.events.InboundEvent;

/**
 * The server's answer to a join: the visitor's session and the key that joins it again.
 */
public final class SessionJoinedEvent extends InboundEvent {

    public static final String TYPE = "session:joined";

    public SessionJoinedEvent(@NonNull final JSONObject data) {
        super(TYPE, data);
    }

    public String getSessionId() {
        // Null when the server's answer has no session_id.
        return getData().optString("session_id", null);
    }

    public String getSessionKey() {
        // Kept by Storage and sent back in JoinSessionRequest to join the same session again.
        return getData().optString("session_key", null);
    }
}
