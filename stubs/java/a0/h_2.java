package a0;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for androidx.core's NotificationCompat; its builder c_2 hands on to Android's
 * Notification.Builder.
 */
public final class h_2 {
    public static class c_2 {
        public final Notification.Builder a;

        public c_2(Context context, String channelId) {
            a = new Notification.Builder(context, channelId);
        }

        /** Small icon. */
        public c_2 j(int icon) {
            a.setSmallIcon(icon);
            return this;
        }

        /** Title. */
        public c_2 g(CharSequence title) {
            a.setContentTitle(title);
            return this;
        }

        /** Text. */
        public c_2 f(CharSequence text) {
            a.setContentText(text);
            return this;
        }

        /** Priority. */
        public c_2 i(int priority) {
            a.setPriority(priority);
            return this;
        }

        /** Content intent. */
        public c_2 e(PendingIntent intent) {
            a.setContentIntent(intent);
            return this;
        }

        /** Auto cancel. */
        public c_2 d(boolean autoCancel) {
            a.setAutoCancel(autoCancel);
            return this;
        }

        public Notification a() {
            return a.build();
        }
    }
}
