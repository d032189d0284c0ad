/*
 * Builds the bottom, side and main container back helpers on a plain View and checks the
 * distances, durations and interpolator each loads. The numbers are those read under Robolectric's
 * default resources. The interpolator is the fallback PathInterpolator.
 */
package o2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.animation.PathInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MotionValuesTest {
    @Test
    public void builtOnAViewTheyReadTheirDimensionsAndTheFallbackMotion() {
        View view = new View(RuntimeEnvironment.getApplication());
        MaterialBottomContainerBackHelper bottom = new MaterialBottomContainerBackHelper(view);
        MaterialSideContainerBackHelper side = new MaterialSideContainerBackHelper(view);
        MaterialMainContainerBackHelper main = new MaterialMainContainerBackHelper(view);
        assertEquals(48f, bottom.maxScaleXDistance, 0);
        assertEquals(24f, bottom.maxScaleYDistance, 0);
        assertEquals(24f, side.maxScaleXDistanceShrink, 0);
        assertEquals(12f, side.maxScaleXDistanceGrow, 0);
        assertEquals(48f, side.maxScaleYDistance, 0);
        assertEquals(300, bottom.hideDurationMax);
        assertEquals(150, bottom.hideDurationMin);
        assertEquals(100, bottom.cancelDuration);
        assertEquals(300, main.hideDurationMax);
        // The main helper keeps the very view it was built on.
        assertEquals(view, main.view);
        assertTrue(bottom.progressInterpolator instanceof PathInterpolator);
        // The fallback curve (0, 0) (0, 1) starts fast and eases out.
        assertTrue(bottom.progressInterpolator.getInterpolation(0.25f) > 0.6f);
        // The curve ends at 1 to within 1e-3.
        assertEquals(1f, bottom.progressInterpolator.getInterpolation(1f), 1e-3f);
    }
}
