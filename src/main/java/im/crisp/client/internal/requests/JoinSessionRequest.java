/*
 * Builds the first request sent on a new socket, carrying whatever identifiers are stored. write
 * drops any null identifier, so a visitor with nothing stored sends an empty data object.
 */
package im.crisp.client.internal.requests;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.events.OutboundEvent;

/**
 * Joins the session of the key; without one, the session of the token ID, or a new one.
 */
public final class JoinSessionRequest extends OutboundEvent {

    @SerializedName("session_key")
    private final String sessionKey;

    @SerializedName("website_id")
    private final String websiteId;

    @SerializedName("token_id")
    private final String tokenId;

    @SerializedName("push_token")
    private final String pushToken;

    /**
     * Only session_key is sent. The website, token and push-token fields stay null and are
     * omitted.
     */
    public JoinSessionRequest(@Nullable final String sessionKey) {
        this(sessionKey, null, null, null);
    }

    public JoinSessionRequest(@Nullable final String sessionKey,
                              @Nullable final String websiteId,
                              @Nullable final String tokenId,
                              @Nullable final String pushToken) {
        super("session:join");
        this.sessionKey = sessionKey;
        this.websiteId = websiteId;
        this.tokenId = tokenId;
        this.pushToken = pushToken;
    }
}
