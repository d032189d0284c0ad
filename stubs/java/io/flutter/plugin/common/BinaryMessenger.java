package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Flutter's BinaryMessenger. It keeps each channel's handler by channel name and
 * carries no bytes: the channel console hands calls and their arguments straight to the handlers.
 * Serves MethodChannel and EventChannel alike.
 */
public class BinaryMessenger {
    public final Map<String, Object> handlers = new ConcurrentHashMap<>();

    /**
     * Takes any Object as handler, where Flutter requires a BinaryMessageHandler.
     */
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public Object getMessageHandler(String channel) {
        return handlers.get(channel);
    }
}
