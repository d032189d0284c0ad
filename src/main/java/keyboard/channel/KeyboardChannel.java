/*
 * Answers calls on the "flutter/keyboard" method channel with a map taken from the registered
 * KeyboardStateSource. The handler keeps the last map it received in a cache. Until a source is
 * set, every call, whatever its method name, gets that cache, which starts empty. Once a source is
 * set, any method other than "getKeyboardState" gets notImplemented, and an IllegalStateException
 * from the source becomes an error reply.
 */
package keyboard.channel;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

public class KeyboardChannel
{
	public final MethodChannel channel;
	public KeyboardStateSource stateSource;

	public final MethodChannel.MethodCallHandler methodHandler = new MethodChannel.MethodCallHandler() {
		// Holds the last map returned by the source, and is returned again for calls made while no
		// source is set.
		public Map<Long, Long> cache = new HashMap<>();

		@Override
		public void onMethodCall(MethodCall call, MethodChannel.Result reply) {
				if (KeyboardChannel.this.stateSource != null) {
					String method = call.method;
					switch (method) {
						case "getKeyboardState":
							try {
								this.cache = KeyboardChannel.this.stateSource.getPressedState();
							} catch (IllegalStateException exception) {
								// Returns early so that no success reply follows the error.
								reply.error("error", exception.getMessage(), null);
								return;
							}
							break;
						default:
							reply.notImplemented();
							return;
					}
				}

				reply.success(this.cache);
		}
	};

	public KeyboardChannel(BinaryMessenger binaryMessenger) {
		this.channel = new MethodChannel(binaryMessenger, "flutter/keyboard", StandardMethodCodec.INSTANCE);

		// Calls can arrive as soon as the handler is registered, and they get the empty cache
		// until setStateSource is called.
		this.channel.setMethodCallHandler(this.methodHandler);
	}

	public void setStateSource(KeyboardStateSource stateSource) {
		this.stateSource = stateSource;
	}

	/**
	 * The map returned by getPressedState becomes the cache and is sent as the success reply.
	 */
	public static interface KeyboardStateSource {
		Map<Long, Long> getPressedState();
	}
}
