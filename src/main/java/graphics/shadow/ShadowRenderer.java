/*
 * Paints soft shadows with gradients that fade from startColor through midColor to endColor, all
 * three derived from one shadow color by updateColors. drawRadialShadow fills a wedge with a
 * radial gradient, and drawLinearShadow fills a rectangle with a vertical linear gradient. Each
 * draw writes its colors and stops into static arrays shared by every instance before building a
 * new shader, then draws under the caller's matrix between save and restore. Both draw methods
 * change the RectF they are given.
 */
package graphics.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import colors.Colors;

public class ShadowRenderer 
{
	/**
	 * These static arrays are overwritten at the start of each draw, so their contents reflect
	 * only the latest call on any instance.
	 */
	public final static int[] linearColors = new int[3];
	public final static float[] linearStops = { 0.0F, 0.5F, 1.0F };
	public final static int[] radialColors = new int[4];
	/**
	 * Stops 1 and 2 are recomputed on every radial draw, and stops 0 and 3 stay fixed.
	 */
	public final static float[] radialStops = { 0.0F, 0.0F, 0.5F, 1.0F };
	/**
	 * The path is reused across calls and rewound before each use.
	 */
	public final Path arcPath = new Path();
	public final Paint linearPaint;
	public final Paint radialPaint;
	public final Paint clipPaint = new Paint();
	public final Paint outlinePaint = new Paint();
	public int startColor;
	public int midColor;
	public int endColor;

	public ShadowRenderer() {
		this(Color.BLACK);
	}

	public ShadowRenderer(int shadowColor)
	{
		this.updateColors(shadowColor);
		clipPaint.setColor(0);
		// radialPaint is set to dither and fill before linearPaint copies it, so both paints share
		// these settings.
		radialPaint = new Paint(Paint.DITHER_FLAG);
		this.radialPaint.setStyle(Paint.Style.FILL);
		this.linearPaint = new Paint(this.radialPaint);
	}

	public void drawRadialShadow(Canvas canvas, Matrix matrix, RectF shadowRect, int radius, float startAngle, float angleSpan) {
		// A negative span selects a mode that reverses the colors and skips the path, the outward
		// inset and the clip.
		boolean stretch = angleSpan < 0.0F;
		Path path = this.arcPath;

		if (stretch) {
			radialColors[0] = 0;
			radialColors[1] = this.endColor;
			radialColors[2] = this.midColor;
			radialColors[3] = this.startColor;
		} else {
			path.rewind();
			path.moveTo(shadowRect.centerX(), shadowRect.centerY());
			path.arcTo(shadowRect, startAngle, angleSpan);
			path.close();

			// A negative inset grows the rect by radius on every side. For a 20-wide rect with
			// radius 10 it becomes 40 wide, giving an outer radius of 20, an inner stop of 1 -
			// 10/20 = 0.5 and a middle stop of 0.75.
			float shadowRadius = -radius;
			shadowRect.inset(shadowRadius, shadowRadius);

			radialColors[0] = 0;
			radialColors[1] = this.startColor;
			radialColors[2] = this.midColor;
			radialColors[3] = this.endColor;
		}

		float radialStopOuter = shadowRect.width() / 2.0F;
		// A zero or negative width means there is no gradient radius, so nothing is drawn.
		if (radialStopOuter <= 0.0F) {
			return;
		}

		float radialStopInner = 1.0F - radius / radialStopOuter;
		radialStops[1] = radialStopInner;
		radialStops[2] = radialStopInner + (1.0F - radialStopInner) / 2.0F;

		RadialGradient radialGradient = new RadialGradient(shadowRect.centerX(), shadowRect.centerY(), radialStopOuter, radialColors, radialStops, Shader.TileMode.CLAMP);

		radialPaint.setShader(radialGradient);

		canvas.save();
		canvas.concat(matrix);
		// The gradient is sized from the width only. Scaling y by height / width follows the
		// rect's aspect ratio.
		canvas.scale(1.0F, shadowRect.height() / shadowRect.width());

		if (!stretch) {
			// The original wedge is clipped out, so the shadow shows only in the ring added by the
			// inset.
			canvas.clipPath(path, Region.Op.DIFFERENCE);
			canvas.drawPath(path, clipPaint);
		}

		// useCenter is true, so the arc is filled as a pie wedge from the rect's center.
		canvas.drawArc(shadowRect, startAngle, angleSpan, true, radialPaint);
		canvas.restore();
	}

	public void drawLinearShadow(Canvas canvas, Matrix matrix, RectF bounds, int depth) {
		// Together with the offset, this moves the top up by depth and keeps the bottom fixed: top
		// 10, bottom 50 and depth 8 become top 2, bottom 50.
		bounds.bottom += depth;
		bounds.offset(0.0F, -depth);

		linearColors[0] = this.endColor;
		linearColors[1] = this.midColor;
		linearColors[2] = this.startColor;

		// The gradient runs top to bottom, from endColor at the top to startColor at the bottom.
		LinearGradient linearGradient = new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, linearColors, linearStops, Shader.TileMode.CLAMP);

		linearPaint.setShader(linearGradient);

		canvas.save();
		canvas.concat(matrix);
		canvas.drawRect(bounds, linearPaint);
		canvas.restore();
	}

	public Paint getOutlinePaint() {
		return outlinePaint;
	}

	public void updateColors(int shadowColor) {
		// outlinePaint, which is initialized with its field, takes startColor too, so updateColors
		// can run first in the constructor.
		this.startColor = Colors.withAlpha(shadowColor, 68);
		this.midColor = Colors.withAlpha(shadowColor, 20);
		this.endColor = Colors.withAlpha(shadowColor, 0);

		this.outlinePaint.setColor(this.startColor);
	}
}
