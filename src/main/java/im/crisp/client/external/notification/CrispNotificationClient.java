/*
 * Turns Crisp push messages received through Firebase Cloud Messaging into system notifications
 * and routes taps on them back into the chat. The three shorter handleNotification overloads all
 * delegate to the four-argument form. That form checks notification permission and that the
 * payload's website and session match the joined session in SessionStore. It then posts a
 * notification whose PendingIntent comes from createPendingIntent, with sender, website and
 * session extras stamped on by putCrispExtras. openChatbox later reads those extras back through
 * isCrispIntent, isCurrentSession and isSessionExist. Token fetching completes asynchronously
 * through NotificationTokenCallback, and enableNotifications creates each website's channel once,
 * remembered in ChannelStore.
 */
package im.crisp.client.external.notification;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import channels.ChannelSetup;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.TokenRunnable;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.store.ChannelStore;
import im.crisp.client.internal.store.SessionStore;
import im.crisp.client.internal.theme.Theme;
import im.crisp.client.internal.utils.PermissionUtils;
import im.crisp.client.internal.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import notifications.ActiveNotificationsHelper;
import notifications.ChannelCreator;
import notifications.NotificationBuilder;
import notifications.NotificationManagerWrapper;
import notifications.TaskStack;

import tasks.ResultTask;
import tasks.ResultTaskSource;

@SuppressWarnings("unused")
public final class CrispNotificationClient {

    /**
     * Receives the result of fetchToken; handleTokenResult passes null whenever the task failed or
     * produced a null token, so implementations must handle null.
     */
    public interface NotificationTokenCallback {

        /**
         * A callback function that delivers an FCM token.
         *
         * @param token The FCM token, or null if it couldn't be fetched
         */
        void onToken(String token);

    }

    /**
     * Optional application meta-data key holding a drawable resource id; getNotificationIcon falls
     * back to the SDK icon when it is absent.
     */
    private static final String META_ICON = "com.google.firebase.messaging.default_notification_icon";

    /**
     * Optional application meta-data key holding a color resource id; a value of 0 means absent
     * and triggers the palette fallback in getNotificationColor.
     */
    private static final String META_COLOR = "com.google.firebase.messaging.default_notification_color";

    /**
     * Key of the notification title in the push payload's data map.
     */
    private static final String KEY_TITLE = "title";

    private static final String KEY_BODY = "body";

    /**
     * Used both as a push payload key and as an intent extra name, so the same identifiers travel
     * from the message into the tap intent.
     */
    private static final String KEY_WEBSITE_ID = "website_id";

    private static final String KEY_SESSION_ID = "session_id";

    /**
     * Marks both payloads and intents as Crisp's; checked by isCrispNotification and isCrispIntent
     * against SENDER_CRISP.
     */
    private static final String KEY_SENDER = "sender";

    private static final String SENDER_CRISP = "crisp";

    private static final int NOTIFICATION_ID = 1;


    /**
     * A successful task whose result is null is still logged as a failure, and the callback always
     * receives either the token or null.
     */
    private static void handleTokenResult(NotificationTokenCallback callback, ResultTask<String> task) {
        String token = null;

        if (task.isSuccessful()) {
            token = task.getResult();

            if (token != null) {
                Log.d("Crisp", "Fetched FCM registration token");
            } else {
                Log.w("Crisp", "Fetching FCM registration token failed", task.getException());
            }
        } else {
            Log.w("Crisp", "Fetching FCM registration token failed", task.getException());
        }

        callback.onToken(token);
    }


    /**
     * Public entry point for delivering a finished token task; it only delegates to
     * handleTokenResult.
     */
    public static void onTokenTask(NotificationTokenCallback callback, ResultTask<String> task) {
        handleTokenResult(callback, task);
    }


    /**
     * Runs TokenRunnable on the messaging instance's init executor, which completes
     * completionSource's task; the listener added afterwards forwards that task to onTokenTask and
     * so to the callback.
     */
    public static void fetchToken(NotificationTokenCallback callback) {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        ResultTaskSource completionSource = new ResultTaskSource();
        // Resolves the token on the messaging executor and completes the source's task
        messaging.initExecutor.execute(new TokenRunnable(messaging, completionSource, 0));
        completionSource.task.addCompleteListener(task -> onTokenTask(callback, task));
    }


