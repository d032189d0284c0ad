/*
 * Calls KeyboardChannel's method handler directly, with a bare BinaryMessenger and Replies to
 * record each answer. The source set with setStateSource is asked only on getKeyboardState, and
 * the map it returns is cached. While no source is set, every method gets that cached map. A
 * source that throws yields exactly one error reply.
 */
package keyboard.channel;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;

import testing.Replies;

public class KeyboardChannelTest {
    final KeyboardChannel channel = new KeyboardChannel(new BinaryMessenger());

    Replies call(String method) {
        Replies replies = new Replies();
        channel.methodHandler.onMethodCall(new MethodCall(method, null), replies);
        return replies;
    }

    @Test
    public void withoutSourceEveryMethodGetsTheCachedMap() {
        // Without a source, even an unknown method gets the cached map, which starts empty.
        assertEquals(Collections.singletonList("success {}"), call("anything").all);
    }

    @Test
    public void getKeyboardStateAsksTheSourceAndCachesIt() {
        channel.setStateSource(() -> Collections.singletonMap(4L, 29L));
        assertEquals(Collections.singletonList("success {4=29}"), call("getKeyboardState").all);
        // Clearing the source keeps the last fetched map, which later calls still receive.
        channel.setStateSource(null);
        assertEquals(Collections.singletonList("success {4=29}"), call("other").all);
    }

    @Test
    public void unknownMethodGetsOneNotImplemented() {
        channel.setStateSource(Collections::emptyMap);
        // With a source present, any method other than getKeyboardState gets exactly one
        // not-implemented reply.
        assertEquals(Collections.singletonList("not implemented"), call("setKeyboardState").all);
    }

    @Test
    public void failingSourceGetsOneErrorReply() {
        channel.setStateSource(() -> {
            throw new IllegalStateException("no keyboard");
        });
        // The exception message becomes the error message; the code is "error" and the details are
        // null.
        assertEquals(Collections.singletonList("error error no keyboard null"), call("getKeyboardState").all);
    }
}
