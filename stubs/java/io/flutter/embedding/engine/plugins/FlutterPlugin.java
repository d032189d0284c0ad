package io.flutter.embedding.engine.plugins;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Stand-in for Flutter's FlutterPlugin: onAttachedToEngine attaches it to the engine,
 * onDetachedFromEngine detaches it.
 */
public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /** The engine binding: getBinaryMessenger() gives the engine's messenger. */
    class FlutterPluginBinding {
        public final BinaryMessenger binaryMessenger;

        /**
         * Unlike Flutter's binding, this one carries only the messenger, with no application
         * context.
         */
        public FlutterPluginBinding(BinaryMessenger messenger) {
            this.binaryMessenger = messenger;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }
    }
}
