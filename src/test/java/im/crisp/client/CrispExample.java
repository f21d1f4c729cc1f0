package im.crisp.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import com.google.firebase.messaging.RemoteMessage;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.data.message.content.FieldContent;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.external.notification.CrispNotificationService;

/**
 * The README's start: an app and its Android host using the library against the session server
 * stand-in. Not part of the default test run.
 */
public class CrispExample extends HostTestBase {

    @Test
    public void run() {
        // The host installs the app, its launcher screen, and the user grants notifications.
        installApp();

        // The app configures its website and sets the user before the session exists.
        Crisp.configure(context, "example-website");
        // Prints whether the address passed validation; until the session loads, the value is only
        // queued.
        System.out.println("example: e-mail accepted: " + Crisp.setUserEmail("ann@example.com"));
        Crisp.setUserNickname("Ann");
        Crisp.setSessionSegment("example");

        // The app opens the chatbox; the session loads.
        openChat();
        // The session was joined during openChat, so an identifier is expected here.
        System.out.println("example: session loaded: " + Crisp.getSessionIdentifier(context));

        Crisp.showMessage(new FieldContent.Builder("email", "Your e-mail?", "ann@example.com").build());
        // Waits until the server has recorded the shown message before its stored requests are
        // listed.
        awaitRequest("message:show");
        System.out.println("example: the stand-in stored on " + sessionId() + ":");
        for (final JSONObject request : server.getRequests(sessionId())) {
            System.out.println("example:   " + request);
        }

        // The host delivers a push message for the session to the notification service.
        final Map<String, String> data = new HashMap<>();
        // A push produces a notification only when its sender is crisp and its website and session
        // match the joined ones.
        data.put("sender", "crisp");
        data.put("website_id", "example-website");
        data.put("session_id", Crisp.getSessionIdentifier(context));
        data.put("title", "Support");
        data.put("body", "Hello Ann, how can we help?");
        Robolectric.setupService(CrispNotificationService.class).onMessageReceived(new RemoteMessage(data, System.currentTimeMillis()));
        // Notifications are posted with the website ID as tag and 0 as ID.
        final Notification notification = shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification("example-website", 0);
        System.out.println("example: notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));

        // The user taps it: the app's screen gets the tapped intent and opens the chatbox.
        final Intent[] tapped = shadowOf(notification.contentIntent).getSavedIntents();
        final Activity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The last saved intent is the top of the stack; it carries the push extras that
        // openChatbox reads.
        System.out.println("example: chatbox opened: "
                + CrispNotificationClient.openChatbox(screen, tapped[tapped.length - 1])
                + ", started " + shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
