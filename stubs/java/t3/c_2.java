package t3;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Stand-in for Flutter's event channel: d registers the stream handler under the channel's name on
 * the messenger, and null removes it.
 */
public class c_2 {
    public final BinaryMessenger a;
    public final String b;

    public c_2(BinaryMessenger messenger, String name) {
        this.a = messenger;
        this.b = name;
    }

    public void d(d_2 handler) {
        a.setMessageHandler(b, handler);
    }

    /** Stream handler: h when the other side listens, e when it cancels. */
    public interface d_2 {
        void h(Object arguments, b_2 events);

        void e(Object arguments);
    }

    /** Event sink: a sends an error, b an event. It is the sink an inventory reports through. */
    public interface b_2 extends events.AsyncEvents.ErrorCallback {
        void a(String code, String message, Object details);

        void b(Object event);

        @Override
        default void sendResult(Object result) {
            b(result);
        }

        @Override
        default void sendError(String code, String message, String details) {
            a(code, message, details);
        }
    }
}
