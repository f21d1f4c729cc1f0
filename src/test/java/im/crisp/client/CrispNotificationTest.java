/*
 * Robolectric tests for the chat library's push notifications. setUp installs the host app,
 * creates the messaging service and configures the website "website". The tests then feed
 * RemoteMessages built by push() to the service and read the shadow NotificationManager. They
 * cover one replaced notification per website, the back stack behind a tap, pushes that must post
 * nothing, channel creation, token fetching and sending, and opening the chatbox from a tapped
 * intent.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.external.notification.CrispNotificationService;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.Storage;
import notifications.TaskStack;
import tasks.ResultTaskSource;

public class CrispNotificationTest extends HostTestBase {

    /**
     * This is the real system service; notifications is its Robolectric shadow, used to count and
     * read posted notifications and to toggle the enabled state.
     */
    private final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

    private final ShadowNotificationManager notifications = shadowOf(notificationManager);

    private CrispNotificationService service;

    @Before
    public void setUp() {
        // The app is installed before the service is created and the website configured, so each
        // test starts with the host app present and "website" configured.
        installApp();
        service = Robolectric.setupService(CrispNotificationService.class);
        Crisp.configure(context, "website");
    }

    /**
     * Builds a push with the fixed sender "crisp" and title "Ann". The website and session ids may
     * be null, which lets the filters be tested. The value 1234 is the sent time, asserted later
     * as the notification's when.
     */
    private RemoteMessage push(final String website, final String session, final String body) {
        final Map<String, String> data = new HashMap<>();
        data.put("sender", "crisp");
        data.put("title", "Ann");
        data.put("body", body);
        data.put("website_id", website);
        data.put("session_id", session);
        return new RemoteMessage(data, 1234L);
    }

    @Test
    public void aPushMessagePostsOneNotificationPerWebsite() throws Exception {
        openChat();
        service.onMessageReceived(push("website", sessionId(), "Hello"));
        service.onMessageReceived(push("website", sessionId(), "Still there?"));

        // Two pushes for the same website leave one notification, under tag "website" and id 0,
        // because the second replaces the first.
        assertEquals(1, notifications.size());
        final Notification notification = notifications.getNotification("website", 0);
        assertEquals("Ann", notification.extras.getString(Notification.EXTRA_TITLE));
        // The replacing text is prefixed by a bracketed ellipsis and a newline, so the second body
        // shows below that marker.
        assertEquals("[\u2026]\nStill there?", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("crisp_sdk_chat_website", notification.getChannelId());
        assertEquals(R.drawable.crisp_sdk_notification_icon, notification.getSmallIcon().getResId());
        assertEquals(context.getColor(R.color.crisp_sdk_blue_regular), notification.color);
        assertEquals("android.resource://im.crisp.client/" + R.raw.crisp_chat_message_receive, notification.sound.toString());
        assertEquals(1234L, notification.when);
        // The tap intent carries a back stack with the launcher screen at the bottom and the chat
        // screen on top. Only the top intent is checked for the website and session extras.
        final Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        final Intent top = stack[stack.length - 1];
        assertEquals(LauncherActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(ChatActivity.class.getName(), top.getComponent().getClassName());
        assertTrue(CrispNotificationClient.isCrispIntent(top));
        assertEquals("website", CrispNotificationClient.getWebsite(top));
        assertEquals(sessionId(), top.getStringExtra("session_id"));

        // A push for a second website, which has its own stored joined session, must leave the
        // first website's notification and its tap intent still pointing at "website".
        Crisp.configure(context, "other-website");
        Storage.getInstance(context).setSessionJoinedEvent(new SessionJoinedEvent(new JSONObject().put("session_id", "other-session")));
        service.onMessageReceived(push("other-website", "other-session", "Hi"));
        final Intent[] first = shadowOf(notifications.getNotification("website", 0).contentIntent).getSavedIntents();
        assertEquals("website", CrispNotificationClient.getWebsite(first[first.length - 1]));
    }

    @Test
    public void theCallersStackCarriesTheExtrasWithoutTheChatIntent() {
        openChat();
        final TaskStack stack = new TaskStack(context);
        stack.intents.add(new Intent(context, LauncherActivity.class));
        // When the caller passes its own TaskStack, that stack is sent as it is. Its single
        // launcher intent gains the push's extras, and no chat intent is appended, so one intent
        // is saved.
        CrispNotificationClient.handleNotification(context, push("website", sessionId(), "Hello"), stack, false);

        final Intent[] sent = shadowOf(notifications.getNotification("website", 0).contentIntent).getSavedIntents();
        assertEquals(1, sent.length);
        assertEquals(LauncherActivity.class.getName(), sent[0].getComponent().getClassName());
        assertTrue(CrispNotificationClient.isCrispIntent(sent[0]));
    }

    @Test
    public void nothingIsPostedForOtherSessionsOrWithoutPermission() {
        openChat();
        // Each push here must be skipped: one with no website id, one for a session other than the
        // joined one, one from a sender other than "crisp", one sent while notifications are
        // disabled, and one sent while POST_NOTIFICATIONS is denied.
        service.onMessageReceived(push(null, sessionId(), "No website"));
        service.onMessageReceived(push("website", "another-session", "Another session"));
        final RemoteMessage fromApp = push("website", sessionId(), "The app's own");
        // The sender is changed to "app" after the push is built, so isCrispNotification must
        // reject this message below.
        fromApp.getData().put("sender", "app");
        service.onMessageReceived(fromApp);
        notifications.setNotificationsEnabled(false);
        service.onMessageReceived(push("website", sessionId(), "Notifications off"));
        // Notifications are turned back on before the permission case, so that case is refused
        // only because of the denied permission.
        notifications.setNotificationsEnabled(true);
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(push("website", sessionId(), "No permission"));

        assertEquals(0, notifications.size());
        assertFalse(CrispNotificationClient.isCrispNotification(fromApp));
    }

    @Test
    public void enablingNotificationsCreatesTheChannelOnceAndTurnsOnAutoInit() {
        // The channel id is "crisp_sdk_chat_" plus the website id, and its name is "Chat with "
        // plus the given name, at high importance. Enabling also turns on messaging auto-init.
        CrispNotificationClient.enableNotifications(context, "website", "Ann");
        final NotificationChannel channel = notificationManager.getNotificationChannel("crisp_sdk_chat_website");
        assertEquals("Chat with Ann", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(FirebaseMessaging.getInstance().autoInitEnabled);

        // After the channel is deleted, a second enable for the same website must not recreate it,
        // so the channel is made only on the first call.
        notificationManager.deleteNotificationChannel("crisp_sdk_chat_website");
        CrispNotificationClient.enableNotifications(context, "website", "Ann");
        assertNull(notificationManager.getNotificationChannel("crisp_sdk_chat_website"));
    }

    @Test
    public void fetchTokenHandsOverTheInstallationsToken() throws InterruptedException {
        final AtomicReference<String> first = new AtomicReference<>();
        // second starts as "unset", so the later assertNull proves that onTokenTask wrote null
        // into it.
        final AtomicReference<String> second = new AtomicReference<>("unset");
        // The fetchToken callbacks may run on another thread. The latch waits up to five seconds
        // for both before the references are read, and both must hold the same token.
        final CountDownLatch fetched = new CountDownLatch(2);
        CrispNotificationClient.fetchToken(token -> {
            first.set(token);
            fetched.countDown();
        });
        CrispNotificationClient.fetchToken(token -> {
            second.set(token);
            fetched.countDown();
        });
        assertTrue(fetched.await(5, TimeUnit.SECONDS));
        assertNotNull(first.get());
        assertEquals(first.get(), second.get());

        // A task that failed with an exception hands null to the callback instead of a token. This
        // is checked at once, without any waiting.
        final ResultTaskSource failed = new ResultTaskSource();
        failed.setException(new IllegalStateException("No network"));
        CrispNotificationClient.onTokenTask(token -> second.set(token), failed.task);
        assertNull(second.get());
    }

    @Test
    public void aNewTokenIsSentOnlyWhenItChanged() throws Exception {
        // A token received before any session exists is held, then sent as push_token in the
        // session:join request once the chat opens.
        service.onNewToken("token-1");
        openChat();
        assertEquals("token-1", awaitRequest("session:join").getString("push_token"));
        // Repeating "token-1" sends nothing, and only "token-2" produces a push_token:set, so
        // exactly one such request is expected.
        service.onNewToken("token-1");
        service.onNewToken("token-2");

        final List<JSONObject> requests = requests();
        assertEquals(1, requests.stream().filter(request -> request.optString("type").equals("push_token:set")).count());
        assertEquals("token-2", awaitRequest("push_token:set").getString("value"));
    }

    @Test
    public void aTapOpensTheChatboxOfAJoinedSession() throws Exception {
        openChat();
        // The tap intent is built by hand with the same three extras a notification carries, and
        // it is given to the launcher screen as its starting intent.
        final Intent tap = new Intent(context, LauncherActivity.class)
                .putExtra("sender", "crisp").putExtra("website_id", "website").putExtra("session_id", sessionId());
        final Activity launcher = Robolectric.buildActivity(LauncherActivity.class, tap).setup().get();
        assertTrue(CrispNotificationClient.isCurrentSession(launcher, launcher.getIntent()));
        assertTrue(CrispNotificationClient.openChatbox(launcher, launcher.getIntent()));
        assertEquals(ChatActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // An intent without the extras, or one whose session id was never joined, opens nothing.
        assertFalse(CrispNotificationClient.openChatbox(launcher, new Intent(context, LauncherActivity.class)));
        assertFalse(CrispNotificationClient.openChatbox(launcher, new Intent(tap).putExtra("session_id", "unknown")));

        final Storage storage = Storage.getInstance(context);
        // A second website gets its own stored joined session, then configuration returns to
        // "website". That makes the other intent a known session that is not the current one.
        Crisp.configure(context, "other-website");
        storage.setSessionJoinedEvent(new SessionJoinedEvent(new JSONObject().put("session_id", "other-session")));
        Crisp.configure(context, "website");
        final Intent other = new Intent(tap).putExtra("website_id", "other-website").putExtra("session_id", "other-session");
        assertFalse(CrispNotificationClient.isCurrentSession(context, other));
        assertTrue(CrispNotificationClient.isSessionExist(context, other));
        // Opening the other intent switches the stored website to "other-website" before the chat
        // screen starts.
        assertTrue(CrispNotificationClient.openChatbox(launcher, other));
        assertEquals("other-website", storage.getWebsiteId());
        assertEquals(ChatActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
