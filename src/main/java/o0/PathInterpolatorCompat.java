/*
 * Wraps the platform PathInterpolator so callers build cubic easing curves through one static
 * factory, which returns a new interpolator on every call.
 */
package o0;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public final class PathInterpolatorCompat {
    /**
     * A cubic Bezier easing from (0, 0) to (1, 1) with control points (x1, y1) and (x2, y2).
     */
    public static Interpolator create(float x1, float y1, float x2, float y2) {
        return new PathInterpolator(x1, y1, x2, y2);
    }
}
