package m4;

/**
 * Marker type of the extra constructor parameter; only null is ever passed.
 */
public final class e_2 {
}
