/*
 * Maps each palette entry to a color resource and resolves it against the given context at call
 * time, so the color comes from that context's resources and configuration.
 */
package im.crisp.client.internal.theme;

import android.content.Context;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;

import im.crisp.client.R;

public final class Theme {

    public enum Palette {

        BLUE(R.color.crisp_sdk_blue_regular);

        @ColorRes
        private final int regular;

        Palette(@ColorRes final int regular) {
            this.regular = regular;
        }

        public int getRegular(@NonNull final Context context) {
            return context.getColor(regular);
        }
    }
}
