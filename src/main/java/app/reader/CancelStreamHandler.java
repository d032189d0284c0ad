/*
 * Raises the shared cancel flag on any call to the cancel channel and answers true; loops holding
 * the same AtomicBoolean see it on their next poll.
 */
package app.reader;

import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Handles the cancel channel: raises the flag that the running tag and sensor loops poll.
 */
public class CancelStreamHandler implements MethodChannel.MethodCallHandler {

    public final AtomicBoolean cancelled;

    public CancelStreamHandler(AtomicBoolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        cancelled.set(true);
        result.success(true);
    }
}
