/*
 * Turns one line read from the session socket into an event object. parse reads the type and data,
 * then builds a subclass for the two known types so listeners can tell them apart with instanceof.
 * Any other type becomes a plain InboundEvent. The subclasses read their own fields out of the
 * data object exposed by getData.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

/**
 * One line read from the session socket: {@code {"type":…,"data":{…}}}.
 */
public class InboundEvent {

    private final String type;

    private final JSONObject data;

    public InboundEvent(@NonNull final String type, @NonNull final JSONObject data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Reads a line, as the event class of its type when there is one.
     */
    @NonNull
    public static InboundEvent parse(@NonNull final String line) throws JSONException {
        // A line that is not a JSON object, or that has no string type, throws JSONException to
        // the caller. SocketClient.read then reports it to its listeners as a socket error.
        final JSONObject json = new JSONObject(line);
        final String type = json.getString("type");
        // A missing or non-object data becomes an empty object, so getData never returns null and
        // the subclass getters fall back to their defaults.
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            data = new JSONObject();
        }
        switch (type) {
            case SessionJoinedEvent.TYPE:
                return new SessionJoinedEvent(data);
            case SettingsEvent.TYPE:
                return new SettingsEvent(data);
            default:
                return new InboundEvent(type, data);
        }
    }

    public String getType() {
        return type;
    }

    public JSONObject getData() {
        return data;
    }
}
