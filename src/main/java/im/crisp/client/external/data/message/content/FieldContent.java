package im.crisp.client.external.data.message.content;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public final class FieldContent extends Content {

    @SerializedName("id")
    private final String id;

    @SerializedName("text")
    private final String text;

    @SerializedName("explain")
    private final String explain;

    /**
     * This is the only mutable field. It starts as the builder's default (null if setValue was
     * never called) and can be replaced later through setValue.
     */
    @SerializedName("value")
    private String value;

    @SerializedName("required")
    private final boolean required;

    /**
     * If the builder setters were never called, required is false and value is null.
     */
    private FieldContent(Builder builder) {
        this.id = builder.id;
        this.text = builder.text;
        this.explain = builder.explain;
        this.value = builder.value;
        this.required = builder.required;
    }

    /**
     * @return The text that should be entered into the input field.
     */
    public String getExplain() {
        return explain;
    }

    /**
     * @return The identifier of the field.
     */
    public String getId() {
        return id;
    }

    /**
     * @return The text that should be displayed for the field.
     */
    public String getText() {
        return text;
    }

    /**
     * The content of the field.
     */
    public String getValue() {
        return value;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Changes this instance in place, so every holder of the same FieldContent sees the new value.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public static final class Builder {

        private final String id;

        private final String text;

        private final String explain;

        private String value;

        private boolean required;


        /**
         * Initialize a new {@link FieldContent} builder with given:
         *
         * @param id      The identifier of the field.
         * @param text    The text that should be displayed for the field.
         * @param explain The text that should be entered into the input field.
         */
        public Builder(String id, String text, String explain) {
            this.id = id;
            this.text = text;
            this.explain = explain;
        }

        /**
         * <p> Mandatory to be answered by the client.
         * <p> Default: {@code false}
         *
         * @param required Whether or not the client can validate this form without answering the field.
         */
        public Builder setRequired(boolean required) {
            // Defaults to false when not called. Returns the same builder for chaining.
            this.required = required;
            return this;
        }

        /**
         * @param value Default value of the input field.
         */
        public Builder setValue(String value) {
            this.value = value;
            return this;
        }

        /**
         * Gets a new {@link FieldContent} instance with the current builder config.
         *
         * @return A {@link FieldContent} instance ready to be sent.
         */
        public FieldContent build() {
            // The builder stays usable after build. Each call copies its current fields into a new
            // FieldContent.
            return new FieldContent(this);
        }
    }
}
