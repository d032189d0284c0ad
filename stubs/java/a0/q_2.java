package a0;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Stand-in for androidx.core's NotificationManagerCompat, handing on to Android's
 * NotificationManager.
 */
public final class q_2 {
    public final NotificationManager b;

    q_2(NotificationManager manager) {
        this.b = manager;
    }

    public static q_2 a(Context context) {
        return new q_2((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public void c(int id, Notification notification) {
        b.notify(id, notification);
    }
}
