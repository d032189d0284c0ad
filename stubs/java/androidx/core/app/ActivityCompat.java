package androidx.core.app;

import android.app.Activity;

/**
 * Stand-in for androidx.core's ActivityCompat: requestPermissions asks for permissions through the
 * activity.
 */
public final class ActivityCompat {
    /**
     * Needs API 23; no older-level fallback.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
