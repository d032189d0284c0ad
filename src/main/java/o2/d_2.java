package o2;

import android.content.res.Resources;
import android.view.View;

public class d_2 extends a_2<View> {
    public final float f;
    public final float g;
    public final float h;

    /**
     * All three dimensions are read once at construction and not refreshed afterwards.
     */
    public d_2(View view) {
        super(view);
        Resources resources = view.getResources();
        f = resources.getDimension(t1.d_2.k);
        g = resources.getDimension(t1.d_2.j);
        h = resources.getDimension(t1.d_2.l);
    }
}
