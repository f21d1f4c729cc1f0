/*
 * Holds the one shared connection state for the visitor's session and turns the SDK's setters into
 * socket requests. connect asks SocketClient to open a socket, and onConnected keeps the client
 * and subscribes to its events. A session:joined event is stored, marks the session joined and is
 * handed to Crisp.loadSession. A settings event is stored and forwarded. Each setter goes through
 * send, which refuses while the client or the join is missing. Errors and closes reset both, so
 * setters return false until the next connection joins.
 */
package im.crisp.client.internal.session;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.internal.commands.HelpdeskArticle;
import im.crisp.client.internal.events.InboundEvent;
import im.crisp.client.internal.events.OutboundEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.storage.Storage;

/**
 * The visitor's live session over the {@link SocketClient}. Each setter returns true when its
 * request went out on a joined session, false otherwise.
 */
public final class SessionManager implements SocketClient.ConnectListener, SocketClient.SocketListener {

    /**
     * Created lazily under the class lock in getInstance. client and joined are updated from the
     * SocketClient callbacks, which run on the main thread.
     */
    private static SessionManager instance;

    @Nullable
    private SocketClient client;

    /**
     * Set by session:joined and cleared on close or error. Between onConnected and the join
     * answer, a client exists but requests are still refused.
     */
    private boolean joined;

    @NonNull
    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * True from onConnected until an error or close, even while the join answer is still pending.
     * ChatActivity checks it before calling connect.
     */
    public boolean isConnected() {
        return client != null;
    }

    public void connect() {
        SocketClient.connect(this);
    }

    @Override
    public void onConnected(@NonNull final SocketClient client) {
        this.client = client;
        client.addListener(this);
    }

    @Override
    public void onOpen() {
    }

    @Override
    public void onEvent(final InboundEvent event) {
        // The app context comes from Crisp. ChatActivity sets it before anything connects.
        final Storage storage = Storage.getInstance(Crisp.getAppContext());
        if (event instanceof SessionJoinedEvent) {
            final SessionJoinedEvent joinedEvent = (SessionJoinedEvent) event;
            // Stored under the current website ID, so the next connect sends its session key and
            // rejoins this session.
            storage.setSessionJoinedEvent(joinedEvent);
            joined = true;
            Crisp.loadSession(joinedEvent.getSessionId());
        } else if (event instanceof SettingsEvent) {
            storage.setSettings((SettingsEvent) event);
            Crisp.onSettingsReceived((SettingsEvent) event);
        }
    }

    @Override
    public void onError(@NonNull final Throwable error) {
        // Connect failures and read failures both land here. Clearing through onClose makes
        // isConnected false, so the next ChatActivity opening connects again.
        Log.w(Crisp.TAG, "Session socket failed", error);
        onClose();
    }

    @Override
    public void onClose() {
        client = null;
        joined = false;
    }

    public boolean send(@NonNull final OutboundEvent request) {
        // Requests made before the join answer are dropped, not queued. The false return is the
        // caller's only sign of this.
        if (client == null || !joined) {
            return false;
        }
        client.send(request);
        return true;
    }

    private boolean send(@NonNull final String type, @Nullable final Object value) {
        return send(new Request(type, value));
    }

    public boolean setUserAvatar(@NonNull final URL url) {
        // Written as text because a URL has no SerializedName fields and would otherwise be
        // written as an empty object.
        return send("user:avatar:set", url.toString());
    }

    public boolean setUserCompany(@Nullable final Company company) {
        // A null company leaves value out, giving data {}. A company is written as
        // {"value":{"name":…}}.
        return send("user:company:set", company);
    }

    public boolean setUserEmail(@NonNull final String email) {
        return send("user:email:set", email);
    }

    public boolean setUserNickname(@Nullable final String nickname) {
        return send("user:nickname:set", nickname);
    }

    public boolean setUserPhone(@NonNull final String phone) {
        return send("user:phone:set", phone);
    }

    public boolean setSessionBool(@NonNull final String name, final boolean value) {
        // For example, setSessionBool("vip", true) sends data {"value":{"vip":true}}.
        return setSessionData(Collections.singletonMap(name, value));
    }

    public boolean setSessionInt(@NonNull final String name, final int value) {
        return setSessionData(Collections.singletonMap(name, value));
    }

    public boolean setSessionString(@NonNull final String name, @Nullable final String value) {
        // A null string stays in the map, and write turns null map values into explicit nulls,
        // giving {"value":{"name":null}}.
        return setSessionData(Collections.singletonMap(name, value));
    }

    /**
     * Sends the queued attributes at once, a {@code JsonNull} as an explicit null.
     */
    public boolean setSessionAttributes(@NonNull final JsonObject attributes) {
        // The Gson tree is written by reparsing, so the JsonNull entries become explicit nulls in
        // the request.
        return setSessionData(attributes);
    }

    private boolean setSessionData(@NonNull final Object data) {
        return send("session:data:set", data);
    }

    public boolean setSessionSegments(@NonNull final List<String> segments, final boolean overwrite) {
        // For example, segments ["a"] with overwrite true send
        // {"value":{"segments":["a"],"overwrite":true}}.
        final Map<String, Object> value = new LinkedHashMap<>();
        value.put("segments", segments);
        value.put("overwrite", overwrite);
        return send("session:segments:set", value);
    }

    public boolean pushSessionEvents(@NonNull final List<SessionEvent> events) {
        // Each SessionEvent is written through its name field, giving a list such as
        // [{"name":"signup"}].
        return send("session:events:push", events);
    }

    public boolean showMessages(@NonNull final List<Content> contents) {
        // Each content is written through the SerializedName fields of its own subclass.
        return send("message:show", contents);
    }

    public boolean openHelpdeskArticle(@NonNull final HelpdeskArticle.Params article) {
        // Sent as its own event, with the params under article, rather than wrapped in value.
        return send(new HelpdeskArticle(article));
    }

    public boolean searchHelpdesk() {
        // A null value is skipped, so this sends {"type":"helpdesk:search","data":{}}.
        return send("helpdesk:search", null);
    }

    public boolean forward(@Nullable final String value) {
        return send("session:forward", value);
    }

    public boolean sendPushToken(@NonNull final String token) {
        return send("push_token:set", token);
    }

    /**
     * A request of one value.
     */
    private static final class Request extends OutboundEvent {

        /**
         * This is the only annotated field, so data is {"value":…}, or {} when the value is null.
         */
        @SerializedName("value")
        private final Object value;

        Request(@NonNull final String type, @Nullable final Object value) {
            super(type);
            this.value = value;
        }
    }
}
