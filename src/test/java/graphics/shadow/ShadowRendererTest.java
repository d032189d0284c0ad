/*
 * Checks ShadowRenderer by drawing onto a Robolectric canvas and reading the draw calls back
 * through ShadowCanvas, along with the static stop and colour arrays each draw leaves set. A
 * radial shadow with a positive sweep grows the given rect outward by the shadow size, records one
 * path and then one arc. A negative sweep leaves the rect alone and reverses the colours. A linear
 * shadow extends its rect upward by the depth.
 */
package graphics.shadow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class ShadowRendererTest {
    final ShadowRenderer renderer = new ShadowRenderer();
    final Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
    final ShadowCanvas drawn = shadowOf(canvas);

    @Test
    public void radialShadowClipsTheWedgeAndDrawsOnTheGrownRect() {
        RectF rect = new RectF(30, 30, 70, 70);
        // Size 5 around the 30..70 square moves every edge out by 5, giving 25..75, so the outer
        // radius is 25.
        renderer.drawRadialShadow(canvas, new Matrix(), rect, 5, 0, 90);
        assertEquals(new RectF(25, 25, 75, 75), rect);
        // Outer radius 25: the inner stop is 1 - 5 / 25, the middle one halfway from there to 1.
        assertArrayEquals(new float[] {0, 0.8f, 0.9f, 1}, ShadowRenderer.radialStops, 1e-6f);
        // From the centre out, the colours run transparent, strongest, fading and transparent
        // again.
        assertArrayEquals(new int[] {0, 0x44000000, 0x14000000, 0}, ShadowRenderer.radialColors);
        // One path is recorded for a positive sweep; the next test shows that a negative sweep
        // records none.
        assertEquals(1, drawn.getPathPaintHistoryCount());
        assertSame(renderer.radialPaint, drawn.getDrawnArc(0).paint);
        assertEquals(rect, drawn.getDrawnArc(0).oval);
        // A save count of 1 means every save the renderer made was restored.
        assertEquals(1, canvas.getSaveCount());
    }

    @Test
    public void negativeSpanReversesTheColoursWithoutClipAndACollapsedRectDrawsNothing() {
        RectF rect = new RectF(30, 30, 70, 70);
        // A sweep of -90 leaves the rect exactly as passed in, even with size 5.
        renderer.drawRadialShadow(canvas, new Matrix(), rect, 5, 0, -90);
        assertEquals(new RectF(30, 30, 70, 70), rect);
        assertArrayEquals(new int[] {0, 0, 0x14000000, 0x44000000}, ShadowRenderer.radialColors);
        assertEquals(0, drawn.getPathPaintHistoryCount());
        assertEquals(1, drawn.getArcPaintHistoryCount());
        // A zero-width rect with size 0 adds no arc, so the count stays at 1.
        renderer.drawRadialShadow(canvas, new Matrix(), new RectF(50, 40, 50, 60), 0, 0, -90);
        assertEquals(1, drawn.getArcPaintHistoryCount());
    }

    @Test
    public void linearShadowStretchesTheRectUpByTheDepth() {
        RectF bounds = new RectF(0, 10, 50, 20);
        // Depth 4 moves the top from 10 to 6 and leaves the other three edges unchanged.
        renderer.drawLinearShadow(canvas, new Matrix(), bounds, 4);
        assertEquals(new RectF(0, 6, 50, 20), bounds);
        assertArrayEquals(new int[] {0, 0x14000000, 0x44000000}, ShadowRenderer.linearColors);
        assertTrue(renderer.linearPaint.getShader() instanceof LinearGradient);
        assertEquals(1, canvas.getSaveCount());
    }

    @Test
    public void updateColorsRecoloursTheOutline() {
        // The outline keeps the RGB part 0x102030 of the given colour and takes 0x44 as its alpha.
        renderer.updateColors(0xFF102030);
        assertEquals(0x44102030, renderer.getOutlinePaint().getColor());
    }
}