    /**
     * Builds the tap target. Without a caller stack, the app's launch intent becomes the stack;
     * with includeLatestNotificationIntent a ChatActivity intent is appended, otherwise the extras
     * are written onto the last existing intent. Returns null when no stack can be built, and
     * throws if the given stack has no intents.
     */
    private static PendingIntent createPendingIntent(Context context, TaskStack stackBuilder, boolean includeLatestNotificationIntent, String website, String session) {
        if (stackBuilder == null) {
            stackBuilder = createBackStack(context);
        }
        // Example: with only the launch intent and includeLatestNotificationIntent false, the
        // launch intent itself gains the sender, website and session extras, so the host's
        // launcher activity must call openChatbox.
        if (stackBuilder != null) {
            final ArrayList<Intent> intents = stackBuilder.intents;
            if (includeLatestNotificationIntent) {
                intents.add(createChatIntent(context, website, session));
            } else {
                final int intentCount = intents.size();
                if (intentCount > 0) {
                    final Intent lastIntent = intents.get(intentCount - 1);
                    if (lastIntent != null) {
                        putCrispExtras(lastIntent, website, session);
                    }
                }
            }
        }

        PendingIntent intent = null;
        if (stackBuilder != null) {
            final ArrayList<Intent> intents = stackBuilder.intents;
            if (intents.isEmpty()) {
                throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
            }
            Intent[] intentArray = intents.toArray(new Intent[0]);
            // Only the first intent gets these flags, copied into a new Intent so the stack's own
            // instance is untouched; the tap replaces the app's existing task with this stack.
            intentArray[0] = new Intent(intentArray[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            // The request code is per website, so with FLAG_UPDATE_CURRENT each website reuses
            // its own PendingIntent and a newer message updates only that website's extras.
            // FLAG_IMMUTABLE is required when targeting Android 12 and above.
            intent = PendingIntent.getActivities(stackBuilder.sourceContext, website.hashCode(), intentArray, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT, null);
        }

        return intent;
    }


    /**
     * Meta-data stores a resource id, not a color value, so it is resolved through Resources;
     * without meta-data or with 0 the blue palette color is used.
     */
    private static int getNotificationColor(Context context) {
        Bundle metaData = getMetaData(context);
        int color = 0;
        if (metaData != null) {
            color = metaData.getInt(META_COLOR, color);
        }

        if (color != 0) {
            return context.getResources().getColor(color);
        } else {
            return Theme.Palette.BLUE.getRegular(context);
        }
    }


    /**
     * Missing meta-data or a missing key both yield the SDK's bundled notification icon.
     */
    private static int getNotificationIcon(Context context) {
        Bundle metaData = getMetaData(context);

        if (metaData != null) {
            return metaData.getInt(META_ICON, R.drawable.crisp_sdk_notification_icon);
        } else {
            return R.drawable.crisp_sdk_notification_icon;
        }
    }


    public static void handleNotification(Context context, RemoteMessage notification) {
        handleNotification(context, notification, null, true);
    }


    public static void handleNotification(Context context, RemoteMessage notification, boolean includeLatestNotificationIntent) {
        handleNotification(context, notification, null, includeLatestNotificationIntent);
    }


    public static void handleNotification(Context context, RemoteMessage notification, TaskStack stackBuilder) {
        handleNotification(context, notification, stackBuilder, true);
    }


    /**
     * Exits silently when notifications are disabled, when POST_NOTIFICATIONS is not granted on
     * Android 13 and above, or when the payload's session is not the one joined for its website.
     */
    public static void handleNotification(Context context, RemoteMessage notification, TaskStack stackBuilder, boolean includeLatestNotificationIntent) {
        NotificationManagerWrapper notificationManagerCompat = new NotificationManagerWrapper(context);
        if (!notificationManagerCompat.areNotificationsEnabled()) {
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (!PermissionUtils.getInstance().hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)) {
                return;
            }
        }

        // Absent keys come back as null; a null website later makes isSessionJoined return false.
        Map<String, String> data = notification.getData();
        String title = data.getOrDefault(KEY_TITLE, null);
        String text = data.getOrDefault(KEY_BODY, null);
        String website = data.getOrDefault(KEY_WEBSITE_ID, null);
        String session = data.getOrDefault(KEY_SESSION_ID, null);
        long createdOn = notification.getSentTime();
        if (!isSessionJoined(context, website, session)) {
            return;
        }

        // The channel id is formatted with the website, matching the id used by
        // createNotificationChannel, so the notification lands in that website's channel.
        String channelId = context.getString(R.string.crisp_sdk_notification_channel_id, website);
        int icon = getNotificationIcon(context);
        int color = getNotificationColor(context);

        // If a notification tagged with this website is still showing, it is about to be replaced,
        // so the new text is prefixed with an ellipsis line to signal that earlier messages were
        // folded away.
        text = (isNotificationShown(context, website) ? "[\u2026]\n" : "") + text;

        NotificationBuilder builder = new NotificationBuilder(context, channelId);
        Notification newNotification = builder.notification;
        newNotification.icon = icon;
        builder.contentTitle = NotificationBuilder.limitLength(title);
        builder.contentText = NotificationBuilder.limitLength(text);
        newNotification.when = createdOn;
        builder.showWhen = true;
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        builder.category = Notification.CATEGORY_MESSAGE;
        // May be null when no stack was given and the app has no launch intent; the notification
        // is then posted without a tap action.
        builder.contentIntent = createPendingIntent(
                context,
                stackBuilder,
                includeLatestNotificationIntent,
                website,
                session
        );
        builder.color = color;
        // Lights blink in the notification color, 500 ms on and 2000 ms off.
        builder.setLights(color, 500, 2000);
        builder.priority = Notification.PRIORITY_HIGH;
        builder.visibility = Notification.VISIBILITY_PRIVATE;
        builder.setSound(getSoundUri(context));
        newNotification.defaults = Notification.DEFAULT_ALL;
        newNotification.flags |= Notification.FLAG_SHOW_LIGHTS;

        // Tag is the website and id is always 0, so each website keeps at most one notification
        // and a new message replaces the previous one; isNotificationShown relies on this tag.
        notificationManagerCompat.notify(website, 0, builder.build());
    }


    /**
     * Compares the payload session with the session stored as joined for that website. Example: a
     * website with no joined session and a payload without session_id gives equals(null, null),
     * which is true.
     */
    private static boolean isSessionJoined(Context context, String website, String session) {
        if (website == null) {
            return false;
        }
        SessionJoinedEvent sessionJoinedEvent = SessionStore.getInstance(context).getJoinedSession(website);
        String lastSessionId = sessionJoinedEvent != null
                ? sessionJoinedEvent.getSessionId()
                : null;

        return Objects.equals(session, lastSessionId);
    }


    /**
     * Scans active notifications for one tagged with this website. Callers reach here only after
     * isSessionJoined returned true, so website is non-null.
     */
    private static boolean isNotificationShown(Context context, String website) {
        NotificationManagerWrapper notificationManager = new NotificationManagerWrapper(context);
        StatusBarNotification[] notifications = ActiveNotificationsHelper.getActiveNotifications(notificationManager.notificationManager);
        for (StatusBarNotification notification : notifications) {
            String crispTag = notification.getTag();
            if (website.equals(crispTag)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns null if the package cannot be found, and the Bundle may itself be null when the app
     * declares no meta-data.
     */
    private static Bundle getMetaData(Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_META_DATA
                    ).metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }


    private static Uri getSoundUri(Context context) {
        String chatResourceName = ResourceUtils.getRawResourceId(context, "crisp_chat_message_receive");
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getApplicationContext().getPackageName() + '/' + chatResourceName);
    }


    /**
     * Only on Android 8.0 and above, and only while the stored channel version for this website is
     * below 1, so repeated calls do nothing once the channel is recorded. The third argument fills
     * the channel name format.
     */
    private static void createNotificationChannel(Context context, String websiteId, String username) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ChannelStore crispNotificationPreferences = ChannelStore.getInstance(context);

            if (crispNotificationPreferences.getChannelVersion(websiteId) < 1) {
                NotificationManagerWrapper notificationManagerCompat = new NotificationManagerWrapper(context);

                ChannelSetup.prepare();
                final NotificationChannel channel = new NotificationChannel(
                        context.getString(R.string.crisp_sdk_notification_channel_id, websiteId),
                        context.getString(R.string.crisp_sdk_notification_channel_name, username),
                        NotificationManager.IMPORTANCE_HIGH
                );

                ChannelSetup.configure(channel);
                channel.enableLights(true);

                channel.setSound(
                        getSoundUri(context),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build()
                );

                channel.enableVibration(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                channel.setLightColor(getNotificationColor(context));

                ChannelCreator.createNotificationChannel(notificationManagerCompat.notificationManager, channel);

                // Remember the channel so that it is not created again
                crispNotificationPreferences.setChannelVersion(websiteId, 1);
            }
        }
    }


    /**
     * Identifies intents stamped by putCrispExtras; a missing sender extra yields false.
     */
    public static boolean isCrispIntent(Intent intent) {
        return SENDER_CRISP.equals(intent.getStringExtra(KEY_SENDER));
    }


    private static void putCrispExtras(Intent intent, String website, String session) {
        intent.putExtra(KEY_SENDER, SENDER_CRISP);
        intent.putExtra(KEY_WEBSITE_ID, website);
        intent.putExtra(KEY_SESSION_ID, session);
    }


    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing ChatActivity at the top of the stack instead of
     * stacking a new copy.
     */
    private static Intent createChatIntent(Context context, String website, String session) {
        Intent chatIntent = new Intent(context, ChatActivity.class);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        putCrispExtras(chatIntent, website, session);
        return chatIntent;
    }


    /**
     * Returns null rather than an empty stack when the app has no launch intent, so
     * createPendingIntent skips building a PendingIntent.
     */
    private static TaskStack createBackStack(Context context) {
        TaskStack stackBuilder = new TaskStack(context);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            stackBuilder.intents.add(launchIntent);
        } else {
            return null;
        }
        return stackBuilder;
    }


