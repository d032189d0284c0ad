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
        b_2 two = new b_2(view);
        d_2 three = new d_2(view);
        c_2 plain = new c_2(view);
        assertEquals(48f, two.f, 0);
        assertEquals(24f, two.g, 0);
        assertEquals(24f, three.f, 0);
        assertEquals(12f, three.g, 0);
        assertEquals(48f, three.h, 0);
        assertEquals(300, two.c);
        assertEquals(150, two.d);
        assertEquals(100, two.e);
        assertEquals(300, plain.c);
        assertEquals(view, plain.b);
        assertTrue(two.a instanceof PathInterpolator);
        // The fallback curve (0, 0) (0, 1) starts fast and eases out.
        assertTrue(two.a.getInterpolation(0.25f) > 0.6f);
        assertEquals(1f, two.a.getInterpolation(1f), 1e-3f);
    }
}
