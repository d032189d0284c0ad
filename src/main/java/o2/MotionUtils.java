/*
 * Resolves motion attributes against the context's current theme, using a fresh TypedValue on each
 * call. It falls back to the caller's value when the attribute is absent or of the wrong kind.
 */
package o2;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.TypedValue;
import android.view.animation.AnimationUtils;

/**
 * Motion values read from the context's theme, with a fallback when the theme sets none.
 */
public final class MotionUtils {
    /**
     * The interpolator resource the theme attribute points at.
     */
    public static TimeInterpolator resolveThemeInterpolator(Context context, int attr, TimeInterpolator fallback) {
        TypedValue value = new TypedValue();
        // Passing true makes resolveAttribute follow references. A resolved attribute with no
        // resource id, such as an inline value, still takes the fallback.
        if (!context.getTheme().resolveAttribute(attr, value, true) || value.resourceId == 0) {
            return fallback;
        }
        return AnimationUtils.loadInterpolator(context, value.resourceId);
    }

    /**
     * The theme attribute's integer value.
     */
    public static int resolveThemeDuration(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        // Only integer types count. A theme value of 450 gives 450, while a string or dimension
        // value gives the fallback.
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) {
            return value.data;
        }
        return fallback;
    }
}
