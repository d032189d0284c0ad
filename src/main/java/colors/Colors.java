/*
 * Replaces the top byte of a packed ARGB colour with alpha: 0x80 on 0xFF112233 gives 0x80112233.
 */
package colors;

public final class Colors {
	/**
	 * The colour with its alpha byte replaced; red, green and blue stay.
	 */
	public static int withAlpha(int color, int alpha) {
		return (color & 0x00FFFFFF) | (alpha << 24);
	}
}
