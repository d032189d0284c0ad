package t1;

import app.reader.R;

/**
 * Theme attribute ids that the motion helpers in o2 read.
 */
public final class b_2 {
    public static final int I = R.attr.motionEasing;
    public static final int z = R.attr.motionDurationLong;
    public static final int C = R.attr.motionDurationMedium;
    public static final int B = R.attr.motionDurationShort;
}
