/*
 * Base for back-gesture animation helpers. On construction it reads an easing curve and three
 * durations from the view's theme through MotionUtils, and keeps literal fallbacks when the theme
 * sets none. Subclasses add their own size limits after calling super.
 */
package o2;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import app.reader.R;
import o0.PathInterpolatorCompat;

public abstract class MaterialBackAnimationHelper<V extends View> {
    public final V view;
    public final TimeInterpolator progressInterpolator;
    public final int hideDurationMax;
    public final int hideDurationMin;
    public final int cancelDuration;

    /**
     * The view supplies the context, so the interpolator and the three ints are fixed at
     * construction.
     */
    public MaterialBackAnimationHelper(V view) {
        this.view = view;
        Context context = view.getContext();
        // The fallback curve with control points (0,0) and (0,1) rises steeply at once and
        // flattens near the end. It is used only when motionEasing does not resolve to a resource.
        progressInterpolator = MotionUtils.resolveThemeInterpolator(context, R.attr.motionEasing,
                PathInterpolatorCompat.create(0.0F, 0.0F, 0.0F, 1.0F));
        // The fallbacks are milliseconds: 300, 150 and 100, so by default the maximum exceeds the
        // minimum, which exceeds the cancel time.
        hideDurationMax = MotionUtils.resolveThemeDuration(context, R.attr.motionDurationLong, 300);
        hideDurationMin = MotionUtils.resolveThemeDuration(context, R.attr.motionDurationMedium, 150);
        cancelDuration = MotionUtils.resolveThemeDuration(context, R.attr.motionDurationShort, 100);
    }
}
