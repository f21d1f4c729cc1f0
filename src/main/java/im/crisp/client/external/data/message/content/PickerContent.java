package im.crisp.client.external.data.message.content;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public final class PickerContent extends Content {

    @SerializedName("id")
    private final String id;

    @SerializedName("text")
    private final String text;

    @SerializedName("choices")
    private final List<Choice> choices;

    @SerializedName("required")
    private final boolean required;


    private PickerContent(Builder builder) {
        this.id = builder.id;
        this.text = builder.text;
        // The choices list is kept by reference, not copied, so later changes by the caller show
        // up here.
        this.choices = builder.choices;
        // Stays false unless the builder's setRequired was called.
        this.required = builder.required;
    }

    /**
     * @return A list of available choices with their own labels and values for the picker field.
     */
    public List<Choice> getChoices() {
        return choices;
    }

    /**
     * @return The identifier of the picker field.
     */
    public String getId() {
        return id;
    }

    /**
     * @return The text that should be displayed for the picker field.
     */
    public String getText() {
        return text;
    }

    public boolean isRequired() {
        return required;
    }

    public static final class Builder {

        private final String id;

        private final String text;

        private final List<Choice> choices;

        private boolean required;


        /**
         * Initialize a new {@link PickerContent} builder with given:
         *
         * @param id      The identifier of the picker field.
         * @param text    The text that should be displayed for the picker field.
         * @param choices A list of available choices with their own labels and values for the picker field.
         */
        public Builder(String id, String text, List<Choice> choices) {
            this.id = id;
            this.text = text;
            this.choices = choices;
        }

        /**
         * <p> Mandatory to be answered by the client.
         * <p> Default: {@code false}
         *
         * @param required Whether or not the client can validate this form without answering the field.
         */
        public Builder setRequired(boolean required) {
            this.required = required;
            return this;
        }

        /**
         * Gets a new {@link PickerContent} instance with the current builder config.
         *
         * @return A {@link PickerContent} instance ready to be sent.
         */
        public PickerContent build() {
            return new PickerContent(this);
        }
    }

    public static final class Choice {

        @SerializedName("value")
        private final String value;

        @SerializedName("label")
        private final String label;

        /**
         * Set only from the builder. It stays false unless setSelected(true) was called.
         */
        @SerializedName("selected")
        private boolean selected;

        @SerializedName("icon")
        private final String icon;

        @SerializedName("action")
        private final Action action;


        /**
         * Choice can only be created through its Builder. value and label are fixed at builder
         * creation, while icon and action stay null unless set.
         */
        private Choice(Builder builder) {
            this.value = builder.value;
            this.label = builder.label;
            this.selected = builder.selected;
            this.icon = builder.icon;
            this.action = builder.action;
        }

        public Action getAction() {
            return action;
        }

        public String getIcon() {
            // An empty icon string is treated like a missing one and returned as null, so callers
            // only need a null check. The stored field itself is left unchanged.
            if (icon == null || icon.isEmpty()) {
                return null;
            }

            return icon;
        }

        /**
         * @return The option's label.
         */
        public String getLabel() {
            return label;
        }

        /**
         * @return The initial value of the option.
         */
        public String getValue() {
            return value;
        }

        /**
         * @return The option's is selected.
         */
        public boolean isSelected() {
            return selected;
        }

        public static final class Builder {

            private final String value;

            private final String label;

            private boolean selected;

            private String icon;

            private Action action;


            /**
             * Initialize a new {@link Builder} builder with given:
             *
             * @param value The value of the option.
             * @param label The option's label.
             */
            public Builder(String value, String label) {
                this.value = value;
                this.label = label;
            }

            /**
             * @param action Action to implement for the choice.
             */
            public Builder setAction(Action action) {
                // Returns the same builder for chaining. A later call replaces the earlier action.
                this.action = action;
                return this;
            }

            /**
             * @param icon URL of the icon to display for the choice.
             */
            public Builder setIcon(String icon) {
                this.icon = icon;
                return this;
            }

            /**
             * Pre selected value.
             *
             * @param selected The option's is selected.
             */
            public Builder setSelected(boolean selected) {
                this.selected = selected;
                return this;
            }

            /**
             * Gets a new {@link Choice} instance with current builder config.
             *
             * @return A new {@link Choice} instance with current builder config.
             */
            public Choice build() {
                // Each call creates a new Choice from the builder's current state. The same Action
                // instance can end up shared by several choices.
                return new Choice(this);
            }
        }

        public static final class Action {

            @SerializedName("type")
            private final Type type;

            @SerializedName("target")
            private final String target;


            /**
             * Type and target are stored as given. Nothing checks that target is a valid URL for
             * the chosen type.
             */
            public Action(Type type, String target) {
                this.type = type;
                this.target = target;
            }

            /**
             * URL to open when the action's button is clicked.
             *
             * @return URL to open when the action's button is clicked.
             */
            public String getTarget() {
                return target;
            }

            /**
             * @return Type of action (frame or link).
             */
            public Type getType() {
                return type;
            }

            public enum Type {

                @SerializedName("frame")
                FRAME,

                @SerializedName("link")
                LINK
            }
        }

    }
}
