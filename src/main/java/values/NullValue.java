package values;

/**
 * The explicit null value of a session attribute.
 */
public final class NullValue {

    public static final NullValue INSTANCE = new NullValue();

    private NullValue() {
    }
}
