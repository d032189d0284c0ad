package o2;

import android.view.View;

public class c_2 extends a_2<View> {
    /**
     * Protected, so only subclasses or this package can construct it.
     */
    protected c_2(View view) {
        super(view);
    }
}
