package im.crisp.client.external;

import im.crisp.client.external.data.message.Message;

/**
 * Implemented by the app and registered with {@link Crisp#addCallback(EventsCallback)} to get
 * notified about the chatbox events.
 */
public interface EventsCallback {

    void onChatOpened();

    void onChatClosed();

    void onMessageSent(Message message);

    void onMessageReceived(Message message);

    void onSessionLoaded(String sessionId);
}