    /**
     * Forwards the token to Crisp only when SessionStore's storePushToken returns true.
     */
    public static void sendTokenToCrisp(Context context, String token) {
        if (SessionStore.getInstance(context).storePushToken(token)) {
            Crisp.sendPushToken(token);
        }
    }


    /**
     * Verify if a notification message belongs to Crisp.
     *
     * @param notification A notification message received by a FirebaseMessagingService.
     */
    public static boolean isCrispNotification(RemoteMessage notification) {
        return SENDER_CRISP.equals(notification.getData().get(KEY_SENDER));
    }


    /**
     * Turns on FCM auto-initialization so a token gets generated, then ensures the website's
     * notification channel exists; here the session argument fills the channel name.
     */
    public static void enableNotifications(Context context, String website, String session) {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        createNotificationChannel(context, website, session);
    }


    public static String getWebsite(Intent intent) {
        return intent.getStringExtra(KEY_WEBSITE_ID);
    }


    /**
     * True only when both the intent's website and session equal the current website and current
     * session; two missing values count as equal.
     */
    public static boolean isCurrentSession(Context context, Intent intent) {
        String website = intent.getStringExtra(KEY_WEBSITE_ID);
        String session = intent.getStringExtra(KEY_SESSION_ID);
        SessionStore sessions = SessionStore.getInstance(context);
        String lastWebsite = sessions.getCurrentWebsiteId();
        SessionJoinedEvent sessionJoinedEvent = sessions.getCurrentSession();
        String lastSessionId = sessionJoinedEvent != null ? sessionJoinedEvent.getSessionId() : null;

        return Objects.equals(website, lastWebsite) && Objects.equals(session, lastSessionId);
    }


