package t3;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Stand-in for Flutter's method channel: e registers the handler under the channel's name on the
 * messenger, and null removes it.
 */
public class j_2 {
    public final BinaryMessenger a;
    public final String b;

    public j_2(BinaryMessenger messenger, String name) {
        this.a = messenger;
        this.b = name;
    }

    public void e(c_2 handler) {
        a.setMessageHandler(b, handler);
    }

    /** Method call handler. */
    public interface c_2 {
        void a(i_2 call, d_2 result);
    }

    /** Reply to one call: a error, b success, c not implemented. */
    public interface d_2 {
        void a(String code, String message, Object details);

        void b(Object result);

        void c();
    }
}
