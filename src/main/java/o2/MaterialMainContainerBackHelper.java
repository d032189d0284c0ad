/*
 * Back-gesture helper for the main container; it adds nothing to the base class's theme-derived
 * interpolator and durations.
 */
package o2;

import android.view.View;

public class MaterialMainContainerBackHelper extends MaterialBackAnimationHelper<View> {
    /**
     * Protected, so only subclasses or this package can construct it.
     */
    protected MaterialMainContainerBackHelper(View view) {
        super(view);
    }
}