    /**
     * Reads the identifiers from the intent extras and applies the same joined-session check used
     * before posting a notification.
     */
    public static boolean isSessionExist(Context context, Intent intent) {
        String website = intent.getStringExtra(KEY_WEBSITE_ID);
        String session = intent.getStringExtra(KEY_SESSION_ID);

        return isSessionJoined(context, website, session);
    }


    /**
     * A helper to open the Crisp chatbox, supporting cross-session support.
     *
     * @return Returns {@code true} if a chatbox is to be opened, {@code false} otherwise.
     */
    public static boolean openChatbox(Context context, Intent intent) {
        // The current session is checked first and opened directly; otherwise a session joined for
        // the intent's website reconfigures Crisp for that website before opening the chat;
        // anything else returns false so the caller handles the intent.
        if (!CrispNotificationClient.isCrispIntent(intent)) {
            return false;
        }

        if (CrispNotificationClient.isCurrentSession(context, intent)) {
            context.startActivity(
                    new Intent(context, ChatActivity.class)
            );
        } else if (CrispNotificationClient.isSessionExist(context, intent)) {
            Crisp.configure(context, CrispNotificationClient.getWebsite(intent));
            context.startActivity(
                    new Intent(context, ChatActivity.class)
            );
        } else {
            return false;
        }

        return true;
    }


}
