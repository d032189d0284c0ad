package n3;

import android.app.Activity;

import t3.n_2;

/**
 * Stand-in for Flutter's activity binding: d() gives the activity, c adds a permission result
 * listener.
 */
public interface c_2 {
    Activity d();

    void c(n_2 listener);
}
