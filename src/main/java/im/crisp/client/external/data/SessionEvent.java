package im.crisp.client.external.data;

import json.JsonKey;

/**
 * An event pushed to the session by {@code Crisp.pushSessionEvent(s)}.
 */
public final class SessionEvent {

    @JsonKey("name")
    private final String name;

    public SessionEvent(String name) {
        this.name = name;
    }
}
