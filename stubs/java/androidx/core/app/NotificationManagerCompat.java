/*
 * Forwards notify to NotificationManager, held in a public field unlike androidx.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Stand-in for androidx.core's NotificationManagerCompat, handing on to Android's
 * NotificationManager.
 */
public final class NotificationManagerCompat {
    public final NotificationManager notificationManager;

    NotificationManagerCompat(NotificationManager manager) {
        this.notificationManager = manager;
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public void notify(int id, Notification notification) {
        notificationManager.notify(id, notification);
    }
}
