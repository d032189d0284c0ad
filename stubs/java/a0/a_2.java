package a0;

import android.app.Activity;

/**
 * Stand-in for androidx.core's ActivityCompat: o asks for permissions through the activity.
 */
public final class a_2 {
    public static void o(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
