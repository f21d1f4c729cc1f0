/*
 * Answers, through one shared instance, whether the app holds a permission at the moment of the
 * call. checkSelfPermission reads the current grant, so a permission revoked in settings reads
 * false on the next call.
 */
package im.crisp.client.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

public final class PermissionUtils {

    private static final PermissionUtils INSTANCE = new PermissionUtils();

    @NonNull
    public static PermissionUtils getInstance() {
        return INSTANCE;
    }

    public boolean hasPermission(@NonNull final Context context, @NonNull final String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
