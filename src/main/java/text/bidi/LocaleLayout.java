/*
 * Thin wrapper over TextUtils, so the result follows the platform's rules for the given locale.
 */
package text.bidi;

import android.text.TextUtils;

import java.util.Locale;

public final class LocaleLayout {
    /**
     * The locale's layout direction: 0 left to right, 1 right to left.
     */
    public static int getLayoutDirection(Locale locale) {
        return TextUtils.getLayoutDirectionFromLocale(locale);
    }
}
