package im.crisp.client.internal.lifecycle;

import android.annotation.SuppressLint;
import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holds the open chatbox screen, so that closing the chat from the app finishes it.
 */
public final class ChatLifecycle {

    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static Activity chatActivity;

    /**
     * Replaces any earlier screen; only the last one registered is finished by onChatClosed.
     */
    public static void register(@NonNull final Activity activity) {
        chatActivity = activity;
    }

    /**
     * Compares identity, so after a newer screen registers, an older one's onDestroy does not
     * close the chat.
     */
    public static boolean isRegistered(@NonNull final Activity activity) {
        return chatActivity == activity;
    }

    /**
     * Finishes the registered chatbox and unregisters it, so its own closing does not close the
     * chat a second time.
     */
    public static void onChatClosed() {
        final Activity activity = chatActivity;
        // Cleared before finish, so the finishing screen's onDestroy finds itself unregistered.
        chatActivity = null;
        if (activity != null) {
            activity.finish();
        }
    }
}
