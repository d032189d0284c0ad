package o2;

import android.content.res.Resources;
import android.view.View;

public class b_2 extends a_2<View> {
    public final float f;
    public final float g;

    /**
     * Both dimensions are read once, when the object is built.
     */
    public b_2(View view) {
        super(view);
        Resources resources = view.getResources();
        f = resources.getDimension(t1.d_2.h);
        g = resources.getDimension(t1.d_2.i);
    }
}
