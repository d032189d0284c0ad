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
        MaterialBottomContainerBackHelper two = new MaterialBottomContainerBackHelper(view);
        MaterialSideContainerBackHelper three = new MaterialSideContainerBackHelper(view);
        MaterialMainContainerBackHelper plain = new MaterialMainContainerBackHelper(view);
        assertEquals(48f, two.maxScaleXDistance, 0);
        assertEquals(24f, two.maxScaleYDistance, 0);
        assertEquals(24f, three.maxScaleXDistanceShrink, 0);
        assertEquals(12f, three.maxScaleXDistanceGrow, 0);
        assertEquals(48f, three.maxScaleYDistance, 0);
        assertEquals(300, two.hideDurationMax);
        assertEquals(150, two.hideDurationMin);
        assertEquals(100, two.cancelDuration);
        assertEquals(300, plain.hideDurationMax);
        assertEquals(view, plain.view);
        assertTrue(two.progressInterpolator instanceof PathInterpolator);
        // The fallback curve (0, 0) (0, 1) starts fast and eases out.
        assertTrue(two.progressInterpolator.getInterpolation(0.25f) > 0.6f);
        assertEquals(1f, two.progressInterpolator.getInterpolation(1f), 1e-3f);
    }
}
