package im.crisp.client.external.data.message.content;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public final class CarouselContent extends Content {

    @SerializedName("text")
    private final String text;

    @SerializedName("targets")
    private final List<Target> targets;


    /**
     * Initialize {@link CarouselContent} with a given text and list of targets.
     *
     * @param text    The message's text.
     * @param targets A list of targets.
     */
    public CarouselContent(String text, List<Target> targets) {
        this.text = text;
        // The caller's list is kept by reference, so later changes to it show up in this content's
        // targets.
        this.targets = targets;
    }

    /**
     * @return A list of targets.
     */
    public List<Target> getTargets() {
        return targets;
    }

    /**
     * @return The message's text.
     */
    public String getText() {
        return text;
    }


    public static final class Target {

        @SerializedName("title")
        private final String title;

        @SerializedName("description")
        private final String description;

        @SerializedName("actions")
        private final List<Action> actions;

        @SerializedName("image")
        private final String image;


        /**
         * A Target can only be made through Builder. Title, description and actions are fixed when
         * the builder is created, while image stays null unless setImage is called.
         */
        private Target(Builder builder) {
            this.title = builder.title;
            this.description = builder.description;
            this.actions = builder.actions;
            this.image = builder.image;
        }

        /**
         * @return A list of actions to display below the description.
         */
        public List<Action> getActions() {
            return actions;
        }

        /**
         * @return The card's description.
         */
        public String getDescription() {
            return description;
        }

        /**
         * @return URL of the card's header image.
         */
        public String getImage() {
            return image;
        }

        public static final class Builder {

            private final String title;

            private final String description;

            private final List<Action> actions;

            private String image;


            /**
             * Initialize a new {@link Target} builder with given:
             *
             * @param title       The card's title.
             * @param description The card's description.
             * @param actions     A list of actions to display below the description.
             */
            public Builder(String title, String description, List<Action> actions) {
                this.title = title;
                this.description = description;
                // The actions list is stored by reference. Every Target built from this builder
                // shares that same list.
                this.actions = actions;
            }

            /**
             * @param image URL of the card's header image.
             */
            public Builder setImage(String image) {
                // Returns the same builder for chaining. Calling it again replaces the earlier
                // image.
                this.image = image;
                return this;
            }

            /**
             * Gets a new {@link Target} instance with the current builder config.
             *
             * @return Carousel card.
             */
            public Target build() {
                // Each call creates a new Target from the builder's current state, so one builder
                // can produce several cards.
                return new Target(this);
            }
        }

        /**
         * @return The card's title.
         */
        public String getTitle() {
            return title;
        }

        public static final class Action {

            @SerializedName("label")
            private final String label;

            @SerializedName("url")
            private final String url;

            /**
             * Label and url are stored as given, with no null or format checks.
             */
            public Action(String label, String url) {
                this.label = label;
                this.url = url;
            }

            /**
             * @return Text to display on the action's button.
             */
            public String getLabel() {
                return label;
            }

            /**
             * URL to open when the action's button is clicked.
             *
             * @return URL.
             */
            public String getUrl() {
                return url;
            }
        }
    }
}
