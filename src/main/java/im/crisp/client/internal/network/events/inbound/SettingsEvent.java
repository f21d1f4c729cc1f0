package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import im.crisp.client.internal.events.InboundEvent;

/**
 * The website's chatbox settings, sent by the server after a join.
 */
public final class SettingsEvent extends InboundEvent {

    public static final String TYPE = "settings";

    public SettingsEvent(@NonNull final JSONObject data) {
        super(TYPE, data);
    }

    public boolean isHelpdeskEnabled() {
        // False when helpdesk_enabled is missing from the settings.
        return getData().optBoolean("helpdesk_enabled");
    }
}
