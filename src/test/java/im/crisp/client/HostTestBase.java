/*
 * Runs chat SDK tests in Robolectric against a local session server, with a callback that records
 * what the SDK reports. Before each test, Crisp is resumed, the recorder is registered and a fresh
 * server is started; after it, these steps are undone in reverse and the test waits for the socket
 * to drop. Helpers open the chatbox, wait for a session load, then read the requests the server
 * stored on the latest session. Every wait goes through await, which pumps the main looper where
 * the socket's events land.
 */
package im.crisp.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.EventsCallback;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.internal.session.SessionManager;
import server.SessionServer;

/**
 * Robolectric as the Android host, the session server stand-in as the server, and an app's
 * callback that records what Crisp tells it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

    protected final Application context = RuntimeEnvironment.getApplication();

    protected final Recorder app = new Recorder();

    protected SessionServer server;

    /** The app's own launcher screen. */
    public static class LauncherActivity extends Activity {
    }

    @Before
    public void startHost() throws IOException {
        Crisp.resume();
        Crisp.addCallback(app);
        // The server's port comes from the socket address resource, and its settings report
        // Helpdesk as enabled.
        startServer(true);
    }

    @After
    public void stopHost() throws IOException {
        Crisp.removeCallback(app);
        Crisp.closeChat(context);
        server.close();
        // Waits until the SDK has seen the disconnect, so the next test starts with no live
        // connection.
        await(() -> !SessionManager.getInstance().isConnected());
    }

    protected void startServer(final boolean helpdeskEnabled) throws IOException {
        server = new SessionServer(context.getString(R.string.crisp_sdk_socket_address), helpdeskEnabled);
    }

    /** The host installs the app with its launcher screen, and the user grants notifications. */
    protected void installApp() {
        final ComponentName launcher = new ComponentName(context, LauncherActivity.class);
        // Registers LauncherActivity with a MAIN/LAUNCHER filter, so a launcher lookup for this
        // package resolves to it.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Opens the chatbox as the host does and waits for the session to load. */
    protected ActivityController<ChatActivity> openChat() {
        // The count is taken before opening, so a session loaded earlier can't satisfy the wait:
        // with 1 recorded, it waits for a 2nd.
        final int loads = app.sessions.size();
        final ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        await(() -> app.sessions.size() > loads);
        return chat;
    }

    protected String sessionId() {
        // Uses the most recently loaded session, and throws if none has loaded yet.
        return app.sessions.get(app.sessions.size() - 1);
    }

    /** Waits for the data of the first request of the type that the server stored on the session. */
    protected JSONObject awaitRequest(final String type) {
        await(() -> find(type) != null);
        // The request is looked up again because the supplier doesn't keep its result; this
        // returns the first match's data object, or null if it has none.
        return find(type);
    }

    /** Every request the server stored on the session, once a last one has gone through. */
    protected List<JSONObject> requests() {
        // Sends a marker through the connection; the server handles one connection's lines in
        // order, so once the marker is stored, every request sent before it is stored too.
        Crisp.forwardToSession("sync");
        awaitRequest("session:forward");
        return server.getRequests(sessionId());
    }

    private JSONObject find(final String type) {
        for (final JSONObject request : server.getRequests(sessionId())) {
            if (request.optString("type").equals(type)) {
                return request.optJSONObject("data");
            }
        }
        return null;
    }

    protected static boolean hasType(final List<JSONObject> requests, final String type) {
        return requests.stream().anyMatch(request -> request.optString("type").equals(type));
    }

    protected static JSONObject json(final String json) {
        try {
            return new JSONObject(json);
        } catch (final JSONException e) {
            // Turns the checked exception into an assertion failure, so a malformed literal fails
            // the test.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, where the socket's events arrive, until the condition holds. */
    protected static void await(final BooleanSupplier condition) {
        // Gives up after 10 seconds, and fail throws, which ends the loop.
        final long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out");
            }
            try {
                // The short sleep between polls gives the server's threads time to answer.
                Thread.sleep(10);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Copy-on-write lists let the test iterate while callbacks append from other threads.
     */
    protected static class Recorder implements EventsCallback {

        public final List<String> events = new CopyOnWriteArrayList<>();

        public final List<String> sessions = new CopyOnWriteArrayList<>();

        public final List<Message> messages = new CopyOnWriteArrayList<>();

        @Override
        public void onChatOpened() {
            events.add("opened");
        }

        @Override
        public void onChatClosed() {
            events.add("closed");
        }

        @Override
        public void onMessageSent(final Message message) {
            // Sent and received messages share one list, in the order the callbacks arrive.
            messages.add(message);
        }

        @Override
        public void onMessageReceived(final Message message) {
            messages.add(message);
        }

        @Override
        public void onSessionLoaded(final String sessionId) {
            sessions.add(sessionId);
        }
    }
}
