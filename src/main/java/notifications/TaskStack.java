package notifications;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * The intents of a back stack, started together from a notification.
 */
public final class TaskStack {

    /**
     * The first intent is the bottom of the back stack; the last one is shown on top.
     */
    public final ArrayList<Intent> intents = new ArrayList<>();

    public final Context sourceContext;

    public TaskStack(Context context) {
        sourceContext = context;
    }
}
