package t1;

import app.reader.R;

/**
 * Dimension ids that the motion helpers in o2 read.
 */
public final class d_2 {
    public static final int h = R.dimen.motion_max_distance_x;
    public static final int i = R.dimen.motion_max_distance_y;
    public static final int j = R.dimen.motion_side_max_distance_grow;
    public static final int k = R.dimen.motion_side_max_distance_shrink;
    public static final int l = R.dimen.motion_side_max_distance_y;
}
