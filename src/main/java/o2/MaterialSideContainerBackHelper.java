/*
 * Back-gesture helper for side containers. Besides the base class's theme values it holds separate
 * horizontal limits for shrinking and for growing, plus one vertical limit, all in pixels.
 */
package o2;

import android.content.res.Resources;
import android.view.View;

import app.reader.R;

public class MaterialSideContainerBackHelper extends MaterialBackAnimationHelper<View> {
    public final float maxScaleXDistanceShrink;
    public final float maxScaleXDistanceGrow;
    public final float maxScaleYDistance;

    /**
     * All three dimensions are read once at construction and not refreshed afterwards.
     */
    public MaterialSideContainerBackHelper(View view) {
        super(view);
        Resources resources = view.getResources();
        // Shrink and grow read distinct resources, so the two directions can differ.
        maxScaleXDistanceShrink = resources.getDimension(R.dimen.motion_side_max_distance_shrink);
        maxScaleXDistanceGrow = resources.getDimension(R.dimen.motion_side_max_distance_grow);
        maxScaleYDistance = resources.getDimension(R.dimen.motion_side_max_distance_y);
    }
}
