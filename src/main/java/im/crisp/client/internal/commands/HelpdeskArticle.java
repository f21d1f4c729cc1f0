/*
 * Builds the request that opens a Helpdesk article. Its type is fixed as helpdesk:article:open,
 * and its one serialized field, article, nests a Params object. OutboundEvent.write turns Params
 * into a JSON object keyed by its SerializedName names.
 */
package im.crisp.client.internal.commands;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.events.OutboundEvent;

/**
 * Opens a Helpdesk article in the session.
 */
public final class HelpdeskArticle extends OutboundEvent {

    @SerializedName("article")
    private final Params params;

    /**
     * Params is only read when toJson walks the fields. A null params is therefore left out, and
     * data is written as an empty object.
     */
    public HelpdeskArticle(@NonNull final Params params) {
        super("helpdesk:article:open");
        this.params = params;
    }

    public static final class Params {

        @SerializedName("website_id")
        private final String websiteId;

        @SerializedName("locale")
        private final String locale;

        @SerializedName("search_query")
        private final String searchQuery;

        @SerializedName("search_result_id")
        private final String searchResultId;

        /**
         * The two nullable search fields are omitted from the written article when null, because
         * write skips null fields rather than writing them as null.
         */
        public Params(@NonNull final String websiteId,
                      @NonNull final String locale,
                      @Nullable final String searchQuery,
                      @Nullable final String searchResultId) {
            this.websiteId = websiteId;
            this.locale = locale;
            this.searchQuery = searchQuery;
            this.searchResultId = searchResultId;
        }
    }
}
