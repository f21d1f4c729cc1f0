package im.crisp.client.external;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.internal.storage.Storage;
import im.crisp.client.internal.session.SessionManager;
import im.crisp.client.internal.session.SocketClient;
import im.crisp.client.internal.events.InboundEvent;
import im.crisp.client.internal.commands.HelpdeskArticle;
import im.crisp.client.internal.commands.ResetRequest;
import im.crisp.client.internal.requests.JoinSessionRequest;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.utils.AttributeStoreUtils;
import im.crisp.client.internal.utils.Validator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is the main way of interacting with the Crisp SDK.
 * It is used to initialize the SDK and configure runtime variables.
 */
public final class Crisp {

    public static final String            TAG                 = "Crisp";

    public static final boolean  DEBUG_LOGGING = false;

    public static final boolean  STRICT_MODE = false;

    public static final boolean  TEST_MODE = false;

    @SuppressLint("StaticFieldLeak")
    private static Context                  appContext;

    private static boolean                  sessionLoaded;

    private static boolean                  chatOpened;
    private static boolean                  suspended;

    private static String pendingAvatarUrl;
    private static Company                  pendingCompany;
    private static String                   pendingEmail;
    private static String                   pendingNickname;
    private static String pendingPhone;
    private static final JsonObject         sessionAttributes = new JsonObject();
    private static final ArrayList<SessionEvent> pendingSessionEvents = new ArrayList<>();
    private static ArrayList<String>        pendingSegments = new ArrayList<>();
    private static boolean                  segmentsReplace;
    private static final ArrayList<Content> pendingContents = new ArrayList<>();

    private static final ArrayList<EventsCallback> callbacks = new ArrayList<>();

    private static boolean                  helpdeskPending;
    @Nullable
    private static HelpdeskArticle.Params pendingArticle;

