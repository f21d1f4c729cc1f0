/*
 * Serializes requests for the session socket. Each subclass passes its type to the constructor and
 * declares its payload as SerializedName fields. toJson wraps the result of write in the type and
 * data envelope. write recurses, so nested params, lists of events or contents, and maps of
 * session data all pass through the same rules.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * A request sent on the session socket: {@code {"type":…,"data":{…}}}, its data written through
 * the {@link SerializedName} fields of the request.
 */
public abstract class OutboundEvent {

    private final String type;

    protected OutboundEvent(@NonNull final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        // The request object itself is written as data. type carries no SerializedName, so it
        // appears only once, at the top level of the envelope.
        return new JSONObject().put("type", type).put("data", write(this));
    }

    /**
     * Writes a value as JSON: Gson's own trees as they are, lists, maps, enum constants and
     * objects through their {@link SerializedName} names. A null field is left out, while a null
     * in a map is written as an explicit null.
     */
    @NonNull
    public static Object write(@Nullable final Object value) throws JSONException {
        // Reached for null list items and null map values. A null field never gets here, because
        // the field loop below skips it.
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        // A Gson tree is printed and parsed again by org.json. A JsonNull therefore comes back as
        // JSONObject.NULL, so a null attribute is written as an explicit "key":null.
        if (value instanceof JsonElement) {
            return new JSONTokener(value.toString()).nextValue();
        }
        if (value instanceof Enum) {
            final Enum<?> constant = (Enum<?>) value;
            try {
                // Each enum constant is a public field of its declaring class, so getField finds
                // it and reads its annotation. For example, a constant annotated "blue" writes
                // "blue", and an unannotated FOO writes "FOO".
                final SerializedName key = constant.getDeclaringClass().getField(constant.name()).getAnnotation(SerializedName.class);
                return key != null ? key.value() : constant.name();
            } catch (final NoSuchFieldException e) {
                return constant.name();
            }
        }
        if (value instanceof Collection) {
            final JSONArray array = new JSONArray();
            for (final Object item : (Collection<?>) value) {
                array.put(write(item));
            }
            return array;
        }
        final JSONObject object = new JSONObject();
        if (value instanceof Map) {
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys pass through String.valueOf, so a null key becomes "null". If two keys
                // print the same, the later entry replaces the earlier one in the JSONObject.
                object.put(String.valueOf(entry.getKey()), write(entry.getValue()));
            }
            return object;
        }
        // Walks up through the superclasses so inherited annotated fields are written too. If a
        // subclass and its superclass use the same key, the superclass value is put last and wins.
        for (Class<?> type = value.getClass(); type != null; type = type.getSuperclass()) {
            for (final Field field : type.getDeclaredFields()) {
                final SerializedName key = field.getAnnotation(SerializedName.class);
                if (key == null) {
                    continue;
                }
                // Needed because the payload fields are private to their classes.
                field.setAccessible(true);
                try {
                    final Object fieldValue = field.get(value);
                    if (fieldValue != null) {
                        object.put(key.value(), write(fieldValue));
                    }
                } catch (final IllegalAccessException e) {
                    // An access failure is rethrown as JSONException, so callers handle one
                    // exception type for every serialization failure.
                    throw new JSONException(e.toString());
                }
            }
        }
        return object;
    }
}
