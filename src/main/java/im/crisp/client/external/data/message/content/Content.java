package im.crisp.client.external.data.message.content;

/**
 * The base of every message content; each is written through its {@code SerializedName} fields.
 */
public abstract class Content {
}