    /**
     * Matches by equals rather than identity and returns the first match; callers hold the
     * callbacks lock.
     */
    private static int indexOfCallback(@NonNull EventsCallback cb) {
        int p = -1;
        for (EventsCallback item : callbacks) {
            ++p;
            if (cb.equals(item)) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Invokes {@link EventsCallback#onChatClosed()} on all registered callbacks.
     */
    private static void dispatchChatClosed() {
        Method method = null;
        try {
            method = EventsCallback.class.getMethod("onChatClosed");
        } catch (final NoSuchMethodException e) {
            Log.d(TAG, "EventsCallback.onChatClosed() method not found");
        }
        if (method != null)
            invokeCallbacks(method);
    }

    /**
     * Invokes {@link EventsCallback#onChatOpened()} on all registered callbacks.
     */
    private static void dispatchChatOpened() {
        Method method = null;
        try {
            method = EventsCallback.class.getMethod("onChatOpened");
        } catch (final NoSuchMethodException e) {
            Log.d(TAG, "EventsCallback.onChatOpened() method not found");
        }
        if (method != null)
            invokeCallbacks(method);
    }

    /**
     * Returns the stored application context.
     *
     * @return the application context, or {@code null} if none was set
     */
    @Nullable
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Configures the SDK with the given Website ID.
     *
     * @param context         the current application context
     * @param websiteID       the {@link String} representing the Website ID
     */
    public static void configure(@NonNull final Context context,
                                 @NonNull final String websiteID) {
        configureAccount(context, websiteID, null,  false);
    }

    /**
     * Configures the SDK with the given Website ID and Token ID.
     *
     * @param context         the current application context
     * @param websiteID       the {@link String} representing the Website ID
     * @param tokenID         the {@link String} representing the Token ID of the visitor
     */
    public static void configure(@NonNull final Context context,
                                 @NonNull final String websiteID,
                                 @Nullable final String tokenID) {
        configureAccount(context, websiteID, tokenID, true);
    }

    /**
     * Configures the SDK with the given Website ID.
     *
     * @param context         the current application context
     * @param websiteID       the {@link String} representing the Website ID
     * @param resetTokenID    whether the stored Token ID of the visitor is cleared
     */
    public static void configure(@NonNull final Context context,
                                 @NonNull final String websiteID,
                                 final boolean resetTokenID) {
        configureAccount(context, websiteID, null, resetTokenID);
    }

    private static void configureAccount(@NonNull final Context context,
                                         @NonNull final String websiteID,
                                         @Nullable final String tokenID,
                                         final boolean withToken) {
        // While suspended, configure does nothing at all; neither the website ID nor the token ID
        // is written.
        if (suspended) {
            return;
        }
        final Storage storage = Storage.getInstance(context.getApplicationContext());
        final String currentWebsiteID = storage.getWebsiteId();
        // A missing stored ID counts as a change, so the first configure always clears any queued
        // visitor state.
        final boolean websiteChanged = currentWebsiteID == null || !currentWebsiteID.equals(websiteID);
        // The new ID is stored before the state is cleared; the stored token is only replaced when
        // the caller used the token overload.
        storage.setWebsiteId(websiteID);
        if (withToken) {
            storage.setTokenId(tokenID);
        }
        if (websiteChanged) {
            clearState();
        }
    }

    /**
     * Opens a Helpdesk article once the chat is opened and the settings are available.
     *
     * @param context   the {@link Context} representing the Android Context
     * @param websiteId the {@link String} representing the Website ID
     * @param locale    the {@link String} representing the Helpdesk locale
     */
    public static void openHelpdeskArticle(@NonNull Context context,
                                           @NonNull String websiteId,
                                           @NonNull String locale) {
        openHelpdeskArticle(context, websiteId, locale, null, null);
    }

    /**
     * Opens a Helpdesk article once the chat is opened and the settings are available.
     *
     * @param context   the {@link Context} representing the Android Context
     * @param websiteId the {@link String} representing the Website ID
     * @param locale    the {@link String} representing the Helpdesk locale
     * @param searchQuery the search query that have led to the article being searched
     */
    public static void openHelpdeskArticle(@NonNull final Context context,
                                           @NonNull final String websiteId,
                                           @NonNull final String locale,
                                           @Nullable final String searchQuery) {
        openHelpdeskArticle(context, websiteId, locale, searchQuery, null);
    }

    /**
     * Opens a Helpdesk article once the chat is opened and the settings are available.
     *
     * @param context   the {@link Context} representing the Android Context
     * @param websiteId the {@link String} representing the Website ID
     * @param locale    the {@link String} representing the Helpdesk locale
     * @param searchQuery the search query that have led to the article being searched
     * @param searchResultId the ID of the search result item
     */
    public static void openHelpdeskArticle(@NonNull final Context context,
                                           @NonNull final String websiteId,
                                           @NonNull final String locale,
                                           @Nullable final String searchQuery,
                                           @Nullable final String searchResultId) {
        // A new article request replaces any pending search; the article itself stays pending
        // until sendArticle sees the chat open.
        helpdeskPending = false;
        pendingArticle = new HelpdeskArticle.Params(websiteId, locale, searchQuery, searchResultId);
        openArticle(context, pendingArticle);
    }

    /**
     * Launches a Helpdesk search once the chat is opened and the settings are available.
     *
     * @param context the {@link Context} representing the Android Context
     */
    public static void searchHelpdesk(@NonNull final Context context) {
        final Storage storage = Storage.getInstance(context.getApplicationContext());
        final SettingsEvent settings = storage.getSettings();
        if (settings != null) {
            handleSettings(settings);
        } else {
            // Without settings, a search request replaces any pending article and waits for
            // onSettingsReceived or openChat.
            pendingArticle = null;
            helpdeskPending = true;
        }
    }

    private static void openArticle(@NonNull final Context context, @NonNull final HelpdeskArticle.Params article) {
        final Context app = context.getApplicationContext();
        final Storage storage = Storage.getInstance(app);
        final SettingsEvent settings = storage.getSettings();
        if (settings != null) {
            sendArticle(settings, article);
        }
    }

    private static void sendArticle(@NonNull final SettingsEvent settings,
                                    @NonNull final HelpdeskArticle.Params article) {
        // While the chat is closed the article stays pending; once it is open the article is
        // dropped even if Helpdesk is disabled.
        if (chatOpened) {
            if (settings.isHelpdeskEnabled()) {
                final SessionManager sessionManager = SessionManager.getInstance();
                sessionManager.openHelpdeskArticle(article);
            }
            pendingArticle = null;
        }
    }

    /**
     * Marks the chat as closed and notifies the callbacks.
     *
     * @param context the {@link Context} representing the Android Context
     */
    public static void closeChat(@NonNull final Context context) {
        chatOpened = false;
        im.crisp.client.internal.lifecycle.ChatLifecycle.onChatClosed();
        dispatchChatClosed();
    }

    private static void handleSettings(@NonNull final SettingsEvent settings) {
        // A search is consumed only when the chat is open; otherwise it stays pending and any
        // pending article is discarded.
        if (chatOpened) {
            if (settings.isHelpdeskEnabled()) {
                final SessionManager sessionManager = SessionManager.getInstance();
                sessionManager.searchHelpdesk();
            }
            helpdeskPending = false;
        } else {
            helpdeskPending = true;
            pendingArticle = null;
        }
    }

    /**
     * Stores the application context of the given context.
     *
     * @param context the Android {@link Context}
     */
    public static void setAppContext(@NonNull final Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * When a message is sent, manually notify the lifecycle callbacks.
     *
     * @param event the sent Message
     */
    public static void notifyMessageSent(@NonNull final Message event) {
        dispatchMessageSent(event);
    }

    private static void dispatchMessageSent(@NonNull final Message event) {
        Method method = null;
        try {
            method = EventsCallback.class.getMethod("onMessageSent", Message.class);
        } catch (final NoSuchMethodException e) {
            Log.d(TAG, "EventsCallback.onMessageSent(Message) method not found");
        }
        if (method != null)
            notifyCallbacks(method, event);
    }

    /**
     * Marks the chat as opened, notifies the callbacks and runs a pending Helpdesk request.
     *
     * @param context the {@link Context} representing the Android context
     */
    public static void openChat(@NonNull final Context context) {
        chatOpened = true;
        dispatchChatOpened();
        // A pending article takes precedence over a pending search, so only one of the two is run
        // per open.
        if (pendingArticle != null) {
            openArticle(context, pendingArticle);
        } else if (helpdeskPending) {
            searchHelpdesk(context);
        }
    }

    /**
     * This method sets the current chat session boolean attribute. Before the session is loaded,
     * the value is queued.
     *
     * @param name  the name of the attribute to set ({@link String})
     * @param value the value to assign to the attribute (can be {@code true} or {@code false})
     */
    public static void setSessionBool(@NonNull final String name, final boolean value) {
        if (sessionLoaded) {
            final SessionManager sessionManager = SessionManager.getInstance();
            sessionManager.setSessionBool(name, value);
        } else {
            sessionAttributes.add(name, new JsonPrimitive(value));
        }
    }

    /**
     * This method sets the current chat session numeric attribute. Before the session is loaded,
     * the value is queued.
     *
     * @param name  the name of the attribute to set ({@link String})
     * @param value the value to assign to the attribute (must be of the {@code int} primitive type)
     */
    public static void setSessionInt(@NonNull final String name, final int value) {
        if (sessionLoaded) {
            final SessionManager sessionManager = SessionManager.getInstance();
            sessionManager.setSessionInt(name, value);
        } else {
            sessionAttributes.add(name, new JsonPrimitive(value));
        }
    }

    /**
     * This method sets the current chat session string attribute. Before the session is loaded,
     * the value is queued.
     *
     * @param name  the name of the attribute to set ({@link String})
     * @param value the value to assign to the attribute ({@link String}) (pass {@code null} to
     *              set the value to {@code null})
     */
    public static void setSessionString(@NonNull final String name, @Nullable final String value) {
        if (sessionLoaded) {
            final SessionManager sessionManager = SessionManager.getInstance();
            sessionManager.setSessionString(name, value);
        } else {
            // A null string is queued as JsonNull, so the attribute is later explicitly set to
            // null rather than skipped.
            sessionAttributes.add(name, (value == null) ? JsonNull.INSTANCE : new JsonPrimitive(value));
        }
    }

    /**
     * Sends the push token to the loaded session; before that, the token stored by the
     * notification client reaches the server with the next join.
     *
     * @param token the push token
     */
    public static void sendPushToken(@NonNull final String token) {
        if (sessionLoaded) {
            SessionManager.getInstance().sendPushToken(token);
        }
    }

    /**
     * This method can be invoked by the library to indicate that a particular message was received.
     *
     * @param event the Message event
     */
    public static void notifyMessageReceived(@NonNull final Message event) {
        dispatchMessageReceived(event);
    }

    private static void dispatchMessageReceived(@NonNull final Message event) {
        Method method = null;
        try {
            method = EventsCallback.class.getMethod("onMessageReceived", Message.class);
        } catch (final NoSuchMethodException e) {
            Log.d(TAG, "EventsCallback.onMessageReceived(Message) method not found");
        }
        if (method != null)
            notifyCallbacks(method, event);
    }

    /**
     * This method is called when settings were received. A pending Helpdesk article or search
     * request is then run.
     *
     * @param event the SettingsEvent
     */
    public static void onSettingsReceived(@NonNull final SettingsEvent event) {
        // Settings arriving with nothing pending do nothing; the article check comes first,
        // matching openChat.
        if (pendingArticle != null) {
            sendArticle(event, pendingArticle);
        } else if (helpdeskPending) {
            handleSettings(event);
        }
    }

    /**
     * Forwards the given value to the session manager, only once the session is loaded.
     *
     * @param value the value to forward
     */
    public static void forwardToSession(final String value) {
        // Values sent before the session is loaded are discarded, not queued.
        if (sessionLoaded) {
            SessionManager.getInstance().forward(value);
        }
    }

    /**
     * Marks the session as loaded, notifies the callbacks and applies the values queued
     * before the session was loaded.
     *
     * @param sessionId the session ID
     */
    public static void loadSession(@NonNull final String sessionId) {
        // The flag is set before the pending values are replayed, because the setters called below
        // would otherwise queue them again instead of forwarding them to the session manager.
        sessionLoaded = true;
        dispatchSessionLoaded(sessionId);
        if (pendingAvatarUrl != null) {
            // Each pending user field is re-sent through its public setter, which clears the
            // pending value only when the manager accepts it; a refused value stays queued for the
            // next load.
            setUserAvatar(pendingAvatarUrl);
        }
        if (pendingCompany != null) {
            setUserCompany(pendingCompany);
        }
        if (pendingEmail != null) {
            setUserEmail(pendingEmail);
        }
        if (pendingNickname != null) {
            setUserNickname(pendingNickname);
        }
        if (pendingPhone != null) {
            setUserPhone(pendingPhone);
        }
        if (!AttributeStoreUtils.isEmpty(sessionAttributes)) {
            flushSessionAttributes();
        }
        if (!pendingSessionEvents.isEmpty()) {
            flushSessionEvents();
        }
        if (!pendingSegments.isEmpty()) {
            // Passing pendingSegments back in while the session is loaded makes setSessionSegments
            // clear this same list only if the manager accepts it, so a rejected set stays queued
            // together with its replace flag.
            setSessionSegments(pendingSegments, segmentsReplace);
        }
        if (!pendingContents.isEmpty()) {
            flushContents();
        }
    }

    /**
     * Clears the queued state and the stored session. Unless {@code isChatSessionReset} is set,
     * a stored session is first joined again over the socket.
     */
    public static void resetSession(@NonNull final Context context, final boolean isChatSessionReset) {
        // The queued values are dropped first, so nothing set before the reset is replayed into
        // the next session.
        clearState();
        final Storage storage = Storage.getInstance(context.getApplicationContext());
        final String sessionKey = storage.getSessionKey();
        final SessionJoinedEvent sessionJoinedEvent = storage.getSessionJoinedEvent();
        // Without a stored key or joined event there is nothing to rejoin, so the stored session
        // is cleared at once.
        if (isChatSessionReset || sessionKey == null || sessionJoinedEvent == null) {
            storage.clearSession();
            return;
        }
        SocketClient.connect(new SocketClient.ConnectListener() {
            @Override
            public void onConnected(final @NonNull SocketClient client) {
                final SocketClient.SocketListener socketListener = new SocketClient.SocketListener() {
                    @Override
                    public void onOpen() {

                    }

                    @Override
                    public void onEvent(final InboundEvent event) {
                        // The join request reads the key from storage again, and storage is
                        // cleared right after it is sent.
                        if ("session:joined".equals(event.getType())) {
                            client.send(new JoinSessionRequest(storage.getSessionKey()));
                            finish();
                        }
                    }

                    @Override
                    public void onError(final @NonNull Throwable error) {
                        finish();
                    }

                    // Every path out of the socket (joined, error or close) clears the stored
                    // session and detaches this listener, so it fires at most once per outcome.
                    private void finish() {
                        storage.clearSession();
                        client.removeListener(this);
                    }

                    @Override
                    public void onClose() {
                        finish();
                    }
                };
                client.addListener(socketListener);
            }

            @Override
            public void onError(@NonNull final Throwable error) {
                // If the connection cannot be made, the stored session is still cleared, so a
                // reset never leaves the old session behind.
                storage.clearSession();
            }
        });
    }

    private static void dispatchSessionLoaded(@NonNull final String sessionId) {
        Method method = null;
        try {
            method = EventsCallback.class.getMethod("onSessionLoaded", String.class);
        } catch (final NoSuchMethodException e) {
            Log.d(TAG, "EventsCallback.onSessionLoaded(String) method not found");
        }
        if (method != null)
            notifyCallbacks(method, sessionId);
    }

    private static void invokeCallbacks(@NonNull final Method method) {
        notifyCallbacks(method, null);
    }

    /**
     * The loop holds the callbacks lock, so callbacks cannot be added or removed from another
     * thread while a dispatch is running. It runs over a copy, so a callback may add or remove
     * callbacks from its own handler.
     */
    private static void notifyCallbacks(@NonNull final Method method, @Nullable final Object object) {
        synchronized (callbacks) {
            for (final EventsCallback callback : new ArrayList<>(callbacks)) {
                try {
                    // A null argument selects the no-argument call, so a one-argument method must
                    // never be dispatched with a null value.
                    if (object != null) {
                        method.invoke(callback, object);
                    } else {
                        method.invoke(callback);
                    }
                } catch (final IllegalAccessException | InvocationTargetException e) {
                    String invocation = method.getName() + '(';
                    if (object != null) {
                        invocation += object.getClass().getSimpleName();
                    }
                    invocation += ')';
                    Log.w(TAG, "Failed to call EventsCallback." + invocation);
                }
            }
        }
    }

    /**
     * Register an instance of {@link EventsCallback} to get notified about the events.
     *
     * @param callback an instance of {@link EventsCallback} to notify the lifecycle changes
     */
    public static void addCallback(@NonNull final EventsCallback callback) {
        synchronized (callbacks) {
            // Duplicates by equals are ignored, so a callback is notified at most once per event.
            if (indexOfCallback(callback) == -1) {
                callbacks.add(callback);
            }
        }
    }

    /**
     * Clear the internal state of visitor.
     */
    private static void clearState() {
        pendingAvatarUrl = null;
        pendingCompany = null;
        pendingEmail = null;
        pendingNickname = null;
        pendingPhone = null;
        AttributeStoreUtils.clear(sessionAttributes);
        pendingSessionEvents.clear();
        pendingSegments.clear();
        segmentsReplace = false;
        pendingContents.clear();
        helpdeskPending = false;
        pendingArticle = null;
    }

    /**
     * Blocks configuration and Token ID changes until {@link #resume()} is called.
     */
    public static void suspend() {
        suspended = true;
    }

    /**
     * Lifts the suspension and marks the session as not loaded.
     */
    public static void resume() {
        // Resuming also marks the session as not loaded, so later setters queue their values until
        // the next loadSession.
        suspended = false;
        sessionLoaded = false;
    }

    private static void flushSessionEvents() {
        final SessionManager sessionManager = SessionManager.getInstance();
        // The queue is cleared right after pushSessionEvents whatever its result, so queued events
        // are never re-sent after a flush.
        sessionManager.pushSessionEvents(pendingSessionEvents);
        pendingSessionEvents.clear();
    }

    public static String getSessionIdentifier(final Context context) {
        // The identifier is only returned while the session is loaded, even if storage still holds
        // a joined event.
        if (!sessionLoaded) {
            return null;
        }
        final Storage storage = Storage.getInstance(context.getApplicationContext());
        final SessionJoinedEvent sessionEvent = storage.getSessionJoinedEvent();
        return sessionEvent != null ? sessionEvent.getSessionId() : null;
    }


    private static void flushSessionAttributes() {
        final SessionManager sessionManager = SessionManager.getInstance();
        // Attributes are cleared only when the manager accepts them, so a failed flush keeps them
        // for the next session load.
        if (sessionManager.setSessionAttributes(sessionAttributes)) {
            AttributeStoreUtils.clear(sessionAttributes);
        }
    }

    private static void flushContents() {
        final SessionManager sessionManager = SessionManager.getInstance();
        // Unlike attributes, contents are cleared right after the call without checking its
        // result.
        sessionManager.showMessages(pendingContents);
        pendingContents.clear();
    }

    /**
     * This method pushes a session event. Before the session is loaded, the event is queued.
     *
     * @param event the SessionEvent
     */
    public static void pushSessionEvent(@NonNull final SessionEvent event) {
        pushSessionEvents(new ArrayList<>(Collections.singleton(event)));
    }

    /**
     * This method pushes session events. Before the session is loaded, the events are queued.
     *
     * @param events the list of SessionEvents
     */
    public static void pushSessionEvents(@NonNull final List<SessionEvent> events) {
        if (!sessionLoaded) {
            // Events are appended in call order and kept until loadSession flushes them.
            pendingSessionEvents.addAll(events);
        } else {
            final SessionManager sessionManager = SessionManager.getInstance();
            sessionManager.pushSessionEvents(events);
        }
    }

    /**
     * Unregister an instance of {@link EventsCallback}.
     *
     * @param callback the instance of {@link EventsCallback} to remove
     */
    public static void removeCallback(@NonNull final EventsCallback callback) {
        synchronized (callbacks) {
            final int callbackPosition = indexOfCallback(callback);
            if (callbackPosition > -1) {
                callbacks.remove(callbackPosition);
            }
        }
    }

    /**
     * Reset the session and clear the message thread between the operator and the user.
     */
    public static void resetChatSession(final @NonNull Context context) {
        // A loaded session is reset on the server; otherwise the local stored session is rejoined
        // or cleared instead.
        if (sessionLoaded) {
            final SessionManager sessionManager = SessionManager.getInstance();
            sessionManager.send(new ResetRequest());
        } else {
            resetSession(context, false);
        }
    }

    /**
     * Sets the Token ID of the user, if a website is configured and the SDK is not suspended.
     *
     * @param context the Context of Android Activity or App creating this request
     * @param value   the Token ID
     */
    public static void setTokenID(@NonNull final Context context, @Nullable final String value) {
        final Storage storage = Storage.getInstance(context.getApplicationContext());
        // Without a configured website, or while suspended, the token is dropped silently.
        if (!suspended && storage.getWebsiteId() != null) {
            storage.setTokenId(value);
        }
    }

    /**
     * This property sets the URL pointing to the avatar of the user.
     *
     * @param value the avatar URL
     * @return false if the URL is invalid
     */
    public static boolean setUserAvatar(@Nullable String value) {
        final URL url = Validator.parseUrl(value);
        if (url == null) {
            return false;
        }
        if (sessionLoaded) {
            final SessionManager sessionManager = SessionManager.getInstance();
            if (!sessionManager.setUserAvatar(url)) {
                // When the manager refuses the avatar, the method still returns true and leaves
                // any previously queued URL untouched; true only means the URL was parsed
                // successfully.
                return true;
            }
            // Clearing value here makes the assignment below drop the queued URL once the manager
            // has accepted it, so a later session load does not send it a second time.
            value = null;
        }
        // Before the session is loaded this queues the parsed URL string; a later call overwrites
        // it, so only the last valid URL is kept.
        pendingAvatarUrl = value;
        return true;
    }

    /**
     * This property sets the current Company affiliated to the user.
     *
     * @param value the Company
     */
    public static void setUserCompany(@Nullable Company value) {
        if (!sessionLoaded) {
            pendingCompany = value;
            return;
        }
        final SessionManager sessionManager = SessionManager.getInstance();
        if (sessionManager.setUserCompany(value)) {
            pendingCompany = null;
        }
    }

    /**
     * This property sets the E-Mail of the User.
     *
     * @param value the e-mail address
     * @return false if the e-mail address is invalid
     */
    public static boolean setUserEmail(@Nullable String value) {
        if (!Validator.isValidEmail(value)) {
            return false;
        }
        if (sessionLoaded) {
            final SessionManager sessionManager = SessionManager.getInstance();
            // As with the avatar, a refused email keeps any earlier queued value, and the return
            // value reports validity only, not delivery.
            if (!sessionManager.setUserEmail(value)) {
                return true;
            }
            value = null;
        }
        pendingEmail = value;
        return true;
    }

    /**
     * This property sets the nickname of the user.
     *
     * @param value the nickname
     */
    public static void setUserNickname(@Nullable String value) {
        if (!sessionLoaded) {
            pendingNickname = value;
            return;
        }
        final SessionManager sessionManager = SessionManager.getInstance();
        if (sessionManager.setUserNickname(value)) {
            pendingNickname = null;
        }
    }

    /**
     * This property sets the phone of the user.
     *
     * @param value the phone number
     * @return false if the phone number is invalid
     */
    public static boolean setUserPhone(@Nullable String value) {
        if (!Validator.isValidPhone(value)) {
            return false;
        }
        if (sessionLoaded) {
            final SessionManager sessionManager = SessionManager.getInstance();
            // A refused phone number keeps any earlier queued value; the true result only confirms
            // that the validator accepted it.
            if (!sessionManager.setUserPhone(value)) {
                return true;
            }
            value = null;
        }
        pendingPhone = value;
        return true;
    }

    /**
     * This method adds a session segment to the current ones.
     *
     * @param segment the name of the segment to set ({@link String})
     */
    public static void setSessionSegment(@NonNull final String segment) {
        setSessionSegment(segment, false);
    }

    /**
     * In the case that these segments are set before session is loaded,
     * they are added to a stack till the session is loaded.
     *
     * @param segment the name of the segment to set ({@link String})
     * @param overwrite whether to set segment (true) or append it to the stack (false).
     */
    public static void setSessionSegment(@NonNull final String segment, final boolean overwrite) {
        setSessionSegments(new ArrayList<>(Collections.singleton(segment)), overwrite);
    }

    /**
     * This method adds the given session segments to the current ones.
     *
     * @param segments the list of segments to add (can be empty)
     */
    public static void setSessionSegments(@NonNull final List<String> segments) {
        setSessionSegments(segments, false);
    }

    /**
     * In the case that these segments are set before session is loaded,
     * they are added to a stack till the session is loaded.
     *
     * @param segments the array of segments to set overriding the old ones (can be empty array)
     * @param overwrite whether to set segments (true) or append them to the stack (false).
     */
    public static void setSessionSegments(@NonNull final List<String> segments, final boolean overwrite) {
        if (sessionLoaded) {
            final SessionManager sessionManager = SessionManager.getInstance();
            // The queue and the flag are reset only on success; a failed call leaves the earlier
            // queued segments to be sent with the next session load.
            if (sessionManager.setSessionSegments(segments, overwrite)) {
                pendingSegments.clear();
                segmentsReplace = false;
            }
        } else {
            if (overwrite) {
                // Overwriting replaces the queue with a copy, so a later append cannot change the
                // caller's list, and it discards segments appended earlier.
                pendingSegments = new ArrayList<>(segments);
                // The replace flag stays true after further appends, so those appends are later
                // sent together as one overwrite of the session's segments.
                segmentsReplace = true;
            } else {
                pendingSegments.addAll(segments);
            }
        }
    }

    /**
     * Shows the given content as a message in the chatbox. Before the session is loaded,
     * the content is queued.
     *
     * @param content the Content to be shown
     */
    public static void showMessage(@NonNull final Content content) {
        // Contents are queued in call order and shown together once the session is loaded.
        if (!sessionLoaded) {
            pendingContents.add(content);
            return;
        }
        final SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.showMessages(Collections.singletonList(content));
    }

}
