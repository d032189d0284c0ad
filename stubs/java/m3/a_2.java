package m3;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Stand-in for Flutter's plug-in interface: w attaches it to the engine, c detaches it.
 */
public interface a_2 {
    void w(b_2 binding);

    void c(b_2 binding);

    /** The engine binding: b() gives the engine's messenger. */
    class b_2 {
        public final BinaryMessenger a;

        public b_2(BinaryMessenger messenger) {
            this.a = messenger;
        }

        public BinaryMessenger b() {
            return a;
        }
    }
}
