package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's EventChannel: setStreamHandler registers the stream handler under the
 * channel's name on the messenger, and null removes it.
 */
public class EventChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        // Registers the stream handler itself, where Flutter registers a wrapper that decodes
        // listen and cancel messages.
        messenger.setMessageHandler(name, handler);
    }

    /** Stream handler: onListen when the other side listens, onCancel when it cancels. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Event sink: success sends an event, error an error. It is the sink an inventory reports
     * through.
     */
    public interface EventSink extends events.AsyncEvents.ErrorCallback {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        @Override
        default void sendResult(Object result) {
            success(result);
        }

        @Override
        default void sendError(String code, String message, String details) {
            error(code, message, details);
        }
    }
}
