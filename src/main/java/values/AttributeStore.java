package values;

import java.util.LinkedHashMap;

/**
 * Session attributes queued before the session is loaded; the last value of a name wins.
 */
public final class AttributeStore {

    public final LinkedHashMap<String, Object> entries = new LinkedHashMap<>();

    /**
     * @param value a {@link ValueWrapper}, or {@link NullValue#INSTANCE} for an explicit null
     */
    public void add(String name, Object value) {
        entries.put(name, value);
    }
}
