/*
 * Back-gesture helper for bottom containers. It adds horizontal and vertical distance limits, read
 * from resources, to the theme values the base class holds.
 */
package o2;

import android.content.res.Resources;
import android.view.View;

import app.reader.R;

public class MaterialBottomContainerBackHelper extends MaterialBackAnimationHelper<View> {
    public final float maxScaleXDistance;
    public final float maxScaleYDistance;

    /**
     * Both dimensions are read once, when the object is built.
     */
    public MaterialBottomContainerBackHelper(View view) {
        super(view);
        // getDimension returns pixels already scaled for the display, as a float.
        Resources resources = view.getResources();
        maxScaleXDistance = resources.getDimension(R.dimen.motion_max_distance_x);
        maxScaleYDistance = resources.getDimension(R.dimen.motion_max_distance_y);
    }
}
