package im.crisp.client.external;

import android.app.Activity;
import android.os.Bundle;

import im.crisp.client.internal.lifecycle.ChatLifecycle;
import im.crisp.client.internal.session.SessionManager;

/**
 * The chatbox screen: opening it opens the chat and connects the visitor's session.
 */
public final class ChatActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first: SocketClient.connect reports an error when there is no app context.
        Crisp.setAppContext(this);
        ChatLifecycle.register(this);
        Crisp.openChat(this);
        final SessionManager sessionManager = SessionManager.getInstance();
        // A live socket is reused; connect runs only when none is open or being held.
        if (!sessionManager.isConnected()) {
            sessionManager.connect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Still registered means the screen itself was closed, not the app's Crisp.closeChat.
        if (ChatLifecycle.isRegistered(this)) {
            Crisp.closeChat(this);
        }
    }
}
