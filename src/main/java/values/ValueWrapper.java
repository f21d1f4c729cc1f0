package values;

/**
 * A non-null session attribute value.
 */
public final class ValueWrapper {

    public final Object value;

    public ValueWrapper(Boolean value) {
        this.value = value;
    }

    public ValueWrapper(Integer value) {
        this.value = value;
    }

    public ValueWrapper(String value) {
        this.value = value;
    }
}
