package o2;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

public abstract class a_2<V extends View> {
    public final V b;
    public final TimeInterpolator a;
    public final int c;
    public final int d;
    public final int e;

    /**
     * b supplies the context, so the interpolator and the three ints are fixed at construction.
     */
    public a_2(V b) {
        this.b = b;
        Context context = b.getContext();
        a = e_2.g(context, t1.b_2.I, o0.a_2.a(0.0F, 0.0F, 0.0F, 1.0F));
        c = e_2.f(context, t1.b_2.z, 300);
        d = e_2.f(context, t1.b_2.C, 150);
        e = e_2.f(context, t1.b_2.B, 100);
    }
}
