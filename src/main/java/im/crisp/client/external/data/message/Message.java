package im.crisp.client.external.data.message;

import im.crisp.client.external.data.message.content.Content;

/**
 * A chat message, as handed to the {@code EventsCallback} methods.
 */
public final class Message {

    private final Content content;

    public Message(Content content) {
        this.content = content;
    }

    public Content getContent() {
        return content;
    }
}
