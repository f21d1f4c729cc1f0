package im.crisp.client.external.data;

import com.google.gson.annotations.SerializedName;

/**
 * An event pushed to the session by {@code Crisp.pushSessionEvent(s)}.
 */
public final class SessionEvent {

    /**
     * Written under "name"; a null name is left out of the event.
     */
    @SerializedName("name")
    private final String name;

    public SessionEvent(String name) {
        this.name = name;
    }
}
