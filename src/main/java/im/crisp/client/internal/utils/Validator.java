/*
 * Static checks for user-supplied values: a URL parse that gives null instead of throwing, and
 * email and phone checks against the platform's Patterns regular expressions, where null always
 * fails.
 */
package im.crisp.client.internal.utils;

import android.util.Patterns;

import androidx.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;

public final class Validator {

    /**
     * @return the URL, or null for null or a malformed URL
     */
    @Nullable
    public static URL parseUrl(@Nullable final String value) {
        if (value == null) {
            return null;
        }
        // Only MalformedURLException is caught, so a value with no protocol, such as "not a url",
        // gives null.
        try {
            return new URL(value);
        } catch (final MalformedURLException e) {
            return null;
        }
    }

    public static boolean isValidEmail(@Nullable final String value) {
        return value != null && Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    public static boolean isValidPhone(@Nullable final String value) {
        return value != null && Patterns.PHONE.matcher(value).matches();
    }
}
